/*
 * Holds property sale details as fifteen plain strings without keys. AllEInvoiceRequestDTO uses it
 * for estateSaleInfo and as the element class of both estateSaleItems and estateLeaseItems. It has
 * every field that AllEInvoiceEstateLeaseInfo has, plus amounts, codes, contract and address
 * parts. Nothing here parses or validates any value.
 */
package kd.imc.bdm.common.openapi.alle;

public class AllEInvoiceEstateSaleInfo {

    /**
     * actualTurnover and approvedPrice are strings, so "100.50" and "100.5" differ as text.
     * Compare them as BigDecimal when equality of amounts matters.
     */
    private String actualTurnover;
    private String approvedPrice;
    private String areaUnit;
    private String carBrandNo;
    /**
     * The address is split across provinceAdress, cityAdreess, simpleAddress and detailAddress.
     * This class joins none of them.
     */
    private String cityAdreess;
    private String crossCitySign;
    private String detailAddress;
    /**
     * Both lease dates are strings here too, so nothing checks that start comes before end.
     */
    private String endLeaseDate;
    private String estateCode;
    private String estateId;
    private String landTaxNo;
    /**
     * Kept as text, so any leading zeros survive.
     */
    private String onLineContracteNo;
    private String provinceAdress;
    private String simpleAddress;
    private String startLeaseDate;

    public String getActualTurnover() {
        return actualTurnover;
    }

    public void setActualTurnover(String actualTurnover) {
        this.actualTurnover = actualTurnover;
    }

    public String getApprovedPrice() {
        return approvedPrice;
    }

    public void setApprovedPrice(String approvedPrice) {
        this.approvedPrice = approvedPrice;
    }

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
    }

    public String getCarBrandNo() {
        return carBrandNo;
    }

    public void setCarBrandNo(String carBrandNo) {
        this.carBrandNo = carBrandNo;
    }

    public String getCityAdreess() {
        return cityAdreess;
    }

    public void setCityAdreess(String cityAdreess) {
        this.cityAdreess = cityAdreess;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }

    public String getEstateCode() {
        return estateCode;
    }

    public void setEstateCode(String estateCode) {
        this.estateCode = estateCode;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getOnLineContracteNo() {
        return onLineContracteNo;
    }

    public void setOnLineContracteNo(String onLineContracteNo) {
        this.onLineContracteNo = onLineContracteNo;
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

    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }
}
