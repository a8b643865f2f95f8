/*
 * Carries a scan-to-invoice request: an amount, a BillVo, the bill number and source, a qrKey, a
 * system code and a user id. It only stores and returns these values.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

public class ScanInvoiceVo {

    /**
     * BigDecimal keeps the amount exact. The setter stores the given instance, and nothing here
     * compares it with bill.
     */
    private BigDecimal amount;
    /**
     * Stored by reference, so later changes to the BillVo show through getBill.
     */
    private BillVo bill;
    private String billNo;
    private String billSource;
    private String qrKey;
    private String systemCode;
    private String userId;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BillVo getBill() {
        return bill;
    }

    public void setBill(BillVo bill) {
        this.bill = bill;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getQrKey() {
        return qrKey;
    }

    public void setQrKey(String qrKey) {
        this.qrKey = qrKey;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
