/*
 * Before the operation loads its data, every field key of the ptmm_teammemberbill entity is added
 * to the set of fields to load, so later operation logic can read any property.
 */
package kd.hr.ptmm.opplugin.web;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hr.ptmm.common.constants.ProjectTeamBillConstants;

/**
 * 扩充动态对象字段属性
 *
 */
public class TeamMemberAdjustOnPropertyAllFieldsOp extends HRCoreBaseBillOp implements ProjectTeamBillConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The base class registers its keys first, and the keys added below join them.
        super.onPreparePropertys(e);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("ptmm_teammemberbill");
        // Only the map keys, which are field names, are added.
        dataEntityType.getAllFields().forEach((key, value) -> e.getFieldKeys().add(key));
    }

}
