/*
 * Common base for vehicle invoice handlers. checkVehicleInvoice validates the raw JSON request and
 * builds a filter from the invoice number plus the optional code and seller tax number. It then
 * loads the matching vehicle invoice, or throws MsgException carrying an interface error code.
 * handlerException turns whatever a subclass catches into a failed ResponseVo, and the shared
 * static log records parse failures and unexpected exceptions.
 */
package kd.imc.sim.formplugin.openapi.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 机动车发票接口的公共部分：按请求找机动车发票、把异常转为接口结果
 */
public abstract class AbstractVehicleInvoiceServiceImpl implements OpenApiService {

    protected static final Log log = LogFactory.getLog(AbstractVehicleInvoiceServiceImpl.class);

    /**
     * 请求 data 为 {invoiceCode, invoiceNo（或 invoiceNumber）, sellerTaxpayerId}，返回对应的机动车发票
     */
    protected DynamicObject checkVehicleInvoice(RequestVo requestVo) {
        // A null request and blank data both fail with the generic error code before any parsing.
        if (requestVo == null || StringUtils.isBlank(requestVo.getData())) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空",
                    "AbstractVehicleInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject data;
        try {
            // A parse failure is logged with its cause but rethrown with a fixed message, so the
            // parser's own text is not returned to the caller.
            data = JSON.parseObject(requestVo.getData());
        } catch (Exception e) {
            log.error("传入参数不合法", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入业务数据不合法",
                    "AbstractVehicleInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        String invoiceCode = data.getString("invoiceCode");
        // invoiceNo wins, and invoiceNumber is used only when invoiceNo is blank; for example
        // {"invoiceNo":"","invoiceNumber":"123"} searches number 123.
        String invoiceNo = StringUtils.defaultIfBlank(data.getString("invoiceNo"), data.getString("invoiceNumber"));
        if (StringUtils.isBlank(invoiceNo)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票号码不能为空",
                    "AbstractVehicleInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
        // The code and the seller tax number each narrow the filter only when non-blank, so a
        // request with just a number matches on the number alone.
        if (StringUtils.isNotBlank(invoiceCode)) {
            qFilter = qFilter.and(new QFilter("invoicecode", "=", invoiceCode));
        }
        String sellerTaxNo = data.getString("sellerTaxpayerId");
        if (StringUtils.isNotBlank(sellerTaxNo)) {
            qFilter = qFilter.and(new QFilter("salertaxno", "=", sellerTaxNo));
        }
        DynamicObject vehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
        if (vehicle == null) {
            // A miss uses the not-found error code, and a missing code prints as an empty string
            // rather than null.
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager.loadKDString(
                    "无此发票信息[代码:%1$s,号码:%2$s]", "AbstractVehicleInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]),
                    StringUtils.defaultString(invoiceCode), invoiceNo));
        }
        return vehicle;
    }

    /**
     * 异常转为失败的接口结果
     */
    protected ApiResult handlerException(Exception e) {
        // A MsgException without its own error code falls back to the generic ERROR code; its
        // message is passed through.
        if (e instanceof MsgException) {
            MsgException msgException = (MsgException) e;
            return ResponseVo.fail(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode()
                    : msgException.getErrorCode(), msgException.getErrorMsg());
        }
        // Business exceptions return without logging; only the final fallback writes the stack
        // trace.
        if (e instanceof KDBizException) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        log.error("机动车发票接口异常", e);
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
    }
}
