/*
 * Recomputes how much of a blue VAT invoice can still be red-flushed, using its pending red
 * confirmation bills, and saves both the invoice and any bills whose links change.
 * repairInvoiceRemainAmount loads the invoice and relinks each bill item to an invoice item by
 * original sequence number. It then sums the confirmed amount, tax, quantity and sales-discount
 * amount per invoice item into InvoiceRepair objects. From these it rewrites each item's remaining
 * amount, tax, quantity, discount fields and red price. The invoice totals are zeroed and rebuilt
 * item by item, and the status is derived from them before saving and adding the invoice to the
 * wide table.
 */
package kd.imc.sim.formplugin.invoice.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.allele.RedConfirmOriginalSeqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;

import org.apache.commons.collections.CollectionUtils;

public class RedConfirmAndInvoiceRepairHelper {
    private static final Log log = LogFactory.getLog(RedConfirmAndInvoiceRepairHelper.class);

    /**
     * Holds the confirmation-bill totals for one invoice item. Getters return zero or false while
     * a field is unset, so a fresh instance can take part in add chains without null checks.
     */
    static class InvoiceRepair {
        /**
         * 修复后的发票红确信息
         */
        private BigDecimal amount;
        /**
         * Sum of item amounts from bills whose red reason matches the sales-discount code; these
         * amounts are also included in amount.
         */
        private BigDecimal salesDiscountAmount;
        private BigDecimal tax;
        private BigDecimal num;

        /**
         * Set by OR-ing across bills, so one sales-discount bill makes it true for good; it
         * chooses the pricing rule in setItemRedPrice.
         */
        private Boolean salesDiscount;

        public BigDecimal getAmount() {
            return amount == null?BigDecimal.ZERO:amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public BigDecimal getSalesDiscountAmount() {
            return salesDiscountAmount == null?BigDecimal.ZERO:salesDiscountAmount;
        }

        public void setSalesDiscountAmount(BigDecimal salesDiscountAmount) {
            this.salesDiscountAmount = salesDiscountAmount;
        }

        public BigDecimal getTax() {
            return tax == null?BigDecimal.ZERO:tax;
        }

        public void setTax(BigDecimal tax) {
            this.tax = tax;
        }

        public BigDecimal getNum() {
            return num == null?BigDecimal.ZERO:num;
        }

        public void setNum(BigDecimal num) {
            this.num = num;
        }

        public Boolean getSalesDiscount() {
            return salesDiscount == null?Boolean.FALSE:salesDiscount;
        }

        public void setSalesDiscount(Boolean salesDiscount) {
            this.salesDiscount = salesDiscount;
        }
    }

    /**
     * Returns false without changing anything when the invoice is missing or its invoiceamount or
     * remainredamount is zero or negative; otherwise it saves and returns true.
     */
    public boolean repairInvoiceRemainAmount(Long id) {
        // Only three fields are read for the precheck; the full invoice with its items is loaded
        // afterwards.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",", new String[]{"id", "invoiceamount", "remainredamount"}), (new QFilter("id", "=", id)).toArray());
        if (invoice == null || invoice.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) <= 0 || invoice.getBigDecimal("remainredamount").compareTo(BigDecimal.ZERO) <= 0) {
            log.info("未查询到发票或发票为红票或剩余可红冲金额为0，不修复，发票id:{}", id);
            return false;
        }
        invoice = BusinessDataServiceHelper.loadSingle(invoice.get("id"), "sim_vatinvoice");
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // Maps an original sequence number to an invoice item id; used to fill or correct the item
        // id stored on bill items.
        Map<Integer, Long> originalSeqMap = RedConfirmOriginalSeqHelper.getOriginalSeqItemIdMap(invoiceItems);
        // Bills match on original invoice code and number, must be created no earlier than the
        // invoice issue time, and must have issuestatus "0".
        DynamicObjectCollection redConfirms = QueryServiceHelper.query("sim_red_confirm_bill", "id", (new QFilter("originalinvoicecode", "=", invoice.getString("invoicecode")))
                .and("originalinvoiceno", "=", invoice.getString("invoiceno"))
                .and("createtime", ">=", invoice.getDate("issuetime"))
                .and("issuestatus", "=", "0").toArray());
        // Keyed by invoice item id; an item with no entry is treated as having no confirmation
        // against it.
        Map<Long, InvoiceRepair> itemId2InvoiceMap = new HashMap<>(redConfirms.size());
        if (CollectionUtils.isNotEmpty(redConfirms)) {
            log.info("未查询到红字确认单，发票代码:{}，发票号码:{}", invoice.getString("invoicecode"), invoice.getString("invoiceno"));
            boolean updateRedConfirm = false;
            // Full bills are loaded because their items, redreason and number are needed and they
            // may be saved.
            DynamicObject[] redConfirmArr = BusinessDataServiceHelper.load(redConfirms.stream().map((redConfirm) -> redConfirm.get("id")).toArray(),
                    EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
            for (DynamicObject redConfirm : redConfirmArr) {

                DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
                for (DynamicObject redConfirmItem : redConfirmItems) {
                    Long originalItemId = redConfirmItem.getLong("originalinvoiceitemid");
                    Long originalSeqItemId = originalSeqMap.get(redConfirmItem.getInt("originseq"));
                    // A bill item with no stored item id takes the id found by sequence; when none
                    // is found it is skipped and adds nothing to any total.
                    if (originalItemId == 0L) {
                        if (originalSeqItemId == null || originalSeqItemId == 0L) {
                            continue;
                        }
                        updateRedConfirm = true;
                        redConfirmItem.set("originalinvoiceitemid", originalSeqItemId);
                    } else {
                        // When both ids exist and differ, the sequence-based id overwrites the
                        // stored one.
                        if (originalSeqItemId != null && originalSeqItemId != 0L && !originalItemId.equals(originalSeqItemId)) {
                            updateRedConfirm = true;
                            redConfirmItem.set("originalinvoiceitemid", originalSeqItemId);
                        }
                    }
                    // Keyed by the possibly corrected id, so a relink made above counts in this
                    // same run.
                    InvoiceRepair invoiceRepair = itemId2InvoiceMap.computeIfAbsent(redConfirmItem.getLong("originalinvoiceitemid"), (k) -> {
                        return new InvoiceRepair();
                    });
                    // Amount and tax are rounded to 2 decimals per bill item before summing;
                    // quantity is summed unrounded.
                    invoiceRepair.setAmount(invoiceRepair.getAmount().add(redConfirmItem.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP)));
                    invoiceRepair.setTax(invoiceRepair.getTax().add(redConfirmItem.getBigDecimal("tax").setScale(2, RoundingMode.HALF_UP)));
                    invoiceRepair.setNum(invoiceRepair.getNum().add(redConfirmItem.getBigDecimal("num")));
                    boolean isSalesDiscount = RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redConfirm.getString("redreason"));
                    invoiceRepair.setSalesDiscount(invoiceRepair.getSalesDiscount() || isSalesDiscount);
                    if (isSalesDiscount) {
                        invoiceRepair.setSalesDiscountAmount(invoiceRepair.getSalesDiscountAmount().add(redConfirmItem.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP)));
                    }
                }
            }
            // Bills are saved only if at least one link changed, and then every loaded bill is
            // saved together.
            if (updateRedConfirm) {
                log.info("红字确认单明细对应原蓝票明细id修复完成，发票代码:{}，发票号码:{}，红字确认单编号:{}", invoice.getString("invoicecode"), invoice.getString("invoiceno"), Arrays.stream(redConfirmArr).map((redConfirm) -> redConfirm.getString("number")).collect(Collectors.joining(",")));
                ImcSaveServiceHelper.save(redConfirmArr);
            }
        }
        // The shared service runs only while the stored remaining amount still equals the invoice
        // amount, and before the totals are zeroed.
        if (invoice.getBigDecimal("invoiceamount").compareTo(invoice.getBigDecimal("remainredamount")) == 0) {
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        }
        // Zeroed because setInvoiceRemainRedAmount adds each item's values onto these totals; old
        // totals would otherwise be counted twice.
        invoice.set("remainredamount", BigDecimal.ZERO);
        invoice.set("canredtaxamount", BigDecimal.ZERO);
        // A rate of exactly one makes the remaining discount amount equal the remaining red amount
        // in the helpers below.
        BigDecimal discountRate = IssueInvoiceService.getDiscountRate();
        for (int i = 0; i < invoiceItems.size(); ++i) {
            DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
            InvoiceRepair invoiceRepair = (InvoiceRepair) itemId2InvoiceMap.get(invoiceItem.getLong("id"));
            // No confirmation against this item: only missing price and discount fields are
            // filled, and its stored remaining values go into the totals as they are.
            if (invoiceRepair == null) {
                repairInvoiceRemainDiscountAmount(invoiceItems, i, discountRate);
                setInvoiceRemainRedAmount(invoice, invoiceItem);
            } else {
                BigDecimal remainRedAmount = invoiceItem.getBigDecimal("amount");
                // A rowtype "2" row that is not the last has the next row's amount, and later its
                // tax, folded into its own figures.
                boolean isBeDiscount = "2".equals(invoiceItem.getString("rowtype")) && i != invoiceItems.size() - 1;
                if (isBeDiscount) {
                    remainRedAmount = remainRedAmount.add(((DynamicObject) invoiceItems.get(i + 1)).getBigDecimal("amount")).setScale(2, RoundingMode.HALF_UP);
                }
                // Remaining amount is item amount plus next row amount, if folded, plus confirmed
                // amount; e.g. 100.00 + (-10.00) + (-30.00) = 60.00.
                remainRedAmount = remainRedAmount.add(invoiceRepair.getAmount()).setScale(2, RoundingMode.HALF_UP);
                // The lower figure wins: if the stored value is 50.00 and the computed one 60.00,
                // the stored remaining values are kept; if it is 80.00, the amount, tax and
                // quantity are overwritten with 60.00 and the matching sums.
                if (invoiceItem.getBigDecimal("itemremainredamount").setScale(2, RoundingMode.HALF_UP).compareTo(remainRedAmount) < 0) {
                    setRemainDiscountAmount(invoiceItems, i, invoiceRepair, discountRate);
                    setItemRedPrice(invoiceItems, i, invoiceRepair);
                    setInvoiceRemainRedAmount(invoice, invoiceItem);
                } else {
                    invoiceItem.set("itemremainredamount", remainRedAmount);
                    BigDecimal remainRedTax = invoiceItem.getBigDecimal("tax");
                    if (isBeDiscount) {
                        remainRedTax = remainRedTax.add(((DynamicObject) invoiceItems.get(i + 1)).getBigDecimal("tax")).setScale(2, RoundingMode.HALF_UP);
                    }
                    invoiceItem.set("itemremainredtax", remainRedTax.add(invoiceRepair.getTax()).setScale(2, RoundingMode.HALF_UP));
                    // Quantity adds the confirmed quantity to the item quantity without rounding,
                    // and takes nothing from the next row.
                    invoiceItem.set("itemremainrednum", invoiceItem.getBigDecimal("num").add(invoiceRepair.getNum()));
                    // Runs after itemremainredamount is set because it caps the remaining discount
                    // with it; the totals are added last so they read final item values.
                    setRemainDiscountAmount(invoiceItems, i, invoiceRepair, discountRate);
                    setItemRedPrice(invoiceItems, i, invoiceRepair);
                    setInvoiceRemainRedAmount(invoice, invoiceItem);
                }
            }
        }
        setInvoiceStatus(invoice);
        log.info("发票修复成功，发票代码:{}，发票号码:{}", invoice.getString("invoicecode"), invoice.getString("invoiceno"));
        ImcSaveServiceHelper.save(invoice);
        WideInvoiceSevice.addInvoiceToWide(invoice);
        return true;
    }

    /**
     * Without a sales-discount bill, the price comes from setRedPriceByBediscount. With one, price
     * is remaining amount over remaining quantity at 13 decimals, e.g. 60.00 / 3 =
     * 20.0000000000000. It falls back to the original quantity, or to zero when both quantities
     * are zero, so it never divides by zero.
     */
    private void setItemRedPrice(DynamicObjectCollection invoiceItems, int i, InvoiceRepair invoiceRepair) {
        DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
        if (!invoiceRepair.getSalesDiscount()) {
            setRedPriceByBediscount(invoiceItems, i);
        } else {
            BigDecimal remainRedNum = invoiceItem.getBigDecimal("itemremainrednum");
            if (remainRedNum.compareTo(BigDecimal.ZERO) != 0) {
                invoiceItem.set("redprice", invoiceItem.getBigDecimal("itemremainredamount").divide(remainRedNum, 13, RoundingMode.HALF_UP));
            } else {
                BigDecimal num = invoiceItem.getBigDecimal("num");
                if (num.compareTo(BigDecimal.ZERO) == 0) {
                    invoiceItem.set("redprice", BigDecimal.ZERO);
                } else {
                    invoiceItem.set("redprice", invoiceItem.getBigDecimal("itemremainredamount").divide(num, 13, RoundingMode.HALF_UP));
                }
            }
        }

    }

    /**
     * Skips rowtype "1" rows, and each field is written only when it is currently zero, so
     * non-zero values survive.
     */
    private void repairInvoiceRemainDiscountAmount(DynamicObjectCollection invoiceItems, int i, BigDecimal discountRate) {
        DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
        if (!"1".equals(invoiceItem.getString("rowtype"))) {
            if (invoiceItem.getBigDecimal("redprice").compareTo(BigDecimal.ZERO) == 0) {
                setRedPriceByBediscount(invoiceItems, i);
            }

            if (invoiceItem.getBigDecimal("discountedamount").compareTo(BigDecimal.ZERO) == 0 && "2".equals(invoiceItem.getString("rowtype")) && i != invoiceItems.size() - 1) {
                invoiceItem.set("discountedamount", ((DynamicObject) invoiceItems.get(i + 1)).getBigDecimal("amount").abs());
            }

            if (invoiceItem.getBigDecimal("remaindiscountamount").compareTo(BigDecimal.ZERO) == 0) {
                if (discountRate.compareTo(BigDecimal.ONE) == 0) {
                    invoiceItem.set("remaindiscountamount", invoiceItem.getBigDecimal("amount").subtract(invoiceItem.getBigDecimal("discountedamount")));
                } else {
                    // For example, amount 100.00 at rate 0.9 with 10.00 already discounted gives
                    // 90.00 - 10.00 = 80.00.
                    BigDecimal remainDiscountAmount = invoiceItem.getBigDecimal("amount").multiply(discountRate).subtract(invoiceItem.getBigDecimal("discountedamount")).setScale(2, RoundingMode.HALF_UP);
                    invoiceItem.set("remaindiscountamount", remainDiscountAmount);
                }

            }
        }
    }

    /**
     * Rows not matching the rowtype "2" rule take unitprice as is. Matching rows use (own amount +
     * next amount) / num at 13 decimals, e.g. (100.00 - 10.00) / 3 = 30.0000000000000, or zero
     * when num is zero.
     */
    private void setRedPriceByBediscount(DynamicObjectCollection invoiceItems, int i) {
        DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
        boolean isBeDiscount = "2".equals(invoiceItem.getString("rowtype")) && i != invoiceItems.size() - 1;
        if (!isBeDiscount) {
            invoiceItem.set("redprice", invoiceItem.get("unitprice"));
        } else {
            if (invoiceItem.getBigDecimal("num").compareTo(BigDecimal.ZERO) == 0) {
                invoiceItem.set("redprice", BigDecimal.ZERO);
                return;
            }

            BigDecimal amount = invoiceItem.getBigDecimal("amount").add(((DynamicObject) invoiceItems.get(i + 1)).getBigDecimal("amount"));
            invoiceItem.set("redprice", amount.divide(invoiceItem.getBigDecimal("num"), 13, RoundingMode.HALF_UP));
        }

    }

    /**
     * Sets discountedamount to the absolute value of the sales-discount sum plus any folded
     * next-row amount. With a rate other than one, the remaining discount is (item amount +
     * confirmed amount - sales-discount amount) times rate, less discountedamount, capped at the
     * remaining red amount. E.g. 100.00 + (-30.00) - (-10.00) = 80.00, times 0.9 = 72.00, less
     * 10.00 = 62.00, capped to 60.00.
     */
    private void setRemainDiscountAmount(DynamicObjectCollection invoiceItems, int i, InvoiceRepair invoiceRepair, BigDecimal discountRate) {
        DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
        boolean isBeDiscount = "2".equals(invoiceItem.getString("rowtype")) && i != invoiceItems.size() - 1;
        BigDecimal salesDiscountAmount = invoiceRepair.getSalesDiscountAmount();
        if (isBeDiscount) {
            salesDiscountAmount = salesDiscountAmount.add(((DynamicObject) invoiceItems.get(i + 1)).getBigDecimal("amount")).setScale(2, RoundingMode.HALF_UP);
        }

        invoiceItem.set("discountedamount", salesDiscountAmount.abs());
        BigDecimal remainAmount = invoiceItem.getBigDecimal("itemremainredamount");
        if (discountRate.compareTo(BigDecimal.ONE) == 0) {
            invoiceItem.set("remaindiscountamount", remainAmount);
        } else {
            BigDecimal notSalesDiscountAmount = invoiceItem.getBigDecimal("amount").add(invoiceRepair.getAmount().subtract(invoiceRepair.getSalesDiscountAmount()));
            BigDecimal remainDiscountAmount = notSalesDiscountAmount.multiply(discountRate).setScale(2, RoundingMode.HALF_UP).subtract(salesDiscountAmount.abs());
            if (remainDiscountAmount.compareTo(remainAmount) > 0) {
                remainDiscountAmount = remainAmount;
            }

            invoiceItem.set("remaindiscountamount", remainDiscountAmount);
        }

    }

    /**
     * Adds this item's remaining amount and tax, each rounded to 2 decimals, to the invoice
     * totals; callers call it once per item after the totals are zeroed.
     */
    private void setInvoiceRemainRedAmount(DynamicObject invoice, DynamicObject invoiceItem) {
        invoice.set("remainredamount", invoice.getBigDecimal("remainredamount").add(invoiceItem.getBigDecimal("itemremainredamount").setScale(2, RoundingMode.HALF_UP)));
        invoice.set("canredtaxamount", invoice.getBigDecimal("canredtaxamount").add(invoiceItem.getBigDecimal("itemremainredtax").setScale(2, RoundingMode.HALF_UP)));
    }

    /**
     * Remaining zero gives status "3", remaining equal to the invoice amount gives "0", and
     * remaining below the invoice amount gives "2". When remaining exceeds the invoice amount, the
     * status is left as it was.
     */
    private void setInvoiceStatus(DynamicObject invoice) {
        if (invoice.getBigDecimal("remainredamount").compareTo(BigDecimal.ZERO) == 0) {
            invoice.set("invoicestatus", "3");
        } else if (invoice.getBigDecimal("invoiceamount").compareTo(invoice.getBigDecimal("remainredamount")) == 0) {
            invoice.set("invoicestatus", "0");
        } else {
            if (invoice.getBigDecimal("invoiceamount").compareTo(invoice.getBigDecimal("remainredamount")) > 0) {
                invoice.set("invoicestatus", "2");
            }

        }
    }

}
