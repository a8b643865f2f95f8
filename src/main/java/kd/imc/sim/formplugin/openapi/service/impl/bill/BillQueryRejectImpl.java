/*
 * Answers an open-API query for bill-log records whose operation type is one of two reject-related
 * types, located by a bill-number prefix, a record id, or both. processer parses the request JSON
 * and builds a QFilter that starts from the types returned by getOpTypeCondition and is narrowed
 * by the optional criteria. It then loads every sim_bill_log property and flattens each record's
 * stored inner_param_tag JSON into a map. Every failure returns ResponseVo.fail with the generic
 * error code and a localized message; success returns the list of maps.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询驳回记录
 *
 */
public class BillQueryRejectImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(BillQueryRejectImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data skips all processing and goes to the final else, which
        // returns the "数据传入为空" failure.
        if (null != requestVo && !StringUtils.isBlank(requestVo.getData())) {//数据不为空
            JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
            LOG.info("查询驳回记录的请求参数:{}", paramObject);
            // wxid is matched as a bill-number prefix and id as the exact primary key; either one
            // alone is enough, and when both are given both must match.
            String wxid = paramObject.getString("wxid");
            String pkId = paramObject.getString("id");
            // 单据号和id都为空 报错
            if (StringUtils.isEmpty(wxid) && StringUtils.isEmpty(pkId)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("请求参数为空", "BillCreateServiceImpl_14", "imc-sim-webapi", new Object[0]));
            }
            // The type condition is always applied, so records of any other operation type are
            // never returned, whatever criteria are sent.
            List<String> opTypeList = getOpTypeCondition();
            QFilter qFilter = new QFilter("operate_type", "in", opTypeList);
            // 如果单据号不为空
            if (StringUtils.isNotBlank(wxid)) {
                // Prefix match: wxid "B001" also matches billno "B0012", so one request can return
                // several records.
                qFilter = qFilter.and("billno", "like", wxid + "%");
            }
            // 如果id不为空
            if (StringUtils.isNotBlank(pkId)) {
                try {
                    // A non-numeric id such as "abc" throws NumberFormatException and is reported
                    // as record-not-found rather than as a bad parameter.
                    qFilter = qFilter.and("id", "=", Long.valueOf(pkId));
                } catch (NumberFormatException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("驳回的记录数据不存在", "BillCreateServiceImpl_15", "imc-sim-webapi", new Object[0]));
                }
            }
            String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_log", true);
            DynamicObject[] billLogArray = BusinessDataServiceHelper.load("sim_bill_log", selectProperties, qFilter.toArray());
            if (billLogArray == null || billLogArray.length == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("驳回的记录数据不存在", "BillCreateServiceImpl_15", "imc-sim-webapi", new Object[0]));
            }
            // The capacity equals the record count, but the list can end up shorter or even empty,
            // because records with a blank payload are skipped.
            List<Map<String, Object>> resultMap = new ArrayList<>(billLogArray.length);
            for (DynamicObject dynamicObject : billLogArray) {
                Long logId = dynamicObject.getLong("id");
                String opType = dynamicObject.getString("operate_type");
                String inner_param_tag = dynamicObject.getString("inner_param_tag");
                if (StringUtils.isNotBlank(inner_param_tag)) {
                    JSONObject jsonObject = JSONObject.parseObject(inner_param_tag);
                    Map<String, Object> elementMap = new HashMap<>(8);
                    // The id goes out as a decimal string, and opType carries the record's
                    // operate_type.
                    elementMap.put("id", String.valueOf(logId));
                    elementMap.put("opType", opType);
                    // 遍历json放入map中
                    for (String key : jsonObject.keySet()) {
                        elementMap.put(key, jsonObject.get(key));
                    }
                    resultMap.add(elementMap);
                }
            }
            LOG.info("BillQueryRejectImpl, resultMap大小:{}", resultMap.size());
            return ResponseVo.success("success", resultMap);
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * 获取查询的条件:1. 审批结果驳回 2.处理结果驳回
     */
    private List<String> getOpTypeCondition() {
        String rejectOpType = BillCenterLogEnum.APPROVAL_RESULT_OP_TYPE.getBillStatus();
        String processOpType = BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus();
        // The order does not affect the "in" condition it feeds.
        List<String> opTypeList = new ArrayList<>(2);
        opTypeList.add(rejectOpType);
        opTypeList.add(processOpType);
        return opTypeList;
    }
}
