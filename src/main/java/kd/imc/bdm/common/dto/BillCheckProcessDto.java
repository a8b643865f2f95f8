/*
 * Holds two flags, set only in the constructor, that choose merge-issue checks and auto-issue
 * checks.
 */
package kd.imc.bdm.common.dto;

/**
 * 单据校验过程的开关。
 */
public class BillCheckProcessDto {

    // 是否按合并开票校验
    private boolean checkMerge;
    // 是否按自动开票校验
    private boolean checkIssue;

    public BillCheckProcessDto(boolean checkMerge, boolean checkIssue) {
        this.checkMerge = checkMerge;
        this.checkIssue = checkIssue;
    }
}
