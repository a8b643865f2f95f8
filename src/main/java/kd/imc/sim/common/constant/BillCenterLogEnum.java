/*
 * Lists the operation types written to bill-center interface logs, each with the string code that
 * getBillStatus returns.
 */
package kd.imc.sim.common.constant;

/**
 * 单据中心接口日志的操作类型（operate_type）。
 */
public enum BillCenterLogEnum {

    /** 审批结果回传 */
    APPROVAL_RESULT_OP_TYPE("2"),
    /** 处理结果回传 */
    PROCESS_RESULT_OP_TYPE("3"),
    /** 发票补录 */
    INVOICE_FILL_IN_OP_TYPE("4");

    private final String billStatus;

    BillCenterLogEnum(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
