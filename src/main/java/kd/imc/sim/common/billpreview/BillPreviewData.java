/*
 * Holds one invoice for the issue preview as a plain bean, with item rows and estate rows in the
 * nested items and estatesales classes. Three static helpers format values for display:
 * crossCityFormat turns a flag into 是 or 否, addressFormat joins two address parts, and
 * taxRateFormat turns a decimal rate into a percent. The helpers work only on their arguments and
 * neither read nor set the bean's fields.
 */
package kd.imc.sim.common.billpreview;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票预览的一张发票。属性名与发票实体（sim_vatinvoice）的字段名相同，由发票的 JSON 转换而来。
 */
public class BillPreviewData {

    private String batchbelong;
    private String invoicetype;
    private String specialtype;
    private String buyername;
    private String buyertaxno;
    private String buyeraddr;
    private String buyerbank;
    private String salername;
    private String salertaxno;
    private String saleraddr;
    private String salerbank;
    private String remark;
    private String drawer;
    private String payee;
    private String reviewer;
    private BigDecimal invoiceamount;
    private BigDecimal totaltax;
    private BigDecimal totalamount;
    // 价税合计大写
    private String totalamountbig;
    // 发票性质：1 蓝票，-1 红票
    private int billproperties;
    // 同一批次内的序号
    private int billSeq;
    // 跨地市标志
    private String crosscitysign;
    /**
     * simpleaddress and detailaddress are the two parts that addressFormat joins, simple part
     * first.
     */
    private String simpleaddress;
    private String detailaddress;
    // 省市区县加详细地址
    private String address;
    /**
     * The field and its element type share the name items; Java allows this because type names and
     * field names are looked up separately.
     */
    private List<items> items;
    private List<estatesales> estatesales;

    /**
     * 跨地市标志显示为"是"/"否"。
     */
    public static String crossCityFormat(String crossCitySign) {
        // Blank input, null included, comes back unchanged rather than as 否.
        if (StringUtils.isBlank(crossCitySign)) {
            return crossCitySign;
        }
        // "1", or Y or true in any letter case, gives 是; any other non-blank value, such as 0 or
        // N, gives 否.
        return "1".equals(crossCitySign) || "Y".equalsIgnoreCase(crossCitySign) || "true".equalsIgnoreCase(crossCitySign)
                ? "是" : "否";
    }

    public static String addressFormat(String simpleAddress, String detailAddress) {
        // Nulls become empty strings and no separator is added: null and "B" give "B", and two
        // nulls give "".
        return StringUtils.defaultString(simpleAddress) + StringUtils.defaultString(detailAddress);
    }

    /**
     * 税率显示为百分数，如 0.13 为 13%；不是数字的原样返回。
     */
    public static String taxRateFormat(String taxRate) {
        // Blank input and values that already end in % are returned unchanged, so "13%" is not
        // converted a second time.
        if (StringUtils.isBlank(taxRate) || taxRate.endsWith("%")) {
            return taxRate;
        }
        try {
            // 0.13 gives 13%, 0.060 gives 6% and 0.015 gives 1.5%; toPlainString keeps 0.1 as 10%
            // rather than the 1E+1 that stripTrailingZeros would show in toString.
            return new BigDecimal(taxRate).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
        } catch (NumberFormatException e) {
            // Text that is not a number, such as "exempt", comes back as given.
            return taxRate;
        }
    }

    /**
     * 发票明细行。
     */
    public static class items {

        private int seq;
        private String goodsname;
        private String specification;
        private String unit;
        private BigDecimal num;
        private BigDecimal unitprice;
        private BigDecimal amount;
        /**
         * Kept as text, in the form taxRateFormat accepts as input.
         */
        private String taxrate;
        private BigDecimal tax;
        private String rowtype;

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getSpecification() {
            return specification;
        }

        public void setSpecification(String specification) {
            this.specification = specification;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public BigDecimal getNum() {
            return num;
        }

        public void setNum(BigDecimal num) {
            this.num = num;
        }

        public BigDecimal getUnitprice() {
            return unitprice;
        }

        public void setUnitprice(BigDecimal unitprice) {
            this.unitprice = unitprice;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public String getTaxrate() {
            return taxrate;
        }

        public void setTaxrate(String taxrate) {
            this.taxrate = taxrate;
        }

        public BigDecimal getTax() {
            return tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }

        public String getRowtype() {
            return rowtype;
        }

        public void setRowtype(String rowtype) {
            this.rowtype = rowtype;
        }
    }

    /**
     * 不动产销售/租赁明细。
     */
    public static class estatesales {

        private String areaunit;
        private String estateId;

        public String getAreaunit() {
            return areaunit;
        }

        public void setAreaunit(String areaunit) {
            this.areaunit = areaunit;
        }

        public String getEstateId() {
            return estateId;
        }

        public void setEstateId(String estateId) {
            this.estateId = estateId;
        }
    }

    public String getBatchbelong() {
        return batchbelong;
    }

    public void setBatchbelong(String batchbelong) {
        this.batchbelong = batchbelong;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public String getBuyername() {
        return buyername;
    }

    public void setBuyername(String buyername) {
        this.buyername = buyername;
    }

    public String getBuyertaxno() {
        return buyertaxno;
    }

    public void setBuyertaxno(String buyertaxno) {
        this.buyertaxno = buyertaxno;
    }

    public String getBuyeraddr() {
        return buyeraddr;
    }

    public void setBuyeraddr(String buyeraddr) {
        this.buyeraddr = buyeraddr;
    }

    public String getBuyerbank() {
        return buyerbank;
    }

    public void setBuyerbank(String buyerbank) {
        this.buyerbank = buyerbank;
    }

    public String getSalername() {
        return salername;
    }

    public void setSalername(String salername) {
        this.salername = salername;
    }

    public String getSalertaxno() {
        return salertaxno;
    }

    public void setSalertaxno(String salertaxno) {
        this.salertaxno = salertaxno;
    }

    public String getSaleraddr() {
        return saleraddr;
    }

    public void setSaleraddr(String saleraddr) {
        this.saleraddr = saleraddr;
    }

    public String getSalerbank() {
        return salerbank;
    }

    public void setSalerbank(String salerbank) {
        this.salerbank = salerbank;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public BigDecimal getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(BigDecimal totaltax) {
        this.totaltax = totaltax;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public String getTotalamountbig() {
        return totalamountbig;
    }

    public void setTotalamountbig(String totalamountbig) {
        this.totalamountbig = totalamountbig;
    }

    public int getBillproperties() {
        return billproperties;
    }

    public void setBillproperties(int billproperties) {
        this.billproperties = billproperties;
    }

    public int getBillSeq() {
        return billSeq;
    }

    public void setBillSeq(int billSeq) {
        this.billSeq = billSeq;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<items> getItems() {
        // Returns the list itself, so changes the caller makes to it show in this object; the
        // value is null until set.
        return items;
    }

    public void setItems(List<items> items) {
        this.items = items;
    }

    public List<estatesales> getEstatesales() {
        // Returns the list itself, like getItems, and is null until set.
        return estatesales;
    }

    public void setEstatesales(List<estatesales> estatesales) {
        this.estatesales = estatesales;
    }
}
