/*
 * Returns a link to a guest print page for one vehicle invoice. The invoice is found by its
 * number, narrowed by its code when one is given. Its primary key is cached under a fresh random
 * key, and that key travels in the URL instead of the key itself. The request fails early if the
 * number is blank, no invoice matches, or the base URL is not configured.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoicePrintDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @description：发票打印链接
 */
public class VehicleInvoicePrintPageServiceImpl implements OpenApiService {

    private static Log LOGGER = LogFactory.getLog(VehicleInvoicePrintPageServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();
        VehicleInvoicePrintDTO vehicleInvoice = JSONObject.parseObject(data, VehicleInvoicePrintDTO.class);
        if (StringUtils.isBlank(vehicleInvoice.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_EMPTY_INVOICE.getCode(), ApiErrCodeEnum.VEHICLE_INVOICE_EMPTY_INVOICE.getMsg());
        }

        //查询发票
        QFilter invoiceNoFilter = new QFilter("invoiceno", "=", vehicleInvoice.getInvoiceNo());
        // The invoice code is optional; when present the filter requires both code and number,
        // otherwise the number alone.
        if (StringUtils.isNotBlank(vehicleInvoice.getInvoiceCode())) {
            invoiceNoFilter = new QFilter("invoicecode", "=", vehicleInvoice.getInvoiceCode()).and(invoiceNoFilter);
        }
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                invoiceNoFilter.toArray());
        if (invoiceList.length == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_PRINT_NO_INVOICE);
        }
        //缓存id获取UUID
        String pkValue = String.valueOf(invoiceList[0].getPkValue());
        String uuid = UUID.randomUUID();
        // The cache maps the random key to the invoice primary key with a timeout argument of 600;
        // the print page receives only the random key through the URL.
        CacheHelper.put(uuid, pkValue, 600);

        //url
        String systemBaseUrl = ImcConfigUtil.getValue("ImcSystemBaseUrl", "ImcSystemBaseUrl");
        // The key is already cached at this point, so a missing base URL leaves that entry unused
        // until it expires.
        if (StringUtils.isBlank(systemBaseUrl)) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未配置机动车打印页baseUrl,请先联系管理员进行配置", "VehicleInvoicePrintPageServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // With base URL B, the link is
        // B/index.html?userId=Guest&formId=sim_vatinvoice_vehicles&vechiclePrint=<uuid>&accountId=<current
        // account id>; the base URL should not end with a slash or the path gets a double slash.
        String url = systemBaseUrl + "/index.html?userId=Guest&formId=sim_vatinvoice_vehicles&vechiclePrint=" + uuid + "&accountId=" + RequestContext.get().getAccountId();
        JSONObject resultData = new JSONObject();
        resultData.put("url", url);

        // The response data is a JSON string holding a single "url" property.
        return ResponseVo.success(resultData.toJSONString());
    }
}
