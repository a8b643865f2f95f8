/*
 * Creates a red confirmation bill through the open API against an existing blue invoice. processer
 * parses and validates the JSON request and fills in defaults. If a bill with the same order
 * number already exists, it resubmits or returns that bill. Otherwise it hands off to
 * alleVehicleInvoiceRed for vehicle and used-car invoice types, or to alleInvoiceRed for all
 * others. Both builders find the blue invoice with a narrow query, reload the full record, pick
 * the tax number whose issuing account applies, save and submit the new bill, and answer with the
 * JSON built by createReturnJson.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;

/**
 * Holds no instance state, only the static logger, so every request is handled entirely through
 * method locals and the request DTO.
 */
public class RedConfirmBillApplyServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(RedConfirmBillApplyServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // The guard skips building the formatted string, which embeds the whole payload, when info
        // logging is off.
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        RedConfirmApplyRequestDTO requestDTO = JSONObject.parseObject(requestVo.getData(), RedConfirmApplyRequestDTO.class);

        // The null check also covers a payload that parses to no object, so the invoice number is
        // known to be present in every later step.
        if (requestDTO == null || StringUtils.isBlank(requestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票号码不能为空", "RedConfirmBillApplyServiceImpl_0", "imc-sim-webapi"));
        }

        // A non-empty serialNo replaces orderNo, so callers may send either field. isEmpty is used
        // rather than isBlank, so a whitespace-only serialNo still replaces orderNo and is then
        // rejected by the pattern check below.
        if(!StringUtils.isEmpty(requestDTO.getSerialNo())){
            requestDTO.setOrderNo(requestDTO.getSerialNo());
        }
        //如果发票代码为空，且发票号码长度不为20位
        String invoiceCode = requestDTO.getInvoiceCode();
        // With no invoice code, the invoice number alone identifies the invoice and must be
        // exactly 20 characters; for example, a blank code with an 8-digit number is rejected.
        // When a code is given, the number length is not checked here.
        if (StringUtils.isBlank(invoiceCode) && requestDTO.getInvoiceNo().length() != 20) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票号码错误，长度应为20", "RedConfirmBillApplyServiceImpl_1", "imc-sim-webapi"));
        }
        // A missing reason defaults to the INVOICE_ERR bill code. A supplied reason must equal one
        // enum bill code exactly, because the comparison uses case-sensitive equals.
        if (StringUtils.isBlank(requestDTO.getRedReason())) {
            requestDTO.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        } else {
            if (Arrays.stream(RedConfirmBillRedReasonEnum.values())
                    .noneMatch(redReason -> redReason.getBillCode().equals(requestDTO.getRedReason()))) {
                return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("红冲原因填写错误", "RedConfirmBillApplyServiceImpl_2", "imc-sim-webapi"));
            }
        }
        //如果流水号为空
        if (StringUtils.isBlank(requestDTO.getOrderNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号不能为空", "RedConfirmBillApplyServiceImpl_3", "imc-sim-webapi"));
        } else if (!(Pattern.matches("^[0-9a-zA-Z]{20}$", requestDTO.getOrderNo()))) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号只能包含数字与字母且为20位", "RedConfirmBillApplyServiceImpl_4", "imc-sim-webapi"));
        }
        // String.valueOf turns a null remark into the 4-character text "null", so a missing remark
        // passes. The limit counts Java chars, so 200 Chinese characters are still accepted.
        if (String.valueOf(requestDTO.getRemark()).length() > 200) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getMsg());
        }
        // Because of this default, the applicant is non-empty from here on, and alleInvoiceRed
        // branches on the values "1" and "2".
        if (StringUtils.isEmpty(requestDTO.getApplicant())) {
            requestDTO.setApplicant("2");
        }

        // The traveler check runs even when the traveler list is null, while the vessel and
        // vehicle check is skipped for a null or empty list. Neither call's result is used here.
        InvoiceAllESpecialCheckService invoiceAllESpecialCheckService = new InvoiceAllESpecialCheckService();
        invoiceAllESpecialCheckService.dealCheckTravelerItemMethod(requestDTO.getOrderNo(), requestDTO.getTravelerList());
        List<BillVehicheVesselShipVo> vehicheVesselShipList = requestDTO.getVehicheVesselShipList();
        if(vehicheVesselShipList!=null && !vehicheVesselShipList.isEmpty()){
            invoiceAllESpecialCheckService.dealCheckVesselVehicheItemMethod(requestDTO.getOrderNo(), requestDTO.getVehicheVesselShipList());
        }

        String account = requestDTO.getAccount();
        // Looks up existing bills by order number, loading only the four fields needed to decide
        // what to do and to build the response.
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                String.join(",", "number", "uploadstatus", "govuuid", "confirmstatus"),
                new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray());
        // Two or more bills sharing an order number is a failure, and the error message is
        // formatted with that order number.
        if(redConfirmBills!=null && redConfirmBills.length > 1){
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(),
                    String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), requestDTO.getOrderNo()));
        }
        // With exactly one existing bill, no new bill is created.
        if(redConfirmBills!=null && redConfirmBills.length==1){
            // The bill is resubmitted when uploadstatus is anything other than "1" or its confirm
            // status is in the voided set. Otherwise it is returned unchanged, which makes a
            // repeated request with the same order number answer with the same bill.
            DynamicObject redConfirmBill = redConfirmBills[0];
            //已经上传且红字确认状态不属于有效状态时，不再处理
            if (!"1".equals(redConfirmBill.getString("uploadstatus"))
                    || RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
                // A reload is needed because the first load fetched only four fields, and the tax
                // numbers, enteridentity, specialtype and remark are used next.
                redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(), "sim_red_confirm_bill");
                String sellerTaxpayerId = redConfirmBill.getString("salertaxno");
                String buyerTaxpayerId = redConfirmBill.getString("buyertaxno");

                redConfirmBill.set("remark", requestDTO.getRemark());

                // enteridentity "0" selects the seller tax number and any other value selects the
                // buyer, except that "0" with specialtype "02" also selects the buyer. For
                // example, identity "0" with type "02" gives buyerTaxpayerId.
                String taxNo = "0".equals(redConfirmBill.getString("enteridentity")) ? sellerTaxpayerId : buyerTaxpayerId;
                if ("0".equals(redConfirmBill.getString("enteridentity")) &&
                        "02".equals(redConfirmBill.getString("specialtype"))) {
                    taxNo = buyerTaxpayerId;
                }
                boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
                // The account is checked and stored only when the tax number is not on the
                // isLqptChannel channel and the caller sent an account; otherwise the account and
                // drawer already on the bill are kept.
                if (!isLeqiChannel && StringUtils.isNotBlank(account)) {
                    String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                    if (StringUtils.isNotBlank(msg)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                    }
                    redConfirmBill.set("account", account);
                    redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
                }
                // A null result means the submit succeeded. The match write-back below runs before
                // the result is checked, so it also happens when submit fails.
                ApiResult result = RedConfirmBillHelper.submit(redConfirmBill);
                (new MinusBillMatchHelper()).writebackMatchBillAndSetBillComprehensive(Collections.
                        singletonList(redConfirmBill));
                if (result != null) {
                    return result;
                }
            }

            // On the resubmit path this is the fully reloaded bill; on the unchanged path it is
            // the narrow record, which still holds the number, govuuid and confirmstatus that
            // createReturnJson reads.
            return ResponseVo.success(createReturnJson(redConfirmBill));
        }
        //判断是否机动车或二手车发票
        String invoiceType = requestDTO.getInvoiceType();
        // The vehicle route is taken only when the request states a vehicle or used-car invoice
        // type; without a type, the request goes to the general path.
        if(StringUtils.isNotEmpty(invoiceType) && (InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType))){
            return alleVehicleInvoiceRed(requestDTO, account);
        }
        return alleInvoiceRed(requestDTO, account);
    }

    /**
     * 电子发票的红字确认单处理逻辑
     * @param requestDTO 红字确认单的请求信息
     * @return 处理结果
     */
    private ApiResult alleInvoiceRed(RedConfirmApplyRequestDTO requestDTO, String account) {

        // An order number already used by an invoice is rejected so that the new bill does not
        // share that order number.
        if (QueryServiceHelper.exists("sim_vatinvoice", new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号已在发票中存在", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi"));
        }

        // 加载蓝字发票
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                String.join(",", "invoicestatus", "invoiceamount"),
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(requestDTO.getInvoiceCode(), requestDTO.getInvoiceNo()).toArray());

        // The blue invoice is found by code and number through InvoiceQFilterUtil, so a blank code
        // with a 20-character number still resolves.
        if (blueInvoiceDO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("原蓝票不存在！", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi"));
        }
        //重新加载完整的蓝票数据
        blueInvoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceDO.getPkValue(), "sim_vatinvoice");

        DynamicObject redConfirm = null;
        String specialType = blueInvoiceDO.getString("specialtype");
        String sellerTaxpayerId = blueInvoiceDO.getString("salertaxno");
        String buyerTaxpayerId = blueInvoiceDO.getString("buyertaxno");
        String taxNo = sellerTaxpayerId;
        // Special types "E12" and "02" make the buyer's tax number the one whose account and
        // channel are checked; every other type uses the seller's.
        if ("E12".equals(specialType) || "02".equals(specialType)) {
            taxNo = buyerTaxpayerId;
        }
        DynamicObject buyerOrg = null;
        // For special type "02", applicant "2" is rejected with the message that the purchase/sale
        // identity cannot be the seller.
        if ("02".equals(specialType)) {
            if ("2".equals(requestDTO.getApplicant())) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.
                        loadKDString("农产品收购票购销身份不能是销方",
                        "RedConfirmBillApplyServiceImpl_10", "imc-sim-webapi"));
            }
        } else {
            // 判断专票的购买方是否是星瀚业务组织，如果是，则是购买方涉及红字业务；同时以创建组织与使用组织为购买方税号对应的组织创建红确单
            QFilter filter = new QFilter("number", "=", buyerTaxpayerId);
            // Looks up the buyer's tax number among enterprise base-info records to decide whether
            // the buyer is managed in this system.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                    "name,number", filter.toArray());
            if (epInfo != null) {
                SaleInfo saleInfoByOrg = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.
                        getDynamicObjectLongValue(blueInvoiceDO.get("orgid")));
                // buyerOrg is resolved only when the org of the blue invoice sells under the same
                // tax number as the invoice's seller and the applicant is "1". In that case the
                // saved bill is moved to the buyer's org with enteridentity "1".
                if (saleInfoByOrg.getSaleTaxNo().equals(sellerTaxpayerId) && "1".equals(requestDTO.getApplicant())) {
                    buyerOrg = TaxUtils.getOrgDynamicObjectByTaxNo(buyerTaxpayerId);
                }
            } else {
                // When the buyer is not found, only applicant "2" may create the bill, as the
                // message states.
                if (!"2".equals(requestDTO.getApplicant())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.
                            loadKDString("非收购票，如果购方不在星瀚，只能是销方发起录入",
                            "RedConfirmBillApplyServiceImpl_11", "imc-sim-webapi"));
                }
            }
        }
        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
        //非乐企通道且未配置全电服务时，校验传入的开票账号，未传入则自动获取
        if (!isLeqiChannel && StringUtils.isBlank(ImcConfigUtil.getValue("bdm_ek_service", "AllEleService"))) {
            if (StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                account = AllEleAuthHelper.getEleAccount(taxNo, true);
            }
        }
        // Stored back on the DTO because buildPartRedMain reads the account from the DTO, not from
        // the parameter.
        requestDTO.setAccount(account);

        // No detail lines means the whole invoice is reversed. With detail lines, the requested
        // total decides between full and partial reversal.
        boolean isAllRed = false;
        if (requestDTO.getInvoiceDetail() != null && !requestDTO.getInvoiceDetail().isEmpty()) {
            BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
            // A blue invoice with nothing left to reverse is rejected before its detail lines are
            // validated.
            if (MathUtils.isZero(limitRed)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
            }
            //校验发票明细信息
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if(StringUtils.isNotBlank(errorMsg)){
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            // The total from checkRedItems is compared by absolute value, so the lines may carry
            // negative amounts.
            BigDecimal redTotalAmount = ApiRedService.checkRedItems(requestDTO.getInvoiceDetail());

            // Example: with 500 remaining and lines totalling -600, the absolute value 600 exceeds
            // 500 and the failure reports "500.00". If the total equals invoiceamount, say 1000
            // against 1000.00, compareTo ignores the difference in scale and the whole-invoice
            // path is taken instead.
            if (limitRed.compareTo(redTotalAmount.abs()) < 0) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s",
                        "RedConfirmBillApplyServiceImpl_7", "imc-sim-webapi"), limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
            } else if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) == 0) {
                isAllRed = true;
            } else {
                //部分冲红
                if ("2".equals(requestDTO.getRedReason())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.
                            loadKDString("开票有误不能部分红冲",
                            "RedConfirmBillApplyServiceImpl_8", "imc-sim-webapi"));
                }
                // 生成红字确认单
                requestDTO.setRedReason(RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()));
                redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                // Copies the blue invoice and then clears issuetime and remark; buildPartRedMain
                // runs after the copy, so its values replace the copied ones.
                DynamicObjectUtil.copyDynamicObject(blueInvoiceDO, redConfirm);
                redConfirm.set("issuetime", null);
                redConfirm.set("remark", null);
                buildPartRedMain(requestDTO, blueInvoiceDO, redConfirm);
                RedConfirmBillHelper.setBuyerAndSalerInfo(redConfirm, blueInvoiceDO);
                PartRedService partRedService = new PartRedService();
                partRedService.buildRedConfirmItem(blueInvoiceDO, requestDTO.getInvoiceDetail(), requestDTO.getRedReason(), redConfirm);
                // Since the applicant was defaulted in processer, this replaces the applicant that
                // buildPartRedMain chose from the special type.
                if(StringUtils.isNotEmpty(requestDTO.getApplicant())){
                    redConfirm.set("applicant", requestDTO.getApplicant());
                }
                // Moves the bill to the buyer's org after buildPartRedMain has set all three org
                // fields to the blue invoice's org.
                if (buyerOrg != null) {
                    redConfirm.set("createorg", buyerOrg);
                    redConfirm.set("useorg", buyerOrg);
                    redConfirm.set("enteridentity", "1");
                }
                // A failed save throws a MsgException instead of returning a failure response, so
                // the error leaves this method as an exception.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
                if (!operationResult.isSuccess()) {
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
                }

            }
        } else {
            isAllRed = true;
        }

        if (isAllRed) {
            // Full reversal builds the bill with formatRedConfirm. The reason is converted inline
            // here, so the DTO keeps the bill code.
            redConfirm = RedConfirmBillHelper.formatRedConfirm("", requestDTO.getOrderNo(),
                    RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()),
                    blueInvoiceDO, account);
            // The drawer is looked up only when an account is known and the channel is not
            // isLqptChannel.
            if (StringUtils.isNotBlank(account) && !isLeqiChannel) {
                redConfirm.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
            }
            //增加接口编码,用于识别是几号接口创建的
            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());
            redConfirm.set("remark", requestDTO.getRemark());
            // The detail check runs again on this path, including when there are no detail lines
            // at all.
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if(StringUtils.isNotBlank(errorMsg)){
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            if(StringUtils.isNotEmpty(requestDTO.getApplicant())){
                redConfirm.set("applicant", requestDTO.getApplicant());
            }
            // Applied after formatRedConfirm so that it replaces the org and identity that
            // formatRedConfirm set.
            if (buyerOrg != null) {
                redConfirm.set("createorg", buyerOrg);
                redConfirm.set("useorg", buyerOrg);
                redConfirm.set("enteridentity", "1");
            }

            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
            if (!operationResult.isSuccess()) {
                throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
            }
        }

        // 提交红字确认单，成功后直接发送邮件
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        (new MinusBillMatchHelper()).writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirm));
        // A non-null submit result is returned as the failure; the match write-back above has
        // already run by then.
        if (result != null) {
            return result;
        }
        // The email is sent only after a successful submit, and only on this general path.
        RedConfirmBillMailHelper.sendEmailImm(redConfirm);
        return ResponseVo.success(createReturnJson(redConfirm));
    }

    /**
     * 构建部分冲红主表
     * @param requestDTO 申请信息
     * @param blueInvoiceDO 蓝票对象
     * @param redConfirm 被构建的对象
     */
    private void buildPartRedMain(RedConfirmApplyRequestDTO requestDTO, DynamicObject blueInvoiceDO, DynamicObject redConfirm) {
        // Every value set here replaces what was copied from the blue invoice. org, useorg and
        // createorg all take the blue invoice's orgid.
        redConfirm.set("orderno", requestDTO.getOrderNo());
        redConfirm.set("org", blueInvoiceDO.get("orgid"));
        redConfirm.set("useorg", blueInvoiceDO.get("orgid"));
        redConfirm.set("createorg", blueInvoiceDO.get("orgid"));
        redConfirm.set("remark", requestDTO.getRemark());
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("originalinvoiceno", blueInvoiceDO.get("invoiceno"));
        redConfirm.set("originalinvoicecode", blueInvoiceDO.get("invoicecode"));
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        String originalInvoiceType = blueInvoiceDO.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        // The red bill's type is derived from the blue invoice's type, and the original type is
        // kept separately.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        // The converted special type is used for the "02" test below, while the tax-number test
        // further down reads the raw specialtype of the blue invoice.
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(blueInvoiceDO.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        redConfirm.set("systemsource", blueInvoiceDO.getString("systemsource"));
        redConfirm.set("uploadstatus", "0");
        // The applicant and enteridentity chosen here can later be replaced in alleInvoiceRed by
        // the request's applicant and by buyerOrg.
        if ("02".equals(specialType)) {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
        redConfirm.set("redreason", requestDTO.getRedReason());
        redConfirm.set("source", "4");
        // status is derived from source, so source must be set before this line.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        //设置开票账号
        redConfirm.set("account", requestDTO.getAccount());
        //设置开票人
        String taxNo = blueInvoiceDO.getString("salertaxno");
        String blueSpecialType = blueInvoiceDO.getString("specialtype");
        // Uses the same rule as alleInvoiceRed: types "E12" and "02" take the buyer's tax number.
        if ("E12".equals(blueSpecialType) || "02".equals(blueSpecialType)) {
            taxNo = blueInvoiceDO.getString("buyertaxno");
        }
        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
        if (StringUtils.isNotBlank(requestDTO.getAccount()) && !isLeqiChannel) {
            String drawer = AllEleAuthHelper.getDrawerByAccount(taxNo, requestDTO.getAccount());
            // A blank drawer leaves the drawer value copied from the blue invoice.
            if (StringUtils.isNotBlank(drawer)) {
                redConfirm.set("drawer", drawer);
            }
        }
        //金额取负数
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());
        //增加接口编码,用于识别是几号接口创建的
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());
    }

    /**
     * Reads only number, govuuid and confirmstatus, the fields loaded for the duplicate check, so
     * it works with both the narrow and the full record.
     */
    private String createReturnJson(DynamicObject redConfirmBill) {
        JSONObject json = new JSONObject();
        json.put("number", redConfirmBill.getString("number"));
        json.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        json.put("confirmStatus", redConfirmBill.getString("confirmstatus"));
        return json.toJSONString();
    }

    /**
     * 机动车及二手车发票的红字确认单处理逻辑（仅发票有误和销货退回可生成红冲单）
     *
     * @param requestDTO 红字确认单的请求信息
     * @return 处理结果
     */
    private ApiResult alleVehicleInvoiceRed(RedConfirmApplyRequestDTO requestDTO, String account) {
        // Only the INVOICE_ERR and SALES_RETURN bill codes are accepted, and the error names the
        // requested invoice type.
        if(!(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(requestDTO.getRedReason())
                || RedConfirmBillRedReasonEnum.SALES_RETURN.getBillCode().equals(requestDTO.getRedReason()))){
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), String.format(ResManager.loadKDString(
                    "%s红冲原因仅支持开票有误和销货退回",
                    "RedConfirmBillApplyServiceImpl_13", "imc-sim-webapi"),
                    InvoiceType.getDescription(requestDTO.getInvoiceType())));
        }
        // The order-number collision check here covers only the vehicle invoice table.
        if (QueryServiceHelper.exists("sim_vatinvoice_vehicles", new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号已在发票中存在", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi"));
        }

        // 加载蓝字发票
        QFilter filter = new QFilter("invoicecode", "=", requestDTO.getInvoiceCode()).and("invoiceno", "=", requestDTO.getInvoiceNo());
        // Unlike the general path, the filter requires an exact match on the given code and
        // number.
        DynamicObject vehicleInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                String.join(",", "invoicestatus", "invoiceamount"), filter.toArray());

        if (vehicleInvoice == null) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("原蓝票不存在！", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi"));
        }
        //重新加载完整的蓝票数据
        vehicleInvoice = BusinessDataServiceHelper.loadSingle(vehicleInvoice.getPkValue(), "sim_vatinvoice_vehicles");

        // The stored invoice type must equal the requested type, so a used-car request cannot
        // reverse an invoice stored with a different vehicle type.
        if(!vehicleInvoice.getString("invoicetype").equals(requestDTO.getInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                    ResManager.loadKDString("请求发票类型与发票号码对应发票类型不一致",
                            "RedConfirmBillApplyServiceImpl_12", "imc-sim-webapi"));
        }
        String taxNo = vehicleInvoice.getString("salertaxno");
        // For used-car invoices, the issuer's tax number replaces the seller's when the account is
        // checked or fetched.
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getString("invoicetype"))) {
            taxNo = vehicleInvoice.getString("issuetaxno");
        }

        // The account is checked or fetched whatever the channel or configuration, unlike
        // alleInvoiceRed.
        if (StringUtils.isNotBlank(account)) {
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            account = AllEleAuthHelper.getEleAccount(taxNo, true);
        }

        // The reason is passed as the request's bill code, without the conversion that
        // alleInvoiceRed performs.
        DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirmFromVehicle(requestDTO.getOrderNo(),
                requestDTO.getRedReason(), vehicleInvoice, account);

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        // Puts the first saved primary key on the object before submit, so the submitted object
        // carries the key that the save assigned.
        redConfirm.set("id", operationResult.getSuccessPkIds().get(0));
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        // This path ends without the match write-back or the email that alleInvoiceRed performs.
        if (result != null) {
            return result;
        }
        return ResponseVo.success(createReturnJson(redConfirm));
    }

}
