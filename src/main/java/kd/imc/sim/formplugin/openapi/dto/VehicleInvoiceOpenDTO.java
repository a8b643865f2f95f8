/*
 * Request bean for opening a vehicle invoice, with optional used-car details in the nested
 * UsedCarInfo. Most fields carry BeanFieldAnnotation with a lowercase dynamicFiled key. Usually
 * the key is the field name in lower case, but some keys differ; invoiceCopyType and usedCarInfo
 * carry no annotation. The class only stores values, with no checks, defaults or conversions, so
 * codes stay as strings and amounts stay exactly as given.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

public class VehicleInvoiceOpenDTO {

    /**
     * The key equals the field name in lower case; the same holds for most annotated fields below.
     */
    @BeanFieldAnnotation(dynamicFiled = "account")
    private String account;
    @BeanFieldAnnotation(dynamicFiled = "buyeremail")
    private String buyerEmail;
    /**
     * UsedCarInfo has its own buyerProperty. This outer one carries the buyerproperty key; the
     * nested one has no annotation.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerproperty")
    private String buyerProperty;
    // 发票联次
    private String invoiceCopyType;
    /**
     * Kept as a string; nothing here limits it to known invoice types.
     */
    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;
    /**
     * The key is buyerphone, which differs from the field name recipientPhone.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyerphone")
    private String recipientPhone;
    /**
     * Seller tax number and name are both plain strings, and neither is checked against the other.
     */
    @BeanFieldAnnotation(dynamicFiled = "salertaxno")
    private String salerTaxNo;
    @BeanFieldAnnotation(dynamicFiled = "salername")
    private String salerName;
    // 车辆类型
    @BeanFieldAnnotation(dynamicFiled = "vehicletype")
    private String vehicleType;
    /**
     * Free text, stored as given with no trimming or length limit.
     */
    @BeanFieldAnnotation(dynamicFiled = "remark")
    private String remark;
    // 二手车开票方式：0 正向，1 反向
    @BeanFieldAnnotation(dynamicFiled = "issueway")
    private String issueWay;
    // 二手车买方国籍（国家代码）
    @BeanFieldAnnotation(dynamicFiled = "buyernation")
    private String buyerNation;
    /**
     * serialNo carries the key billno, so renaming either side changes which key it is tied to.
     */
    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String serialNo;
    /**
     * Same plain string as the company request's systemSource; no values are enforced here.
     */
    @BeanFieldAnnotation(dynamicFiled = "systemsource")
    private String systemSource;
    /**
     * Has no annotation, so the nested object is not tied to any key. It is null unless set.
     */
    private UsedCarInfo usedCarInfo;
    /**
     * Buyer name and tax number are separate fields with no check between them.
     */
    @BeanFieldAnnotation(dynamicFiled = "buyername")
    private String buyerName;
    @BeanFieldAnnotation(dynamicFiled = "buyertaxno")
    private String buyerTaxNo;
    // 设备编号
    @BeanFieldAnnotation(dynamicFiled = "jqbh")
    private String deviceNo;
    /**
     * The tax rate is text here, while the two totals are BigDecimal, so a caller doing arithmetic
     * must parse it.
     */
    @BeanFieldAnnotation(dynamicFiled = "taxrate")
    private String taxRate;
    // 价税合计
    @BeanFieldAnnotation(dynamicFiled = "totalamount")
    private BigDecimal totalAmount;
    /**
     * Stored as given. Nothing here checks it against totalAmount or taxRate.
     */
    @BeanFieldAnnotation(dynamicFiled = "totaltax")
    private BigDecimal totalTax;

    /**
     * 二手车发票的买卖双方信息。
     */
    public static class UsedCarInfo {

        /**
         * None of the nested fields carry BeanFieldAnnotation, unlike most outer fields.
         */
        private String sellerName;
        private String sellerTaxNo;
        /**
         * The accessors keep the double r: getSellerrAddress and setSellerrAddress.
         */
        private String sellerrAddress;
        private String sellerPhone;
        // 卖方性质
        private String sellerProperty;
        // 买方性质
        private String buyerProperty;
        /**
         * A plain string with no format check, like the other nested fields.
         */
        private String sellerNation;

        public String getSellerName() {
            return sellerName;
        }

        public void setSellerName(String sellerName) {
            this.sellerName = sellerName;
        }

        public String getSellerTaxNo() {
            return sellerTaxNo;
        }

        public void setSellerTaxNo(String sellerTaxNo) {
            this.sellerTaxNo = sellerTaxNo;
        }

        public String getSellerrAddress() {
            return sellerrAddress;
        }

        public void setSellerrAddress(String sellerrAddress) {
            this.sellerrAddress = sellerrAddress;
        }

        public String getSellerPhone() {
            return sellerPhone;
        }

        public void setSellerPhone(String sellerPhone) {
            this.sellerPhone = sellerPhone;
        }

        public String getSellerProperty() {
            return sellerProperty;
        }

        public void setSellerProperty(String sellerProperty) {
            this.sellerProperty = sellerProperty;
        }

        public String getBuyerProperty() {
            return buyerProperty;
        }

        public void setBuyerProperty(String buyerProperty) {
            this.buyerProperty = buyerProperty;
        }

        public String getSellerNation() {
            return sellerNation;
        }

        public void setSellerNation(String sellerNation) {
            this.sellerNation = sellerNation;
        }
    }


    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getBuyerEmail() {
        return buyerEmail;
    }

    public void setBuyerEmail(String buyerEmail) {
        this.buyerEmail = buyerEmail;
    }

    /**
     * Returns the outer value, not the one in UsedCarInfo.
     */
    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getInvoiceCopyType() {
        return invoiceCopyType;
    }

    public void setInvoiceCopyType(String invoiceCopyType) {
        this.invoiceCopyType = invoiceCopyType;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    /**
     * Returns null unless setUsedCarInfo was called with a value.
     */
    public UsedCarInfo getUsedCarInfo() {
        return usedCarInfo;
    }

    public void setUsedCarInfo(UsedCarInfo usedCarInfo) {
        this.usedCarInfo = usedCarInfo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    /**
     * Its field carries the key jqbh, which differs from the field name.
     */
    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returned as stored, with no rounding or scale change.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getIssueWay() {
        return issueWay;
    }

    public void setIssueWay(String issueWay) {
        this.issueWay = issueWay;
    }

    public String getBuyerNation() {
        return buyerNation;
    }

    public void setBuyerNation(String buyerNation) {
        this.buyerNation = buyerNation;
    }
}
