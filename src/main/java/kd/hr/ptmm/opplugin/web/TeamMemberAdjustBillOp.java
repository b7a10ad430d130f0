/*
 * Runs during the team member adjustment bill operation and updates the related member records. At
 * the start of the operation transaction it asks the bill service to update member base and entry
 * status, unless the operation option carries the submit_ext variable. At the end of the
 * transaction it reloads the bills from storage by id and points vid at the latest version. It
 * then sets billstatus to C, lets row status drive the remaining status fields and saves the
 * reloaded copies in one update.
 */
package kd.hr.ptmm.opplugin.web;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.ptmm.business.domain.service.PTMMServiceFactory;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;

/**
 * @Description 团队成员各异动单交易后处理，更新成员状态、团队成员角色状态、vid取单据的最新版本
 */
public class TeamMemberAdjustBillOp extends HRCoreBaseBillOp implements ProjectTeamBillConstants {
    private static final Log log = LogFactory.getLog(TeamMemberAdjustBillOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds adjuststatus to the fields loaded onto the bill entities, so the transaction events
        // can read it.
        e.getFieldKeys().add("adjuststatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //更新成员状态
        DynamicObject[] bills = e.getDataEntities();
        // Only the presence of submit_ext matters, not its value; when it is present, the status
        // update is skipped here.
        boolean submitExt = this.getOption().containsVariable("submit_ext");
        if(!submitExt) {
            PTMMServiceFactory.teamMemberBillService.updateTeamMemberBaseAndEntryStatus(bills);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        Long[] billIds = Arrays.stream(bills).map(bill -> bill.getLong("id")).toArray(Long[]::new);
        //vid取单据的最新版本
        DynamicObject[] dbBills = PTMMServiceFactory.teamMemberBillService.queryArray(billIds);
        // Order matters: vid is refreshed first, then the status fields are set, and the final
        // update persists both together.
        PTMMServiceFactory.teamMemberBillService.doUpdateVid(Arrays.asList(dbBills));
        //单据状态置为C
        for(DynamicObject dataEntity: dbBills){
            dataEntity.set("billstatus", "C");
        }
        //根据行状态更新状态
        PTMMServiceFactory.teamMemberBillService.updateStatusByRowStatus(dbBills);
        //更新状态和最新vid
        PTMMServiceFactory.teamMemberBillService.update(dbBills);
    }
}
