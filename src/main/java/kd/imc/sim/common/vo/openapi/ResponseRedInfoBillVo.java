/*
 * Holds one downloaded red info bill. All scalar values come through a single constructor. After
 * construction only multiTaxRateFlag, applyDate and the detail list can be changed through
 * setters; the rest are read-only. The class declares no no-argument constructor, so each instance
 * must be built with all seventeen arguments.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.openapi.InvoiceDetailVo;

/**
 * 下载的红字信息表。
 */
public class ResponseRedInfoBillVo {

    private int multiTaxRateFlag;
    /**
     * Not a constructor argument, so it is null until setRedInfoBillDetail is called.
     */
    private List<InvoiceDetailVo> redInfoBillDetail;
    // 申请单号
    private String serialNo;
    // 信息表编号
    private String redInfoBillNo;
    // 信息表状态
    private String redInfoBillStatus;
    /**
     * statusDescription is stored independently of redInfoBillStatus; nothing here derives one
     * from the other.
     */
    private String statusDescription;
    private String originalInvoiceCode;
    private String originalInvoiceNumber;
    /**
     * An int, unlike the nullable Integer in the apply request, so a missing flag must be mapped
     * to some int before construction.
     */
    private int includeTaxFlag;
    private String applyDate;
    private String sellerName;
    private String sellerTaxpayerId;
    private String buyerName;
    private String buyerTaxpayerId;
    private String invoiceType;
    /**
     * Amounts are BigDecimal here, while the apply request carries them as Strings, so any
     * conversion between the two happens outside this class.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    // 税局处理时间
    private String updateTime;

    /**
     * The arguments follow a different order from the fields: multiTaxRateFlag comes last although
     * it is declared first. Several neighbouring arguments share a type, so swapping Strings such
     * as sellerName and sellerTaxpayerId would be accepted without error.
     */
    public ResponseRedInfoBillVo(String serialNo, String redInfoBillNo, String redInfoBillStatus, String statusDescription,
            String originalInvoiceCode, String originalInvoiceNumber, int includeTaxFlag, String applyDate,
            String sellerName, String sellerTaxpayerId, String buyerName, String buyerTaxpayerId, String invoiceType,
            BigDecimal invoiceAmount, BigDecimal totalTax, String updateTime, int multiTaxRateFlag) {
        this.serialNo = serialNo;
        this.redInfoBillNo = redInfoBillNo;
        this.redInfoBillStatus = redInfoBillStatus;
        this.statusDescription = statusDescription;
        this.originalInvoiceCode = originalInvoiceCode;
        this.originalInvoiceNumber = originalInvoiceNumber;
        this.includeTaxFlag = includeTaxFlag;
        this.applyDate = applyDate;
        this.sellerName = sellerName;
        this.sellerTaxpayerId = sellerTaxpayerId;
        this.buyerName = buyerName;
        this.buyerTaxpayerId = buyerTaxpayerId;
        this.invoiceType = invoiceType;
        this.invoiceAmount = invoiceAmount;
        this.totalTax = totalTax;
        this.updateTime = updateTime;
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    public int getMultiTaxRateFlag() {
        return multiTaxRateFlag;
    }

    public void setMultiTaxRateFlag(int multiTaxRateFlag) {
        this.multiTaxRateFlag = multiTaxRateFlag;
    }

    public List<InvoiceDetailVo> getRedInfoBillDetail() {
        return redInfoBillDetail;
    }

    public void setRedInfoBillDetail(List<InvoiceDetailVo> redInfoBillDetail) {
        this.redInfoBillDetail = redInfoBillDetail;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public String getRedInfoBillStatus() {
        return redInfoBillStatus;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public String getOriginalInvoiceNumber() {
        return originalInvoiceNumber;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public String getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(String applyDate) {
        this.applyDate = applyDate;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
