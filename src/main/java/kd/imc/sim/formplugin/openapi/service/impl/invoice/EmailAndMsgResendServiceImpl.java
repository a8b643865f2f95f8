/*
 * Resends electronic invoice files by email, SMS or both, for a JSON list of invoices that are
 * each identified by invoice code and number. processStatic first checks the whole request with
 * requestParamDataCheck. For each entry it then loads the matching sim_vatinvoice record, screens
 * it with invoiceCheck and passes it to doResend. Each outcome goes into one JSON object under the
 * key "code_number", so a problem with one invoice does not stop the loop. doResend writes the
 * push status and the contact details back to the record and saves it whether sending succeeds or
 * fails.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.moduleservice.ResultResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.constant.EmailAndMsgErrorType;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class EmailAndMsgResendServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(EmailAndMsgResendServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Delegates to the static entry point, which holds all the logic.
        return processStatic(requestVo);
    }

    public static ApiResult processStatic(RequestVo requestVo) {

        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "EmailAndMsgResendServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // A null parse result is caught by requestParamDataCheck, which returns its
        // ERRORREQUESTPARAMS result.
        JSONObject params = JSONObject.parseObject(requestVo.getData());
        ApiResult result = requestParamDataCheck(params);
        // Any code other than SUCCESS returns the check result unchanged, with the reason in its
        // data.
        if (!result.getErrorCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
            return result;
        }
        try {
            // requestParamDataCheck has already serialized and parsed this same value and rejected
            // an empty or unparsable array, so here it yields at least one element.
            JSONArray invoiceArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
            Object resendtype = params.get("resendtype");
            JSONObject errJSON = new JSONObject();
            for (Object json : invoiceArray) {
                JSONObject invoice = JSONObject.parseObject(json.toString());
                QFilter qFilter = new QFilter("invoicecode", "=", invoice.getString("invoicecode"))
                        .and("invoiceno", "=", invoice.getString("invoiceno"));
                // All properties are loaded, so doResend and the later save work on the full
                // record rather than a partial one.
                DynamicObject invoiceDy = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                if (null != invoiceDy) {
                    ResultResponse checkResp = invoiceCheck(invoiceDy);
                    if (!checkResp.getResultCode().equals(EmailAndMsgErrorType.SUCCESS.getCode())) {
                        // A failed screen stores its reason text under the key. For example, code
                        // 011001 with number 12345678 gives the key "011001_12345678". Later
                        // entries with the same code and number overwrite earlier ones.
                        errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), checkResp.getResultData());
                        continue;
                    }
                    String errMsg = doResend(invoiceDy, resendtype, invoice);
                    // The message from doResend is stored for successful sends too, so every
                    // invoice that is found gets an entry.
                    errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), errMsg);
                } else {
                    errJSON.put(invoice.getString("invoicecode") + "_" + invoice.getString("invoiceno"), EmailAndMsgErrorType.NOTFINDIMCINOVICE.getName());
                }
            }
            // The result keeps the SUCCESS code from the parameter check, so outcomes for single
            // invoices appear only in the data object.
            result.setData(errJSON);
        } catch (Exception e) {
            LOGGER.error("数据转换失败：", e);
            // An exception anywhere in the loop replaces the data with error text and discards the
            // entries collected so far.
            result.setErrorCode(EmailAndMsgErrorType.DEFEAT.getCode());
            result.setData(String.format(ResManager.loadKDString("数据转换失败:%s", "EmailAndMsgResendServiceImpl_1", "imc-sim-webapi", new Object[0]), e));
        }
        return result;
    }

    public static String doResend(DynamicObject invoice, Object resendtype, JSONObject json) {
        String result = "",
                resendTypeStr = String.valueOf(resendtype),
                pushStatus = invoice.getString("pushstatus"),
                email = StringUtils.isEmpty(json.getString("email")) ? invoice.getString("buyeremail") : json.getString("email"),
                phone = StringUtils.isEmpty(json.getString("phone")) ? invoice.getString("buyerphone") : json.getString("phone");
        String[] emails = email.split(";");
        if (emails.length > 3) {
            return EmailAndMsgErrorType.EMAILNUMOUT.getName();
        }
        if (!StringUtils.isEmpty(phone) && !StringUtils.isPhoneNumberValid(phone)) {
            return EmailAndMsgErrorType.PHONENUMOUT.getName();
        }
        for (String singleEmail : emails) {
            if (!StringUtils.isEmpty(singleEmail) && !StringUtils.isEmail(singleEmail)) {
                return EmailAndMsgErrorType.EMAILSTYLEERROR.getName();
            }
        }
        MultiSendResponseDTO emailResponse = new MultiSendResponseDTO();
        MultiSendResponseDTO phoneResponse = new MultiSendResponseDTO();
        try {
            // String.valueOf turns a missing resendtype into "null", so a missing value, "" or "0"
            // sends email only. "1" sends SMS only and "2" sends both.
            switch (resendTypeStr) {
                case "null":
                case "":
                case "0":
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    break;
                case "1":
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                case "2":
                    emailResponse = SendMsgEmailService.sendMultiEmail(invoice, "", email);
                    phoneResponse = SendMsgEmailService.sendMultiPhone(invoice, phone);
                    break;
                default:
                    break;
            }
            // A channel that was not used keeps its freshly constructed response and contributes
            // that object's flag. The phone flag comes first in the combined key, and
            // EmailAndMsgErrorType.getName maps that key to the message.
            String flag = phoneResponse.getFlag() + emailResponse.getFlag();
            result = EmailAndMsgErrorType.getName(flag);
            // The push status is derived from both channel responses together.
            pushStatus = SendMsgEmailService.getPushStatus(phoneResponse, emailResponse, new JSONObject());
        } catch (MsgException e) {
            LOGGER.error("sendMsg_接口推送短信邮件失败", e);
            result = EmailAndMsgErrorType.DEFEAT.getName();
            // Only MsgException is caught here. Other exceptions reach processStatic's catch after
            // the finally block has saved the record.
            pushStatus = PushStatusEnum.failed.getCode();
        } finally {
            // Runs on every path, so the record is saved even when sending throws. The email and
            // phone actually used become the stored buyer contact, so an override in the request
            // is persisted. If an exception other than MsgException occurs, pushStatus stays at
            // the value originally read from the record.
            invoice.set("pushstatus", pushStatus);
            invoice.set("buyerphone", phone);
            invoice.set("buyeremail", email);
            SaveServiceHelper.save(new DynamicObject[]{invoice});
        }
        return result;
    }

    /**
     * Starts as DEFEAT and switches to SUCCESS only after every rule passes, with the first
     * failing rule's reason in resultData. The rules run in this order: electronic invoice type,
     * invoicestatus "0", buyertype not 8, 9, 10 or 2, and a non-blank fileurl. For example, an
     * electronic invoice with status "0" and buyertype "2" returns ISDATASYNC.
     */
    public static ResultResponse invoiceCheck(DynamicObject invoice) {
        ResultResponse result = new ResultResponse();
        result.setResultCode(EmailAndMsgErrorType.DEFEAT.getCode());
        result.setResultMsg(EmailAndMsgErrorType.DEFEAT.getName());
        if (!InvoiceUtils.isEtcInvoice(invoice.getString("invoicetype"))) {
            result.setResultData(EmailAndMsgErrorType.UNELCINVOICE.getName());
            return result;
        }
        String invoiceStatus = invoice.getString("invoicestatus");
        if (!"0".equals(invoiceStatus)) {
            result.setResultData(EmailAndMsgErrorType.UNNORINVOICE.getName());
            return result;
        }
        String buyerType = invoice.getString("buyertype");
        if ("8".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISIMPORTEXCEL.getName());
            return result;
        }
        if ("9".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISDOWNLOAD.getName());
            return result;
        }
        if ("10".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISFROMAWS.getName());
            return result;
        }
        if ("2".equals(buyerType)) {
            result.setResultData(EmailAndMsgErrorType.ISDATASYNC.getName());
            return result;
        }
        if (StringUtils.isBlank(invoice.getString("fileurl"))) {
            result.setResultData(EmailAndMsgErrorType.NOURLINOVICE.getName());
            return result;
        }
        result.setResultCode(EmailAndMsgErrorType.SUCCESS.getCode());
        return result;
    }

    public static ApiResult requestParamDataCheck(JSONObject params) {
        // Starts as ERRORREQUESTPARAMS and is marked successful only if every check below passes.
        ApiResult result = new ApiResult();
        result.setErrorCode(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getCode());
        result.setMessage(EmailAndMsgErrorType.ERRORREQUESTPARAMS.getName());
        if (null == params) {
            result.setData(ResManager.loadKDString("请求参数不能为空", "EmailAndMsgResendServiceImpl_2", "imc-sim-webapi", new Object[0]));
            return result;
        }
        //验证params 非空参数类型
        Object resendtype = params.get("resendtype");
        // resendtype is optional, but when it is present its string form must be exactly one
        // character from 0, 1 and 2. For example, "12" fails the length test even though "012"
        // contains it, and "3" fails the contains test.
        if (StringUtils.isNotBlank(resendtype)) {
            String resendTypeStr = resendtype.toString();
            if (resendTypeStr.length() != 1 || !"012".contains(resendTypeStr)) {
                result.setData(ResManager.loadKDString("请求参数\'resendtype\'类型不正确：0:只重发邮件；1：只重发短信；2：都重发；  空：默认只重发邮件",
                        "EmailAndMsgResendServiceImpl_3", "imc-sim-webapi", new Object[0]));
                return result;
            }
        }
        //验证params 非空
        Object requestdata = params.get("params");
        if (null == requestdata) {
            result.setData(ResManager.loadKDString("请求参数\'params\'不能为空", "EmailAndMsgResendServiceImpl_4", "imc-sim-webapi", new Object[0]));
            return result;
        }
        try {
            JSONArray jArray = JSONArray.parseArray(JSONUtils.toString(params.get("params")));
            // An empty array gets the same message as a missing value. A parse failure is reported
            // with the exception text included.
            if (jArray.size() == 0) {
                result.setData(ResManager.loadKDString("请求参数\'params\'不能为空", "EmailAndMsgResendServiceImpl_4", "imc-sim-webapi", new Object[0]));
                return result;
            }
        } catch (Exception e) {
            result.setData(String.format(ResManager.loadKDString("请求参数\'params\'不正确：%s", "EmailAndMsgResendServiceImpl_5", "imc-sim-webapi", new Object[0]), e));
            return result;
        }
        result.setSuccess(true);
        result.setErrorCode(EmailAndMsgErrorType.SUCCESS.getCode());
        result.setMessage(EmailAndMsgErrorType.SUCCESS.getName());
        return result;
    }
}
