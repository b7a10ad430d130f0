/*
 * Lists the five row entries of the member change bill, each paired with the row field that
 * records whether that row is processed, so code can loop over every entry and read both keys from
 * one constant.
 */
package kd.hr.ptmm.common.enums;

/**
 * 成员各异动单的分录：分录标识及其行处理状态字段
 */
public enum AdjustEntryEnum {
    JOIN("memberjoinentry", "adjuststatusjoin"),
    ADJUST_JOIN("memberadjjentry", "adjuststatusadja"),
    ADJUST_ADJ("memberadjaentry", "adjuststatusadj"),
    ADJUST_QUIT("memberadjqentry", "adjuststatusadjq"),
    QUIT("memberquitentry", "adjuststatusquit");

    private final String entryKey;
    private final String statusKey;

    AdjustEntryEnum(String entryKey, String statusKey) {
        this.entryKey = entryKey;
        this.statusKey = statusKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getStatusKey() {
        return statusKey;
    }
}
