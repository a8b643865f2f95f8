/*
 * Building-service details read from an invoice header, with the same six String fields and
 * dynamicFiled names as BillBuildInfoVo, so one set of header values can be carried on either side
 * under matching names. The class has getters and setters only, with no checks.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 建筑服务信息，取自发票表头。
 */
public class InvoiceBuildInfoVo {

    /**
     * Each dynamicFiled value is the field name in lower case; a field added with that pattern
     * stays equal to its counterpart in the bill-side class.
     */
    @BeanFieldAnnotation(dynamicFiled = "buildingname")
    private String buildingName;
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleAddress;
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;
    /**
     * Held as a String with no format check, like the cross-city verification number below and the
     * other fields; the value is null until it is set.
     */
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;
    @BeanFieldAnnotation(dynamicFiled = "crosscitytaxverifyno")
    private String crossCityTaxVerifyNo;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }
}
