/*
 * Holds the filters for downloading red info bills: an S and E pair of apply dates, taxpayer ids
 * for applicant, buyer and seller, a device number, an invoice type, a single bill number and a
 * download scope. All fields are stored as given, with no checks.
 */
package kd.imc.sim.common.vo.openapi;

public class RedInfoBillDownloadVo {

    /**
     * The dates are Strings, and no format or order between the S and E values is enforced.
     */
    private String applyDateE;
    private String applyDateS;
    private String applyTaxpayerId;
    private String buyerTaxpayerId;
    private String deviceNo;
    // 下载范围：0、1、2
    private int downloadScope;
    private String invoiceType;
    /**
     * Held alongside the range filters; this class does not let one override the other.
     */
    private String redInfoBillNo;
    private String sellerTaxpayerId;

    public String getApplyDateE() {
        return applyDateE;
    }

    public void setApplyDateE(String applyDateE) {
        this.applyDateE = applyDateE;
    }

    public String getApplyDateS() {
        return applyDateS;
    }

    public void setApplyDateS(String applyDateS) {
        this.applyDateS = applyDateS;
    }

    public String getApplyTaxpayerId() {
        return applyTaxpayerId;
    }

    public void setApplyTaxpayerId(String applyTaxpayerId) {
        this.applyTaxpayerId = applyTaxpayerId;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    /**
     * downloadScope is an int, so it reads 0 unless set, which is the first of the values listed
     * at the field. Other values are not rejected here.
     */
    public int getDownloadScope() {
        return downloadScope;
    }

    public void setDownloadScope(int downloadScope) {
        this.downloadScope = downloadScope;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }
}
