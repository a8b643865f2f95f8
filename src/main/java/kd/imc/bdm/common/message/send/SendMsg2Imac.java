/*
 * Posts a MsgRequest as JSON to the imac outside service and maps the JSON reply into a
 * MsgResponse.
 */
package kd.imc.bdm.common.message.send;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 向移动云（发票移动端服务）发送消息：发往 {移动云地址}{接口路径}，应答为 errorCode、errorMsg、respData
 */
public class SendMsg2Imac {

    private static final Log LOG = LogFactory.getLog(SendMsg2Imac.class);

    public static MsgResponse send(MsgRequest request, String path) {
        try {
            // Only MsgException is caught below; anything else thrown while posting or parsing
            // propagates to the caller.
            JSONObject answer = JSON.parseObject(OutsideServiceHttp.post("imac", path, JSON.toJSONString(request)));
            MsgResponse response = new MsgResponse(answer.getString("errorCode"), answer.getString("errorMsg"));
            Object respData = answer.get("respData");
            // Keeps respData a string: a string value passes through, while a nested object or
            // array becomes its JSON text.
            response.setRespData(respData == null ? null : respData instanceof String ? (String) respData : JSON.toJSONString(respData));
            return response;
        } catch (MsgException e) {
            LOG.error("移动云消息发送失败", e);
            // The failure reply reuses the exception's code and message, so callers check
            // errorCode in both cases.
            return new MsgResponse(e.getErrorCode(), e.getErrorMsg());
        }
    }
}
