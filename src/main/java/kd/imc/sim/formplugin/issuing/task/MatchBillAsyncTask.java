/*
 * Scheduled task that works through unprocessed negative-bill match requests. It marks every
 * loaded request as processing in one update. Then, for each request, it parses requestdata_tag,
 * calls MinusBillMatchHelper.match and saves the status and response of that request. Requests
 * with the same batch number share one map of remaining blue-invoice amounts, so amounts taken by
 * earlier requests of a batch are no longer available to later ones. Requests with a callback URL
 * are grouped by batch and URL and called back once per group after all matching ends.
 */
package kd.imc.sim.formplugin.issuing.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.OutsideServiceHttp;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchResultServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 异步执行负数单据匹配原蓝票：处理未处理的匹配请求（sim_billmatch_data），把匹配结果写入 responsedata_tag，
 * 同一批次的单据依次分配蓝票明细的剩余额度；请求带回调地址时匹配结束后回传批次的匹配结果
 */
public class MatchBillAsyncTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(MatchBillAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DynamicObject[] matchDatas = BusinessDataServiceHelper.load("sim_billmatch_data",
                PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                new QFilter("matchstatus", "=", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode()).toArray());
        for (DynamicObject matchData : matchDatas) {
            // Marking and saving as processing before any matching keeps another run, which loads
            // by the unprocessed status, from picking these requests up.
            matchData.set("matchstatus", MatchBillConstant.MatchStatusEnum.PROCESSING.getCode());
        }
        if (matchDatas.length > 0) {
            ImcSaveServiceHelper.update(matchDatas);
        }
        // One remaining-amount map per batch number; the same map object is passed to match for
        // every request of that batch.
        Map<String, Map<Object, BigDecimal>> batchRemains = new HashMap<>(2);
        // Insertion order keeps callbacks in the order their groups first appeared.
        Map<String, List<DynamicObject>> callbacks = new LinkedHashMap<>(2);
        for (DynamicObject matchData : matchDatas) {
            JSONObject response = new JSONObject();
            response.put("billNo", matchData.getString("billno"));
            try {
                // Any exception from parsing or matching is caught below and recorded as a failure
                // with the exception message, so one bad request does not stop the rest.
                JSONObject request = JSON.parseObject(matchData.getString("requestdata_tag"));
                JSONObject result = MinusBillMatchHelper.match(request.getLongValue("orgId"), request.getString("buyerTaxNo"),
                        request.getString("buyerName"), request.getString("invoiceType"), limitIds(request),
                        lines(request), request.getJSONObject("config"), request.getJSONObject("headExtJson"),
                        batchRemains.computeIfAbsent(matchData.getString("batchno"), k -> new HashMap<>(16)));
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
            // Each request is saved as soon as it is matched, not at the end of the run.
            ImcSaveServiceHelper.update(matchData);
            if (StringUtils.isNotBlank(matchData.getString("callbackurl"))) {
                // The group key joins batch number and URL with '|': two requests of batch B1 to
                // URL u both fall under "B1|u" and trigger one callback.
                callbacks.computeIfAbsent(matchData.getString("batchno") + '|' + matchData.getString("callbackurl"),
                        k -> new ArrayList<>(1)).add(matchData);
            }
        }
        // Callbacks run only after every request of this run has been saved.
        callbacks.values().forEach(MatchBillAsyncTask::callback);
        LOG.info("MatchBillAsyncTask, 处理匹配请求:" + matchDatas.length);
    }

    /**
     * 匹配结束后把批次的匹配结果（与 BILL.MATCH.RESULT 的应答相同）回传到请求的回调地址，回传失败时回调次数加一
     */
    private static void callback(List<DynamicObject> matchDatas) {
        RequestVo requestVo = new RequestVo();
        // All requests in a group share a batch number and URL, so the first element supplies
        // both.
        requestVo.setData(new JSONObject().fluentPut("batchNo", matchDatas.get(0).getString("batchno")).toJSONString());
        try {
            OutsideServiceHttp.postUrl(matchDatas.get(0).getString("callbackurl"),
                    SerializationUtils.toJsonString(new BillMatchResultServiceImpl().processer(requestVo)));
        } catch (MsgException e) {
            LOG.error("负数单据匹配结果回传失败:" + matchDatas.get(0).getString("batchno"), e);
            for (DynamicObject matchData : matchDatas) {
                // The retry count rises for every request in the failed group, and all of them are
                // saved in one update.
                matchData.set("callbackretry", matchData.getInt("callbackretry") + 1);
            }
            ImcSaveServiceHelper.update(matchDatas);
        }
    }

    private static Set<Long> limitIds(JSONObject request) {
        // A missing array gives an empty set; duplicate ids collapse into one.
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
        // A missing items array gives an empty list; the order of the items is kept.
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
