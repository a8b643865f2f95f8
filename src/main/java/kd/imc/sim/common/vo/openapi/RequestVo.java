/*
 * Wraps one open-interface request: a request id, an interface code, a business system code, a
 * version and a data payload, all Strings. It implements Serializable and only stores and returns
 * these values.
 */
package kd.imc.sim.common.vo.openapi;

import java.io.Serializable;

/**
 * 开放接口请求
 */
public class RequestVo implements Serializable {

    /**
     * Declared explicitly so that Java serialization does not compute a new id from the class
     * shape after every edit.
     */
    private static final long serialVersionUID = 1L;

    private String requestId;

    private String interfaceCode;

    private String businessSystemCode;

    /**
     * 接口版本
     */
    private String version;

    /**
     * 业务数据，解密后为json
     */
    private String data;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
