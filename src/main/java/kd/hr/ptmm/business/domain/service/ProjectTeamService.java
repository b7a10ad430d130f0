/*
 * Resolves teams to their root team, the project, by walking parent links in memory.
 */
package kd.hr.ptmm.business.domain.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;

/**
 * 项目团队
 */
public class ProjectTeamService implements ProjectTeamBillConstants {
    /**
     * 团队id和其根团队（即项目）的map，沿上级团队查找
     */
    public Map<Long, DynamicObject> listProjectTeamRootTeamMapById(List<Long> teamIds) {
        // Every project team is loaded once and indexed by id, so the walk makes no further loads;
        // a duplicate id makes toMap throw.
        Map<Long, DynamicObject> teams = Arrays.stream(DataStore.load(PTMM_PROJECTTEAM, "id, parent, projectname, projectidentify"))
                .collect(Collectors.toMap(team -> team.getLong("id"), team -> team));
        Map<Long, DynamicObject> rootTeams = new HashMap<>();
        for (Long teamId : teamIds) {
            DynamicObject team = teams.get(teamId);
            // A parent id of 0 marks the root; the example's 开发组 has parent 项目A, whose parent id
            // is 0, so 开发组 maps to 项目A, and a root maps to itself.
            while (team != null && team.getLong("parent.id") != 0L) {
                team = teams.get(team.getLong("parent.id"));
            }
            // Ids whose team or some ancestor is not among the loaded teams get no entry.
            if (team != null) {
                rootTeams.put(teamId, team);
            }
        }
        return rootTeams;
    }
}
