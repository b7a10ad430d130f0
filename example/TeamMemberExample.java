/*
 * Runs a sample flow against the project team member model: saves a project with a child team, a
 * few roles and persons, one employment relation row and a permission grant. It then submits two
 * join bills, each through three operation plugins in a fixed order, and prints the results. Last,
 * it runs canceltobejoined twice on the roles loaded for person 1001, first with a plain option
 * and then with a confirmation variable set, and prints how many roles remain and the first bill's
 * adjuststatus.
 */
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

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
 * The start: seeds a project, submits a join bill, shows the submit-time check, then removes the pending members.
 */
public class TeamMemberExample {
    public static void main(String[] args) {
        DynamicObject project = obj("name", "项目A", "projectname", "项目A", "projectidentify", "PA");
        DataStore.save("ptmm_projectteam", project);
        // The team's parent is the project, so ProjectTeamService.listProjectTeamRootTeamMapById
        // resolves this team to the project as its root.
        DynamicObject team = obj("name", "开发组", "parent", project);
        DataStore.save("ptmm_projectteam", team);
        DynamicObject developer = obj("id", 501L, "name", "开发");
        DynamicObject tester = obj("id", 502L, "name", "测试");
        DynamicObject zhang = obj("id", 1001L, "name", "张三", "number", "P1001");
        DynamicObject li = obj("id", 1002L, "name", "李四", "number", "P1002");
        // Only person 1001 gets an employment relation row; person 1002 has none, which the second
        // bill relies on.
        DataStore.save("hrpi_empposorgrel", obj("person", 1001L, "postype", "1010_S", "depemp", 11L, "cmpemp", 12L, "employee", 13L));
        PermissionService.grant("homs", "ptmm_teammemberrole", "canceltobejoined");

        // Start of the day ten days ahead in the system zone; TeamMemberBillService.getState gives
        // state A for any date after today.
        Date inTenDays = Date.from(LocalDate.now().plusDays(10).atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject joinBill = joinBill("TMB-001", zhang, team, developer, tester, inTenDays);
        OperationRunner.Result result = submit(joinBill, new OperateOption());
        System.out.println("Join bill submit succeeded: " + result.success());
        DynamicObject[] roles = DataStore.load("ptmm_teammemberrole", "*", new Filter("person.id", "=", 1001L));
        Arrays.stream(roles).forEach(role -> System.out.println("  role " + role.getString("projectrole.name")
                + ", main " + role.getString("isteammainrole") + ", state " + role.getString("servicestate")));

        // Kept in a variable so the memberjoinentry value can be read from the option after the
        // run.
        OperateOption checkOption = new OperateOption();
        result = submit(joinBill("TMB-002", li, team, developer, null, inTenDays), checkOption);
        System.out.println("Bill for a person without employment: success " + result.success() + ", message " + result.message());
        System.out.println("  memberjoinentry: " + checkOption.getVariableValue("memberjoinentry", ""));

        // Ids of the roles loaded for person 1001 above; both runs below target the same ids.
        Object[] pendingRoleIds = Arrays.stream(roles).map(role -> role.getLong("id")).toArray();
        result = OperationRunner.execute("canceltobejoined", "ptmm_teammemberrole", pendingRoleIds, new OperateOption(),
                new TeamMemberCancelToBeJoinedOp());
        System.out.println("Unconfirmed remove: success " + result.success() + ", question: " + result.message()
                + ", roles left " + DataStore.load("ptmm_teammemberrole", "id", new Filter("person.id", "=", 1001L)).length);
        OperateOption confirmed = new OperateOption();
        // The only difference from the first run: a variable keyed by the operation class name,
        // set to "true".
        confirmed.setVariableValue(TeamMemberCancelToBeJoinedOp.class.getName(), "true");
        result = OperationRunner.execute("canceltobejoined", "ptmm_teammemberrole", pendingRoleIds, confirmed,
                new TeamMemberCancelToBeJoinedOp());
        System.out.println("Confirmed remove: success " + result.success()
                + ", roles left " + DataStore.load("ptmm_teammemberrole", "id", new Filter("person.id", "=", 1001L)).length
                + ", bill adjuststatus " + DataStore.load("ptmm_teammemberbill", "adjuststatus", new Filter("billno", "=", "TMB-001"))[0].getString("adjuststatus"));
    }

    /**
     * Builds one join row with isprincipal false, adds otherRole to projectroleother under
     * fbasedataid when given, puts the row in memberjoinentry of a bill in status A, and saves the
     * bill before returning it, since submit reads its id.
     */
    private static DynamicObject joinBill(String billNo, DynamicObject person, DynamicObject team, DynamicObject role,
                                          DynamicObject otherRole, Date joinDate) {
        DynamicObject row = obj("personfield", person, "projectteamadd", team, "projectrole", role, "joinstartdate", joinDate,
                "isprincipal", false);
        if (otherRole != null) {
            row.getDynamicObjectCollection("projectroleother").add(obj("fbasedataid", otherRole));
        }
        DynamicObject bill = obj("billno", billNo, "billstatus", "A");
        bill.getDynamicObjectCollection("memberjoinentry").add(row);
        DataStore.save("ptmm_teammemberbill", bill);
        return bill;
    }

    /**
     * Runs submit on this one bill with the three plugins in the order passed.
     */
    private static OperationRunner.Result submit(DynamicObject bill, OperateOption option) {
        return OperationRunner.execute("submit", "ptmm_teammemberbill", new Object[]{bill.getLong("id")}, option,
                new TeamMemberAdjustOnPropertyAllFieldsOp(), new TeamMemberAdjustBillValidateOp(), new TeamMemberAdjustBillOp());
    }

    /**
     * Arguments alternate key and value, so i steps by two; an odd count reads past the array end
     * and a non-String key fails the cast.
     */
    private static DynamicObject obj(Object... keysAndValues) {
        DynamicObject dynamicObject = new DynamicObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            dynamicObject.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return dynamicObject;
    }
}
