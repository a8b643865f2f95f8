/*
 * One real-estate sale entry, in which the province and the city each carry a dynamicFiled name
 * and the combined address does not.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 不动产销售明细（estatesales 分录）。
 */
public class BillEstateSaleItemVo {

    // 省
    @BeanFieldAnnotation(dynamicFiled = "saleprincename")
    private String provinceAdress;
    // 省市区县（未拆分时）
    private String simpleAddress;
    // 市
    @BeanFieldAnnotation(dynamicFiled = "salecityname")
    private String cityAdreess;

    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
    }

    /**
     * No dynamicFiled name is attached to this value, unlike the province and the city, which the
     * annotations tie to saleprincename and salecityname.
     */
    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }

    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }
}
