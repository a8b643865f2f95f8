/*
 * Finds one original invoicing bill by organization number and bill number and returns its primary
 * key as the success payload. It fails with a localized message when either input is blank, when
 * no bdm_org record has that number, or when the bill does not exist in that organization.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询单个开票申请单接口
 */
public class BillQueryOneServiceImpl implements OpenApiService {



    @Override
    public ApiResult processer(RequestVo obj) {
        JSONObject queryCondition = JSONObject.parseObject(obj.getData());
        String orgNumber = queryCondition.getString("orgNumber");
        String billno = queryCondition.getString("billNo");
        if (StringUtils.isBlank(orgNumber)) {
            return ApiResult.fail(ResManager.loadKDString("组织编码不能为空","BillQueryOneServiceImpl_0","imc-sim-webapi"));
        }
        if(StringUtils.isBlank(billno)) {
            return ApiResult.fail(ResManager.loadKDString("单据编号不能为空","BillQueryOneServiceImpl_1","imc-sim-webapi"));
        }
        QFilter qFilter = new QFilter("number","=",orgNumber);
        // Only the organization's primary key is needed here, so the load asks for no extra
        // properties. The bill lookup below likewise uses only the bill's primary key.
        DynamicObject dynamicObjectOre = BusinessDataServiceHelper.loadSingle("bdm_org","",qFilter.toArray());
        if(dynamicObjectOre == null){
            return ApiResult.fail(String.format(ResManager.loadKDString("组织[%s]未引入","BillQueryOneServiceImpl_2","imc-sim-webapi"),orgNumber));
        }
        // The bill filter matches on the organization's primary key, so the same bill number under
        // another organization is not found.
        qFilter = new QFilter("billno","=",billno).and("orgid","=",dynamicObjectOre.getPkValue());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_original_bill","",qFilter.toArray());
        if (bill == null){
            return ApiResult.fail(ResManager.loadKDString("开票申请单不存在","BillQueryOneServiceImpl_3","imc-sim-webapi"));
        }
        // The primary key is returned as its string form, which is the whole success payload.
        return ApiResult.success(String.valueOf(bill.getPkValue()));
    }



}
