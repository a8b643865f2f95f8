/*
 * Approval status codes for bills; its single constant carries code "D" for bills that need no
 * approval.
 */
package kd.imc.bdm.common.constant;

/**
 * 单据审批状态（billstatus / issuebillstatus）。
 */
public enum BillStatusEnum {

    NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
