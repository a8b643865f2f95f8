/*
 * Serializes an invoice into a JSON body with a repair flag and posts it to the ismc service at
 * /invoice/push. When the reply's errcode equals the success code, it sets uploadismcstatus to "1"
 * and updates the invoice. A MsgException from the call, or any other errcode, is only logged, and
 * the status stays as it was.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 把开具的发票推送到发票服务（{发票服务地址}/invoice/push），成功后发票记为已上传
 */
public class ImcPushInvoiceToIsmcService {

    private static final Log LOG = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    /**
     * @param invoice  发票（sim_vatinvoice）
     * @param isRepair 是否为数据修复发起的补推
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean isRepair) {
        JSONObject body = new JSONObject();
        body.put("repair", isRepair);
        // The invoice is turned into JSON text by the platform serializer and parsed back, so it
        // is embedded as a nested object rather than a quoted string.
        body.put("invoice", JSON.parse(SerializationUtils.toJsonString(invoice)));
        JSONObject answer;
        try {
            answer = JSON.parseObject(OutsideServiceHttp.post("ismc", "/invoice/push", body.toJSONString()));
        } catch (MsgException e) {
            LOG.error("发票推送发票服务失败：" + invoice.getString("invoiceno"), e);
            return;
        }
        // The success constant is compared to the reply, so a missing errcode counts as failure.
        if (ErrorType.SUCCESS.getCode().equals(answer.getString("errcode"))) {
            invoice.set("uploadismcstatus", "1");
            // update writes only this one invoice, after its status has been set in memory.
            SaveServiceHelper.update(new DynamicObject[]{invoice});
        } else {
            LOG.info(String.format("发票%s推送发票服务失败：%s", invoice.getString("invoiceno"), answer.getString("description")));
        }
    }
}
