/*
 * Plain holder for one team member role chosen for removal, the entry row and bill number tied to
 * it, a cancel type string and a join-finished flag, with a getter and setter per field and no
 * other logic.
 */
package kd.hr.ptmm.business.domain.bo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 待加入成员移除：所选团队成员角色及其来源单据行
 */
public class CancelBo {
    private DynamicObject teamMemberRole;
    private String cancelType;
    private DynamicObject entryRow;
    private String billNo;
    /**
     * A primitive, so it reads false until set.
     */
    private boolean joinFinish;

    public DynamicObject getTeamMemberRole() {
        return teamMemberRole;
    }

    public void setTeamMemberRole(DynamicObject teamMemberRole) {
        this.teamMemberRole = teamMemberRole;
    }

    public String getCancelType() {
        return cancelType;
    }

    public void setCancelType(String cancelType) {
        this.cancelType = cancelType;
    }

    public DynamicObject getEntryRow() {
        return entryRow;
    }

    public void setEntryRow(DynamicObject entryRow) {
        this.entryRow = entryRow;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public boolean isJoinFinish() {
        return joinFinish;
    }

    public void setJoinFinish(boolean joinFinish) {
        this.joinFinish = joinFinish;
    }
}
