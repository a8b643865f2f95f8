package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;

/**
 * @Description 数电发票红冲：按明细生成红字确认单，提交税局，无需确认或已确认时开具红票
 */
public class AllEQuickRedInvoiceServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQuickRedInvoiceServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        AllEQuickRedRequestDTO quickRequest = JSON.parseObject(requestVo.getData(), AllEQuickRedRequestDTO.class);
        log.info(String.format("数电红冲请求流水号：%s", quickRequest.getSerialNo()));
        if (StringUtils.isBlank(quickRequest.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }
        if (StringUtils.isBlank(quickRequest.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ApiErrCodeEnum.NON_INV_CODE_NUM.getMsg());
        }
        // 红字确认单的票种取自请求的税局发票种类：仅数电专票、数电普票
        String invoiceType = quickRequest.getInvoiceType();
        if (!InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceType) && !InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ResManager.loadKDString("发票种类不正确", "AllEQuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(reason -> reason.getBillCode().equals(quickRequest.getRedReason()))) {
            return ResponseVo.fail(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("红冲原因填写错误", "AllEQuickRedInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (quickRequest.getInvoiceDetail() == null || quickRequest.getInvoiceDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.EMPTY_DETAIL_LINE.getCode(), ApiErrCodeEnum.EMPTY_DETAIL_LINE.getMsg());
        }
        ApiRedService.checkRedItems(quickRequest.getInvoiceDetail());

        DynamicObject blueInvoice = ApiRedService.queryBlueInvoice(quickRequest.getInvoiceCode(), quickRequest.getInvoiceNo());
        if (blueInvoice == null) {
            // 本地没有原蓝票时从税局下载到销方组织
            SaleInfo sellerInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(quickRequest.getSellerTaxpayerId(), quickRequest.getOrgCode());
            ApiResult loginResult = ApiRedService.downloadBlueInvoice(sellerInfo.getOrgId(), quickRequest);
            if (loginResult != null) {
                return loginResult;
            }
            blueInvoice = ApiRedService.queryBlueInvoice(quickRequest.getInvoiceCode(), quickRequest.getInvoiceNo());
            if (blueInvoice == null) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20026.getCode(), EInvoiceErrCodeEnum.AllE_RED_20026.getMsg());
            }
        }
        if (StringUtils.isNotBlank(quickRequest.getSellerTaxpayerId()) && !quickRequest.getSellerTaxpayerId().equals(blueInvoice.getString("salertaxno"))) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20028.getCode(), EInvoiceErrCodeEnum.AllE_RED_20028.getMsg());
        }
        boolean blueSpecial = InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(InvoiceType.blueTypeToAllEType(blueInvoice.getString("invoicetype")));
        if (blueSpecial && InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20029.getCode(), EInvoiceErrCodeEnum.AllE_RED_20029.getMsg());
        }
        if (!blueSpecial && InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20030.getCode(), EInvoiceErrCodeEnum.AllE_RED_20030.getMsg());
        }

        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.get("orgid")));
        // 未登录电子税局时只保存红字确认单
        boolean isLogin = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), quickRequest.getAccount()) == null;
        return new PartRedService().doPartRed(blueInvoice, requestVo.getBusinessSystemCode(), quickRequest, saleInfo, isLogin);
    }
}
