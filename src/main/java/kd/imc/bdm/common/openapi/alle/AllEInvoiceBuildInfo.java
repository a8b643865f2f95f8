/*
 * Groups six plain strings that describe a building, held by AllEInvoiceRequestDTO in buildInfo.
 * None carries a BeanFieldAnnotation, so no keys are named. All values, including the sign and
 * number fields, pass through their setters unchecked.
 */
package kd.imc.bdm.common.openapi.alle;

public class AllEInvoiceBuildInfo {

    private String buildingName;
    /**
     * A string, not a boolean, so any value is accepted. crossCityTaxVerifyNo beside it is not
     * required to be filled when this is set.
     */
    private String crossCitySign;
    private String crossCityTaxVerifyNo;
    private String detailAddress;
    private String landTaxNo;
    private String simpleAddress;

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }
}
