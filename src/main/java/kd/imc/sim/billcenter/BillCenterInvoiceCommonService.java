/*
 * Reads and updates sim_isomerism_bill_data rows and their sim_isomerism_item_data lines, holding
 * no state between calls. Loading goes through getBillCenterData, which never returns null.
 * dealGruopItemAmountMethod sums invoicable lines per invoice type into a caller-supplied map and
 * reports a missing type through a second map. The two update methods write request fields or
 * goods master data back and save through SaveServiceHelper.
 */
package kd.imc.sim.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心数据（sim_isomerism_bill_data）的公共读写逻辑
 */
public class BillCenterInvoiceCommonService {

    private static final Log LOG = LogFactory.getLog(BillCenterInvoiceCommonService.class);

    private static final String ENTITY = "sim_isomerism_bill_data";

    private static final String ITEM_ENTRY = "sim_isomerism_item_data";

    /**
     * 按字段值和系统编码加载一条账单中心数据
     */
    public DynamicObject dealCheckBillCenterDataMethod(String fieldName, String value, String systemCode) {
        // The caller picks the field name; systemCode narrows the match only when non-empty.
        QFilter qFilter = new QFilter(fieldName, "=", value);
        if (StringUtils.isNotEmpty(systemCode)) {
            qFilter = qFilter.and(new QFilter("system_code", "=", systemCode));
        }
        DynamicObject[] bills = getBillCenterData(qFilter);
        // When several rows match, the first in the loaded array wins; no match gives null.
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * 按主键加载账单中心数据
     */
    public DynamicObject dealLoadSingleObject(Long pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
    }

    /**
     * 按条件加载账单中心数据（含分录）
     */
    public DynamicObject[] getBillCenterData(QFilter qFilter) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true), qFilter.toArray());
        // A null load becomes an empty array, so callers can read length without a null check.
        return bills == null ? new DynamicObject[0] : bills;
    }

    /**
     * 按开票项的票种汇总可开票明细的金额：groupAmountMap 以票种编码为键，另有 totalAmount 为总金额；
     * 出错时 errorMsgMap 的 errorMsg 为提示信息
     */
    public void dealGruopItemAmountMethod(DynamicObject[] bills, Map<String, String> errorMsgMap,
            Map<String, BigDecimal> groupAmountMap) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM_ENTRY)) {
                // Only lines whose invoicable_switch is exactly "1" are summed.
                if (!"1".equals(item.getString("invoicable_switch"))) {
                    continue;
                }
                String invoiceType = item.getString("invoicetype");
                // The line's own invoicetype wins; the bill's invoicetype fills in when it is
                // empty.
                if (StringUtils.isEmpty(invoiceType)) {
                    invoiceType = bill.getString("invoicetype");
                }
                // The first line with no type at either level sets errorMsg and returns at once.
                // This leaves groupAmountMap with partial sums and no totalAmount, so callers must
                // check errorMsgMap before using it.
                if (StringUtils.isEmpty(invoiceType)) {
                    errorMsgMap.put("errorMsg", String.format(ResManager.loadKDString("账单编号:%s，商品编码:%s 未配置开票票种！",
                            "BillCenterInvoiceCommonService_0", "imc-sim-webapi", new Object[0]), billNo,
                            item.getString("product_code")));
                    return;
                }
                BigDecimal amount = item.getBigDecimal("total_amount");
                // A null total_amount counts as zero, though the line still creates its type key.
                amount = amount == null ? BigDecimal.ZERO : amount;
                // Example: lines of type A with 50 and 30 and a line of type B with 20 give {A:
                // 80, B: 20}, then totalAmount 100 below. Keys already in the caller's map are
                // added to, not reset.
                groupAmountMap.merge(invoiceType, amount, BigDecimal::add);
                totalAmount = totalAmount.add(amount);
            }
        }
        // totalAmount shares the map with type codes, so code reading per-type sums must skip this
        // key.
        groupAmountMap.put("totalAmount", totalAmount);
        LOG.info("dealGruopItemAmountMethod, groupAmountMap:" + groupAmountMap);
    }

    /**
     * 将开票请求中的票种、购方与交付信息写回账单中心数据
     */
    public void dealUpdateBillInvoiceDataMethod(DynamicObject[] bills, JSONObject paramObject, String actualInvoiceType) {
        for (DynamicObject bill : bills) {
            // invoicetype is always overwritten, even with null, while each buyer field changes
            // only when the request value is non-empty.
            bill.set("invoicetype", actualInvoiceType);
            setIfPresent(bill, "buyername", paramObject.getString("buyerName"));
            setIfPresent(bill, "buyertaxno", paramObject.getString("buyerTaxpayerId"));
            setIfPresent(bill, "buyeraddr", paramObject.getString("buyerAddressAndTel"));
            setIfPresent(bill, "buyerbank", paramObject.getString("buyerBankAndAccount"));
            setIfPresent(bill, "buyerphone", paramObject.getString("buyerRecipientPhone"));
            setIfPresent(bill, "buyeremail", paramObject.getString("buyerRecipientMail"));
            setIfPresent(bill, "wxid", paramObject.getString("userId"));
        }
        SaveServiceHelper.update(bills);
        LOG.info("dealUpdateBillInvoiceDataMethod, 更新账单开票信息完成:" + bills.length);
    }

    /**
     * 用基础资料的开票项更新账单明细的商品名称、规格型号与单位（已有名称的明细不变）
     */
    public void dealUpdateBillItemOpenInvoiceMethod(DynamicObject[] bills) {
        List<DynamicObject> changed = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            boolean isChanged = false;
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM_ENTRY)) {
                String productCode = item.getString("product_code");
                // Skips lines without product_code and lines that already have product_name, so a
                // named line is never overwritten.
                if (StringUtils.isEmpty(productCode) || StringUtils.isNotEmpty(item.getString("product_name"))) {
                    continue;
                }
                DynamicObject goods = getBdmGoodsInfoObject(bill.getString("system_code"), bill.getString("org_code"), productCode);
                // No match leaves the line unchanged and does not mark the bill for saving.
                if (goods != null) {
                    item.set("product_name", goods.getString("name"));
                    item.set("specification", goods.getString("specifications"));
                    item.set("product_unit", goods.getString("unit"));
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按商品编码（及组织编码）匹配开票项基础资料
     */
    public DynamicObject getBdmGoodsInfoObject(String systemCode, String orgCode, String productCode) {
        // Empty productCode returns null without querying.
        if (StringUtils.isEmpty(productCode)) {
            return null;
        }
        QFilter qFilter = new QFilter("number", "=", productCode);
        // systemCode is only logged; the match uses number and, when orgCode is given, org.number.
        if (StringUtils.isNotEmpty(orgCode)) {
            qFilter = qFilter.and(new QFilter("org.number", "=", orgCode));
        }
        LOG.info(String.format("getBdmGoodsInfoObject, systemCode:%s, orgCode:%s, productCode:%s", systemCode, orgCode, productCode));
        // Only the five listed fields load; the first match wins when several share the code.
        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", "number,name,specifications,unit,taxcode",
                qFilter.toArray());
        return goods == null || goods.length == 0 ? null : goods[0];
    }

    private static void setIfPresent(DynamicObject bill, String field, String value) {
        // Null or empty values keep the stored field, so a request cannot blank out saved buyer
        // data.
        if (StringUtils.isNotEmpty(value)) {
            bill.set(field, value);
        }
    }
}
