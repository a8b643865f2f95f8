/*
 * Merges original bills into fewer new bills; none is saved here. mergeBill groups the input by a
 * key built from header fields, or keeps each bill alone when header merging is off. For each
 * group, mergeGroup copies the first bill as the header and appends every item. It can fold items
 * with identical goods keys into one line by adding their quantities and amounts, then renumbers
 * the lines and recomputes totals with sumAmount. The response holds the merged bills and, for
 * each merged bill number, the primary keys of the bills it came from. sumAmount and zeroIfNull
 * are package-visible and are also used by the split helper.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单合并：按销方、购方、票种等相同的单据合并为一张（mergeBill），相同商品的明细合并为一行（mergeBillDetail）
 */
public class BillMergeHelper {

    private static final Log LOG = LogFactory.getLog(BillMergeHelper.class);

    static final String BILL = "sim_original_bill";

    static final String BILL_ITEM = "sim_original_bill_item";

    /** 能合并为一张的单据须相同的表头字段 */
    private static final String[] BILL_KEY_FIELDS = {"orgid", "invoicetype", "specialtype", "salertaxno", "buyertaxno",
        "buyername", "buyeraddr", "buyerbank", "jqbh", "hsbz", "billsourcetype", "blueinvoiceno"};

    /** 能合并为一行的明细须相同的字段 */
    private static final String[] ITEM_KEY_FIELDS = {"rowtype", "goodscode", "goodsname", "specification", "unit",
        "taxrate", "unitprice", "taxunitprice", "privilegeflag", "privilegetype", "zerotaxmark"};

    /** 合并时累加的明细字段 */
    private static final String[] ITEM_SUM_FIELDS = {"num", "amount", "tax", "taxamount", "deduction"};

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        DynamicObject[] bills = request.getBills();
        // A null or empty bill array is rejected with a message instead of returning an empty
        // response.
        if (bills == null || bills.length == 0) {
            throw new MsgException(ResManager.loadKDString("待合并的单据为空", "BillMergeHelper_0", "imc-sim-service", new Object[0]));
        }
        // LinkedHashMap keeps the groups in the order their first bill appears, so the output
        // follows the input order.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            // With header merging off, the key is the primary key plus the bill number, e.g.
            // 123#B001. Each distinct bill then forms its own group but still passes through
            // mergeGroup for detail merging.
            String key = request.isMergeBill() ? keyOf(bill, BILL_KEY_FIELDS) : String.valueOf(bill.getPkValue()) + '#' + bill.getString("billno");
            groups.computeIfAbsent(key, k -> new ArrayList<>(4)).add(bill);
        }
        List<DynamicObject> mergedBills = new ArrayList<>(groups.size());
        Map<String, List<Long>> billNoMap = new LinkedHashMap<>(groups.size());
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject merged = mergeGroup(group, request.isMergeBillDetail());
            // A non-blank jqbh from the request replaces the value copied from the first bill.
            if (StringUtils.isNotBlank(request.getJqbh())) {
                merged.set("jqbh", request.getJqbh());
            }
            mergedBills.add(merged);
            // The map is keyed by the merged bill number, which is the comma-joined source
            // numbers. The cast throws ClassCastException if a primary key is not a Long.
            billNoMap.put(merged.getString("billno"),
                    group.stream().map(bill -> (Long) bill.getPkValue()).collect(Collectors.toList()));
        }
        LOG.info(String.format("mergeBill, 单据数:%s, 合并后:%s", bills.length, mergedBills.size()));
        MergeResponseDTO response = new MergeResponseDTO();
        response.setBills(mergedBills);
        response.setBillNoMap(billNoMap);
        return response;
    }

    /**
     * 以组内第一张单据为表头生成合并单据（不保存），明细依次并入
     */
    private DynamicObject mergeGroup(List<DynamicObject> group, boolean mergeDetail) {
        DynamicObject first = group.get(0);
        DynamicObject merged = BusinessDataServiceHelper.newDynamicObject(BILL);
        DynamicObjectUtil.copyDynamicObject(first, merged);
        // The merged number lists every source number in group order, e.g. B001,B002.
        merged.set("billno", group.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(",")));
        DynamicObjectCollection mergedItems = merged.getDynamicObjectCollection(BILL_ITEM);
        // The collection is emptied so that it holds only the items appended below, whatever the
        // header copy placed in it.
        mergedItems.clear();
        Map<String, DynamicObject> itemMap = new LinkedHashMap<>(16);
        for (DynamicObject bill : group) {
            for (DynamicObject item : bill.getDynamicObjectCollection(BILL_ITEM)) {
                // 折扣行与被折扣行不合并
                String key = mergeDetail && !"1".equals(item.getString("rowtype")) && !"2".equals(item.getString("rowtype"))
                        ? keyOf(item, ITEM_KEY_FIELDS) : null;
                // When detail merging is off, every item gets a null key and so always becomes a
                // new line.
                DynamicObject target = key == null ? null : itemMap.get(key);
                if (target == null) {
                    DynamicObject newItem = mergedItems.addNew();
                    DynamicObjectUtil.copyDynamicObject(item, newItem);
                    if (key != null) {
                        itemMap.put(key, newItem);
                    }
                } else {
                    // Folding adds the sum fields, e.g. num 2+3 and amount 100.00+150.00 give one
                    // line with num 5 and amount 250.00. Fields the target lacks are skipped,
                    // nulls count as zero, and all other fields keep the first item's values.
                    for (String field : ITEM_SUM_FIELDS) {
                        if (DynamicObjectUtil.checkDynamicObjectHasField(target, field)) {
                            target.set(field, zeroIfNull(target.getBigDecimal(field)).add(zeroIfNull(item.getBigDecimal(field))));
                        }
                    }
                }
            }
        }
        // Lines are renumbered from 1, so the merged bill has a continuous sequence whatever the
        // source numbering was.
        int seq = 1;
        for (DynamicObject item : mergedItems) {
            item.set("seq", seq++);
        }
        sumAmount(merged);
        return merged;
    }

    static void sumAmount(DynamicObject bill) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : bill.getDynamicObjectCollection(BILL_ITEM)) {
            amount = amount.add(zeroIfNull(item.getBigDecimal("amount")));
            tax = tax.add(zeroIfNull(item.getBigDecimal("tax")));
        }
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        bill.set("totalamount", amount.add(tax));
    }

    static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Joins each field value with a trailing bar. References contribute their primary key, and
     * decimals are normalized, so 13.00 and 13 give the same key. A missing field and a null value
     * both add empty text, e.g. values 1, null and 0.130 give 1||0.13|.
     */
    private static String keyOf(DynamicObject object, String[] fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            Object value = DynamicObjectUtil.checkDynamicObjectHasField(object, field) ? object.get(field) : null;
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value instanceof BigDecimal) {
                value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            key.append(value == null ? "" : value).append('|');
        }
        return key.toString();
    }
}
