/*
 * Builds original-bill objects for the workbench reverse flow; none of them is saved here.
 * createReverseBill turns a business bill plus its blue invoice into a red-flush bill (source type
 * B, item amounts negated) or a void bill (source type C). createReIssueBill turns a reverse bill
 * serialized to JSON back into a forward bill of type A. Both copy header and item fields through
 * shared whitelists, negate quantities and money where needed, and recompute header totals from
 * the items with sumHeader. Bill numbers take a suffix from a shared counter, so two bills made in
 * the same millisecond still differ.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 工作台逆向单据：由已开发票生成红冲（B）或作废（C）逆向单，由逆向单生成重开单
 */
public class WorkbenchReverseHelper {

    private static final Log LOG = LogFactory.getLog(WorkbenchReverseHelper.class);

    private static final String BILL = "sim_original_bill";

    private static final String BILL_ITEM = "sim_original_bill_item";

    /** 最近一次生成单据编号所用的时间值 */
    private static final AtomicLong LAST_BILL_NO_TIME = new AtomicLong();

    /** 单据与发票共有的表头字段 */
    private static final String[] HEADER_FIELDS = {"orgid", "org", "invoicetype", "buyertype", "buyername", "buyertaxno",
        "buyeraddr", "buyerbank", "buyeremail", "buyerphone", "salername", "salertaxno", "saleraddr", "salerbank",
        "drawer", "payee", "reviewer", "remark", "jqbh", "systemsource", "specialtype", "hsbz"};

    /** 单据明细与发票明细共有的字段 */
    private static final String[] ITEM_FIELDS = {"rowtype", "goodscode", "goodsname", "specification", "unit", "taxrate",
        "unitprice", "taxunitprice", "num", "amount", "tax", "taxamount", "taxflag", "zerotaxmark", "taxpremark",
        "privilegeflag", "privilegetype", "zzstsgl"};

    /** 红冲时取反的数量与金额字段 */
    private static final String[] NEGATE_FIELDS = {"num", "amount", "tax", "taxamount"};

    /**
     * 由业务单据和其蓝字发票生成逆向单
     *
     * @param originalBill 原业务单据
     * @param invoice      蓝字发票
     * @param type         bill_red 红冲，bill_invalid 作废
     */
    public static DynamicObject createReverseBill(DynamicObject originalBill, DynamicObject invoice, String type) {
        // Any type other than bill_red, including null or a misspelled value, produces a void
        // bill.
        boolean isRed = "bill_red".equals(type);
        DynamicObject reverseBill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // The bill's header is copied first and the invoice's second, so any field that is
        // non-null on the invoice takes the invoice value. A null invoice value keeps the bill's
        // value, because copyFields skips nulls.
        copyFields(originalBill, reverseBill, HEADER_FIELDS);
        copyFields(invoice, reverseBill, HEADER_FIELDS);
        // The prefix HC marks a red flush and ZF a void, followed by the strictly increasing value
        // from nextBillNoTime.
        reverseBill.set("billno", (isRed ? "HC" : "ZF") + nextBillNoTime());
        reverseBill.set("billdate", new Date());
        reverseBill.set("billsourcetype", isRed ? "B" : "C");
        // A red bill records the blue invoice as the one it reverses. A void bill instead carries
        // that invoice's own code and number.
        if (isRed) {
            reverseBill.set("blueinvoicecode", invoice.getString("invoicecode"));
            reverseBill.set("blueinvoiceno", invoice.getString("invoiceno"));
            reverseBill.set("blueinvoicetype", invoice.getString("invoicetype"));
            reverseBill.set("originalissuetime", invoice.get("issuetime"));
        } else {
            reverseBill.set("invoicecode", invoice.getString("invoicecode"));
            reverseBill.set("invoiceno", invoice.getString("invoiceno"));
        }
        DynamicObjectCollection items = reverseBill.getDynamicObjectCollection(BILL_ITEM);
        // Lines come from the invoice, not from the business bill. On a red bill each line turns
        // negative, e.g. num 2 and amount 100.00 become -2 and -100.00.
        for (DynamicObject invoiceItem : invoice.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            copyFields(invoiceItem, item, ITEM_FIELDS);
            if (isRed) {
                negate(item);
            }
        }
        // Totals are recomputed from the items rather than copied from the header, so they match
        // the negated lines.
        sumHeader(reverseBill);
        LOG.info(String.format("createReverseBill, invoiceNo:%s, type:%s", invoice.getString("invoiceno"), type));
        return reverseBill;
    }

    /**
     * 由逆向单（序列化后的JSON）生成重开单：红冲逆向单的金额取反还原为蓝字
     */
    public static DynamicObject createReIssueBill(JSONObject reverseBillJson, boolean isRedFlush) {
        DynamicObject reIssueBill = BusinessDataServiceHelper.newDynamicObject(BILL);
        // Only whitelisted header fields are read from the JSON, and none come from a live bill. A
        // reference serialized as an object contributes its id, as handled in setFromJson.
        setFromJson(reverseBillJson, reIssueBill, HEADER_FIELDS);
        reIssueBill.set("billno", "CK" + nextBillNoTime());
        reIssueBill.set("billdate", new Date());
        // 重开单为正向单据
        reIssueBill.set("billsourcetype", "A");
        // A missing item array gives a bill with no lines and zero totals.
        JSONArray itemArray = reverseBillJson.getJSONArray(BILL_ITEM);
        DynamicObjectCollection items = reIssueBill.getDynamicObjectCollection(BILL_ITEM);
        if (itemArray != null) {
            for (int i = 0; i < itemArray.size(); i++) {
                DynamicObject item = items.addNew();
                setFromJson(itemArray.getJSONObject(i), item, ITEM_FIELDS);
                // Negating a red-flush line again restores the blue sign, e.g. -100.00 becomes
                // 100.00. Lines from a void bill are copied with their signs unchanged.
                if (isRedFlush) {
                    negate(item);
                }
            }
        }
        sumHeader(reIssueBill);
        return reIssueBill;
    }

    /**
     * 用请求中的自定义信息覆盖单据字段：键名转小写后与单据字段同名的才覆盖（invoiceRemark 对应 remark）
     *
     * @param overrideBlank 为true时空值也覆盖
     */
    public static void overrideJson2Dynamic(JSONObject json, DynamicObject bill, boolean overrideBlank) {
        // A null request leaves the bill untouched.
        if (json == null) {
            return;
        }
        for (String key : json.keySet()) {
            Object value = json.get(key);
            // Unless overrideBlank is set, null and whitespace-only values are skipped, so an
            // empty request field does not clear existing bill data.
            if (!overrideBlank && (value == null || StringUtils.isBlank(value.toString()))) {
                continue;
            }
            // Keys are matched by lowercasing, e.g. buyerName maps to buyername. A key with no
            // matching field on the bill is ignored without error.
            String field = "invoiceRemark".equals(key) ? "remark" : key.toLowerCase();
            if (DynamicObjectUtil.checkDynamicObjectHasField(bill, field)) {
                bill.set(field, value);
            }
        }
    }

    private static long nextBillNoTime() {
        long now = System.currentTimeMillis();
        // Returns the current millisecond time, or one more than the last value handed out if the
        // clock has not moved past it. Two calls in the same millisecond T yield T and T+1.
        // updateAndGet makes the read and update atomic, so concurrent callers sharing this class
        // never get the same value.
        return LAST_BILL_NO_TIME.updateAndGet(last -> Math.max(now, last + 1));
    }

    private static void copyFields(DynamicObject source, DynamicObject target, String[] fields) {
        for (String field : fields) {
            // A field is copied only if both objects define it and the source value is non-null,
            // so a null source never erases a value already on the target.
            if (DynamicObjectUtil.checkDynamicObjectHasField(source, field)
                    && DynamicObjectUtil.checkDynamicObjectHasField(target, field) && source.get(field) != null) {
                target.set(field, source.get(field));
            }
        }
    }

    private static void setFromJson(JSONObject source, DynamicObject target, String[] fields) {
        for (String field : fields) {
            Object value = source.get(field);
            // A reference stored as a nested JSON object is reduced to its id, so the target
            // receives the key value instead of the map.
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).get("id");
            }
            if (value != null && DynamicObjectUtil.checkDynamicObjectHasField(target, field)) {
                target.set(field, value);
            }
        }
    }

    /**
     * Negates num, amount, tax and taxamount in place. A null value stays null instead of becoming
     * zero.
     */
    private static void negate(DynamicObject item) {
        for (String field : NEGATE_FIELDS) {
            BigDecimal value = item.getBigDecimal(field);
            if (value != null) {
                item.set(field, value.negate());
            }
        }
    }

    /**
     * invoiceamount is the sum of item amounts and totaltax the sum of item taxes, with nulls
     * counted as zero; totalamount is those two added. For example, items 100.00/13.00 and
     * -20.00/-2.60 give 80.00, 10.40 and 90.40.
     */
    private static void sumHeader(DynamicObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection(BILL_ITEM)) {
            amount = amount.add(item.getBigDecimal("amount") == null ? BigDecimal.ZERO : item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax") == null ? BigDecimal.ZERO : item.getBigDecimal("tax"));
        }
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
    }
}
