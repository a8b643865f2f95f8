/*
 * Pairs each red-invoicing reason's confirmation-bill code with its application-bill code. Two
 * static lookups convert one form into the other by scanning the four constants.
 */
package kd.imc.sim.common.constant;

/**
 * 红冲原因。code 为红字确认单上的取值（1 销货退回，2 销售折让，3 开票有误，4 服务中止），
 * billCode 为开票申请单和接口请求里的取值。
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("3", "01"),
    SALES_RETURN("1", "02"),
    SERVICE_STOP("4", "03"),
    SALES_DISCOUNTS("2", "04");

    private final String code;
    private final String billCode;

    RedConfirmBillRedReasonEnum(String code, String billCode) {
        this.code = code;
        this.billCode = billCode;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * 红字确认单的红冲原因对应的单据取值，未知的返回 null。
     */
    public static String getBillCodeByCode(String code) {
        // Uses exact string matching. For example, "3" returns "01", while "03" or null match
        // nothing and give null.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.billCode;
            }
        }
        return null;
    }

    /**
     * 单据上的红冲原因对应的红字确认单取值，未知的返回 null。
     */
    public static String getCodeByBillCode(String billCode) {
        // For example, "02" returns "1". A null argument never equals a billCode, so it also ends
        // in null.
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }
}
