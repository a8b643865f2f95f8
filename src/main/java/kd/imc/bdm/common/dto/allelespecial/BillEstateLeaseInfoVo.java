/*
 * Real-estate lease details in seven String fields. Five of them carry a dynamicFiled annotation,
 * for address, cross-city sign, area unit and estate id, while the two lease dates carry none. The
 * simple address, detail address and cross-city sign reuse the same dynamicFiled names as the
 * building-service class.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产经营租赁信息。租赁期起止日期由调用方解析后写入。
 */
public class BillEstateLeaseInfoVo {

    /**
     * Unlike the five fields below, neither this date nor endLeaseDate has an annotation, so no
     * dynamicFiled name is attached to them; both are held as strings in whatever format the
     * caller wrote.
     */
    private String startLeaseDate;
    private String endLeaseDate;
    // 省市区县
    @BeanFieldAnnotation(dynamicFiled = "simpleaddress")
    private String simpleAddress;
    @BeanFieldAnnotation(dynamicFiled = "detailaddress")
    private String detailAddress;
    // 跨地市标志
    @BeanFieldAnnotation(dynamicFiled = "crosscitysign")
    private String crossCitySign;
    // 面积单位
    @BeanFieldAnnotation(dynamicFiled = "areaunit")
    private String areaUnit;
    // 房屋产权证书/不动产权证号
    @BeanFieldAnnotation(dynamicFiled = "estateid")
    private String estateId;

    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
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

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }
}
