/*
 * Returns each InvoiceType as a JSON array of typeCode and description pairs, leaving out the
 * paper vehicle invoice code; the request content is not read.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 获取发票类型
 */
public class GetInvoiceTypeImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        InvoiceType[] invoiceTypes = InvoiceType.values();
        JSONArray invoiceTypeArr = new JSONArray();
        for (InvoiceType invoiceType : invoiceTypes) {
            // The match is on codes, not constants, so any type that shares that code is skipped
            // too.
            if (!InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType.getTypeCode())) {
                JSONObject invoiceTypeJson = new JSONObject();
                invoiceTypeJson.put("typeCode", invoiceType.getTypeCode());
                invoiceTypeJson.put("description", invoiceType.getDescription());
                invoiceTypeArr.add(invoiceTypeJson);
            }
        }
        return ResponseVo.success(ResManager.loadKDString("查询成功", "GetInvoiceTypeImpl_0", "imc-sim-webapi", new Object[0]),
                invoiceTypeArr.toJSONString());
    }
}
