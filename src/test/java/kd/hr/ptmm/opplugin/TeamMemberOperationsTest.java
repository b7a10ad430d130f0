/*
 * Drives the bill and cancel plug-ins end to end through OperationRunner against the in-memory
 * DataStore and PermissionService, which are reseeded before each test. Each test saves bills
 * built by the helpers and runs submit or canceltobejoined with an OperateOption. That option may
 * carry flags such as checked_submit, second_submit, submit_ext or the cancel confirmation key.
 * The test then reads the Result, the JSON findings written back into the option, and the stored
 * roles, members and bill. The groups cover the submit-time checks, applying join, add-role and
 * change rows, the field list the plug-ins ask for, and removing members still to join.
 */
package kd.hr.ptmm.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationRunner;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.Filter;
import kd.bos.servicehelper.PermissionService;
import kd.hr.ptmm.opplugin.web.TeamMemberAdjustBillOp;
import kd.hr.ptmm.opplugin.web.TeamMemberAdjustBillValidateOp;
import kd.hr.ptmm.opplugin.web.TeamMemberAdjustOnPropertyAllFieldsOp;
import kd.hr.ptmm.opplugin.web.TeamMemberCancelToBeJoinedOp;

/**
 * Runs the plug-ins through the host stand-in's operation runner on data saved in its store.
 */
class TeamMemberOperationsTest {
    private static final String BILL = "ptmm_teammemberbill";
    private static final String ROLE = "ptmm_teammemberrole";
    private static final String TEAM_MEMBER = "ptmm_teammember";
    private static final String PROJECT_MEMBER = "ptmm_projectmember";
    /**
     * Both are midnight in the system zone, today and ten days on; rows dated TODAY are applied at
     * submit, while rows dated LATER stay waiting, as joinBillMakesMembersAndRoles shows.
     */
    private static final Date TODAY = day(0);
    private static final Date LATER = day(10);

    /**
     * Child teams of one project, rebuilt by seed; join rows go into team and change rows move
     * people to otherTeam.
     */
    private DynamicObject team;
    private DynamicObject otherTeam;
    /**
     * Project roles developer (501) and tester (502), then three persons referenced by the rows.
     */
    private final DynamicObject developer = obj("id", 501L, "name", "开发");
    private final DynamicObject tester = obj("id", 502L, "name", "测试");
    private final DynamicObject zhang = obj("id", 1001L, "name", "张三", "number", "P1001");
    private final DynamicObject wang = obj("id", 1003L, "name", "王五", "number", "P1003");
    private final DynamicObject li = obj("id", 1002L, "name", "李四", "number", "P1002");

    @BeforeEach
    void seed() {
        // Clearing both services keeps tests independent, since bill numbers and role counts are
        // read from the store.
        DataStore.clear();
        PermissionService.clear();
        DynamicObject project = save("ptmm_projectteam", obj("name", "项目A", "projectname", "项目A", "projectidentify", "PA"));
        // Both teams have the project as parent; a created project member points at that project,
        // not at the team.
        team = save("ptmm_projectteam", obj("name", "开发组", "parent", project));
        otherTeam = save("ptmm_projectteam", obj("name", "测试组", "parent", project));
        // Only persons 1001 and 1003 get an employment record, so any join row for li (1002) fails
        // the employment check.
        for (long person : new long[]{1001L, 1003L}) {
            save("hrpi_empposorgrel", obj("person", person, "postype", "1010_S", "depemp", 11L, "cmpemp", 12L, "employee", 13L));
        }
        // The cancel plug-in passes its permission check only through this grant under app homs;
        // refusedRemovesDeleteNothing clears it to test refusal.
        PermissionService.grant("homs", ROLE, "canceltobejoined");
    }

    // Job 1: the submit-time check

    @Test
    void personWithoutEmploymentIsCancelledUnlessAlreadyChecked() throws Exception {
        // li has no employment record, so this join row yields an error finding.
        DynamicObject bill = bill("memberjoinentry", joinRow(li, null, LATER, false));
        OperateOption option = new OperateOption();
        // With no flags, the submit is cancelled with the message cancel_ignore, and the findings
        // are written as JSON into the option under the entry key.
        OperationRunner.Result result = submit(bill, option);
        assertFalse(result.success());
        assertEquals("cancel_ignore", result.message());
        // Findings form an array, one element per failing row, each with validateIndex, billNo and
        // msgs carrying msgType and validateType.
        JsonNode findings = new ObjectMapper().readTree(option.getVariableValue("memberjoinentry", null));
        assertEquals(1, findings.size());
        assertEquals(0, findings.get(0).get("validateIndex").asInt());
        assertEquals("error", findings.get(0).get("msgs").get(0).get("msgType").asText());
        // The cancel comes before the transaction, so no role was created.
        assertEquals(0, roles(1002L).length);

        OperateOption checked = new OperateOption();
        // checked_submit skips the check, so the same bill now goes through and li gets his role.
        checked.setVariableValue("checked_submit", "true");
        assertTrue(submit(bill, checked).success());
        assertEquals(1, roles(1002L).length);
    }

    @Test
    void everyBillOfABatchIsChecked() throws Exception {
        // Two bills in one run; only the second one, for li, fails.
        DynamicObject first = bill("memberjoinentry", joinRow(zhang, null, TODAY, false));
        DynamicObject second = bill("memberjoinentry", joinRow(li, null, TODAY, false));
        OperateOption option = new OperateOption();
        // Only the validator and bill plug-ins run here, without the all-fields one.
        assertFalse(OperationRunner.execute("submit", BILL, new Object[]{first.getLong("id"), second.getLong("id")}, option,
                new TeamMemberAdjustBillValidateOp(), new TeamMemberAdjustBillOp()).success());
        JsonNode findings = new ObjectMapper().readTree(option.getVariableValue("memberjoinentry", null));
        // The finding names the second bill, so every bill in the batch is checked, not just the
        // first; li gets no role because the run is cancelled.
        assertEquals(second.getString("billno"), findings.get(0).get("billNo").asText());
        assertEquals(0, roles(1002L).length);
    }

    @Test
    void findingsAreSortedByValidateIndex() throws Exception {
        // li is saved directly as a team member so that a quit row can refer to him.
        DynamicObject liMember = save(TEAM_MEMBER, obj("person", li, "projectteam", team, "joindate", TODAY));
        DynamicObject bill = bill("memberquitentry", obj("personbaseq", liMember, "quitdate", LATER));
        // A join row for li with no join date fails both employment and effective date; it is
        // added after bill() has saved, so the bill is saved again before the runner loads it.
        bill.getDynamicObjectCollection("memberjoinentry").add(joinRow(li, null, null, false));
        save(BILL, bill);
        OperateOption option = new OperateOption();
        assertFalse(submit(bill, option).success());
        // The quit row's findings land in the same memberjoinentry variable.
        JsonNode findings = new ObjectMapper().readTree(option.getVariableValue("memberjoinentry", null));
        assertEquals(0, findings.get(0).get("validateIndex").asInt());
        // The quit row's finding carries index 40000 and follows the join row's 0.
        assertEquals(40000, findings.get(1).get("validateIndex").asInt());
        JsonNode joinMsgs = findings.get(0).get("msgs");
        // Within a row, messages follow ValidateTypeEnum values: EMPLOYMENT (1) before EFFECT_DATE
        // (2).
        assertEquals(List.of("EMPLOYMENT", "EFFECT_DATE"), List.of(joinMsgs.get(0).get("validateType").asText(), joinMsgs.get(1).get("validateType").asText()));
    }

    @Test
    void principalWarningCancelsOnlyTheFirstSubmit() throws Exception {
        // wang first becomes principal of team; the result is not checked.
        submit(bill("memberjoinentry", joinRow(wang, null, TODAY, true)), new OperateOption());
        // zhang as a second principal of the same team draws a warning, not an error.
        DynamicObject bill = bill("memberjoinentry", joinRow(zhang, null, TODAY, true));
        OperateOption option = new OperateOption();
        assertFalse(submit(bill, option).success());
        JsonNode findings = new ObjectMapper().readTree(option.getVariableValue("memberjoinentry", null));
        assertEquals("warning", findings.get(0).get("msgs").get(0).get("msgType").asText());

        OperateOption second = new OperateOption();
        // second_submit lets a warning through, whereas an error needs checked_submit, as the
        // first test shows.
        second.setVariableValue("second_submit", "true");
        assertTrue(submit(bill, second).success());
        assertEquals(1, roles(1001L).length);
    }

    // Job 2: applying the bill

    @Test
    void joinBillMakesMembersAndRoles() {
        // zhang joins later with an extra tester role; wang joins today with the main role only.
        DynamicObject bill = bill("memberjoinentry", joinRow(zhang, tester, LATER, false), joinRow(wang, null, TODAY, false));
        assertTrue(submit(bill, new OperateOption()).success());

        DynamicObject[] zhangRoles = roles(1001L);
        assertEquals(2, zhangRoles.length);
        // The role from projectrole is main (isteammainrole 1) and comes first; the
        // projectroleother entry gives a second role marked 0.
        assertEquals(List.of("1", "0"), Arrays.stream(zhangRoles).map(role -> role.getString("isteammainrole")).toList());
        assertEquals(List.of(501L, 502L), Arrays.stream(zhangRoles).map(role -> role.getLong("projectrole.id")).toList());
        // A future join date gives state A; each role records TMB-1, the test's first bill number,
        // and a team member reference.
        assertTrue(Arrays.stream(zhangRoles).allMatch(role -> "A".equals(role.getString("servicestate"))
                && "TMB-1".equals(role.getString("joinbillno")) && role.getLong("teammember.id") != 0));
        DynamicObject wangRole = roles(1003L)[0];
        // Joining today gives state B at once, for both the role and the project member.
        assertEquals("B", wangRole.getString("servicestate"));
        assertEquals("B", DataStore.load(PROJECT_MEMBER, "*", new Filter("person.id", "=", 1003L))[0].getString("servicestate"));
        // The project member hangs on the team's parent project.
        assertEquals(team.getLong("parent.id"), wangRole.getLong("projectmember.projectteam.id"));

        DynamicObject saved = reload(bill);
        // The stored bill reaches billstatus C; adjuststatus stays A because zhang's row still
        // waits, while wang's row is B.
        assertEquals("C", saved.getString("billstatus"));
        assertEquals("A", saved.getString("adjuststatus"));
        assertEquals(List.of("A", "B"), saved.getDynamicObjectCollection("memberjoinentry").stream()
                .map(row -> row.getString("adjuststatusjoin")).toList());
    }

    @Test
    void changeBillEndsTheOldRoleAndRefreshesTheReference() {
        submit(bill("memberjoinentry", joinRow(zhang, null, TODAY, false)), new OperateOption());
        // The change row points at zhang's role and moves him to otherTeam as tester from today.
        DynamicObject bill = bill("memberadjaentry", changeRow(roles(1001L)[0], TODAY));
        assertTrue(submit(bill, new OperateOption()).success());

        // Filtering by the old team picks out the old role only.
        DynamicObject oldRole = DataStore.load(ROLE, "*", new Filter("projectteam.id", "=", team.get("id")))[0];
        // The old role ends with state C, the effect date as its quit date and the change bill's
        // number as endbillno.
        assertEquals("C", oldRole.getString("servicestate"));
        assertEquals(TODAY, oldRole.getDate("quitdate"));
        assertEquals(bill.getString("billno"), oldRole.getString("endbillno"));
        DynamicObject row = reload(bill).getDynamicObjectCollection("memberadjaentry").get(0);
        // The row's personbaseadj reference is refreshed after the change, so it shows the new
        // quit date.
        assertEquals(TODAY, row.getDate("personbaseadj.quitdate"));
        // With its only row done, the bill's adjuststatus becomes B.
        assertEquals("B", reload(bill).getString("adjuststatus"));
    }

    @Test
    void submitExtLeavesMembersUntouched() {
        DynamicObject bill = bill("memberjoinentry", joinRow(zhang, null, TODAY, false));
        OperateOption option = new OperateOption();
        option.setVariableValue("submit_ext", "true");
        assertTrue(submit(bill, option).success());
        // No role is made, yet the bill still reaches billstatus C.
        assertEquals(0, roles(1001L).length);
        assertEquals("C", reload(bill).getString("billstatus"));
    }

    // Job 3: loading every bill field

    @Test
    void everySchemaFieldIsLoaded() throws Exception {
        // A save with no ids loads no bills but still asks the plug-ins for fields, and the Result
        // returns the keys they added.
        List<String> fieldKeys = OperationRunner.execute("save", BILL, new Object[0], new OperateOption(),
                new TeamMemberAdjustOnPropertyAllFieldsOp()).fieldKeys();
        // The resource lists one field key per line.
        try (InputStream in = getClass().getResourceAsStream("/metadata/ptmm_teammemberbill.txt")) {
            List<String> schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            // This guards against an empty or short resource, for which containsAll would pass
            // trivially.
            assertTrue(schema.size() > 20);
            assertTrue(fieldKeys.containsAll(schema));
        }
    }

    // Job 4: removing members still to join, confirmed and permitted

    @Test
    void cancellingAWholeJoinRemovesTheMember() {
        // zhang waits with two roles, both in state A.
        DynamicObject bill = bill("memberjoinentry", joinRow(zhang, tester, LATER, false));
        submit(bill, new OperateOption());
        assertTrue(cancel(confirmed(), roles(1001L)).success());
        assertEquals(0, roles(1001L).length);
        // Removing a person's last roles also removes the team member and the project member.
        assertEquals(0, DataStore.load(TEAM_MEMBER, "*").length);
        assertEquals(0, DataStore.load(PROJECT_MEMBER, "*").length);
        DynamicObject saved = reload(bill);
        // The join row counts as processed once nothing is left to join, and so does the bill.
        assertEquals("B", saved.getDynamicObjectCollection("memberjoinentry").get(0).getString("adjuststatusjoin"));
        assertEquals("B", saved.getString("adjuststatus"));
    }

    @Test
    void cancellingTheMainRoleMakesTheOtherRoleMain() {
        DynamicObject bill = bill("memberjoinentry", joinRow(zhang, tester, LATER, false));
        submit(bill, new OperateOption());
        // Index 0 is the main developer role, as the join test shows.
        assertTrue(cancel(confirmed(), roles(1001L)[0]).success());
        DynamicObject[] left = roles(1001L);
        assertEquals(1, left.length);
        // The remaining tester role becomes main, and the team member's projectrole follows it to
        // 502.
        assertEquals("1", left[0].getString("isteammainrole"));
        assertEquals(502L, DataStore.load(TEAM_MEMBER, "*")[0].getLong("projectrole.id"));
        // The join row stays waiting because the tester role still waits.
        assertEquals("A", reload(bill).getDynamicObjectCollection("memberjoinentry").get(0).getString("adjuststatusjoin"));
    }

    @Test
    void cancellingAnAddedRoleRemovesOnlyIt() {
        // zhang joins today, so his first role is already in state B.
        submit(bill("memberjoinentry", joinRow(zhang, null, TODAY, false)), new OperateOption());
        DynamicObject teamMember = DataStore.load(TEAM_MEMBER, "*")[0];
        // An add-role row gives zhang a tester role from LATER.
        DynamicObject bill = bill("memberadjjentry", obj("personbaseadja", teamMember, "projectroleadja", tester,
                "effectdateadja", LATER, "isprincipaladja", false));
        submit(bill, new OperateOption());
        // The only role in state A is the added one.
        DynamicObject added = DataStore.load(ROLE, "*", new Filter("servicestate", "=", "A"))[0];
        assertTrue(cancel(confirmed(), added).success());
        // Only the original developer role is left, and the add-role row is marked processed.
        assertEquals(List.of(501L), Arrays.stream(roles(1001L)).map(role -> role.getLong("projectrole.id")).toList());
        assertEquals("B", reload(bill).getDynamicObjectCollection("memberadjjentry").get(0).getString("adjuststatusadja"));
    }

    @Test
    void cancellingAChangedRoleReopensTheOldRole() {
        submit(bill("memberjoinentry", joinRow(zhang, null, TODAY, false)), new OperateOption());
        // A change effective LATER adds a second team member for otherTeam while the old one
        // remains.
        submit(bill("memberadjaentry", changeRow(roles(1001L)[0], LATER)), new OperateOption());
        assertEquals(2, DataStore.load(TEAM_MEMBER, "*").length);
        // The changed role is the only one still waiting.
        DynamicObject changed = DataStore.load(ROLE, "*", new Filter("servicestate", "=", "A"))[0];
        assertTrue(cancel(confirmed(), changed).success());

        // Cancelling it removes the new team member and leaves the old member and role with no
        // quit date or end bill number.
        DynamicObject[] teamMembers = DataStore.load(TEAM_MEMBER, "*");
        assertEquals(1, teamMembers.length);
        assertNull(teamMembers[0].get("quitdate"));
        assertNull(teamMembers[0].get("endbillno"));
        DynamicObject oldRole = roles(1001L)[0];
        assertEquals(1, roles(1001L).length);
        assertNull(oldRole.get("quitdate"));
        assertNull(oldRole.get("endbillno"));
    }

    // Job 4: refusals

    @Test
    void refusedRemovesDeleteNothing() {
        // zhang waits with two roles; wang joined today and is in state B.
        submit(bill("memberjoinentry", joinRow(zhang, tester, LATER, false), joinRow(wang, null, TODAY, false)), new OperateOption());
        DynamicObject[] pending = roles(1001L);

        // Mixing a pending role with wang's active one refuses the whole call.
        OperationRunner.Result result = cancel(confirmed(), pending[0], roles(1003L)[0]);
        assertFalse(result.success());
        assertTrue(result.message().startsWith("仅支持对成员状态为“待加入”的成员进行移除"));

        // Without the confirmation key, the call stops at the prompt.
        result = cancel(new OperateOption(), pending);
        assertFalse(result.success());
        assertTrue(result.message().startsWith("移除待加入的项目成员后无法恢复"));

        // With the grant cleared, even a confirmed call is refused.
        PermissionService.clear();
        result = cancel(confirmed(), pending);
        assertFalse(result.success());
        // After the three refusals every role and team member remains, so nothing was deleted, not
        // even the pending roles.
        assertEquals(3, DataStore.load(ROLE, "*").length);
        assertEquals(2, DataStore.load(TEAM_MEMBER, "*").length);
    }

    /**
     * Builds a join row into team with developer as the main role; when otherRole is given, it is
     * added to the projectroleother multi-value entry under fbasedataid.
     */
    private DynamicObject joinRow(DynamicObject person, DynamicObject otherRole, Date joinDate, boolean principal) {
        DynamicObject row = obj("personfield", person, "projectteamadd", team, "projectrole", developer,
                "joinstartdate", joinDate, "isprincipal", principal);
        if (otherRole != null) {
            row.getDynamicObjectCollection("projectroleother").add(obj("fbasedataid", otherRole));
        }
        return row;
    }

    /**
     * Builds a change row for the given role that moves it to otherTeam as tester, not principal.
     */
    private DynamicObject changeRow(DynamicObject role, Date effectDate) {
        return obj("personbaseadj", role, "projectteamadjnew", otherTeam, "projectroleadjnew", tester,
                "effectdateadj", effectDate, "isprincipaladjnew", false);
    }

    private static DynamicObject bill(String entry, DynamicObject... rows) {
        // Numbers bills from the count already stored, e.g. with one bill saved the next is TMB-2;
        // each new bill starts with billstatus A.
        DynamicObject bill = obj("billno", "TMB-" + (DataStore.load(BILL, "id").length + 1), "billstatus", "A");
        bill.getDynamicObjectCollection(entry).addAll(Arrays.asList(rows));
        // The bill is saved before it is returned, since the runner loads bills from the store by
        // id.
        return save(BILL, bill);
    }

    private static OperationRunner.Result submit(DynamicObject bill, OperateOption option) {
        // The runner calls the plug-ins in the order given here for each event.
        return OperationRunner.execute("submit", BILL, new Object[]{bill.getLong("id")}, option,
                new TeamMemberAdjustOnPropertyAllFieldsOp(), new TeamMemberAdjustBillValidateOp(), new TeamMemberAdjustBillOp());
    }

    private static OperationRunner.Result cancel(OperateOption option, DynamicObject... roles) {
        // The roles' ids become the pks of a canceltobejoined run on the role entity.
        Object[] pks = Arrays.stream(roles).map(role -> role.getLong("id")).toArray();
        return OperationRunner.execute("canceltobejoined", ROLE, pks, option, new TeamMemberCancelToBeJoinedOp());
    }

    private static OperateOption confirmed() {
        OperateOption option = new OperateOption();
        // The confirmation is a variable named after the cancel plug-in's class.
        option.setVariableValue(TeamMemberCancelToBeJoinedOp.class.getName(), "true");
        return option;
    }

    private static DynamicObject[] roles(long personId) {
        // Filters roles on their dotted person.id path.
        return DataStore.load(ROLE, "*", new Filter("person.id", "=", personId));
    }

    private static DynamicObject reload(DynamicObject bill) {
        // Reads the stored bill again to see what the plug-ins wrote; the bill must already exist.
        return DataStore.load(BILL, "*", new Filter("id", "=", bill.get("id")))[0];
    }

    private static DynamicObject save(String entity, DynamicObject dynamicObject) {
        DataStore.save(entity, dynamicObject);
        // Returns the same object so a caller can build and save in one expression.
        return dynamicObject;
    }

    private static DynamicObject obj(Object... keysAndValues) {
        DynamicObject dynamicObject = new DynamicObject();
        // Takes keys and values in pairs; an odd count runs past the array, and a non-String key
        // fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dynamicObject.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dynamicObject;
    }

    private static Date day(int daysFromToday) {
        // Gives the start of the day that many days from today, in the system zone.
        return Date.from(LocalDate.now().plusDays(daysFromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
