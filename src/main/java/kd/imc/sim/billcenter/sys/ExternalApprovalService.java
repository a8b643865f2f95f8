/*
 * Groups the given bills by their systemsource and sends one APPROVAL.START message per system
 * through SendMsg2Erp. Each message is built from the caller's parameters plus a bills array
 * holding that system's bill numbers and amounts. The first system that does not answer OK stops
 * the loop with a KDBizException, and systems earlier in the order have already received their
 * message by then.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.SendMsg2Erp;

/**
 * 开票申请单的外部审批：按来源系统把待审批的单据提交到业务系统的审批流程
 */
public class ExternalApprovalService {

    private static final Log LOG = LogFactory.getLog(ExternalApprovalService.class);

    private static final String MSG_APPROVAL = "APPROVAL.START";

    public void dealOpenApprovalWorkFlowMethod(JSONObject param, DynamicObject[] originalBills) {
        // A LinkedHashMap keeps the systems in the order their first bill appears, and that fixes
        // the send order.
        Map<String, JSONArray> billsBySystem = new LinkedHashMap<>(4);
        for (DynamicObject bill : originalBills) {
            JSONObject billJson = new JSONObject();
            billJson.put("billNo", bill.getString("billno"));
            billJson.put("totalAmount", bill.getBigDecimal("totalamount"));
            // Bills with a null systemsource form one group under the null key, which
            // LinkedHashMap allows.
            billsBySystem.computeIfAbsent(bill.getString("systemsource"), k -> new JSONArray()).add(billJson);
        }
        for (Map.Entry<String, JSONArray> entry : billsBySystem.entrySet()) {
            JSONObject body = new JSONObject(param);
            body.put("bills", entry.getValue());
            CallbackResponseVo response = SendMsg2Erp.callBackMsg(entry.getKey(), MSG_APPROVAL, body);
            // OK's code is the receiver of equals, so a null response code counts as a failure
            // instead of throwing.
            if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
                throw new KDBizException(String.format(ResManager.loadKDString("提交审批失败：%s",
                        "ExternalApprovalService_0", "imc-sim-webapi", new Object[0]), response.getMessage()));
            }
            LOG.info(String.format("dealOpenApprovalWorkFlowMethod, systemCode:%s, size:%s", entry.getKey(), entry.getValue().size()));
        }
    }
}
