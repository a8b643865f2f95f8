/*
 * Answers a stock query for one taxpayer. processer parses the JSON body into InvoiceStockQueryVo
 * and runs checkParam. Only when checkParam's code is "0" does it load the single bdm_stock_manage
 * row for the tax number. It then returns that row's four stock counts plus its equipment type as
 * JSON. Terminal number, invoice type and device number are only validated; the stock lookup uses
 * just the tax number.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.InvoiceStockQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 查询发票库存
 */
public class InvoiceStockQueryImpl implements OpenApiService {

    private static Log logger = LogFactory.getLog(InvoiceStockQueryImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        // Blank or whitespace-only data is refused before parsing.
        if (StringUtils.isBlank(data)) {
            return ApiResult.fail(ResManager.loadKDString("请求参数不能为空", "InvoiceStockQueryImpl_0", "imc-sim-webapi", new Object[0]),
                    ApiErrCodeEnum.INV_STOCK_ILLEGAL_PARAM.getCode());
        }
        InvoiceStockQueryVo queryVo = JSON.parseObject(data, InvoiceStockQueryVo.class);
        // checkParam reports through a map whose "code" is "0" on success, or otherwise an
        // ApiErrCodeEnum code with its message under "msg".
        Map<String, String> rMap = checkParam(queryVo);
        if (!"0".equals(rMap.get("code"))) {
            return ApiResult.fail(rMap.get("msg"), rMap.get("code"));
        }

        // The log line is written only after the parameters pass, so rejected requests leave no
        // line here.
        logger.info("InvoiceStockQuery: " + data);
        QFilter qFilter = new QFilter("taxno", "=", queryVo.getTaxNo());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_stock_manage",
                "einvoicestock,especialinvoicestock,invoicestock,specialinvoicestock,equipmenttype,taxno",
                qFilter.toArray());
        // A taxpayer with no stock record fails with the same illegal-parameter code as an empty
        // request.
        if (dynamicObject == null) {
            return ApiResult.fail(ResManager.loadKDString("设备库存信息为空", "InvoiceStockQueryImpl_1", "imc-sim-webapi", new Object[0]),
                    ApiErrCodeEnum.INV_STOCK_ILLEGAL_PARAM.getCode());
        }
        JSONObject returnData = new JSONObject();
        returnData.put("normalPaperInvoiceStock", dynamicObject.get("invoicestock"));
        returnData.put("specialPaperInvoiceStock", dynamicObject.get("specialinvoicestock"));
        returnData.put("normalEInvoiceStock", dynamicObject.get("einvoicestock"));
        returnData.put("specialEInvoiceStock", dynamicObject.get("especialinvoicestock"));
        returnData.put("equipmentType", dynamicObject.get("equipmenttype"));
        return ApiResult.success(JSON.toJSONString(returnData));
    }

    /**
     * Checks run in order and stop at the first failure: tax number format, terminal number
     * length, invoice types, then enterprise and device existence.
     */
    private static Map<String, String> checkParam(InvoiceStockQueryVo queryVo) {
        Map<String, String> rMap = new HashMap<>(2);
        rMap.put("code", "0");
        rMap.put("msg", ResManager.loadKDString("成功", "InvoiceStockQueryImpl_2", "imc-sim-webapi", new Object[0]));
        if (!RegexUtil.isNsrsbh(queryVo.getTaxNo())) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TAX_NO.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TAX_NO.getMsg());
            return rMap;
        }
        // A terminal number is optional but may have at most four characters, so "12345" is
        // rejected.
        if (StringUtils.isNotBlank(queryVo.getTerminalNo()) && queryVo.getTerminalNo().length() > 4) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TERMINALNO.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_TERMINALNO.getMsg());
            return rMap;
        }
        // When invoice types are sent, every comma-separated code must be one of these four types;
        // for example "026,999" fails on "999".
        if (StringUtils.isNotBlank(queryVo.getInvoiceType())) {
            List<String> invTypeList = new ArrayList<>(4);
            invTypeList.add(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode());
            invTypeList.add(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
            String[] invTypeArr = queryVo.getInvoiceType().split(",");
            boolean flag = true;
            for (String s : invTypeArr) {
                if (!invTypeList.contains(s)) {
                    flag = false;
                    break;
                }
            }
            if (!flag) {
                rMap.put("code", ApiErrCodeEnum.INV_STOCK_ILLEGAL_INVTYPE.getCode());
                rMap.put("msg", ApiErrCodeEnum.INV_STOCK_ILLEGAL_INVTYPE.getMsg());
            }
            // The method returns here whatever the invoice-type outcome, so the enterprise and
            // device lookups below run only when no invoice type is sent.
            return rMap;
        }

        QFilter qFilter = new QFilter("number", "=", queryVo.getTaxNo());
        DynamicObject epObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "id", qFilter.toArray());
        if (null == epObj) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_NON_EPINFO.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_NON_EPINFO.getMsg());
            return rMap;
        }
        // The device must belong to the enterprise found by tax number, matched through that
        // enterprise's primary key.
        QFilter deviceFilter = new QFilter("equipmentno", "=", queryVo.getDeviceNo())
                .and("epinfo", "=", epObj.getPkValue());
        boolean deviceExists = QueryServiceHelper.exists("bdm_tax_equipment", deviceFilter.toArray());
        if (!deviceExists) {
            rMap.put("code", ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode());
            rMap.put("msg", ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            return rMap;
        }
        return rMap;
    }
}
