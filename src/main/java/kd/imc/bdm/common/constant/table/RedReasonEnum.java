package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票的红冲原因：1 销货退回，2 开票有误，3 服务中止，4 销售折让。
 */
public enum RedReasonEnum {

    SALES_RETURN("1", "销货退回"),
    INVOICE_ERR("2", "开票有误"),
    SERVICE_STOP("3", "服务中止"),
    SALES_DISCOUNT("4", "销售折让");

    private final String typeCode;
    private final String description;

    RedReasonEnum(String typeCode, String description) {
        this.typeCode = typeCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    public static List<String> getAllTypeCode() {
        List<String> codes = new ArrayList<>(values().length);
        for (RedReasonEnum reason : values()) {
            codes.add(reason.typeCode);
        }
        return codes;
    }
}
