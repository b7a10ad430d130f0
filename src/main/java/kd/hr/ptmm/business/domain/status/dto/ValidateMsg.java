/*
 * Immutable validation message pairing a type string, the check that raised it and its localized
 * text; ValidateService uses "error" for the employment and effect date checks and "warning" for
 * the principal check.
 */
package kd.hr.ptmm.business.domain.status.dto;

import kd.hr.ptmm.common.enums.ValidateTypeEnum;

/**
 * 一条校验消息，msgType 为 error（阻断）或 warning（提示）
 */
public class ValidateMsg {
    private final String msgType;
    private final ValidateTypeEnum validateType;
    private final String msg;

    public ValidateMsg(String msgType, ValidateTypeEnum validateType, String msg) {
        this.msgType = msgType;
        this.validateType = validateType;
        this.msg = msg;
    }

    public String getMsgType() {
        return msgType;
    }

    public ValidateTypeEnum getValidateType() {
        return validateType;
    }

    public String getMsg() {
        return msg;
    }
}
