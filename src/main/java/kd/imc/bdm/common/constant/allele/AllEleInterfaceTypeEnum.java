/*
 * Names each call made to the all-electronic invoice channel, together with the relative path the
 * call is sent to.
 */
package kd.imc.bdm.common.constant.allele;

/**
 * 数电开票通道的接口，requestPath 为通道上的请求路径（相对通道地址）。
 */
public enum AllEleInterfaceTypeEnum {

    LOGIN_CHECK("login/check"),
    QUERY_CROSSCITY_TAXVERIFYNO_INFO("crosscity/query"),
    PAGE_QUERY_FULL_INVOICE_BODY("invoice/query"),
    RED_CONFIRM_BILL_QUERY("redconfirm/query"),
    RED_CONFIRM_BILL_DETAIL_QUERY("redconfirm/detail"),
    RED_CONFIRM_BILL_APPLY("redconfirm/apply"),
    RED_CONFIRM_BILL_REVOKE("redconfirm/revoke"),
    ELE_PAPER_MOTORVEHICLE_INFO_QUERY("vehicle/info"),
    ISSUE_RESULT_QUERY("invoice/issue/query"),
    VEHICLE_INVOICE_ISSUE("vehicle/invoice/issue");

    /**
     * The path has no leading slash. Editing a path here changes the endpoint for every use of
     * that constant, and the query and apply paths of one feature share a prefix, such as
     * redconfirm.
     */
    private final String requestPath;

    AllEleInterfaceTypeEnum(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }
}
