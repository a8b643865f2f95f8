/*
 * Sends any LqptRequest: fastjson serializes it, OutsideServiceHttp posts it on the "taxbureau"
 * channel to /lqpt/ plus apiType(), and errcode, description and data from the parsed reply fill a
 * new LqptResponse.
 */
package kd.imc.bdm.lqpt.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.OutsideServiceHttp;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;

/**
 * 乐企平台请求：发往 {税局渠道地址}/lqpt/{接口类型}，应答的 data 转为请求对应的应答类
 */
public class LqptService {

    public LqptResponse send(LqptRequest request) {
        JSONObject answer = JSON.parseObject(OutsideServiceHttp.post("taxbureau", "/lqpt/" + request.apiType(),
                JSON.toJSONString(request)));
        LqptResponse response = new LqptResponse();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        // With no data object, getData() stays null even when success() is true.
        JSONObject data = answer.getJSONObject("data");
        if (data != null) {
            response.setData(data.toJavaObject(request.responseType()));
        }
        return response;
    }
}
