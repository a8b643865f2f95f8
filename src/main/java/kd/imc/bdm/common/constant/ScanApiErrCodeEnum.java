/*
 * Error codes returned by the scan-to-issue API, each with a message that is localised when read.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 扫码开票接口的错误码。
 */
public enum ScanApiErrCodeEnum {

    ERROR("9999", "系统异常");

    private final String code;
    private final String msg;

    ScanApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        // The resource key uses ordinal(), so ERROR resolves as ScanApiErrCodeEnum_0; reordering
        // constants would change the keys.
        return ResManager.loadKDString(msg, "ScanApiErrCodeEnum_" + ordinal(), "imc-bdm-common", new Object[0]);
    }
}
