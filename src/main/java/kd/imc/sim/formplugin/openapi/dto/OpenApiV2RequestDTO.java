/*
 * A serializable request envelope of four string fields, each described to the OpenAPI layer
 * through ApiParam, with the payload carried as one string in data.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class OpenApiV2RequestDTO implements Serializable {
    /**
     * A fixed version id keeps the serialized form's id stable across recompiles as long as the
     * class stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * requestId is the only parameter not marked required.
     */
    @ApiParam(value = "requestId")
    private String requestId;
    @ApiParam(value = "interfaceCode", required = true,example = "BILL.PUSH")
    private String interfaceCode;
    @ApiParam(value = "businessSystemCode",required = true,example = "BUSINESS_SYSTEM")
    private String businessSystemCode;
    /**
     * Required and held as plain text; any structure inside it is left to whoever reads it.
     */
    @ApiParam(value = "data", required = true)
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
