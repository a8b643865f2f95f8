/*
 * Plain request holder for a red confirmation application. It names the blue invoice by code,
 * number and type, and carries the reason, remark, serial and order numbers and the applicant. It
 * also holds the detail lines plus any traveler and vehicle or vessel entries. There is no logic:
 * each getter returns the stored reference and each setter stores its argument as given. The lists
 * are therefore shared with the caller, not copied.
 */
package kd.imc.sim.common.vo.redconfirm;

import java.util.List;

import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;

public class RedConfirmApplyRequestDTO {

    private String account;
    private String applicant;
    private String invoiceCode;
    /**
     * Detail lines of the application, typed with the quick-red item DTO from the open API
     * package. The field stays null until it is set, so readers must check before iterating.
     */
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;
    private String invoiceNo;
    private String invoiceType;
    private String orderNo;
    private String redReason;
    private String remark;
    private String serialNo;
    /**
     * Optional traveler entries. Like the vehicle list below, this stays null unless set, and an
     * empty list and a missing list are different values here.
     */
    private List<BillTravlerInfoVo> travelerList;
    private List<BillVehicheVesselShipVo> vehicheVesselShipList;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * Returns the same list instance that was set, so a caller that adds or removes lines changes
     * this request as well.
     */
    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public List<BillTravlerInfoVo> getTravelerList() {
        return travelerList;
    }

    public void setTravelerList(List<BillTravlerInfoVo> travelerList) {
        this.travelerList = travelerList;
    }

    public List<BillVehicheVesselShipVo> getVehicheVesselShipList() {
        return vehicheVesselShipList;
    }

    public void setVehicheVesselShipList(List<BillVehicheVesselShipVo> vehicheVesselShipList) {
        this.vehicheVesselShipList = vehicheVesselShipList;
    }
}
