/*
 * Building-service details for the header of an invoicing request. Six String fields each carry a
 * lower-case dynamicFiled name, and these match the field names of InvoiceBuildInfoVo one for one,
 * so the bill side and the invoice side use the same header names. The class has getters and
 * setters only.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 建筑服务信息（写到开票申请单表头）。
 */
public class BillBuildInfoVo {

    /**
     * Each dynamicFiled value here is the Java field name in lower case; a new field that keeps
     * this pattern stays matched with the invoice-side building class.
     */
    @BeanFieldAnnotation(dynamicFiled = "buildingname")
    private String buildingName;
    // 省市区县
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleAddress;
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;
    // 跨地市标志
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;
    // 土地增值税项目编号
    @BeanFieldAnnotation(dynamicFiled = "landtaxno")
    private String landTaxNo;
    // 跨区域涉税事项报验管理编号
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
