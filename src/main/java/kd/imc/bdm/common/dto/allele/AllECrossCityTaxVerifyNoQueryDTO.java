/*
 * Holds one returned item of a cross-region tax matter query: its verification number, project
 * name, area code, street, address, and the start and end of the tax validity period. The request
 * type AllECrossCityTaxVerifyNoQueryVO uses the same names for crossCityTaxVerifyNo,
 * crossCityAreaCode and both validity dates. The class only stores values.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 跨区域涉税事项查询的API返回项
 */
public class AllECrossCityTaxVerifyNoQueryDTO {

    private String crossCityTaxVerifyNo;

    private String projectName;

    private String crossCityAreaCode;

    private String crossCityStreet;

    private String crossCityAddress;

    /**
     * Both validity dates are strings with no parsing, so an end date earlier than the start date
     * is not caught here.
     */
    private String taxValidityStartDate;

    private String taxValidityEndDate;

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getCrossCityAreaCode() {
        return crossCityAreaCode;
    }

    public void setCrossCityAreaCode(String crossCityAreaCode) {
        this.crossCityAreaCode = crossCityAreaCode;
    }

    public String getCrossCityStreet() {
        return crossCityStreet;
    }

    public void setCrossCityStreet(String crossCityStreet) {
        this.crossCityStreet = crossCityStreet;
    }

    public String getCrossCityAddress() {
        return crossCityAddress;
    }

    public void setCrossCityAddress(String crossCityAddress) {
        this.crossCityAddress = crossCityAddress;
    }

    public String getTaxValidityStartDate() {
        return taxValidityStartDate;
    }

    public void setTaxValidityStartDate(String taxValidityStartDate) {
        this.taxValidityStartDate = taxValidityStartDate;
    }

    public String getTaxValidityEndDate() {
        return taxValidityEndDate;
    }

    public void setTaxValidityEndDate(String taxValidityEndDate) {
        this.taxValidityEndDate = taxValidityEndDate;
    }

}
