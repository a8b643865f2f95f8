/*
 * Locks business bills under enabled risk-control rules and unlocks them by lock number.
 * riskControl loads the rules once, then finds each bill's lock records by entity name and key. An
 * active lock is reported again. A bill whose only records are unlocked is left alone. A bill with
 * no records is checked against the rules and gets a new lock record on a match. New records are
 * saved together at the end. The open-API helpers turn the resulting number map into a failure
 * result, and unlockRiskRecordApi unlocks records only if every requested number exists.
 */
package kd.imc.sim.formplugin.risk.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据风控：按启用的风控规则（sim_risk_control_rule：购方税号 buyertaxno 命中、价税合计超过 limitamount）锁定单据，
 * 锁定记录写入 sim_risk_control_record（lockstatus 1 锁定，0 已解锁）；已解锁的单据不再拦截
 */
public class BillRiskControlService {

    private static final Log LOG = LogFactory.getLog(BillRiskControlService.class);

    private static final String RECORD = "sim_risk_control_record";

    private static final String RULE = "sim_risk_control_rule";

    /**
     * Key in riskControl's result for the JSON object that maps each locked bill number to its
     * lock number.
     */
    public static final String DATA_BIZ_NO_MAP = "DATA_BIZ_NO_MAP";

    /**
     * Key in riskControl's result for the set of locked primary keys.
     */
    public static final String DATA_BIZ_KEY_ARR = "DATA_BIZ_KEY_ARR";

    /**
     * @return DATA_BIZ_NO_MAP：被锁定单据的编号->风控编号；DATA_BIZ_KEY_ARR：被锁定单据的主键集合
     */
    public static JSONObject riskControl(List<DynamicObject> dataList, String entityName,
            RiskControlRecordConstant.ExecuteActionEnum executeAction) {
        JSONObject bizNoMap = new JSONObject();
        Set<Object> bizKeySet = new HashSet<>(4);
        // A null action becomes an empty string, which only passes rules whose executeaction is
        // blank.
        String action = executeAction == null ? "" : executeAction.name();
        DynamicObject[] rules = BusinessDataServiceHelper.load(RULE, PropertieUtil.getAllPropertiesSplitByComma(RULE),
                new QFilter("enable", "=", Boolean.TRUE).toArray());
        List<DynamicObject> newRecords = new ArrayList<>(2);
        for (DynamicObject data : dataList) {
            String bizKey = String.valueOf(data.getPkValue());
            // One record query per bill, made after the single rule load.
            DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, PropertieUtil.getAllPropertiesSplitByComma(RECORD),
                    new QFilter("entityname", "=", entityName).and(new QFilter("databizkey", "=", bizKey)).toArray());
            String lockedNumber = null;
            boolean unlocked = false;
            // With several records, the last one whose lockstatus is "1" supplies the number, and
            // any record with another status sets unlocked; an active lock still wins over an
            // unlocked record.
            for (DynamicObject record : records) {
                if ("1".equals(record.getString("lockstatus"))) {
                    lockedNumber = record.getString("number");
                } else {
                    unlocked = true;
                }
            }
            // Rules are only evaluated for a bill with no lock records at all, so once a bill has
            // an unlocked record it is not locked again.
            if (lockedNumber == null && !unlocked) {
                String reason = hitRule(rules, data, entityName, action);
                if (reason != null) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
                    // The lock number is FK plus the current milliseconds plus the count of
                    // records already made in this call. For clock value T, the first new lock is
                    // FK T0 and the second FK T1, so the suffix only separates locks made in the
                    // same call.
                    lockedNumber = "FK" + System.currentTimeMillis() + newRecords.size();
                    record.set("number", lockedNumber);
                    record.set("entityname", entityName);
                    record.set("databizkey", bizKey);
                    record.set("databizno", data.getString("billno"));
                    record.set("executeaction", action);
                    record.set("riskreason", reason);
                    record.set("lockstatus", "1");
                    record.set("createtime", new Date());
                    newRecords.add(record);
                }
            }
            // Existing and new locks are both reported. Because the map is keyed by billno, two
            // bills with the same number keep only the later lock number there, while the key set
            // keeps both keys.
            if (lockedNumber != null) {
                bizNoMap.put(data.getString("billno"), lockedNumber);
                bizKeySet.add(data.getPkValue());
            }
        }
        if (!newRecords.isEmpty()) {
            // Records are saved only after the loop, so an exception during any lookup leaves none
            // of the new locks saved.
            ImcSaveServiceHelper.save(newRecords);
        }
        JSONObject result = new JSONObject();
        result.put(DATA_BIZ_NO_MAP, bizNoMap);
        result.put(DATA_BIZ_KEY_ARR, bizKeySet);
        LOG.info("riskControl, 风控锁定:" + bizNoMap);
        return result;
    }

    /**
     * 单张单据风控，被锁定时返回失败结果，否则返回null
     */
    public static ApiResult riskControlSingleOpenApi(DynamicObject data, String entityName,
            RiskControlRecordConstant.ExecuteActionEnum executeAction) {
        JSONObject result = riskControl(Collections.singletonList(data), entityName, executeAction);
        // Only the number map is passed on; the key set is dropped.
        return getApiResult(result.getJSONObject(DATA_BIZ_NO_MAP));
    }

    /**
     * 有被锁定的单据时返回失败结果，否则返回null
     */
    public static ApiResult getApiResult(JSONObject dataBizJson) {
        // null tells the caller to proceed: no locked bill gives no result rather than a success
        // result.
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (String billNo : dataBizJson.keySet()) {
            // One clause per locked bill is appended to a single message; for example, a map {B1:
            // FKT0} gives one clause naming B1 and FKT0.
            builder.append(String.format(ResManager.loadKDString("单据编号%1$s已被风控锁定，风控编号：%2$s；", "BillRiskControlService_0",
                    "imc-sim-service", new Object[0]), billNo, dataBizJson.getString(billNo)));
        }
        ApiResult apiResult = ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_CONTROL.getCode(), builder.toString());
        // The map is attached as data so callers can see which bills were blocked.
        apiResult.setData(dataBizJson);
        return apiResult;
    }

    /**
     * 按风控编号解锁
     */
    public static ApiResult unlockRiskRecordApi(JSONArray riskNumberArr) {
        List<String> numbers = new ArrayList<>(riskNumberArr.size());
        for (Object number : riskNumberArr) {
            // Entries are converted with String.valueOf, so a number becomes its digits and a null
            // entry becomes "null".
            numbers.add(String.valueOf(number));
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, PropertieUtil.getAllPropertiesSplitByComma(RECORD),
                new QFilter("number", "in", numbers).toArray());
        Set<String> found = new HashSet<>(records.length);
        for (DynamicObject record : records) {
            found.add(record.getString("number"));
        }
        List<String> missing = new ArrayList<>(1);
        for (String number : numbers) {
            if (!found.contains(number)) {
                missing.add(number);
            }
        }
        // All or nothing: if any requested number has no record, the call fails listing those
        // numbers joined by commas, and no record is changed.
        if (!missing.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL.getCode(), String.format(
                    ResManager.loadKDString("风控编号%s不存在", "BillRiskControlService_1", "imc-sim-service", new Object[0]),
                    StringUtils.join(missing, ",")));
        }
        // Records that are already unlocked are set to "0" again and get a new unlock time; a
        // number repeated in the request still loads its record only once.
        for (DynamicObject record : records) {
            record.set("lockstatus", "0");
            record.set("unlocktime", new Date());
        }
        ImcSaveServiceHelper.save(records);
        return ResponseVo.success(ResManager.loadKDString("解锁成功", "BillRiskControlService_2", "imc-sim-service", new Object[0]), null);
    }

    private static String hitRule(DynamicObject[] rules, DynamicObject data, String entityName, String action) {
        for (DynamicObject rule : rules) {
            String ruleEntity = rule.getString("entityname");
            String ruleAction = rule.getString("executeaction");
            // A blank entityname or executeaction on a rule matches any entity or action; a
            // non-blank value must match exactly.
            if ((StringUtils.isNotBlank(ruleEntity) && !ruleEntity.equals(entityName))
                    || (StringUtils.isNotBlank(ruleAction) && !ruleAction.equals(action))) {
                continue;
            }
            String buyerTaxNo = rule.getString("buyertaxno");
            // Rules are scanned in load order and the first hit wins. The tax number check comes
            // before the amount check, so a rule matching both reports the tax number reason.
            if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.equals(data.getString("buyertaxno"))) {
                return String.format(ResManager.loadKDString("购方税号%s命中风控规则%s", "BillRiskControlService_3",
                        "imc-sim-service", new Object[0]), buyerTaxNo, rule.getString("number"));
            }
            BigDecimal limitAmount = rule.getBigDecimal("limitamount");
            BigDecimal totalAmount = data.getBigDecimal("totalamount");
            // The limit is compared with the absolute total, so negative totals count by size.
            // With a limit of 10000, a total of -12000 hits because 12000 > 10000, but a total of
            // exactly 10000 does not. A zero, negative or null limit turns the check off.
            if (limitAmount != null && limitAmount.signum() > 0 && totalAmount != null && totalAmount.abs().compareTo(limitAmount) > 0) {
                return String.format(ResManager.loadKDString("价税合计%s超过风控规则%s的限额%s", "BillRiskControlService_4",
                        "imc-sim-service", new Object[0]), totalAmount, rule.getString("number"), limitAmount);
            }
        }
        // null means no enabled rule matched, so the bill gets no record and stays unlocked.
        return null;
    }
}
