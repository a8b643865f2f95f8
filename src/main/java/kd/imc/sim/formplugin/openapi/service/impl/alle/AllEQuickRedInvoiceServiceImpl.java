/*
 * Handles a fully digital red-invoice request from start to finish. processer checks the JSON
 * request: serial number, invoice number, type, red reason and detail lines. It finds the blue
 * invoice locally or downloads it, checks that the seller and invoice type agree with it, then
 * runs the tax bureau login check. The invoice-error reason goes to allRed, which builds or reuses
 * a confirmation bill for the whole invoice and passes it to
 * PartRedService.commitRedConfirmAndIssueInvoice. Any other reason goes to
 * PartRedService.doPartRed.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * @Description 数电发票红冲：按明细生成红字确认单（开票有误时为整张蓝票的），提交税局，无需确认或已确认时开具红票
 */
public class AllEQuickRedInvoiceServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQuickRedInvoiceServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Every check here returns a failed result instead of throwing, so validation errors reach
        // the caller as ordinary API responses.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        AllEQuickRedRequestDTO quickRequest = JSON.parseObject(requestVo.getData(), AllEQuickRedRequestDTO.class);
        log.info(String.format("数电红冲请求流水号：%s", quickRequest.getSerialNo()));
        // The serial number later becomes the confirmation bill number in allRed and is the key
        // for resuming a repeated request, so it is mandatory.
        if (StringUtils.isBlank(quickRequest.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }
        if (StringUtils.isBlank(quickRequest.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ApiErrCodeEnum.NON_INV_CODE_NUM.getMsg());
        }
        // 红字确认单的票种取自请求的税局发票种类：仅数电专票、数电普票
        String invoiceType = quickRequest.getInvoiceType();
        // A missing type equals neither code and is rejected.
        if (!InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceType) && !InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ResManager.loadKDString("发票种类不正确", "AllEQuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // The request carries the reason as the enum's bill code; the internal code is used from
        // allRed onward.
        if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(reason -> reason.getBillCode().equals(quickRequest.getRedReason()))) {
            return ResponseVo.fail(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("红冲原因填写错误", "AllEQuickRedInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (quickRequest.getInvoiceDetail() == null || quickRequest.getInvoiceDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.EMPTY_DETAIL_LINE.getCode(), ApiErrCodeEnum.EMPTY_DETAIL_LINE.getMsg());
        }
        // Runs before any lookup and yields the summed red amount of the detail lines; allRed
        // compares its absolute value with the blue invoice total.
        BigDecimal redTotalAmount = ApiRedService.checkRedItems(quickRequest.getInvoiceDetail());

        DynamicObject blueInvoice = ApiRedService.queryBlueInvoice(quickRequest.getInvoiceCode(), quickRequest.getInvoiceNo());
        if (blueInvoice == null) {
            // 本地没有原蓝票时从税局下载到销方组织
            SaleInfo sellerInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(quickRequest.getSellerTaxpayerId(), quickRequest.getOrgCode());
            // A non-null result from the download is an error response and is returned unchanged;
            // null lets the code query the local data again.
            ApiResult loginResult = ApiRedService.downloadBlueInvoice(sellerInfo.getOrgId(), quickRequest);
            if (loginResult != null) {
                return loginResult;
            }
            // The second lookup is final: a miss here ends the request and no further download is
            // tried.
            blueInvoice = ApiRedService.queryBlueInvoice(quickRequest.getInvoiceCode(), quickRequest.getInvoiceNo());
            if (blueInvoice == null) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20026.getCode(), EInvoiceErrCodeEnum.AllE_RED_20026.getMsg());
            }
        }
        // If the request omits the seller tax number, this check is skipped entirely.
        if (StringUtils.isNotBlank(quickRequest.getSellerTaxpayerId()) && !quickRequest.getSellerTaxpayerId().equals(blueInvoice.getString("salertaxno"))) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20028.getCode(), EInvoiceErrCodeEnum.AllE_RED_20028.getMsg());
        }
        // The blue invoice's stored type is converted with blueTypeToAllEType before the
        // comparison; the requested type must agree, with special requiring a special blue invoice
        // and normal requiring a non-special one.
        boolean blueSpecial = InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(InvoiceType.blueTypeToAllEType(blueInvoice.getString("invoicetype")));
        if (blueSpecial && InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20029.getCode(), EInvoiceErrCodeEnum.AllE_RED_20029.getMsg());
        }
        if (!blueSpecial && InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceType)) {
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20030.getCode(), EInvoiceErrCodeEnum.AllE_RED_20030.getMsg());
        }

        // The organization comes from the blue invoice, not the request, so the login check and
        // later lookups use the blue invoice's organization and tax number.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.get("orgid")));
        // 未登录电子税局时只保存红字确认单
        boolean isLogin = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), quickRequest.getAccount()) == null;
        // Only the invoice-error reason takes the whole-invoice path; every other accepted reason
        // goes to PartRedService.
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(quickRequest.getRedReason())) {
            return allRed(blueInvoice, requestVo.getBusinessSystemCode(), quickRequest, redTotalAmount, saleInfo, isLogin);
        }
        return new PartRedService().doPartRed(blueInvoice, requestVo.getBusinessSystemCode(), quickRequest, saleInfo, isLogin);
    }

    /**
     * 开票有误只能全额红冲：整张蓝票生成红字确认单（同一流水号再次请求时沿用已有的确认单），请求的合计须与蓝票明细累加一致，
     * 已被红冲的蓝票不再红冲；之后同部分红冲：提交税局，无需确认或已确认时生成红票提交开具
     *
     * @param redTotalAmount 请求明细的红冲金额合计
     */
    private ApiResult allRed(DynamicObject blueInvoice, String systemCode, AllEQuickRedRequestDTO quickRequest, BigDecimal redTotalAmount,
            SaleInfo saleInfo, boolean isLogin) {
        // Looking up by serial number within the seller's organization lets a repeated request
        // resume with the same bill; it skips all checks below and goes straight to submission.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"),
                new QFilter("billno", "=", quickRequest.getSerialNo()).and("org", "=", saleInfo.getOrgId()).toArray());
        if (redConfirm == null) {
            // A confirmation bill for the same blue number that is not voided blocks a new one,
            // just as a blue invoice already marked fully or partly red does.
            QFilter redFilter = new QFilter("originalinvoiceno", "=", blueInvoice.getString("invoiceno"))
                    .and("confirmstatus", "not in", RedConfirmStatusEnum.voidedConfirmStatus);
            String blueStatus = blueInvoice.getString("invoicestatus");
            if (InvoiceStatus.ALL_RED.equals(blueStatus) || InvoiceStatus.PART_RED.equals(blueStatus)
                    || QueryServiceHelper.exists("sim_red_confirm_bill", redFilter.toArray())) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20037.getCode(), EInvoiceErrCodeEnum.AllE_RED_20037.getMsg());
            }
            // Totals are summed from the blue invoice lines, not read from its header.
            BigDecimal blueAmount = BigDecimal.ZERO;
            BigDecimal blueTax = BigDecimal.ZERO;
            for (DynamicObject item : blueInvoice.getDynamicObjectCollection("items")) {
                blueAmount = blueAmount.add(item.getBigDecimal("amount"));
                blueTax = blueTax.add(item.getBigDecimal("tax"));
            }
            // Comparisons use absolute values, so positive or negative request figures both pass,
            // and zero optional totals are skipped. Example: blue lines with amounts 100 + 50 and
            // taxes 13 + 6.5; a detail sum of -150, totalAmount 0 and totalTaxAmount -19.5 pass,
            // but totalTaxAmount -19 fails.
            if (redTotalAmount.abs().compareTo(blueAmount) != 0
                    || !MathUtils.isZero(quickRequest.getTotalAmount()) && quickRequest.getTotalAmount().abs().compareTo(blueAmount) != 0
                    || !MathUtils.isZero(quickRequest.getTotalTaxAmount()) && quickRequest.getTotalTaxAmount().abs().compareTo(blueTax) != 0) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20031.getCode(), EInvoiceErrCodeEnum.AllE_RED_20031.getMsg());
            }
            // The bill number is empty because it comes back from the bureau on submission; a
            // fresh UUID becomes the order number, and the reason is passed as the internal code.
            redConfirm = RedConfirmBillHelper.formatRedConfirm("", UUID.randomUUID(), RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode(),
                    blueInvoice, quickRequest.getAccount());
            // billno holds the request serial number, which is what the lookup above finds on a
            // retry.
            redConfirm.set("billno", quickRequest.getSerialNo());
            redConfirm.set("systemsource", systemCode);
            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            redConfirm.set("remark", quickRequest.getRemark());
            PartRedService.setAddrBankInfo(redConfirm, quickRequest);
        }
        // New and reused bills both take this one commit step, with isLogin deciding how far it
        // goes.
        return new PartRedService().commitRedConfirmAndIssueInvoice(quickRequest, redConfirm, isLogin, systemCode);
    }
}
