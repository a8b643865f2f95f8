/*
 * Parses the request's JSON data, turns its "riskNumber" value into a JSON array of non-blank
 * strings, and passes that array to BillRiskControlService.unlockRiskRecordApi, whose result is
 * returned unchanged. A single scalar value is wrapped into a one-element array. A missing key, a
 * null or blank scalar, or an array left empty after filtering each produce the same "empty data"
 * failure before anything is unlocked.
 */
package kd.imc.sim.formplugin.openapi.service.impl.risk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 风控记录解锁
 */
public class RiskControlUnlockServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(RiskControlUnlockServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        if(jsonObject == null || !jsonObject.containsKey("riskNumber")){
            //数据传入为空
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi"));
        }
        Object riskNumberObject = jsonObject.get("riskNumber");
        JSONArray riskNumberArr;
        if(riskNumberObject instanceof JSONArray){
            riskNumberArr = (JSONArray) riskNumberObject;
            // Each element is converted with toString and blank ones are removed, so ["A1", " ",
            // "B2"] becomes ["A1", "B2"]; the collected array may end up empty, which the check
            // below catches.
            riskNumberArr = riskNumberArr.stream().map(Object::toString).filter(StringUtils::isNotBlank)
                    .collect(JSONArray::new,JSONArray::add,JSONArray::addAll);
        }else{
            if(riskNumberObject == null || StringUtils.isBlank(String.valueOf(riskNumberObject))){
                //数据传入为空
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi"));

            }
            // A scalar such as "R001" becomes ["R001"].
            riskNumberArr = new JSONArray().fluentAdd(riskNumberObject);
        }
        // Catches array input that was empty or held only blank entries, e.g. [" ", ""].
        if(riskNumberArr == null || riskNumberArr.isEmpty()){
            //数据传入为空
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi"));
        }
        return BillRiskControlService.unlockRiskRecordApi(riskNumberArr);
    }

}
