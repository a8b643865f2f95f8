package kd.imc.bdm.common.constant.allele;

/**
 * 数电开票通道的接口，requestPath 为通道上的请求路径（相对通道地址）。
 */
public enum AllEleInterfaceTypeEnum {

    LOGIN_CHECK("login/check", "电子税局登录状态检查"),
    QUERY_CROSSCITY_TAXVERIFYNO_INFO("crosscity/query", "跨区域涉税事项报验管理编号查询"),
    PAGE_QUERY_FULL_INVOICE_BODY("invoice/query", "分页查询数电发票全票面信息"),
    RED_CONFIRM_BILL_QUERY("redconfirm/query", "红字确认单查询"),
    RED_CONFIRM_BILL_DETAIL_QUERY("redconfirm/detail", "红字确认单明细查询"),
    RED_CONFIRM_BILL_APPLY("redconfirm/apply", "红字确认单申请"),
    RED_CONFIRM_BILL_REVOKE("redconfirm/revoke", "红字确认单撤销"),
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("vehicle/info", "机动车信息查询"),
    ISSUE_RESULT_QUERY("invoice/issue/query", "开票结果查询"),
    VEHICLE_INVOICE_ISSUE("vehicle/invoice/issue", "机动车发票开具");

    private final String requestPath;
    private final String description;

    AllEleInterfaceTypeEnum(String requestPath, String description) {
        this.requestPath = requestPath;
        this.description = description;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getDescription() {
        return description;
    }
}
