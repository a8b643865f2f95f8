package kd.imc.bdm.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 消息及外部接口返回码
 */
public enum ErrorType {

    SUCCESS("0000", "成功", "ErrorType_0"),
    FAIL("9999", "失败", "ErrorType_1"),
    EXCEPTION("9998", "系统异常", "ErrorType_2"),
    FI_PARAM_ERROR("1001", "参数错误", "ErrorType_3"),
    FI_FAIL("1002", "处理失败", "ErrorType_4"),
    FI_SERVER_ERROR("1003", "服务异常", "ErrorType_5"),
    QUERY_STOCK_FAIL("3001", "库存查询失败", "ErrorType_6"),
    RPA_CONFIRM_STATUS_ERROR("3002", "数电账号需要人脸确认", "ErrorType_7");

    private final String code;
    private final String name;
    private final String nameKey;

    ErrorType(String code, String name, String nameKey) {
        this.code = code;
        this.name = name;
        this.nameKey = nameKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, nameKey, "imc-bdm-common", new Object[0]);
    }
}
