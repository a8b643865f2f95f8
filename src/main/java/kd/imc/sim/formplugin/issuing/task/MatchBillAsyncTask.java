package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * 异步执行负数单据匹配原蓝票：处理未处理的匹配请求（sim_billmatch_data），把匹配结果写入 responsedata_tag
 */
public class MatchBillAsyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(MatchBillAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DynamicObject[] matchDatas = BusinessDataServiceHelper.load("sim_billmatch_data",
                PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                new QFilter("matchstatus", "=", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode()).toArray());
        for (DynamicObject matchData : matchDatas) {
            matchData.set("matchstatus", MatchBillConstant.MatchStatusEnum.PROCESSING.getCode());
        }
        if (matchDatas.length > 0) {
            ImcSaveServiceHelper.update(matchDatas);
        }
        for (DynamicObject matchData : matchDatas) {
            JSONObject response = new JSONObject();
            response.put("billNo", matchData.getString("billno"));
            try {
                JSONObject request = JSON.parseObject(matchData.getString("requestdata_tag"));
                JSONObject result = MinusBillMatchHelper.match(request.getLongValue("orgId"), request.getString("buyerTaxNo"),
                        request.getString("buyerName"), request.getString("invoiceType"), limitIds(request),
                        lines(request), request.getJSONObject("config") == null ? null
                                : request.getJSONObject("config").getString("matchStandard"));
                boolean success = result.getBooleanValue("success");
                response.put("matchStatus", success ? MatchBillConstant.MatchStatusEnum.SUCCESS.getCode()
                        : MatchBillConstant.MatchStatusEnum.FAIL.getCode());
                response.put("message", result.getString("message"));
                response.put("billDetail", result.getJSONArray("billDetail"));
            } catch (Exception e) {
                LOG.error("负数单据匹配异常:" + matchData.getString("billno"), e);
                response.put("matchStatus", MatchBillConstant.MatchStatusEnum.FAIL.getCode());
                response.put("message", e.getMessage());
            }
            matchData.set("matchstatus", response.getString("matchStatus"));
            matchData.set("responsedata_tag", response.toJSONString());
            ImcSaveServiceHelper.update(matchData);
        }
        LOG.info("MatchBillAsyncTask, 处理匹配请求:" + matchDatas.length);
    }

    private static Set<Long> limitIds(JSONObject request) {
        JSONArray ids = request.getJSONArray("limitInvoiceIds");
        Set<Long> limit = new HashSet<>(2);
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                limit.add(ids.getLong(i));
            }
        }
        return limit;
    }

    private static List<JSONObject> lines(JSONObject request) {
        JSONArray items = request.getJSONArray("items");
        List<JSONObject> lines = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                lines.add(items.getJSONObject(i));
            }
        }
        return lines;
    }
}
