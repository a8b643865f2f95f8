/*
 * Queries the accounting status of an invoice through the lqpt channel. processer validates the
 * request JSON with checkAccountingRequest and rejects seller tax numbers that are not on the lqpt
 * channel. It then maps the DTO to an InvoiceStatusQueryRequest with convertRequest and sends it
 * with api_type FPZTXXCX through InvoiceCollectionService. convertResponse maps the returned data
 * into the caller's DTO. Validation failures arrive as MsgException and become failure results
 * that keep their own code and message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.request.collect.InvoiceStatusQueryRequest;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.bdm.lqpt.service.collect.InvoiceCollectionService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.request.InvoiceAccountingQueryRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.response.InvoiceAccountingQueryResponseDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 发票入账状态查询
 */
public class InvoiceAccountingQueryServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceAccountingQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        InvoiceAccountingQueryRequestDTO queryVo;
        try {
            queryVo = checkAccountingRequest(requestVo.getData());
        } catch (kd.imc.bdm.common.message.exception.MsgException e) {
            // The code and message carried by the validation exception go straight into the
            // failure result.
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }
        String salerTaxNo = queryVo.getSellerTaxpayerId();
        // This runs after validation, so the seller tax number is known to be non-blank here.
        if (!EnterpriseHelper.isLqptChannel(salerTaxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("暂不支持非乐企通道查询入账状态。", "InvoiceQueryServiceImpl_12", "imc-sim-webapi", new Object[0]));
        }
        // The round trip through a JSON string turns the request bean into a JSONObject, so
        // api_type can be added next to the bean's fields.
        JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(convertRequest(queryVo)));
        json.put("api_type", "FPZTXXCX");
        try {
            JSONObject responseJson = new InvoiceCollectionService().send(json);
            if (!ErrorType.SUCCESS.getCode().equals(responseJson.getString("errcode"))) {
                // Any errcode other than SUCCESS is passed back to the caller together with the
                // upstream description.
                return ResponseVo.fail(responseJson.getString("errcode"), responseJson.getString("description"));
            }
            InvoiceAccountingQueryResponseDTO response = convertResponse(responseJson.getJSONObject("data"));
            // The mapped response is returned as a JSON string in the success data.
            return ResponseVo.success(JSONObject.toJSONString(response));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Any exception, including one from convertResponse, becomes an ERROR result carrying
            // the exception message.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }
    }

    /**
     * Maps the caller's fields onto the lqpt field names. The invoice type is translated again
     * with the lookup that validation already proved non-blank, and the date is formatted as an
     * eight-digit yyyyMMdd string.
     */
    private InvoiceStatusQueryRequest convertRequest(InvoiceAccountingQueryRequestDTO queryVo) {
        InvoiceStatusQueryRequest request = new InvoiceStatusQueryRequest();
        // 纳税人识别号
        request.setNsrsbh(queryVo.getSellerTaxpayerId());
        // 发票代码
        request.setFpdm(queryVo.getInvoiceCode());
        // 发票号码
        request.setFphm(queryVo.getInvoiceNo());
        // 发票类型
        request.setFplx(InvoiceType.getRimLqptCodeByTypeCode(queryVo.getInvoiceType()));
        // 开票日期
        request.setKprq(DateUtils.format(queryVo.getInvoiceDate(), "yyyyMMdd"));
        return request;
    }

    /**
     * 入参校验
     */
    private InvoiceAccountingQueryRequestDTO checkAccountingRequest(String data) {
        // The checks run in order, and the first failure throws a MsgException with the
        // VEHICLE_INVOICE_OPEN_PARAM_ERROR code. An unparsable body and a null parse result get
        // the same message.
        InvoiceAccountingQueryRequestDTO queryVo;
        try {
            queryVo = JSONObject.parseObject(data, InvoiceAccountingQueryRequestDTO.class);
        } catch (Exception e) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据不合法", "InvoiceQueryServiceImpl_7", "imc-sim-webapi", new Object[0]));
        }
        if (queryVo == null) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据不合法", "InvoiceQueryServiceImpl_7", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("纳税人识别号未传入值", "InvoiceQueryServiceImpl_9", "imc-sim-webapi", new Object[0]));
        }
        // 发票种类
        if (StringUtils.isBlank(queryVo.getInvoiceType())) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("发票种类未传入值", "RedInfoBillDownloadServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        // The type must map to a non-blank lqpt code, otherwise it is reported as incorrect. This
        // guarantees convertRequest a usable fplx value.
        String rimLqptCode = InvoiceType.getRimLqptCodeByTypeCode(queryVo.getInvoiceType());
        if (StringUtils.isBlank(rimLqptCode)) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("发票种类不正确", "AllEQuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isBlank(queryVo.getInvoiceNo())) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("发票号码未传入值", "InvoiceCancelServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // The invoice code is required only when the number is not 20 characters long. For
        // example, a 20-character number passes without a code, while an 8-character number needs
        // one.
        if (queryVo.getInvoiceNo().length() != 20 && StringUtils.isBlank(queryVo.getInvoiceCode())) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("发票为税控票时，发票代码必填", "InvoiceAccountingQueryServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // 开票日期
        if (queryVo.getInvoiceDate() == null) {
            throw new kd.imc.bdm.common.message.exception.MsgException(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), ResManager.loadKDString("开票日期不能为空", "AllEQuickRedInvoiceServiceImpl_12", "imc-sim-webapi", new Object[0]));
        }
        return queryVo;
    }

    /**
     * 响应转换
     */
    private InvoiceAccountingQueryResponseDTO convertResponse(JSONObject responseJson) {
        // 发票状态查询结果
        InvoiceStatusQueryResponse statusQueryResponse = JSONObject.parseObject(responseJson.toJSONString(), InvoiceStatusQueryResponse.class);
        // Parses the upstream data into InvoiceStatusQueryResponse and copies the number and date
        // over unchanged.
        InvoiceAccountingQueryResponseDTO response = new InvoiceAccountingQueryResponseDTO();
        response.setInvoiceNo(statusQueryResponse.getFphm());
        response.setInvoiceDate(statusQueryResponse.getKprq());
        String vatStatus = statusQueryResponse.getFpyt();
        // A status of "0" is widened to "00", and every other value passes through unchanged.
        if ("0".equals(vatStatus)) {
            vatStatus = "00";
        }
        response.setVatStatus(vatStatus);
        // The xfsyt value is copied without any mapping.
        response.setCtStatus(statusQueryResponse.getXfsyt());
        String accountingStatus = statusQueryResponse.getRzzt();
        // "01" becomes "00" and "02" becomes "01", and any other value passes through unchanged.
        if ("01".equals(accountingStatus)) {
            accountingStatus = "00";
        } else if ("02".equals(accountingStatus)) {
            accountingStatus = "01";
        }
        response.setAccountingStatus(accountingStatus);
        return response;
    }
}
