/*
 * Posts a parameter map as JSON to a tax bureau RPA application through the taxbureau channel of
 * OutsideServiceHttp, and parses the reply into a JSONObject.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 税局服务（RPA）的应用接口：请求发往 {税局渠道地址}/aws/{应用编码}?taxNo={税号}
 */
public class AwsFpyService {

    private AwsFpyService() {
    }

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public JSONObject getAppJson(String appCode, String taxNo, Map<String, String> param) {
        String answer = OutsideServiceHttp.post("taxbureau", "/aws/" + appCode + "?taxNo=" + taxNo, JSON.toJSONString(param));
        return JSON.parseObject(answer);
    }
}
