/*
 * Voids a motor-vehicle invoice stored in sim_vatinvoice_vehicles on an API request.
 * checkInvoiceCancleParam parses and validates the request, getVehicleInvoice loads the invoice by
 * code, number and seller tax number, and checkVehicleInvocie decides whether it is already void
 * or may be voided. The invoice is then voided either through the all-electronic abolish call or
 * through InvoiceCancelHelper.cancelVehicleInvoice. The helpers report problems by throwing
 * MsgException, which processer's catch converts through handlerException. The response is built
 * from a fresh load of the record.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.InvoiceCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 作废机动车发票
 *
 */
public class VehicleInvoiceCancelServiceImpl extends AbstractVehicleInvoiceServiceImpl {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Any exception from the steps below, including a MsgException from validation or from a
        // failed abolish call, ends in the catch and is converted by handlerException from the
        // parent class.
        try {
            // 前置校验传入数据
            InvoiceCancelVo invoiceCancelVo = checkInvoiceCancleParam(requestVo);
            // 查询待作废发票
            DynamicObject vehicleInvoice = getVehicleInvoice(invoiceCancelVo);
            // 前置校验发票状态
            boolean isCanceled = checkVehicleInvocie(vehicleInvoice);
            // An invoice already in status "2" skips every voiding step and goes straight to the
            // result, so a repeated request returns the current record instead of an error.
            if (!isCanceled) {
                String jqbh = vehicleInvoice.getString("jqbh");
                String sellerTaxNo = vehicleInvoice.getString("salertaxno");
                // Chooses the branch: all-electronic vehicle invoices go through the remote
                // abolish call, all others through the local cancel helper.
                boolean allEVehicleInv = InvoiceUtils.isAllEVehicleInv(vehicleInvoice.getString("invoicetype"));
                // 非电票拦截禁用的设备号
                if(!allEVehicleInv && EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("设备号%s已被禁用，不能作废", "VehicleInvoiceCancelServiceImpl_0", "imc-sim-webapi"), jqbh));
                }
                // The sale info is loaded on both branches, but its default terminal is only
                // passed to the non-all-electronic cancel call.
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(vehicleInvoice.get("orgid")));
                String hxbzdh = saleInfo.getDefaultTerminal();
                String canceler = invoiceCancelVo.getCanceler();
                String abolishReason = invoiceCancelVo.getAbolishReason();
                // 电票作废原因只能在以下范围内选择
                HashSet<String> elePaperValidReasons = new HashSet<>();
                // The reason must equal one of these four strings exactly; this check applies only
                // to all-electronic invoices, while the other branch accepts any reason that
                // passed parameter validation.
                Collections.addAll(elePaperValidReasons, "开票有误", "服务终止", "销货退回", "其他");
                // 全电机动车发票走电票作废
                if(allEVehicleInv) {
                    if(!elePaperValidReasons.contains(abolishReason)){
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_REASON_ERROR);
                    }
                    // Same account rule as the vehicle query: an explicit account is verified
                    // against the seller tax number, otherwise the default account is looked up,
                    // and a non-null login-check result is returned as the failure.
                    String account = invoiceCancelVo.getAccount();
                    if (StringUtils.isNotBlank(account)) {
                        String taxNo = invoiceCancelVo.getSellerTaxpayerId();
                        // 开票账号不为空,则校验该开票账号
                        String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                        if (StringUtils.isNotBlank(msg)) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                        }
                    } else {
                        // 开票账号为空,获取该纳税人下的默认账号
                        account = AllEleAuthHelper.getEleAccount(invoiceCancelVo.getSellerTaxpayerId(), true);
                        if (StringUtils.isEmpty(account)) {
                            return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
                        }
                    }
                    ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceCancelVo.getSellerTaxpayerId(), account);
                    if (result != null) {
                        // 判断账号有效性,无效则提示
                        return result;
                    }
                    MsgResponse msgResponse = AllEleServiceHelper.elePaperInvoiceAbolish(vehicleInvoice, abolishReason);
                    // The stored record is marked void only after the remote call reports SUCCESS;
                    // any other code throws, so the record is left unchanged and the catch builds
                    // the error response.
                    if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        InvoiceCancelHelper.updateInvoiceAbolishStatus(vehicleInvoice, canceler, abolishReason, "sim_vatinvoice_vehicles");
                    }else{
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), msgResponse.getErrorMsg());
                    }
                }else {
                    // 作废发票
                    InvoiceCancelHelper.cancelVehicleInvoice(vehicleInvoice, hxbzdh, canceler, abolishReason);
                }
            }
            // 返回作废后的结果
            return createVehicleInvoiceCancleResult(vehicleInvoice.getPkValue());
        } catch (Exception e) {
            return handlerException(e);
        }
    }

    /**
     * Loads the record again by primary key instead of reusing the object in memory, so the
     * returned status, void date and voider come from what was stored after voiding.
     */
    private ApiResult createVehicleInvoiceCancleResult(Object pkValue) {
        DynamicObject vehicleInvoice = BusinessDataServiceHelper.loadSingle(pkValue, "sim_vatinvoice_vehicles");
        JSONObject returnData = new JSONObject();
        returnData.put("invoiceStatus", vehicleInvoice.get("invoicestatus"));
        returnData.put("invalidDate", vehicleInvoice.get("invaliddate"));
        returnData.put("invalidEr", vehicleInvoice.get("invalider"));
        returnData.put("invoiceCode", vehicleInvoice.get("invoicecode"));
        returnData.put("invoiceNo", vehicleInvoice.get("invoiceno"));
        returnData.put("billNo", vehicleInvoice.get("billno"));
        return ResponseVo.success(ResManager.loadKDString("作废成功", "VehicleInvoiceCancelServiceImpl_1", "imc-sim-webapi"), returnData.toJSONString());
    }


    /**
     * 前置校验待作废单据的状态
     * @param vehicleInvoice 待作废发票
     * @return 发票是否已经作废
     */
    private boolean checkVehicleInvocie(DynamicObject vehicleInvoice) {
        // 若当前单据己作废
        if ("2".equals(vehicleInvoice.getString("invoicestatus"))) {
            return true;
        }
        // Any status other than "2" or "0" is rejected, so only status "0" reaches the date checks
        // below.
        if (!"0".equals(vehicleInvoice.getString("invoicestatus"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_ERROR_STATUS.getCode(), ResManager.loadKDString("发票状态不允许作废。", "VehicleInvoiceCancelServiceImpl_2", "imc-sim-webapi"));
        }
        // The issue time is required because the month comparison below depends on it.
        if (null == vehicleInvoice.get("issuetime")) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICEDATE.getCode(), ResManager.loadKDString("无法获取发票开具日期，请稍后重试!", "VehicleInvoiceCancelServiceImpl_3", "imc-sim-webapi"));
        }
        // 跨月发票不允许作废
        Date date = vehicleInvoice.getDate("issuetime");
        // Voiding is allowed only in the same calendar year and month as issue, using the Date
        // year and month getters; for example, an invoice issued on 31 January cannot be voided on
        // 1 February.
        Date now = new Date();
        if (!(now.getYear() == date.getYear() && now.getMonth() == date.getMonth())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_INVOICE_EXPIRE.getCode(), ResManager.loadKDString("发票已跨月，不允许作废。", "VehicleInvoiceCancelServiceImpl_4", "imc-sim-webapi"));
        }
        return false;
    }

    private DynamicObject getVehicleInvoice(InvoiceCancelVo cancelVo) {
        // All three fields must match together; if no record matches, a not-found error quoting
        // the invoice code and number is thrown.
        QFilter qFilter = new QFilter("invoicecode", "=", cancelVo.getInvoiceCode()).and("invoiceno", "=", cancelVo.getInvoiceNumber())
                .and("salertaxno", "=", cancelVo.getSellerTaxpayerId());
        DynamicObject vehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
        if (vehicle == null) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), String.format(ResManager.loadKDString("无此发票信息[代码:%1$s,号码:%2$s]", "VehicleInvoiceCancelServiceImpl_5", "imc-sim-webapi"), cancelVo.getInvoiceCode(),cancelVo.getInvoiceNumber()));
        }
        return vehicle;
    }

    /**
     * A parse failure and a null parse result both become the same "illegal data" MsgException;
     * after that, the first empty field among seller tax number, invoice code, invoice number and
     * canceler decides the error.
     */
    private InvoiceCancelVo checkInvoiceCancleParam(RequestVo requestVo) {
        InvoiceCancelVo cancelVo;
        try {
            cancelVo = JSON.parseObject(requestVo.getData(), InvoiceCancelVo.class);
        }catch (Exception e) {
            log.error("传入参数不合法", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "VehicleInvoiceCancelServiceImpl_6", "imc-sim-webapi"));
        }
        if (null == cancelVo) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "VehicleInvoiceCancelServiceImpl_6", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(cancelVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_TAXPAYERID.getCode(), ResManager.loadKDString("纳税人识别号未传入值", "VehicleInvoiceCancelServiceImpl_7", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(cancelVo.getInvoiceCode())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), ResManager.loadKDString("发票代码未传入值", "VehicleInvoiceCancelServiceImpl_8", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(cancelVo.getInvoiceNumber())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), ResManager.loadKDString("发票号码未传入值", "VehicleInvoiceCancelServiceImpl_9", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "VehicleInvoiceCancelServiceImpl_10", "imc-sim-webapi"));
        }
        // 发票作废人只能包含GBK编码字符
        if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "VehicleInvoiceCancelServiceImpl_11", "imc-sim-webapi"), cancelVo.getCanceler()));
        }
        // 发票作废人最大字符长10字节
        if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "VehicleInvoiceCancelServiceImpl_12", "imc-sim-webapi"), cancelVo.getCanceler()));
        }
        // 发票作废原因只能包含GBK编码字符
        if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "VehicleInvoiceCancelServiceImpl_13", "imc-sim-webapi"), cancelVo.getAbolishReason()));
        }
        // 发票作废原因最大长40字节
        if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "VehicleInvoiceCancelServiceImpl_14", "imc-sim-webapi"), cancelVo.getAbolishReason()));
        }
        // Returned only after every rule has passed, so callers can rely on the seller tax number,
        // invoice code, invoice number and canceler being non-empty.
        return cancelVo;
    }

}
