/*
 * Resends an issued invoice to an email address given in the request. The JSON payload supplies
 * the invoice code, invoice number and email, and the number and email are mandatory. The invoice
 * is loaded from sim_vatinvoice by code and number. Only then is the code checked, because it may
 * be blank only for invoice types that InvoiceUtils.isAllEInvoice accepts. The send result is
 * logged but not returned: the caller gets an empty success, or one fixed failure message if
 * anything throws.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsgEmailService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 移动云邮件重发
 *
 */
public class IMacMsgResendServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(IMacMsgResendServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (requestVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi"));
        }
        Object data = requestVo.getData();
        // The data object is later read through toString(), so a null must be rejected here before
        // the try block.
        if (null == data) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "IMacMsgResendServiceImpl_0", "imc-sim-webapi"));
        }

        try {
            JSONObject jData = JSONObject.parseObject(data.toString());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("移动云邮件重发requestData:" + jData.toJSONString());
            }
            // A missing code or number becomes "" rather than null, so the query filters on an
            // empty code. For example, a payload with only invoiceno "123" matches a record whose
            // invoicecode is empty.
            String invCode = null == jData.get("invoicecode") ? "" : jData.getString("invoicecode");
            String invNo = null == jData.get("invoiceno") ? "" : jData.getString("invoiceno");
            String email = jData.getString("email");
            if (StringUtils.isBlank(invNo) || StringUtils.isBlank(email)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票号码或邮箱不能为空", "IMacMsgResendServiceImpl_1", "imc-sim-webapi"));
            }
            // Both conditions are ANDed. Every property of sim_vatinvoice is selected so that the
            // whole record can be handed to the email service.
            QFilter f = new QFilter("invoicecode", "=", invCode).and("invoiceno", "=", invNo);
            String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, f.toArray());
            if (bill == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("根据PKvalue未找到对应的发票", "IMacMsgResendServiceImpl_2", "imc-sim-webapi"));
            }

            // This check must wait until the bill is loaded, because whether a blank code is
            // acceptable depends on the stored invoice type.
            if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && StringUtils.isBlank(invCode)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票代码不能为空", "IMacMsgResendServiceImpl_3", "imc-sim-webapi"));
            }

            // The response is only logged below; its outcome does not change the success returned
            // to the caller.
            MsgResponse msgResponse = SendMsgEmailService.emailOneDefaultOrBySelf(bill, email);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("移动云邮件重发response:" + msgResponse);
            }
        } catch (Exception e) {
            // Any failure, including a JSON parse error, maps to the same fixed failure text; the
            // cause appears only in the log.
            LOGGER.error("移动云邮件重发失败：", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("移动云邮件重发失败", "IMacMsgResendServiceImpl_4", "imc-sim-webapi"));
        }
        return ResponseVo.success(null);
    }

}
