/*
 * Carries one checked row's outcome: its position, bill number and person, copied once from a
 * ValidateParamDto at construction, together with the messages found for that row. All fields are
 * final and only read through getters, whose names are also the JSON property names Jackson
 * derives for them.
 */
package kd.hr.ptmm.business.domain.status.dto;

import java.util.List;

/**
 * 一行的校验结果
 */
public class ValidateResDto {
    private final int validateIndex;
    private final String billNo;
    private final String personName;
    private final String personNum;
    private final List<ValidateMsg> msgs;

    public ValidateResDto(ValidateParamDto param, List<ValidateMsg> msgs) {
        this.validateIndex = param.getValidateIndex();
        this.billNo = param.getBillNo();
        this.personName = param.getPersonName();
        this.personNum = param.getPersonNum();
        this.msgs = msgs;
    }

    public int getValidateIndex() {
        return validateIndex;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getPersonName() {
        return personName;
    }

    public String getPersonNum() {
        return personNum;
    }

    public List<ValidateMsg> getMsgs() {
        return msgs;
    }
}
