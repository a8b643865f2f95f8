/*
 * One real-estate sale entry on an invoice: nine String fields for address, cross-city sign, area
 * unit, land tax number and estate identifiers, plus two BigDecimal amounts. Every field except
 * simpleAddress carries a dynamicFiled name, with the string ones prefixed "sale". The two amounts
 * have no such prefix, and their names differ from the Java field names. There are getters and
 * setters only.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class InvoiceEstateSaleItemVo {

    @BeanFieldAnnotation(dynamicFiled = "salecityname")
    private String cityAdreess;
    @BeanFieldAnnotation(dynamicFiled = "saleprincename")
    private String provinceAdress;
    private String simpleAddress;
    @BeanFieldAnnotation(dynamicFiled = "saledetailaddress")
    private String detailAddress;
    @BeanFieldAnnotation(dynamicFiled = "salecrosscitysign")
    private String crossCitySign;
    @BeanFieldAnnotation(dynamicFiled = "saleunit")
    private String areaunit;
    @BeanFieldAnnotation(dynamicFiled = "salelandtaxno")
    private String landTaxNo;
    @BeanFieldAnnotation(dynamicFiled = "saleestateid")
    private String estateId;
    /**
     * estateId and estateCode are two separate values with their own dynamicFiled names,
     * saleestateid and saleestatecode, so neither stands in for the other.
     */
    @BeanFieldAnnotation(dynamicFiled = "saleestatecode")
    private String estateCode;
    /**
     * Here the Java name and the dynamicFiled name differ: approvedPrice maps to
     * assessmenttaxamount and actualTurnover below maps to actualtotalamount, so a search by one
     * name alone finds only one side.
     */
    @BeanFieldAnnotation(dynamicFiled = "assessmenttaxamount")
    private BigDecimal approvedPrice;
    @BeanFieldAnnotation(dynamicFiled = "actualtotalamount")
    private BigDecimal actualTurnover;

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

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    /**
     * Returns null, not zero, when no price was set, as getActualTurnover does; a caller doing
     * arithmetic has to deal with null first.
     */
    public BigDecimal getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(BigDecimal approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public BigDecimal getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(BigDecimal actualTurnover) {
        this.actualTurnover = actualTurnover;
    }
}
