/*
 * Processing states stored as one-letter codes: A for waiting rows or bills, B once processed.
 */
package kd.hr.ptmm.common.enums;

/**
 * 异动处理状态
 */
public enum AdjustStatusEnum {
    WAITPROCESS("A"),
    PROCESSED("B");

    private final String code;

    AdjustStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
