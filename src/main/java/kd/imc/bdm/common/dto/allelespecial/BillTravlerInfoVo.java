/*
 * One traveler row for passenger transport: eight String fields, each annotated with a
 * dynamicFiled name, with getters and setters and no checks. The field set and the dynamicFiled
 * names are the same as in InvoiceTravelerItemVo, only declared in another order, so a traveler
 * row is described the same way on the bill side and the invoice side.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 旅客运输的出行人（travelers 分录）。
 */
public class BillTravlerInfoVo {

    /**
     * Every dynamicFiled value in this class is the Java field name in lower case; keeping that
     * pattern keeps the names equal to those in the invoice-side traveler class.
     */
    @BeanFieldAnnotation(dynamicFiled = "traveler")
    private String traveler;
    @BeanFieldAnnotation(dynamicFiled = "travelercardtype")
    private String travelerCardType;
    @BeanFieldAnnotation(dynamicFiled = "travelercardno")
    private String travelerCardNo;
    /**
     * The date is a String, so no date format is enforced here; getTravelDate returns unchanged
     * whatever text the caller set.
     */
    @BeanFieldAnnotation(dynamicFiled = "traveldate")
    private String travelDate;
    @BeanFieldAnnotation(dynamicFiled = "travelerstartplace")
    private String travelerStartPlace;
    @BeanFieldAnnotation(dynamicFiled = "travelerendplace")
    private String travelerEndPlace;
    @BeanFieldAnnotation(dynamicFiled = "travelertransporttype")
    private String travelerTransportType;
    @BeanFieldAnnotation(dynamicFiled = "travelerseatclass")
    private String travelerSeatClass;

    public String getTraveler() {
        return traveler;
    }

    public void setTraveler(String traveler) {
        this.traveler = traveler;
    }

    public String getTravelerCardType() {
        return travelerCardType;
    }

    public void setTravelerCardType(String travelerCardType) {
        this.travelerCardType = travelerCardType;
    }

    /**
     * The card number is stored apart from its card type and neither is checked here, so a row may
     * hold one without the other.
     */
    public String getTravelerCardNo() {
        return travelerCardNo;
    }

    public void setTravelerCardNo(String travelerCardNo) {
        this.travelerCardNo = travelerCardNo;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    public String getTravelerStartPlace() {
        return travelerStartPlace;
    }

    public void setTravelerStartPlace(String travelerStartPlace) {
        this.travelerStartPlace = travelerStartPlace;
    }

    public String getTravelerEndPlace() {
        return travelerEndPlace;
    }

    public void setTravelerEndPlace(String travelerEndPlace) {
        this.travelerEndPlace = travelerEndPlace;
    }

    public String getTravelerTransportType() {
        return travelerTransportType;
    }

    public void setTravelerTransportType(String travelerTransportType) {
        this.travelerTransportType = travelerTransportType;
    }

    public String getTravelerSeatClass() {
        return travelerSeatClass;
    }

    public void setTravelerSeatClass(String travelerSeatClass) {
        this.travelerSeatClass = travelerSeatClass;
    }
}
