/*
 * Cancels an issued VAT invoice through the open API. It parses the request JSON into a cancel
 * request and checks the invoice code, the invoice number, the canceller and the reason. It then
 * loads the matching sim_vatinvoice record and refuses the cancel when that invoice's device is
 * disabled. After that it hands the record to InvoiceCancelHelper. The record is then reloaded
 * from storage so the JSON reply reports the status, void date and voider as actually saved. Each
 * failed check returns a fail response at once, so later steps only run on input that passed every
 * earlier check.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.openapi.InvoiceCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票作废接口
 */
public class InvoiceCancelServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(InvoiceCancelServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        InvoiceCancelVo cancelVo;
        try {
            // Any fastjson parse failure is caught here and turned into a generic parameter error
            // instead of propagating out of the API call.
            cancelVo = JSON.parseObject(requestVo.getData(), InvoiceCancelVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_0", "imc-sim-webapi"));
        }
        // A parse can succeed yet yield no object, so null needs its own check before any getter
        // is called.
        if (null == cancelVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "InvoiceCancelServiceImpl_0", "imc-sim-webapi"));
        }

        // 发票代码校验
        if (StringUtils.isEmpty(cancelVo.getInvoiceCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), ResManager.loadKDString("发票代码未传入值", "InvoiceCancelServiceImpl_1", "imc-sim-webapi"));
        }
        // 发票号码校验
        if (StringUtils.isEmpty(cancelVo.getInvoiceNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), ResManager.loadKDString("发票号码未传入值", "InvoiceCancelServiceImpl_2", "imc-sim-webapi"));
        }
        // 发票作废人校验
        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "InvoiceCancelServiceImpl_3", "imc-sim-webapi"));
        }
		// The canceller must be representable in GBK before its GBK length is measured below.
		if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符","InvoiceCancelServiceImpl_4", "imc-sim-webapi"), cancelVo.getCanceler()));
		}
		// The limit is in GBK bytes, not characters: under GBK a Chinese character takes two
		// bytes, so five Chinese characters (10 bytes) pass and six (12 bytes) are rejected.
		if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节","InvoiceCancelServiceImpl_5", "imc-sim-webapi"), cancelVo.getCanceler()));
		}
		// The reason is only checked for GBK and length, never for emptiness, so a missing reason
		// reaches the cancel helper as given.
		if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符","InvoiceCancelServiceImpl_6", "imc-sim-webapi"), cancelVo.getAbolishReason()));
		}
		if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
			return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符","InvoiceCancelServiceImpl_7", "imc-sim-webapi"), cancelVo.getAbolishReason()));
		}

        // Code plus number identify the invoice; loadSingle below expects at most one match.
        QFilter filter = new QFilter("invoicecode", "=", cancelVo.getInvoiceCode()).and("invoiceno", "=", cancelVo.getInvoiceNumber());
        // 查询
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), new QFilter[] {filter});
        if (null == invoice) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager
                    .loadKDString("无此发票信息[代码:%1$s,号码:%2$s]",
                            "InvoiceCancelServiceImpl_8", "imc-sim-webapi"), cancelVo.getInvoiceCode(),
                    cancelVo.getInvoiceNumber()));
        }

        // The device is looked up by the invoice's seller tax number and its jqbh value, so a
        // disabled device blocks cancelling every invoice recorded against it.
        if (EquipmentHelper.isDisableJQBH(invoice.getString("salertaxno"), invoice.getString("jqbh"))) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), String.format(ResManager
                    .loadKDString("发票[代码:%1$s,号码:%2$s]对应的设备已经被禁用",
                            "InvoiceCancelServiceImpl_9", "imc-sim-webapi"), cancelVo.getInvoiceCode(),
                    cancelVo.getInvoiceNumber()));
        }

        // Only MsgException is converted into an API failure with its own code and message; any
        // other exception thrown by the helper propagates to the caller.
        try {
            // 作废
            InvoiceCancelHelper.cancelInvoice(invoice, cancelVo.getCanceler(), cancelVo.getAbolishReason());
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        // Reloading by primary key picks up whatever the cancel helper persisted, rather than
        // trusting the copy loaded before the cancel.
        invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");

        //作废后发票状态进行返回
        JSONObject returnData = new JSONObject();
        returnData.put("invoiceStatus", invoice.get("invoicestatus"));
        returnData.put("invalidDate", invoice.get("invaliddate"));
        returnData.put("invalidEr", invoice.get("invalider"));
        returnData.put("invoiceCode", invoice.get("invoicecode"));
        returnData.put("invoiceNo", invoice.get("invoiceno"));
        returnData.put("billNo", invoice.get("billno"));

        return ResponseVo.success(returnData.toJSONString());
    }

}
