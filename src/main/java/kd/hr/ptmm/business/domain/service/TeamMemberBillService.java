/*
 * Applies submitted member adjustment bills to the project member, team member and team member
 * role records. updateTeamMemberBaseAndEntryStatus walks five entry collections per bill; each row
 * kind creates or ends records and writes a row status of B when its date is today or earlier and
 * A when later. It collects the affected project member ids and then recomputes each project
 * member's state from all its roles. doUpdateVid swaps the team members or roles referenced by
 * rows for freshly loaded copies, and updateStatusByRowStatus derives a bill's adjust status from
 * its row statuses.
 */
package kd.hr.ptmm.business.domain.service;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.ptmm.business.domain.repository.ProjectMemberRepository;
import kd.hr.ptmm.business.domain.repository.PtmmBaseRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberBillRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberRepository;
import kd.hr.ptmm.business.domain.repository.TeamMemberRoleRepository;
import kd.hr.ptmm.common.enums.AdjustEntryEnum;
import kd.hr.ptmm.common.enums.AdjustStatusEnum;
import kd.hr.ptmm.common.util.PropUtils;

/**
 * 成员各异动单：按单据行更新项目成员、团队成员及团队成员角色
 */
public class TeamMemberBillService {
    /**
     * Loads every field of the entity.
     */
    private static final String ALL_FIELDS = "*";

    public DynamicObject[] queryArray(Long[] billIds) {
        return TeamMemberBillRepository.getInstance().queryById(ALL_FIELDS, Arrays.asList(billIds));
    }

    public void update(DynamicObject[] bills) {
        TeamMemberBillRepository.getInstance().update(bills);
    }

    /**
     * 生效日期不晚于今天的行立即生效（B），否则待生效（A）；行状态同此
     */
    public void updateTeamMemberBaseAndEntryStatus(DynamicObject[] bills) {
        // Team ids from all join rows are gathered first so root teams are resolved with one load
        // of project teams for the whole batch.
        List<Long> joinTeamIds = Arrays.stream(bills).flatMap(bill -> bill.getDynamicObjectCollection("memberjoinentry").stream())
                .map(row -> row.getLong("projectteamadd.id")).collect(Collectors.toList());
        Map<Long, DynamicObject> rootTeams = PTMMServiceFactory.projectTeamService.listProjectTeamRootTeamMapById(joinTeamIds);
        Set<Long> projectMemberIds = new HashSet<>();
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            // Each row handler returns the affected project member id; the set keeps one copy per
            // id, so a member touched by several rows is recomputed once.
            bill.getDynamicObjectCollection("memberjoinentry").forEach(row -> projectMemberIds.add(join(row, billNo, rootTeams)));
            bill.getDynamicObjectCollection("memberadjjentry").forEach(row -> projectMemberIds.add(addRole(row, billNo)));
            bill.getDynamicObjectCollection("memberadjaentry").forEach(row -> projectMemberIds.add(changeRole(row, billNo)));
            bill.getDynamicObjectCollection("memberadjqentry").forEach(row -> projectMemberIds.add(endRoleRow(row, billNo)));
            bill.getDynamicObjectCollection("memberquitentry").forEach(row -> projectMemberIds.add(quit(row, billNo)));
        }
        // Runs after all row handlers because it reads the roles they have just saved.
        updateProjectMemberStatus(projectMemberIds);
    }

    /**
     * 成员加入：项目成员（沿用未退出的）、团队成员、主角色及其他角色
     */
    private long join(DynamicObject row, String billNo, Map<Long, DynamicObject> rootTeams) {
        Date joinDate = row.getDate("joinstartdate");
        String state = getState(joinDate);
        DynamicObject person = row.getDynamicObject("personfield");
        DynamicObject team = row.getDynamicObject("projectteamadd");
        // The project root found by listProjectTeamRootTeamMapById for this row's team.
        DynamicObject rootTeam = rootTeams.get(team.getLong("id"));
        // A person already in the project and not quit keeps one project member across its teams;
        // otherwise a new one in state A is saved first so the team member and roles below can
        // point to it. E.g. joining 开发组 creates a member under 项目A, and a later join to another
        // team of 项目A reuses it while its state is not C.
        DynamicObject projectMember = ProjectMemberRepository.getInstance().queryNotQuit(person.getLong("id"), rootTeam.getLong("id"));
        if (projectMember == null) {
            projectMember = new DynamicObject();
            projectMember.set("person", person);
            projectMember.set("projectteam", rootTeam);
            projectMember.set("servicestate", "A");
            ProjectMemberRepository.getInstance().update(projectMember);
        }
        boolean principal = row.getBoolean("isprincipal");
        // The team member carries the row's main role and principal flag and is saved inside
        // newTeamMember before any role refers to it.
        DynamicObject teamMember = newTeamMember(person, team, row.getDynamicObject("projectrole"), principal, joinDate, projectMember);
        // Main role is marked "1"; each extra role from projectroleother is marked "0" and never
        // principal, all sharing the row's date and state.
        newRole(teamMember, team, row.getDynamicObject("projectrole"), principal, "1", joinDate, state, billNo);
        for (DynamicObject otherRole : row.getDynamicObjectCollection("projectroleother")) {
            newRole(teamMember, team, otherRole.getDynamicObject("fbasedataid"), false, "0", joinDate, state, billNo);
        }
        // The row's status matches its roles: A for the example's date ten days out, B for today
        // or earlier.
        row.set(AdjustEntryEnum.JOIN.getStatusKey(), state);
        return projectMember.getLong("id");
    }

    /**
     * 新增角色：团队成员下的其他角色
     */
    private long addRole(DynamicObject row, String billNo) {
        Date effectDate = row.getDate("effectdateadja");
        String state = getState(effectDate);
        // personbaseadja holds a team member id; the new role joins that member's own team as a
        // non-main role.
        DynamicObject teamMember = queryOne(TeamMemberRepository.getInstance(), row.getLong("personbaseadja.id"));
        newRole(teamMember, teamMember.getDynamicObject("projectteam"), row.getDynamicObject("projectroleadja"),
                row.getBoolean("isprincipaladja"), "0", effectDate, state, billNo);
        row.set(AdjustEntryEnum.ADJUST_JOIN.getStatusKey(), state);
        return teamMember.getLong("projectmember.id");
    }

    /**
     * 角色调整：原角色结束，新角色沿用原角色的主角色标识；主角色调整时在新团队生成团队成员，原团队成员结束
     */
    private long changeRole(DynamicObject row, String billNo) {
        Date effectDate = row.getDate("effectdateadj");
        String state = getState(effectDate);
        // personbaseadj holds the id of the role being replaced.
        DynamicObject oldRole = queryOne(TeamMemberRoleRepository.getInstance(), row.getLong("personbaseadj.id"));
        // The old role is ended and saved before the new one is created, with a quit date equal to
        // the new role's effect date.
        endRole(oldRole, effectDate, billNo);
        TeamMemberRoleRepository.getInstance().update(oldRole);
        DynamicObject teamMember = queryOne(TeamMemberRepository.getInstance(), oldRole.getLong("teammember.id"));
        DynamicObject team = row.getDynamicObject("projectteamadjnew");
        DynamicObject role = row.getDynamicObject("projectroleadjnew");
        boolean principal = row.getBoolean("isprincipaladjnew");
        // The new role keeps the old role's main flag. Replacing a main role ("1") moves the
        // person: the old team member gets a quit date and end bill number, and a new team member
        // is made in the new team; a non-main role stays on the old team member though its
        // projectteam is the new team.
        String mainRole = oldRole.getString("isteammainrole");
        if ("1".equals(mainRole)) {
            end(teamMember, effectDate, billNo);
            TeamMemberRepository.getInstance().update(teamMember);
            teamMember = newTeamMember(oldRole.getDynamicObject("person"), team, role, principal, effectDate,
                    oldRole.getDynamicObject("projectmember"));
        }
        newRole(teamMember, team, role, principal, mainRole, effectDate, state, billNo);
        row.set(AdjustEntryEnum.ADJUST_ADJ.getStatusKey(), state);
        return oldRole.getLong("projectmember.id");
    }

    /**
     * 角色结束
     */
    private long endRoleRow(DynamicObject row, String billNo) {
        Date effectDate = row.getDate("effectdateadjq");
        // personbaseadjq holds the role id; no new role is made, and the row state follows the
        // same date rule as the role end.
        DynamicObject role = queryOne(TeamMemberRoleRepository.getInstance(), row.getLong("personbaseadjq.id"));
        endRole(role, effectDate, billNo);
        TeamMemberRoleRepository.getInstance().update(role);
        row.set(AdjustEntryEnum.ADJUST_QUIT.getStatusKey(), getState(effectDate));
        return role.getLong("projectmember.id");
    }

    /**
     * 成员退出团队：团队成员及其未退出的角色结束
     */
    private long quit(DynamicObject row, String billNo) {
        Date quitDate = row.getDate("quitdate");
        DynamicObject teamMember = queryOne(TeamMemberRepository.getInstance(), row.getLong("personbaseq.id"));
        end(teamMember, quitDate, billNo);
        TeamMemberRepository.getInstance().update(teamMember);
        // Every role of this team member not yet in state C is ended with the same quit date and
        // bill number, then all are saved together.
        DynamicObject[] roles = TeamMemberRoleRepository.getInstance().queryNotQuitByTeamMember(teamMember.getLong("id"));
        Arrays.stream(roles).forEach(role -> endRole(role, quitDate, billNo));
        TeamMemberRoleRepository.getInstance().update(roles);
        row.set(AdjustEntryEnum.QUIT.getStatusKey(), getState(quitDate));
        return teamMember.getLong("projectmember.id");
    }

    /**
     * 有在职角色的项目成员为在职（B）；角色全部退出的为退出（C），退出日期取最晚的
     */
    private void updateProjectMemberStatus(Set<Long> projectMemberIds) {
        Map<Long, List<DynamicObject>> projectMemberIdVsRoles = Arrays.stream(TeamMemberRoleRepository.getInstance()
                        .queryByProjectMember("id, servicestate, quitdate, projectmember.id", projectMemberIds))
                .collect(Collectors.groupingBy(role -> role.getLong("projectmember.id")));
        DynamicObject[] projectMembers = ProjectMemberRepository.getInstance().queryById("id, servicestate, quitdate", projectMemberIds);
        for (DynamicObject projectMember : projectMembers) {
            List<DynamicObject> roles = projectMemberIdVsRoles.getOrDefault(projectMember.getLong("id"), Collections.emptyList());
            // A role in B makes the member B; otherwise the member becomes C only when it has
            // roles and all are C, taking the latest non-null role quit date, or null when none
            // has one. Other mixes, such as A with C, or no roles at all, leave state and quit
            // date as they were. E.g. two C roles that quit twenty days ago and five days ago give
            // the member the five-days-ago date.
            if (roles.stream().anyMatch(role -> "B".equals(role.getString("servicestate")))) {
                projectMember.set("servicestate", "B");
            } else if (!roles.isEmpty() && roles.stream().allMatch(role -> "C".equals(role.getString("servicestate")))) {
                projectMember.set("servicestate", "C");
                projectMember.set("quitdate", roles.stream().map(role -> role.getDate("quitdate"))
                        .filter(Objects::nonNull).max(Comparator.naturalOrder()).orElse(null));
            }
        }
        // Every loaded member is saved, changed or not.
        ProjectMemberRepository.getInstance().update(projectMembers);
    }

    /**
     * 单据行引用的团队成员、团队成员角色取最新版本
     */
    public void doUpdateVid(List<DynamicObject> bills) {
        // Join rows are not refreshed here; the other four entry kinds point at a team member or a
        // role.
        refreshReference(bills, AdjustEntryEnum.ADJUST_JOIN, "personbaseadja", TeamMemberRepository.getInstance());
        refreshReference(bills, AdjustEntryEnum.ADJUST_ADJ, "personbaseadj", TeamMemberRoleRepository.getInstance());
        refreshReference(bills, AdjustEntryEnum.ADJUST_QUIT, "personbaseadjq", TeamMemberRoleRepository.getInstance());
        refreshReference(bills, AdjustEntryEnum.QUIT, "personbaseq", TeamMemberRepository.getInstance());
    }

    private void refreshReference(List<DynamicObject> bills, AdjustEntryEnum entry, String key, PtmmBaseRepository repository) {
        List<DynamicObject> rows = bills.stream().flatMap(bill -> bill.getDynamicObjectCollection(entry.getEntryKey()).stream())
                .collect(Collectors.toList());
        Set<Long> ids = rows.stream().map(row -> row.getLong(PropUtils.getIdDot(key))).collect(Collectors.toSet());
        // Latest copies keyed by id, one load per entry kind.
        Map<Long, DynamicObject> latest = Arrays.stream(repository.queryById(ALL_FIELDS, ids))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        for (DynamicObject row : rows) {
            DynamicObject current = latest.get(row.getLong(PropUtils.getIdDot(key)));
            // A row whose id was not found keeps its current reference.
            if (current != null) {
                row.set(key, current);
            }
        }
    }

    /**
     * 已生效（C）的单据：各分录行全部处理完成时为已处理，否则为待处理
     */
    public void updateStatusByRowStatus(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Only bills in status C get an adjust status; others keep theirs.
            if ("C".equals(bill.getString("billstatus"))) {
                // Every row of every entry kind must have status B; an empty entry passes, so a C
                // bill with no rows is processed, while one with a join row in A is waiting.
                boolean allProcessed = Arrays.stream(AdjustEntryEnum.values()).allMatch(entry -> bill.getDynamicObjectCollection(entry.getEntryKey())
                        .stream().allMatch(row -> "B".equals(row.getString(entry.getStatusKey()))));
                bill.set("adjuststatus", (allProcessed ? AdjustStatusEnum.PROCESSED : AdjustStatusEnum.WAITPROCESS).getCode());
            }
        }
    }

    private DynamicObject newTeamMember(DynamicObject person, DynamicObject team, DynamicObject role, boolean principal,
                                        Date joinDate, DynamicObject projectMember) {
        // No service state is set on the team member; it is saved right away so roles created next
        // can reference it.
        DynamicObject teamMember = new DynamicObject();
        teamMember.set("person", person);
        teamMember.set("projectteam", team);
        teamMember.set("projectrole", role);
        teamMember.set("isprincipal", principal);
        teamMember.set("joindate", joinDate);
        teamMember.set("projectmember", projectMember);
        TeamMemberRepository.getInstance().update(teamMember);
        return teamMember;
    }

    private void newRole(DynamicObject teamMember, DynamicObject team, DynamicObject role, boolean principal, String mainRole,
                         Date joinDate, String state, String billNo) {
        // Person and project member come from the team member, so it must already hold both.
        DynamicObject teamMemberRole = new DynamicObject();
        teamMemberRole.set("person", teamMember.get("person"));
        teamMemberRole.set("teammember", teamMember);
        teamMemberRole.set("projectmember", teamMember.get("projectmember"));
        teamMemberRole.set("projectteam", team);
        teamMemberRole.set("projectrole", role);
        teamMemberRole.set("isprincipal", principal);
        teamMemberRole.set("isteammainrole", mainRole);
        teamMemberRole.set("servicestate", state);
        teamMemberRole.set("joindate", joinDate);
        teamMemberRole.set("joinbillno", billNo);
        TeamMemberRoleRepository.getInstance().update(teamMemberRole);
    }

    private static DynamicObject queryOne(PtmmBaseRepository repository, long id) {
        // Takes the first result; an id with no record throws ArrayIndexOutOfBoundsException.
        return repository.queryById(ALL_FIELDS, Collections.singletonList(id))[0];
    }

    private static void endRole(DynamicObject role, Date quitDate, String billNo) {
        end(role, quitDate, billNo);
        // Quit date and end bill number are always written, but the state turns C only when the
        // date is today or earlier; a future end leaves the role in its current state.
        if (isEffective(quitDate)) {
            role.set("servicestate", "C");
        }
    }

    private static void end(DynamicObject dynamicObject, Date quitDate, String billNo) {
        // Writes only the end date and ending bill, so team members ended here keep their state.
        dynamicObject.set("quitdate", quitDate);
        dynamicObject.set("endbillno", billNo);
    }

    private static String getState(Date effectDate) {
        return isEffective(effectDate) ? "B" : "A";
    }

    private static boolean isEffective(Date date) {
        // Compares calendar days in the system zone, so any time on today counts as effective; a
        // null date throws NullPointerException. E.g. start of day ten days ahead is after today,
        // giving false and state A.
        return !date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isAfter(LocalDate.now());
    }
}
