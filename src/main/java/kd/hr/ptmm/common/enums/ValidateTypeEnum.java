/*
 * For example, a row that fails both employment (1) and effective date (2) lists the employment
 * message first.
 */
package kd.hr.ptmm.common.enums;

/**
 * 校验类型，值决定同一行内校验消息的顺序
 */
public enum ValidateTypeEnum {
    EMPLOYMENT(1),
    EFFECT_DATE(2),
    PRINCIPAL(3);

    private final int value;

    ValidateTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
