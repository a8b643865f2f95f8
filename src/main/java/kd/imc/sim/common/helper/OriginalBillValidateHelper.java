/*
 * Checks inbound invoicing payloads and returns a failure value instead of throwing. Each method
 * returns null when the input passes; otherwise it returns a message string or an ApiResult built
 * by ResponseVo.fail for the first problem found. The two list checks walk every bill in order and
 * reject blank or repeated bill numbers. Only after the whole list passes do they call
 * BillValidResultController.beginPush with the first bill's seller tax number and bill number. The
 * two issue-invoice checks also normalize the request in place, trimming names and stripping
 * whitespace from tax numbers, so callers should run them before reading those fields.
 */
package kd.imc.sim.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;

/**
 * 开票申请单、数电开票请求的入参格式校验
 */
public class OriginalBillValidateHelper {

    /**
     * Resource app name passed to every ResManager.loadKDString call in this class, so each
     * message key is looked up under this app.
     */
    private static final String APP = "imc-sim-common";

    /**
     * 开票申请单数据传入校验：单据编号必填且本次不重复；购方税号为空时按空串处理（明细非空由 BillValidaterHelper 校验）。返回错误信息，通过时为空，
     * 并以首张单据记下本次推送的推送锁
     */
    public static String dealCheckBillVoMethod(List<BillVo> bills) {
        // An empty list is rejected before the loop; without this, bills.get(0) after the loop
        // would fail on a list with no elements.
        if (bills.isEmpty()) {
            return ResManager.loadKDString("推送的单据为空", "OriginalBillValidateHelper_6", APP, new Object[0]);
        }
        // Holds the bill numbers seen so far in this call. Set.add returning false marks an exact,
        // case-sensitive repeat, so for the numbers A, B, A the third bill is reported.
        Set<String> billNos = new HashSet<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            BillVo bill = bills.get(i);
            if (bill == null) {
                // Positions in messages are 1-based: a null third element has i = 2 and the text
                // shows 3.
                return String.format(ResManager.loadKDString("第%s张单据为空", "OriginalBillValidateHelper_0", APP,
                        new Object[0]), i + 1);
            }
            if (StringUtils.isBlank(bill.getBillNo())) {
                return String.format(ResManager.loadKDString("第%s张单据的单据编号为空", "OriginalBillValidateHelper_1", APP,
                        new Object[0]), i + 1);
            }
            if (!billNos.add(bill.getBillNo())) {
                return String.format(ResManager.loadKDString("单据编号[%s]在本次推送中重复", "OriginalBillValidateHelper_2",
                        APP, new Object[0]), bill.getBillNo());
            }
            // Replaces a missing buyer tax number with an empty string on the caller's own object,
            // so later readers get no null. A blank but non-null value is left as it is.
            if (bill.getBuyerTaxpayerId() == null) {
                bill.setBuyerTaxpayerId("");
            }
            // Either identifier is enough; the bill fails only when the seller tax number and the
            // org code are both blank.
            if (StringUtils.isBlank(bill.getSellerTaxpayerId()) && StringUtils.isBlank(bill.getOrgCode())) {
                return String.format(ResManager.loadKDString("单据编号[%s]销方税号和组织编码不能同时为空",
                        "OriginalBillValidateHelper_3", APP, new Object[0]), bill.getBillNo());
            }
        }
        // Runs only after every bill passed, since any failure returns early. The first bill's
        // seller tax number can be blank here when that bill was accepted through its org code.
        BillValidResultController.beginPush(bills.get(0).getSellerTaxpayerId(), bills.get(0).getBillNo());
        return null;
    }

    /**
     * 购方与销方不能为同一纳税人
     */
    public static ApiResult dealValidateBuyerSellerInfo(BillVo bill) {
        String buyerTaxNo = bill.getBuyerTaxpayerId();
        String sellerTaxNo = bill.getSellerTaxpayerId();
        // Both numbers must be non-blank before they are compared; they are trimmed and compared
        // ignoring case, so " abc " and "ABC" count as the same taxpayer and fail.
        if (StringUtils.isNotBlank(buyerTaxNo) && StringUtils.isNotBlank(sellerTaxNo)
                && buyerTaxNo.trim().equalsIgnoreCase(sellerTaxNo.trim())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%s]购方税号不能与销方税号相同", "OriginalBillValidateHelper_4", APP, new Object[0]), bill.getBillNo()));
        }
        return null;
    }

    /**
     * 新格式推单入参：单据编号必填且不重复，发票类型、明细必填；通过时以首张单据记下本次推送的推送锁
     */
    public static ApiResult dealValidateBillNewVoMethod(List<BillNewVo> billNewVos) {
        // Tracks bill numbers within this call only, by exact match, in the same way as the BillVo
        // list check.
        Set<String> billNos = new HashSet<>(billNewVos.size());
        for (BillNewVo billNewVo : billNewVos) {
            // A null element and a blank bill number share the FIND_ORDER_NO error, whose message
            // carries no bill number.
            if (billNewVo == null || StringUtils.isBlank(billNewVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            if (!billNos.add(billNewVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "单据编号[%s]在本次推送中重复", "OriginalBillValidateHelper_2", APP, new Object[0]), billNewVo.getBillNo()));
            }
            if (StringUtils.isBlank(billNewVo.getInvoiceType())) {
                // The message joins the bill number and the enum's own text through the shared
                // template key OriginalBillValidateHelper_5; the item-detail check below uses the
                // same key.
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]%2$s", "OriginalBillValidateHelper_5", APP, new Object[0]),
                        billNewVo.getBillNo(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getMsg()));
            }
            if (billNewVo.getBillLineDetail() == null || billNewVo.getBillLineDetail().isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), String.format(
                        ResManager.loadKDString("单据编号[%1$s]%2$s", "OriginalBillValidateHelper_5", APP, new Object[0]),
                        billNewVo.getBillNo(), ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getMsg()));
            }
        }
        // Reached only when every entry passed; the first entry's getSellerTaxNo value is passed
        // on without being checked by this method.
        BillValidResultController.beginPush(billNewVos.get(0).getSellerTaxNo(), billNewVos.get(0).getBillNo());
        return null;
    }

    /**
     * 数电开票购方：去空格、税号转大写；名称必填；税号不超过 20 位
     */
    public static ApiResult dealCheckBuyerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {
        if (StringUtils.isBlank(invoiceDTO.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
        }
        // The trim happens after the blank check, so a name made only of spaces is rejected rather
        // than stored as empty.
        invoiceDTO.setBuyerName(invoiceDTO.getBuyerName().trim());
        if (invoiceDTO.getBuyerTaxpayerId() != null) {
            // The \s pattern removes every whitespace character, including inner ones, and the
            // result is upper-cased, so " 91ab c " becomes "91ABC". The normalized value is
            // written back before the length test, so it stays on the DTO even when the
            // 20-character limit fails.
            String taxNo = invoiceDTO.getBuyerTaxpayerId().replaceAll("\\s", "").toUpperCase();
            invoiceDTO.setBuyerTaxpayerId(taxNo);
            if (taxNo.length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getCode(),
                        ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getMsg());
            }
        }
        return null;
    }

    /**
     * 数电开票销方：税号必填，去空格转大写；名称去空格
     */
    public static ApiResult dealCheckSellerInfoByIssueInvoice(AllEInvoiceRequestDTO invoiceDTO) {
        if (StringUtils.isBlank(invoiceDTO.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getMsg());
        }
        // The blank check runs on the raw value, so spaces alone fail before normalization;
        // otherwise all whitespace is stripped and the rest is upper-cased, as for the buyer.
        invoiceDTO.setSellerTaxpayerId(invoiceDTO.getSellerTaxpayerId().replaceAll("\\s", "").toUpperCase());
        // The seller name is optional; it is only trimmed when present, with no blank or length
        // check.
        if (invoiceDTO.getSellerName() != null) {
            invoiceDTO.setSellerName(invoiceDTO.getSellerName().trim());
        }
        return null;
    }
}
