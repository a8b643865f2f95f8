/*
 * Finds the VAT invoices issued for source bills and groups them, converted to OrderDetailVo,
 * under each bill number. Bills in sim_original_bill are matched by number or by batch.
 * sim_bill_inv_relation rows whose target table is sim_vatinvoice then link bill ids to invoice
 * ids, and those invoices are loaded with all fields. The number-based query also picks up
 * invoices that carry the bill number themselves, and a shared set of invoice ids keeps any
 * invoice from being listed twice.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;

/**
 * 按单据查询开出的发票（开放接口）
 */
public class InvoiceQueryUtil {

    /**
     * A blank code means the match is on the invoice number alone.
     */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }

    /**
     * 销方税号下，单据编号（逗号分隔）对应的发票，单据编号 -> 发票；没有发票的单据不出现
     */
    public static Map<String, List<OrderDetailVo>> queryInvoiceDataByBillNosForApi(FindOrderOpenVo vo) {
        List<String> billNos = new ArrayList<>();
        // Splits serialNo on commas, trims each piece and drops blanks, so " A1, ,A2" gives A1 and
        // A2.
        for (String billNo : vo.getSerialNo().split(",")) {
            if (StringUtils.isNotBlank(billNo)) {
                billNos.add(billNo.trim());
            }
        }
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "id,billno",
                new QFilter("billno", "in", billNos).toArray());
        // Filled by queryByBills with the primary keys of invoices already placed through
        // relations.
        Set<Object> added = new HashSet<>();
        Map<String, List<OrderDetailVo>> result = queryByBills(bills, vo.getSellerTaxpayerId(), added);
        // 直接开票接口开出的发票以单据编号记在发票上
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("billno", "in", billNos).and("salertaxno", "=", vo.getSellerTaxpayerId()).toArray());
        for (DynamicObject invoice : invoices) {
            // add on the Set returns false for an id already seen, so an invoice found through a
            // relation is not added again under its own billno.
            if (added.add(invoice.getPkValue())) {
                add(result, invoice.getString("billno"), invoice);
            }
        }
        return result;
    }

    /**
     * 批次号（及单据编号）对应单据开出的发票，单据编号 -> 发票
     */
    public static Map<String, List<OrderDetailVo>> queryInvoiceDataByBillNosForApi(String batchNo, String billNo) {
        QFilter filter = new QFilter("batchbelong", "=", batchNo);
        if (StringUtils.isNotBlank(billNo)) {
            // Unlike the other overload, pieces are neither trimmed nor filtered, and no seller
            // tax number restricts the invoices.
            filter.and("billno", "in", Arrays.asList(billNo.split(",")));
        }
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "id,billno", filter.toArray());
        return queryByBills(bills, null, new HashSet<>());
    }

    private static Map<String, List<OrderDetailVo>> queryByBills(DynamicObjectCollection bills, String sellerTaxNo,
            Set<Object> added) {
        Map<String, List<OrderDetailVo>> result = new LinkedHashMap<>();
        // With no bills, and below with no relations, an empty map is returned without loading any
        // invoices.
        if (bills.isEmpty()) {
            return result;
        }
        Map<Object, String> billNoById = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            billNoById.put(bill.get("id"), bill.getString("billno"));
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid,tbillid",
                new QFilter("sbillid", "in", new ArrayList<>(billNoById.keySet()))
                        .and("ttable", "=", "sim_vatinvoice").toArray());
        if (relations.isEmpty()) {
            return result;
        }
        // One invoice can belong to several bills, so each invoice id maps to an ordered set of
        // bill numbers.
        Map<Object, Set<String>> billNosByInvoice = new HashMap<>(relations.size());
        for (DynamicObject relation : relations) {
            billNosByInvoice.computeIfAbsent(relation.get("tbillid"), k -> new LinkedHashSet<>())
                    .add(billNoById.get(relation.get("sbillid")));
        }
        QFilter invoiceFilter = new QFilter("id", "in", new ArrayList<>(billNosByInvoice.keySet()));
        if (StringUtils.isNotBlank(sellerTaxNo)) {
            invoiceFilter.and("salertaxno", "=", sellerTaxNo);
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), invoiceFilter.toArray());
        for (DynamicObject invoice : invoices) {
            added.add(invoice.getPkValue());
            // An invoice is added once for each bill it is linked to. For example, invoice 9
            // linked to B1 and B2 appears in both lists.
            for (String billNo : billNosByInvoice.get(invoice.getPkValue())) {
                add(result, billNo, invoice);
            }
        }
        return result;
    }

    private static void add(Map<String, List<OrderDetailVo>> result, String billNo, DynamicObject invoice) {
        // A bill's list is created the first time one of its invoices arrives. Map order follows
        // the order in which invoices are loaded, not the order of the bills.
        List<OrderDetailVo> list = result.computeIfAbsent(billNo, k -> new ArrayList<>());
        list.add(DynamicObjectUtil.dynamicObject2Bean(OrderDetailVo.class, invoice));
    }
}
