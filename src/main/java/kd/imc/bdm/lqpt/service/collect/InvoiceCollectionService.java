/*
 * Posts a raw JSONObject on the "taxbureau" channel to /lqpt/ plus its api_type value, which also
 * stays in the posted body, and returns the parsed reply without binding.
 */
package kd.imc.bdm.lqpt.service.collect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 乐企平台发票采集类接口：请求的 api_type 为接口类型，应答为 errcode、description、data
 */
public class InvoiceCollectionService {

    public JSONObject send(JSONObject request) {
        return JSON.parseObject(OutsideServiceHttp.post("taxbureau", "/lqpt/" + request.getString("api_type"),
                request.toJSONString()));
    }
}
