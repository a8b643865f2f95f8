/*
 * Replaces all parameter-configuration rows of type fpyiv_conifg with one row per top-level key of
 * the request's JSON data, then clears that config type's cache and returns a success message. The
 * delete and the save run in one required transaction, so a failure in either rolls back both.
 */
package kd.imc.sim.formplugin.openapi.service.impl.xk;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class XkCallBackConfigInitImpl implements OpenApiService {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        JSONObject xkCallbackConfig = JSONObject.parseObject(requestVo.getData());
        TXHandle tx = TX.required();
        try {
            // Deleting first means keys left out of the new payload no longer exist afterwards.
            DeleteServiceHelper.delete("invsm_param_configuration",new QFilter("config_type", "=", "fpyiv_conifg").toArray());
            List<DynamicObject> configList = new ArrayList<>(xkCallbackConfig.size());
            xkCallbackConfig.forEach((k,v)->{
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                obj.set("config_type", "fpyiv_conifg");
                // The key is prefixed with the config type, so JSON key "url" is stored as
                // config_key "fpyiv_conifg_url" with its value as given.
                obj.set("config_key", "fpyiv_conifg_" + k);
                obj.set("config_value", v);
                obj.set("configdescription", ResManager.loadKDString("回调星空旗舰版配置","XkCallBackConfigInitImpl_0","imc-sim-webapi", new Object[0]));
                configList.add(obj);
            });
            ImcSaveServiceHelper.save(configList);
        } catch (RuntimeException e) {
            // Without the rollback mark, the delete could commit while the new rows are missing;
            // the exception is rethrown, so the cache clearing below runs only on success.
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        // Cache is dropped so later reads reload from the table instead of the replaced values.
        ImcConfigUtil.removeCache("fpyiv_conifg");
        return ResponseVo.success(ResManager.loadKDString("星空回调配置初始化成功","XkCallBackConfigInitImpl_1","imc-sim-webapi", new Object[0]));
    }
}
