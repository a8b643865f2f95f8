/*
 * Handles an open-API request to print an existing paper invoice through a remote tax component.
 * processer parses the request data into an InvoicePrintVo, validates it, and loads the stored
 * invoice: vehicle invoices come from sim_vatinvoice_vehicles and the others from sim_vatinvoice.
 * It then resolves the component URL from the invoice's device number and posts twice, in order: a
 * czlx 901 call that returns the terminal's default printer, then a czlx 4 print call naming that
 * printer. The print result code is saved to the invoice's printflag before the API response is
 * built. Any exception raised after validation is turned into a failure response by
 * handlerException.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.vo.openapi.InvoicePrintVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class InvoicePrintServiceImpl implements OpenApiService {

    public static final Log log = LogFactory.getLog(InvoicePrintServiceImpl.class);

    /**
     * 发票号码长度
     */
    private static final int INVOICE_NO_LIMIT = 8;

    /**
     * 发票代码长度
     */
    private static final String[] INVOICE_CODE_LIMIT = new String[]{"10", "12"};

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request and empty data both fail with the same message.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoicePrintServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        InvoicePrintVo print = null;
        // If data is empty, print stays null and the next check rejects the request.
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            print = JSON.parseObject(requestVo.getData(), InvoicePrintVo.class);
        }
        if (print == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoicePrintServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Validation also upper-cases the seller taxpayer id in place, so the later invoice query
        // uses the upper-case form.
        VerifyResult res = checkInvoicePrint(print);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        try {
            DynamicObject invoice;
            String hxbzdh;
            // A vehicle invoice takes its terminal from the sale info of its org's default
            // terminal. Other invoices use their own terminalno, with blank or null mapped to "".
            if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(print.getInvoiceType())) {
                invoice = getVehicheVatInvoice(print);
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
                hxbzdh = saleInfo.getDefaultTerminal();
            } else {
                invoice = getVatInvoice(print);
                hxbzdh = StringUtils.isEmpty(invoice.getString("terminalno")) ? "" : invoice.getString("terminalno");
            }
            // The device number always comes from the stored invoice and overwrites any value sent
            // in the request. Without it the component URL cannot be resolved, so the call fails
            // with INVOICE_PRING.
            print.setDeviceNo(invoice.getString("jqbh"));
            if (StringUtils.isEmpty(print.getDeviceNo())) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_PRING.getCode(), ApiErrCodeEnum.INVOICE_PRING.getMsg());
            }

            String remoteUrl = ComponentServiceHelper.getComponentRequestUrl(print.getDeviceNo());
            String printMachine = getPrintMachine(remoteUrl, hxbzdh);
            JSONObject printInvoiceResult = sendPrintInvoiceRequest(print, remoteUrl, hxbzdh, printMachine);
            // 更新发票打印状态
            update(invoice, printInvoiceResult.getString("errcode"));
            return dealPrintInvoiceResult(printInvoiceResult);
        } catch (Exception e) {
            return handlerException(e);
        }
    }

    private VerifyResult checkInvoicePrint(InvoicePrintVo print) {
        if (!RegexUtil.isNsrsbh(print.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_PRING_TAXNO.getCode(), ApiErrCodeEnum.INVOICE_PRING_TAXNO.getMsg());
        }
        // The id is upper-cased only after it passes the format check.
        print.setSellerTaxpayerId(print.getSellerTaxpayerId().toUpperCase());
        // Accepts only types 004, 007 (paper) and 005 (vehicle paper).
        if (!checkPaperByType(print.getInvoiceType()) && !checkVehiclePaperByType(print.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_PRING_TYPE.getCode(), ApiErrCodeEnum.INVOICE_PRING_TYPE.getMsg());
        }
        if (!checkInvoiceCodeLen(print.getInvoiceCode())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_PRING_CODE.getCode(), ApiErrCodeEnum.INVOICE_PRING_CODE.getMsg());
        }
        if (!checkInvoiceNoLen(print.getInvoiceNumber())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_PRING_NO.getCode(), ApiErrCodeEnum.INVOICE_PRING_NO.getMsg());
        }
        // Only 0 and 1 are accepted, because the flag is sent unchanged as the print_type string
        // in sendPrintInvoiceRequest.
        if (print.getInventoryFlag() != 0 && print.getInventoryFlag() != 1) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_PRING_FLAG.getCode(), ApiErrCodeEnum.INVOICE_PRING_FLAG.getMsg());
        }
        return VerifyResult.succeed();
    }

    private boolean checkPaperByType(String type) {
        return StringUtils.isNotEmpty(type) && ("004".equals(type) || "007".equals(type));
    }

    private boolean checkVehiclePaperByType(String type) {
        return StringUtils.isNotEmpty(type) && InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(type);
    }

    private boolean checkInvoiceNoLen(String no) {
        return StringUtils.isNotEmpty(no) && no.length() == INVOICE_NO_LIMIT;
    }

    private boolean checkInvoiceCodeLen(String code) {
        // For example, a code of 10 characters gives "10", which is in the list and passes. An
        // 11-character code gives "11" and is rejected.
        return StringUtils.isNotEmpty(code) && Arrays.asList(INVOICE_CODE_LIMIT).contains(code.length() + "");
    }

    /**
     * 按销方税号、发票代码和号码查询系统内需要打印的发票
     */
    private DynamicObject getVatInvoice(InvoicePrintVo invoicePrintVo) {
        // Matches on seller taxpayer id, code and number. All properties are loaded because update
        // saves this same object back.
        QFilter filter = new QFilter("salertaxno", "=", invoicePrintVo.getSellerTaxpayerId());
        filter.and("invoicecode", "=", invoicePrintVo.getInvoiceCode());
        filter.and("invoiceno", "=", invoicePrintVo.getInvoiceNumber());
        DynamicObject object = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
        if (object == null) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_PRING.getCode(), ApiErrCodeEnum.INVOICE_PRING.getMsg());
        }
        return object;
    }

    /**
     * 查询需要打印的机动车发票
     */
    private DynamicObject getVehicheVatInvoice(InvoicePrintVo print) {
        // Unlike getVatInvoice, this query filters on code and number only, not on the seller
        // taxpayer id.
        QFilter qFilter = new QFilter("invoicecode", "=", print.getInvoiceCode())
                .and("invoiceno", "=", print.getInvoiceNumber());
        DynamicObject vehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), qFilter.toArray());
        if (vehicle == null) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_PRING.getCode(),
                    ResManager.loadKDString("未查询到发票数据", "InvoicePrintServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        return vehicle;
    }

    /**
     * 异常处理
     */
    private ApiResult handlerException(Exception e) {
        // A MsgException keeps its own code and message. Any other exception, such as a
        // NullPointerException from a component reply without sjd, is reported as
        // BILL_PUSH_NO_DATA carrying the exception message.
        if (e instanceof MsgException) {
            MsgException msgException = (MsgException) e;
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        }
        log.info(String.format("组件异常返回测试数据TestData:%s", e.getMessage()));
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), String.format(ResManager.loadKDString("组件异常:%s", "InvoicePrintServiceImpl_2", "imc-sim-webapi", new Object[0]), e.getMessage()));
    }

    /**
     * 获取打印机名称
     */
    private String getPrintMachine(String remoteUrl, String hxbzdh) {
        JSONObject reqData = JSONObject.parseObject("{}");
        reqData.put("czlx", "901");
        reqData.put("hxbzdh", hxbzdh);
        JSONObject devResult = ComponentServiceHelper.doPost(remoteUrl, reqData.toJSONString());
        // Any errcode other than success means no usable device. On success the printer name is
        // read from sjd.default_printer.
        if (!ErrorType.SUCCESS.getCode().equals(devResult.getString("errcode"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_PRING_NOTDEV.getCode(), ApiErrCodeEnum.INVOICE_PRING_NOTDEV.getMsg());
        }
        return devResult.getJSONObject("sjd").getString("default_printer");
    }

    private JSONObject sendPrintInvoiceRequest(InvoicePrintVo printVo, String remoteUrl, String hxbzdh, String printMachine) {
        JSONObject reqData = JSONObject.parseObject("{}");
        reqData.put("czlx", "4");
        // The terminal is sent only for types 004 and 007. Vehicle (005) requests omit it here,
        // although it is still used for the printer lookup.
        if (checkPaperByType(printVo.getInvoiceType())) {
            reqData.put("hxbzdh", hxbzdh);
        }
        JSONObject sjd = JSONObject.parseObject("{}");
        // kpzl is the component's type code, mapped from the request's invoice type by
        // InvoiceType.getTypeCodeHx. ylbz is always sent as "0".
        sjd.put("kpzl", InvoiceType.getTypeCodeHx(printVo.getInvoiceType()));
        sjd.put("fpdm", printVo.getInvoiceCode());
        sjd.put("fphm", printVo.getInvoiceNumber());
        sjd.put("ylbz", "0");
        sjd.put("print_type", String.valueOf(printVo.getInventoryFlag()));
        sjd.put("printer_name", printMachine);
        reqData.put("sjd", sjd);
        return ComponentServiceHelper.doPost(remoteUrl, reqData.toJSONString());
    }

    /**
     * 更新发票打印标识
     */
    private void update(DynamicObject object, String printResultCode) {
        // Only errcode "5011" sets printflag to 1. Any other code, including a missing one, sets
        // it to 2; the log text reads 1 as printed and 2 as failed.
        if ("5011".equals(printResultCode)) {
            object.set("printflag", "1");
        } else {
            object.set("printflag", "2");
        }
        SaveServiceHelper.update(object);
        if (log.isInfoEnabled()) {
            log.info("打印发票(清单)更新发票打印状态：发票号码" + object.getString("invoiceno") + "：状态1已打印-2打印失败：" + object.getString("printflag"));
        }
    }

    private ApiResult dealPrintInvoiceResult(JSONObject printInvoiceResult) {
        // This uses the same "5011" test as update, so the stored flag and the API response agree.
        // On failure the component's description is placed in the message.
        if ("5011".equals(printInvoiceResult.getString("errcode"))) {
            return ResponseVo.success(ResManager.loadKDString("成功", "InvoicePrintServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("打印失败：%s", "InvoicePrintServiceImpl_4", "imc-sim-webapi", new Object[0]), printInvoiceResult.getString("description")));
    }
}
