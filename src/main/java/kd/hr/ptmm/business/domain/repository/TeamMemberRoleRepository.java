/*
 * Singleton repository for the team member role entity, adding lookups by project member or team
 * member, by service state, and for other principals in a team.
 */
package kd.hr.ptmm.business.domain.repository;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.Filter;

/**
 * 团队成员角色
 */
public class TeamMemberRoleRepository extends PtmmBaseRepository {
    private static final TeamMemberRoleRepository INSTANCE = new TeamMemberRoleRepository();

    private TeamMemberRoleRepository() {
        super(PTMM_TEAMMEMBERROLE);
    }

    public static TeamMemberRoleRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryByProjectMember(String fields, Collection<Long> projectMemberIds) {
        return query(fields, new Filter("projectmember.id", "in", projectMemberIds));
    }

    /**
     * 团队成员下待加入（A）的角色
     */
    public DynamicObject[] queryToBeEffectByTeamMember(String fields, Collection<Long> teamMemberIds) {
        return query(fields, new Filter("teammember.id", "in", teamMemberIds), new Filter("servicestate", "=", "A"));
    }

    /**
     * 团队成员下未退出的角色
     */
    public DynamicObject[] queryNotQuitByTeamMember(long teamMemberId) {
        // Loads id plus exactly the fields TeamMemberBillService.endRole writes, because quit ends
        // these roles and saves them back.
        return query("id, servicestate, quitdate, endbillno", new Filter("teammember.id", "=", teamMemberId),
                new Filter("servicestate", "!=", "C"));
    }

    /**
     * 团队中其他人员未退出的负责人角色
     */
    public DynamicObject[] queryOtherPrincipal(long teamId, long personId) {
        // The person's own roles are excluded, so only another person's principal role in the team
        // counts.
        return query("id", new Filter("projectteam.id", "=", teamId), new Filter("isprincipal", "=", true),
                new Filter("servicestate", "!=", "C"), new Filter("person.id", "!=", personId));
    }

    /**
     * 团队成员下未退出的其他角色（非主角色）
     */
    public DynamicObject[] listOtherRole(Collection<Long> teamMemberIds) {
        // isteammainrole "0" marks roles that are not the team member's main role;
        // TeamMemberBillService writes "1" for the main role and "0" for the rest.
        return query("id, projectrole.id, teammember.id", new Filter("teammember.id", "in", teamMemberIds),
                new Filter("isteammainrole", "=", "0"), new Filter("servicestate", "!=", "C"));
    }
}
