/*
 * Carries the result of a red information form application as four strings, each tagged with
 * BeanFieldAnnotation whose dynamicFiled names a field (infocode, infoserialno, infostatus,
 * statusdescribe), linking each value to that named field.
 */
package kd.imc.sim.common.dto.redinfo;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 红字信息表申请结果。
 */
public class RedInfoApplyResponseDTO {

    // 信息表编号
    @BeanFieldAnnotation(dynamicFiled = "infocode")
    private String redInfoBillNo;
    // 申请流水号
    @BeanFieldAnnotation(dynamicFiled = "infoserialno")
    private String serialNo;
    /**
     * Status is a plain string linked to infostatus; no set of values is fixed here.
     */
    @BeanFieldAnnotation(dynamicFiled = "infostatus")
    private String status;
    /**
     * Text describing the status, linked to statusdescribe.
     */
    @BeanFieldAnnotation(dynamicFiled = "statusdescribe")
    private String statusDescription;

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }
}
