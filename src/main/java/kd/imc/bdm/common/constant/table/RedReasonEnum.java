/*
 * Red-reversal reason codes, with a helper that lists every code.
 */
package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票的红冲原因：1 销货退回，2 开票有误，3 服务中止，4 销售折让。
 */
public enum RedReasonEnum {

    SALES_RETURN("1"),
    INVOICE_ERR("2"),
    SERVICE_STOP("3"),
    SALES_DISCOUNT("4");

    private final String typeCode;

    RedReasonEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public static List<String> getAllTypeCode() {
        // The list is sized to values().length and filled in declaration order, giving
        // ["1","2","3","4"]; each call builds a new mutable list.
        List<String> codes = new ArrayList<>(values().length);
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
