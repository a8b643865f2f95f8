/*
 * Request body for the mobile cloud message service. SendMsg2Imac serialises it to JSON with
 * fastjson, which takes key names from the getters.
 */
package kd.imc.bdm.common.message.model;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

/**
 * 移动云消息请求
 */
public class MsgRequest {

    private String identifytype;

    private String msgType;

    /**
     * Declared as ArrayList rather than List, so the setter needs that concrete type; each element
     * is one JSON payload item.
     */
    private ArrayList<JSONObject> reqData;

    public String getIdentifytype() {
        return identifytype;
    }

    public void setIdentifytype(String identifytype) {
        this.identifytype = identifytype;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public ArrayList<JSONObject> getReqData() {
        return reqData;
    }

    public void setReqData(ArrayList<JSONObject> reqData) {
        this.reqData = reqData;
    }

}
