/*
 * Matching rules for invoicing request bills: picking each bill's negative-match config, matching
 * negative bills to a single original blue invoice through MinusBillMatchHelper, filling drawer,
 * payee and reviewer from a strategy, and choosing an invoice type from ordered rules. matchAll
 * depends on getMatchOriInvSettingConfig; the other methods stand alone. matchAll and matchDrawer
 * only set fields on the objects passed in, and saving is left to the caller.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单的匹配：开票人、发票类型、负数单据匹配原蓝票
 */
public class BillMatchHelper {

    private static final Log LOG = LogFactory.getLog(BillMatchHelper.class);

    private static final String MATCH_CONFIG = "sim_match_config";

    /**
     * 每张单据的负数匹配原蓝票配置，以单据编号为键：本组织启用的配置优先，其次是未指定组织的启用配置
     *
     * @param onlyEnable 为true时只取启用的配置
     */
    public static Map<Object, DynamicObject> getMatchOriInvSettingConfig(List<DynamicObject> bills, boolean onlyEnable) {
        // With onlyEnable false, every config is loaded with no filter.
        QFilter filter = onlyEnable ? new QFilter("enable", "=", Boolean.TRUE) : null;
        DynamicObject[] configs = BusinessDataServiceHelper.load(MATCH_CONFIG, PropertieUtil.getAllPropertiesSplitByComma(MATCH_CONFIG),
                filter == null ? new QFilter[0] : filter.toArray());
        Map<Object, DynamicObject> configMap = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            DynamicObject matched = null;
            // An exact organisation match wins and ends the search; a config with org 0 is kept as
            // a fallback only if no fallback was seen earlier. With configs [org 0 A, org 5 B], a
            // bill of org 5 gets B and a bill of org 7 gets A.
            for (DynamicObject config : configs) {
                long configOrg = DynamicObjectUtil.getDynamicObjectLongValue(config.get("org"));
                if (configOrg == orgId) {
                    matched = config;
                    break;
                }
                if (configOrg == 0L && matched == null) {
                    matched = config;
                }
            }
            if (matched != null) {
                // Keyed by billno, so bills that share a number share one entry.
                configMap.put(bill.getString("billno"), matched);
            }
        }
        return configMap;
    }

    /**
     * 待匹配（matchstatus 未处理）的负数单据按配置匹配原蓝票：全部明细都匹配到且只涉及一张蓝票时回写原蓝票信息，匹配状态置为成功，否则置为失败
     *
     * @param matchType 匹配来源（0 接口推送）
     */
    public void matchAll(List<DynamicObject> bills, String matchType) {
        List<DynamicObject> toMatch = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            if (MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode().equals(bill.getString("matchstatus"))) {
                toMatch.add(bill);
            }
        }
        if (toMatch.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> configMap = getMatchOriInvSettingConfig(toMatch, true);
        for (DynamicObject bill : toMatch) {
            DynamicObject config = configMap.get(bill.getString("billno"));
            // A bill with no config keeps its unprocessed status.
            if (config == null) {
                continue;
            }
            List<JSONObject> lines = new ArrayList<>(4);
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                JSONObject line = new JSONObject();
                // The item seq, as a string, becomes detailId; null tax rate, amount and quantity
                // pass as null.
                line.put("detailId", String.valueOf(item.getInt("seq")));
                line.put("goodsCode", item.getString("goodscode"));
                line.put("goodsName", item.getString("goodsname"));
                line.put("taxRate", item.get("taxrate") == null ? null : item.get("taxrate").toString());
                line.put("amount", item.getBigDecimal("amount") == null ? null : item.getBigDecimal("amount").toPlainString());
                line.put("num", item.getBigDecimal("num") == null ? null : item.getBigDecimal("num").toPlainString());
                lines.add(line);
            }
            // No invoice type or id limit is given, and each bill gets its own fresh
            // remaining-amount map, so amounts are not shared across bills here.
            JSONObject result = MinusBillMatchHelper.match(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")),
                    bill.getString("buyertaxno"), bill.getString("buyername"), null, null, lines,
                    new JSONObject().fluentPut("matchStandard", config.getString("matchstandard")), null, new HashMap<>(16));
            Set<String> invoiceKeys = new LinkedHashSet<>(2);
            JSONArray details = result.getJSONArray("billDetail");
            for (int i = 0; i < details.size(); i++) {
                JSONArray invoiceDetail = details.getJSONObject(i).getJSONArray("invoiceDetail");
                for (int j = 0; j < invoiceDetail.size(); j++) {
                    JSONObject one = invoiceDetail.getJSONObject(j);
                    // A null code becomes empty, so an invoice without a code forms a key such as
                    // "|12345"; the set removes repeats.
                    invoiceKeys.add(StringUtils.defaultString(one.getString("invoiceCode")) + "|" + one.getString("invoiceNo"));
                }
            }
            // Success requires the match to succeed and to involve exactly one blue invoice; a
            // successful match spread over two distinct invoices is marked failed.
            if (result.getBooleanValue("success") && invoiceKeys.size() == 1) {
                // The -1 limit keeps a leading empty code: "|12345" splits into "" and "12345".
                String[] key = invoiceKeys.iterator().next().split("\\|", -1);
                DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicetype,issuetime",
                        InvoiceUtils.getInvoiceFilter(key[0], key[1]).toArray());
                bill.set("blueinvoicecode", key[0]);
                bill.set("blueinvoiceno", key[1]);
                // Code and number are written even when the blue invoice is not found locally;
                // type and issue time are written only when it is found.
                if (blueInvoice != null) {
                    bill.set("blueinvoicetype", blueInvoice.getString("invoicetype"));
                    bill.set("originalissuetime", blueInvoice.get("issuetime"));
                }
                bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.SUCCESS.getCode());
            } else {
                bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.FAIL.getCode());
            }
            LOG.info(String.format("matchAll, billNo:%s, matchType:%s, matchStatus:%s", bill.getString("billno"), matchType,
                    bill.getString("matchstatus")));
        }
    }

    /**
     * 按开票人策略设置开票人、收款人、复核人：策略 drawerstrategy 为三位逗号分隔（开票人,收款人,复核人），
     * 1 取单据推送的值，2 取策略上维护的值；没有策略时用默认策略
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategyArr, DynamicObject defaultDrawerStrategy) {
        DynamicObject strategy = drawerStrategyArr != null && drawerStrategyArr.length > 0 ? drawerStrategyArr[0] : defaultDrawerStrategy;
        String[] rules = StringUtils.defaultString(strategy.getString("drawerstrategy")).split(",");
        String[] fields = {"drawer", "payee", "reviewer"};
        for (int i = 0; i < fields.length; i++) {
            // A missing position defaults to rule 1, which keeps the bill's own value. Strategy
            // "2,1" takes the drawer from the strategy and keeps the bill's payee and reviewer.
            String rule = i < rules.length ? rules[i].trim() : "1";
            // Rule 2 applies only when the strategy entity has that field.
            if ("2".equals(rule) && DynamicObjectUtil.checkDynamicObjectHasField(strategy, fields[i])) {
                bill.set(fields[i], strategy.getString(fields[i]));
            }
        }
    }

    /**
     * 单据未指定发票类型时，按发票类型匹配规则（已按优先级排序）取第一条条件满足的规则的发票类型；
     * 规则条件 filter_tag 为 JSON，键为单据（BillVo）属性名，值为要求相等的值，空条件匹配所有单据
     */
    public void matchInvoiceType(BillVo bill, DynamicObject[] invoiceTypeManage) {
        // Nothing happens when the bill already has a type or no rules are given.
        if (StringUtils.isNotBlank(bill.getInvoiceType()) || invoiceTypeManage == null) {
            return;
        }
        // The bill is converted to JSON so that condition keys can be looked up by BillVo property
        // name.
        JSONObject billJson = (JSONObject) JSON.toJSON(bill);
        for (DynamicObject rule : invoiceTypeManage) {
            String filterTag = rule.getString("filter_tag");
            boolean hit = true;
            if (StringUtils.isNotBlank(filterTag)) {
                JSONObject conditions = JSON.parseObject(filterTag);
                // Every condition must hold; the first mismatch rejects the rule.
                for (String key : conditions.keySet()) {
                    Object expect = conditions.get(key);
                    Object actual = billJson.get(key);
                    if (!equalsValue(expect, actual)) {
                        hit = false;
                        break;
                    }
                }
            }
            // The first rule that hits wins, so rule order decides; if no rule hits, the type
            // stays blank.
            if (hit) {
                bill.setInvoiceType(rule.getString("invoicetype"));
                return;
            }
        }
    }

    private static boolean equalsValue(Object expect, Object actual) {
        if (expect == null || actual == null) {
            // Two nulls are equal; a null against a value is not.
            return expect == actual;
        }
        if (expect instanceof Number || actual instanceof Number) {
            // When either side is a Number, both are compared as decimals: "13" and 13.00 are
            // equal, and a non-numeric string against a number is false.
            try {
                return new BigDecimal(expect.toString()).compareTo(new BigDecimal(actual.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Otherwise the two values are compared by their string forms.
        return expect.toString().equals(actual.toString());
    }
}
