/*
 * Posts JSON bodies to the erp outside service at /systemCode/msgType and turns the JSON answer
 * into a CallbackResponseVo. send wraps a bill number, callBackMsg serializes any object, and both
 * go through post.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/**
 * 向业务系统（ERP）发送消息：发往 {业务系统地址}/{系统编码}/{消息类型}，应答为 success、message、data
 */
public class SendMsg2Erp {

    private static final Log LOG = LogFactory.getLog(SendMsg2Erp.class);

    /**
     * 按单据编号向业务系统请求数据（如 GET.ORDER 拉取订单）
     */
    public static CallbackResponseVo send(String systemCode, String msgType, String billNo) {
        JSONObject body = new JSONObject();
        body.put("billNo", billNo);
        return post(systemCode, msgType, body.toJSONString());
    }

    /**
     * 向业务系统回传消息（如 ORDER.STATUS 单据状态）
     */
    public static CallbackResponseVo callBackMsg(String systemCode, String msgType, Object msg) {
        return post(systemCode, msgType, JSON.toJSONString(msg));
    }

    static CallbackResponseVo post(String systemCode, String msgType, String body) {
        try {
            // For systemCode ABC and msgType GET.ORDER the path is /ABC/GET.ORDER. Only
            // MsgException is caught below; any other failure propagates to the caller.
            JSONObject answer = JSON.parseObject(OutsideServiceHttp.post("erp", "/" + systemCode + "/" + msgType, body));
            // A success flag that is missing or false maps to the ERROR code.
            CallbackResponseVo response = new CallbackResponseVo(answer.getBooleanValue("success")
                    ? ApiErrCodeEnum.OK.getCode() : ApiErrCodeEnum.ERROR.getCode(), answer.getString("message"));
            Object data = answer.get("data");
            // Data reaches the caller as text or null. Strings pass through unchanged, and any
            // other value is re-serialized to JSON text.
            response.setData(data == null ? null : data instanceof String ? (String) data : JSON.toJSONString(data));
            return response;
        } catch (MsgException e) {
            LOG.error("业务系统消息发送失败", e);
            return new CallbackResponseVo(e.getErrorCode(), e.getErrorMsg());
        }
    }
}
