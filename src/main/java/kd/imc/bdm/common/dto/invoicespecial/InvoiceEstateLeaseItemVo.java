/*
 * One real-estate lease entry on an invoice, in nine String fields with getters and setters. The
 * address, cross-city sign, area unit and estate id carry dynamicFiled names prefixed with "sale",
 * the same names that InvoiceEstateSaleItemVo uses. The combined simpleAddress and the two lease
 * dates carry none.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class InvoiceEstateLeaseItemVo {

    /**
     * City and province carry the same dynamicFiled names as in BillEstateSaleItemVo and
     * InvoiceEstateSaleItemVo, so all three classes tie them to the same names.
     */
    @BeanFieldAnnotation(dynamicFiled = "salecityname")
    private String cityAdreess;
    @BeanFieldAnnotation(dynamicFiled = "saleprincename")
    private String provinceAdress;
    /**
     * Having no annotation, the combined address has no dynamicFiled name; it sits beside the
     * split city and province values and nothing here keeps them in step.
     */
    private String simpleAddress;
    @BeanFieldAnnotation(dynamicFiled = "saledetailaddress")
    private String detailAddress;
    @BeanFieldAnnotation(dynamicFiled = "salecrosscitysign")
    private String crossCitySign;
    @BeanFieldAnnotation(dynamicFiled = "saleunit")
    private String areaunit;
    /**
     * As in BillEstateLeaseInfoVo, the two lease dates carry no annotation and are kept as plain
     * strings with no format check.
     */
    private String startLeaseDate;
    private String endLeaseDate;
    @BeanFieldAnnotation(dynamicFiled = "saleestateid")
    private String estateId;

    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }

    public String getProvinceAdress() {
        return provinceAdress;
    }

    public void setProvinceAdress(String provinceAdress) {
        this.provinceAdress = provinceAdress;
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

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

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

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }
}
