/*
 * Receives an asynchronous issue-result callback as JSON and passes it to TgAsyncIssueHandlerImpl.
 * A failed issue status goes to the failure handler, and any other status goes to the success
 * handler, including a missing one. Empty input, and any exception from parsing or handling,
 * become a failure response carrying the error message. Otherwise a fixed success message is
 * returned with no data.
 */
package kd.imc.sim.formplugin.openapi.service.impl.ismc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.async.TgAsyncIssueHandlerImpl;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class ISMCCallbackInvoiceServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(ISMCCallbackInvoiceServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "ISMCCallbackInvoiceServiceImpl_0", "imc-sim-webapi"));
        }
        LOGGER.info("ISMCCallbackInvoice 入参：" + requestVo.getData());
        try {
            JSONObject invoiceJson = JSON.parseObject(requestVo.getData());
            // The constant is compared with equals(value), so a missing "issuestatus" gives false
            // and the payload is routed to the success handler instead of throwing.
            if (IssueStatusEnum.failed.getCode().equals(invoiceJson.getString("issuestatus"))) {
                new TgAsyncIssueHandlerImpl().handleTGInvoiceFailed(invoiceJson);
            } else {
                new TgAsyncIssueHandlerImpl().handleTGInvoiceSuccess(invoiceJson);
            }
        } catch (Exception e) {
            // Parse errors and handler errors both end here, and the exception message is passed
            // straight back as the failure text.
            LOGGER.error("ISMCCallbackInvoice Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
        return ResponseVo.success(ResManager.loadKDString("成功", "ISMCCallbackInvoiceServiceImpl_1", "imc-sim-webapi"), null);
    }
}
