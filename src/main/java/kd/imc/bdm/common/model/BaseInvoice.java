/*
 * Model holding the construction-related fields of an invoice: business type, location, project
 * name and cross-city flag. Every field is a String with a BeanFieldAnnotation whose dynamicFiled
 * names the entity property it pairs with. Here the Java names equal those property names. The
 * accessors are plain get/set pairs with no checks.
 */
package kd.imc.bdm.common.model;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 发票的校验模型，由发票实体（sim_vatinvoice）转换而来。
 */
public class BaseInvoice {

    // 特定业务类型
    @BeanFieldAnnotation(dynamicFiled = "specialtype")
    private String specialtype;
    // 省市区县
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleaddress;
    // 详细地址
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailaddress;
    // 建筑项目名称
    @BeanFieldAnnotation(dynamicFiled = "buildingname")
    private String buildingname;
    // 跨地市标志
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crosscitysign;

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public String getBuildingname() {
        return buildingname;
    }

    public void setBuildingname(String buildingname) {
        this.buildingname = buildingname;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }
}
