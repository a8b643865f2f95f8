/*
 * Matches the lines of a negative bill against issued blue invoices, and writes red confirmation
 * numbers back to the original bills. match loads the buyer's eligible blue invoices oldest first.
 * For each line it walks their items, keeps those that pass sameGoods, sameRate and sameFields,
 * and draws on each item's remaining red-able amount until the line's amount or quantity is
 * covered. The remainMap passed in is shared state: it is seeded from each item the first time the
 * item is seen and reduced by every allocation, so all calls in one batch must share one map and
 * run in order. writebackMatchBillAndSetBillComprehensive runs separately, once red confirmations
 * exist, and follows two relation tables back to the original bills.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 负数单据匹配原蓝票：按商品（税收分类编码或名称）、税率与匹配配置的表头和明细字段，以金额或数量在蓝票明细的剩余可红冲额度内依次分配
 */
public class MinusBillMatchHelper {

    /**
     * Used only by the writeback, to log how many bills it saved.
     */
    private static final Log LOG = LogFactory.getLog(MinusBillMatchHelper.class);

    /**
     * 红字确认单提交后，把确认单编号回写到匹配生成它的负数单据（sim_match_inv_relation -> sim_matchbill_relation），
     * 并按单据状态重设综合状态
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirms) {
        // Collects bills from every confirmation so that a single update call saves them all at
        // the end.
        List<DynamicObject> updates = new ArrayList<>(2);
        for (DynamicObject redConfirm : redConfirms) {
            // A confirmation without a key or a number is skipped, because the key drives the
            // relation lookup and the number is the value written back.
            if (redConfirm == null || redConfirm.getPkValue() == null || StringUtils.isBlank(redConfirm.getString("number"))) {
                continue;
            }
            List<Object> matchBillIds = new ArrayList<>(1);
            // First hop: match relation rows whose target is this confirmation give the ids of the
            // match bills that produced it.
            QueryServiceHelper.query("sim_match_inv_relation", "sbillid", new QFilter("tbillid", "=", redConfirm.getPkValue()).toArray())
                    .forEach(row -> matchBillIds.add(row.getLong("sbillid")));
            if (matchBillIds.isEmpty()) {
                continue;
            }
            List<Object> billIds = new ArrayList<>(2);
            // Second hop: bill relation rows whose target is one of those match bills give the
            // original bill ids. If either hop finds nothing, this confirmation is skipped.
            QueryServiceHelper.query("sim_matchbill_relation", "sbillid", new QFilter("tbillid", "in", matchBillIds).toArray())
                    .forEach(row -> billIds.add(row.getLong("sbillid")));
            if (billIds.isEmpty()) {
                continue;
            }
            // Loaded with every property so that the whole object is saved back by the update.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("id", "in", billIds).toArray());
            for (DynamicObject bill : bills) {
                bill.set("infocode", redConfirm.getString("number"));
                // The comprehensive status is derived from the bill's current bill status, so it
                // is reset even when that status did not change here.
                bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
                updates.add(bill);
            }
        }
        // When nothing was found, there is no database call and no log entry.
        if (!updates.isEmpty()) {
            ImcSaveServiceHelper.update(updates);
            LOG.info("writebackMatchBillAndSetBillComprehensive, 回写单据:" + updates.size());
        }
    }

    /**
     * 匹配负数明细到原蓝票
     *
     * @param orgId      组织
     * @param buyerTaxNo 购方税号（为空时按购方名称）
     * @param buyerName  购方名称
     * @param invoiceType 发票类型，可为空
     * @param limitInvoiceIds 限定的蓝票，可为空
     * @param lines      明细：detailId、goodsCode、goodsName、taxRate、amount、num，itemExtJson（明细匹配字段的值）
     * @param config     匹配配置：matchStandard 匹配基准（1 金额，2 数量），headField、itemField 蓝票表头、明细须与单据相等的字段（逗号分隔），可为空
     * @param headExtJson 单据表头匹配字段的值
     * @param remainMap  蓝票明细的剩余可红冲额度，同一批次的单据共用，已分配的额度不再分给后面的单据
     * @return success、message、billDetail（detailId、matchAmount、matchTaxAmount、matchTotalAmount、invoiceDetail）
     */
    public static JSONObject match(long orgId, String buyerTaxNo, String buyerName, String invoiceType, Set<Long> limitInvoiceIds,
            List<JSONObject> lines, JSONObject config, JSONObject headExtJson, Map<Object, BigDecimal> remainMap) {
        // Sorted by issue time ascending, so earlier invoices are used up first.
        DynamicObject[] blueInvoices = loadBlueInvoices(orgId, buyerTaxNo, buyerName, invoiceType, limitInvoiceIds);
        JSONObject matchConfig = config == null ? new JSONObject() : config;
        // Any value other than "2" matches by amount, including a missing config or a missing key.
        boolean byAmount = !"2".equals(matchConfig.getString("matchStandard"));
        JSONArray billDetail = new JSONArray();
        List<String> messages = new ArrayList<>(1);
        for (JSONObject line : lines) {
            BigDecimal taxRate = decimal(line.getString("taxRate"));
            // Amount and quantity are taken as absolute values, so a line of -150 asks for 150. A
            // blank value becomes zero and leaves nothing to match; a non-numeric value throws.
            BigDecimal lineAmount = decimal(line.getString("amount")).abs();
            BigDecimal lineNum = decimal(line.getString("num")).abs();
            // need counts down as allocations are made. Whatever is left after all invoices is the
            // unmatched part of the line.
            BigDecimal need = byAmount ? lineAmount : lineNum;
            BigDecimal matchAmount = BigDecimal.ZERO;
            JSONArray invoiceDetail = new JSONArray();
            for (DynamicObject blueInvoice : blueInvoices) {
                // A header mismatch skips the whole invoice. With no headField configured, every
                // invoice passes.
                if (!sameFields(blueInvoice, matchConfig.getString("headField"), headExtJson)) {
                    continue;
                }
                for (DynamicObject item : blueInvoice.getDynamicObjectCollection("items")) {
                    // Once the line is covered, the item loop of each remaining invoice stops at
                    // its first item.
                    if (need.signum() <= 0) {
                        break;
                    }
                    if (!sameGoods(line, item) || !sameRate(taxRate, item.getBigDecimal("taxrate"))
                            || !sameFields(item, matchConfig.getString("itemField"), line.getJSONObject("itemExtJson"))) {
                        continue;
                    }
                    BigDecimal unitPrice = item.getBigDecimal("unitprice");
                    Object key = item.getPkValue();
                    // On first sight an item's remaining red amount is read from the invoice;
                    // after that, the map's reduced value is used. An amount already given to an
                    // earlier line, or to an earlier bill in the same batch, is therefore not
                    // given again.
                    BigDecimal remainAmount = remainMap.computeIfAbsent(key, k -> decimal(item.getBigDecimal("itemremainredamount")));
                    // In quantity mode the remaining amount is turned into a quantity, truncated
                    // to 8 places: 100 remaining at unit price 40 allows 2.5. An item with no unit
                    // price, or a zero one, offers nothing.
                    BigDecimal available = byAmount ? remainAmount : (unitPrice == null || unitPrice.signum() == 0 ? BigDecimal.ZERO
                            : remainAmount.divide(unitPrice, 8, RoundingMode.DOWN));
                    if (available.signum() <= 0) {
                        continue;
                    }
                    BigDecimal take = need.min(available);
                    // Quantity mode prices the quantity taken at the unit price, rounds to cents
                    // and caps the result at what remains: 2.5 at 40 gives 100.00. Example by
                    // amount: a need of 150 against items with 100 and 80 remaining takes 100,
                    // then 50, leaving 0 and 30 in the map.
                    BigDecimal amount = byAmount ? take : take.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP).min(remainAmount);
                    remainMap.put(key, remainAmount.subtract(amount));
                    need = need.subtract(take);
                    matchAmount = matchAmount.add(amount);
                    // Tax uses the bill line's rate, not the item's: at 0.13, an amount of 100
                    // gives 13.00.
                    BigDecimal tax = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
                    JSONObject detail = new JSONObject();
                    detail.put("invoiceCode", blueInvoice.getString("invoicecode"));
                    detail.put("invoiceNo", blueInvoice.getString("invoiceno"));
                    detail.put("originalSeq", String.valueOf(item.getInt("seq")));
                    detail.put("seq", item.getInt("seq"));
                    // Amount, tax and quantity are stored negated to match the sign of the
                    // negative bill.
                    detail.put("matchAmount", amount.negate());
                    detail.put("matchTaxAmount", tax.negate());
                    // Filled only in quantity mode; null when matching by amount.
                    detail.put("matchNum", byAmount ? null : take.negate());
                    invoiceDetail.add(detail);
                }
            }
            // Line tax is computed once from the summed amount rather than by adding the per-item
            // taxes, so with several items the two can differ by rounding.
            BigDecimal matchTax = matchAmount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            JSONObject detailResult = new JSONObject();
            detailResult.put("detailId", line.getString("detailId"));
            detailResult.put("matchAmount", matchAmount.negate());
            detailResult.put("matchTaxAmount", matchTax.negate());
            detailResult.put("matchTotalAmount", matchAmount.add(matchTax).negate());
            detailResult.put("invoiceDetail", invoiceDetail);
            // A shortfall adds a per-line message stating the unmatched amount or quantity. The
            // partial allocations are still returned and stay deducted in remainMap.
            if (need.signum() > 0) {
                String message = String.format(ResManager.loadKDString("明细ID[%1$s]未匹配到足够的原蓝票，未匹配%2$s", "MinusBillMatchHelper_0",
                        "imc-sim-service", new Object[0]), line.getString("detailId"), need.stripTrailingZeros().toPlainString());
                detailResult.put("message", message);
                messages.add(message);
            }
            billDetail.add(detailResult);
        }
        JSONObject result = new JSONObject();
        // Success requires at least one line and no line left short.
        result.put("success", messages.isEmpty() && !lines.isEmpty());
        result.put("message", String.join(";", messages));
        result.put("billDetail", billDetail);
        return result;
    }

    private static DynamicObject[] loadBlueInvoices(long orgId, String buyerTaxNo, String buyerName, String invoiceType,
            Set<Long> limitInvoiceIds) {
        // Candidates are issued invoices, in normal or partly red state, with a positive amount
        // and something left to red-flush.
        QFilter filter = new QFilter("orgid", "=", orgId)
                .and(new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode()))
                .and(new QFilter("invoicestatus", "in", new String[] {InvoiceStatus.NORMAL, InvoiceStatus.PART_RED}))
                .and(new QFilter("invoiceamount", ">", BigDecimal.ZERO))
                .and(new QFilter("remainredamount", ">", BigDecimal.ZERO));
        // The buyer is matched by tax number when one is given, otherwise by name.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            filter = filter.and(new QFilter("buyertaxno", "=", buyerTaxNo));
        } else {
            filter = filter.and(new QFilter("buyername", "=", buyerName));
        }
        if (StringUtils.isNotBlank(invoiceType)) {
            filter = filter.and(new QFilter("invoicetype", "=", invoiceType));
        }
        if (limitInvoiceIds != null && !limitInvoiceIds.isEmpty()) {
            filter = filter.and(new QFilter("id", "in", limitInvoiceIds));
        }
        return BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                filter.toArray(), "issuetime asc");
    }

    /**
     * When the bill line has a goods code, the code alone decides. Names are compared only without
     * a code, and two missing names count as equal.
     */
    private static boolean sameGoods(JSONObject line, DynamicObject item) {
        String goodsCode = line.getString("goodsCode");
        if (StringUtils.isNotBlank(goodsCode)) {
            return goodsCode.equals(item.getString("goodscode"));
        }
        return StringUtils.equals(line.getString("goodsName"), item.getString("goodsname"));
    }

    /**
     * 配置的每个字段上，蓝票（明细）的值与单据（明细）的值相等；空值视为空串，数值去掉末尾的零
     */
    private static boolean sameFields(DynamicObject row, String fields, JSONObject values) {
        // A null or blank field list splits to nothing, so the check passes. Empty entries between
        // commas are dropped.
        for (String name : StringUtils.split(StringUtils.defaultString(fields), ',')) {
            String field = name.trim();
            // A configured field that the row does not have reads as empty, so it matches only a
            // blank value.
            Object value = DynamicObjectUtil.checkDynamicObjectHasField(row, field) ? row.get(field) : null;
            if (!text(value).equals(text(values == null ? null : values.get(field)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only numbers are normalised: BigDecimal 13.00 and Integer 13 both become "13". A string
     * "13.00" is only trimmed and stays "13.00".
     */
    private static String text(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString().trim();
    }

    /**
     * An item with no tax rate matches any rate. Otherwise compareTo ignores scale, so 0.13 equals
     * 0.130.
     */
    private static boolean sameRate(BigDecimal rate, BigDecimal itemRate) {
        return itemRate == null || rate.compareTo(itemRate) == 0;
    }

    /**
     * Null and blank mean zero; any other text must parse as a number.
     */
    private static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || StringUtils.isBlank(value.toString()) ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }
}
