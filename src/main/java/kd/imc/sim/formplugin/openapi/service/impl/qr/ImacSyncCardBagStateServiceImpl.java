/*
 * Marks an invoice, identified by code and number from the JSON payload, as being in the card bag
 * by setting cardbagstatus to "1" and saving it. A repeated call is harmless: an invoice already
 * at "1" returns success without a write. Failures are split by type. An empty payload is a
 * parameter error, a MsgException returns its own message as a business failure, and anything else
 * becomes a server error carrying the exception message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * imac同步微信卡包状态
 */
public class ImacSyncCardBagStateServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(ImacSyncCardBagStateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            log.info(MessageFormat.format("同步微信卡包状态传入数据:{0}", SerializationUtils.toJsonString(requestVo)));
        }
        try {
            JSONObject j = JSONObject.parseObject(requestVo.getData());
            // fastjson parseObject gives null for null or empty data, so an empty payload is
            // answered here as a parameter error.
            if (j == null) {
                return ApiResult.fail(ResManager.loadKDString("传入参数不能为空", "ImacSyncCardBagStateServiceImpl_0", "imc-sim-webapi"), ErrorType.FI_PARAM_ERROR.getCode());
            }
            String invoiceCode = j.getString("invoicecode");
            String invoiceNo = j.getString("invoiceno");
            // The returned invoice is used directly; any exception from the lookup is turned into
            // a failure by the catch blocks below.
            DynamicObject invoice = InvoiceUtils.checkInvoice(invoiceCode, invoiceNo);
            // Returning early here skips the save for an invoice already marked.
            if ("1".equals(invoice.getString("cardbagstatus"))) {
                return ApiResult.success(null);
            }
            invoice.set("cardbagstatus", "1");
            ImcSaveServiceHelper.update(invoice);
        } catch (MsgException msg) {
            return ApiResult.fail(msg.getErrorMsg(), ErrorType.FI_FAIL.getCode());
        } catch (Exception e) {
            return ApiResult.fail(e.getMessage(), ErrorType.FI_SERVER_ERROR.getCode());
        }
        return ApiResult.success(null);
    }

}
