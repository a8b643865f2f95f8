/*
 * Holds lease details of a property as seven plain strings with no keys declared, kept by
 * AllEInvoiceRequestDTO in estateLeaseInfo. The lease dates are strings, not Date values, so
 * neither their format nor the order of start against end is checked here.
 */
package kd.imc.bdm.common.openapi.alle;

public class AllEInvoiceEstateLeaseInfo {

    private String areaUnit;
    private String crossCitySign;
    private String detailAddress;
    /**
     * Stored exactly as given. Text order matches date order only when both dates share one
     * fixed-width year-month-day form.
     */
    private String endLeaseDate;
    /**
     * Holds an identifier string, with no link to any other object in this class.
     */
    private String estateId;
    private String simpleAddress;
    private String startLeaseDate;

    public String getAreaUnit() {
        return areaUnit;
    }

    public void setAreaUnit(String areaUnit) {
        this.areaUnit = areaUnit;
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

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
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
