/*
 * Builds a JSON message from an invoice record and posts it, together with the parsed recipient
 * list, to the msg outside service. sendMultiEmail and sendMultiPhone share invoiceMessage and
 * send. getPushStatus then merges their two results into one status, and emailOneDefaultOrBySelf
 * wraps a single e-mail send into a MsgResponse.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.enums.PushStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 发票交付：经消息服务发送邮件（{消息服务地址}/email）和短信（{消息服务地址}/sms），
 * 应答的 results 为每个收件人的发送状态（status "1" 成功、"0" 失败）
 */
public class SendMsgEmailService {

    private static final Log LOG = LogFactory.getLog(SendMsgEmailService.class);

    private static final String SENT = "1";

    private static final String FAILED = "0";

    /**
     * 向多个邮箱（以;分隔）发送发票，subject 为空时用默认主题
     */
    public static MultiSendResponseDTO sendMultiEmail(DynamicObject invoice, String subject, String emails) {
        JSONObject body = invoiceMessage(invoice);
        // A blank subject falls back to a localized default text that embeds the invoice number.
        body.put("subject", StringUtils.isBlank(subject) ? String.format(ResManager.loadKDString("您收到一张电子发票[发票号码：%s]",
                "SendMsgEmailService_0", "imc-bdm-common", new Object[0]), invoice.getString("invoiceno")) : subject);
        return send("/email", body, emails);
    }

    /**
     * 向手机号（以;分隔）发送发票短信
     */
    public static MultiSendResponseDTO sendMultiPhone(DynamicObject invoice, String phones) {
        return send("/sms", invoiceMessage(invoice), phones);
    }

    /**
     * 按短信和邮件的发送结果得出交付状态，detail 中记录各自的结果说明
     */
    public static String getPushStatus(MultiSendResponseDTO phoneResponse, MultiSendResponseDTO emailResponse, JSONObject detail) {
        detail.put("phone", phoneResponse.getMessage());
        detail.put("email", emailResponse.getMessage());
        // Failure wins over success: a phone flag of 0 with an email flag of 1 gives failed. A
        // flag left unset by an empty recipient list counts as neither.
        if (FAILED.equals(phoneResponse.getFlag()) || FAILED.equals(emailResponse.getFlag())) {
            return PushStatusEnum.failed.getCode();
        }
        if (SENT.equals(phoneResponse.getFlag()) || SENT.equals(emailResponse.getFlag())) {
            return PushStatusEnum.success.getCode();
        }
        // Reached when neither flag is 1 or 0, for example when both recipient lists were empty.
        return PushStatusEnum.none.getCode();
    }

    /**
     * 向指定邮箱发送发票，邮箱为空时发往发票的购方邮箱
     */
    public static MsgResponse emailOneDefaultOrBySelf(DynamicObject invoice, String email) {
        String target = StringUtils.isBlank(email) ? invoice.getString("buyeremail") : email;
        MultiSendResponseDTO response = sendMultiEmail(invoice, "", target);
        // Any flag other than 1 is reported as FAIL, including the unset flag left when no address
        // was given.
        return new MsgResponse(SENT.equals(response.getFlag()) ? ErrorType.SUCCESS.getCode() : ErrorType.FAIL.getCode(),
                response.getMessage());
    }

    private static JSONObject invoiceMessage(DynamicObject invoice) {
        JSONObject body = new JSONObject();
        body.put("invoiceType", invoice.getString("invoicetype"));
        body.put("invoiceCode", invoice.getString("invoicecode"));
        body.put("invoiceNo", invoice.getString("invoiceno"));
        body.put("buyerName", invoice.getString("buyername"));
        body.put("totalAmount", invoice.getBigDecimal("totalamount"));
        body.put("fileUrl", invoice.getString("fileurl"));
        return body;
    }

    private static MultiSendResponseDTO send(String path, JSONObject body, String recipients) {
        MultiSendResponseDTO response = new MultiSendResponseDTO();
        List<String> list = new ArrayList<>(3);
        if (recipients != null) {
            // Recipients are split on semicolons, trimmed, and blank entries dropped, so " a ; ;b"
            // yields [a, b].
            for (String recipient : recipients.split(";")) {
                if (StringUtils.isNotBlank(recipient)) {
                    list.add(recipient.trim());
                }
            }
        }
        if (list.isEmpty()) {
            // With no recipients, no request is sent and the response comes back with its flag and
            // message unset.
            return response;
        }
        // This adds the list to the caller's body object, so the call changes that object.
        body.put("recipients", list);
        JSONObject answer = JSON.parseObject(OutsideServiceHttp.post("msg", path, body.toJSONString()));
        LOG.info("发票交付" + path + "结果：" + answer);
        JSONArray results = answer.getJSONArray("results");
        // Success needs the success errcode and a results array, and then every entry must have
        // status 1. One failed recipient therefore marks the whole send as 0. An empty results
        // array with a success errcode counts as sent.
        boolean allSent = ErrorType.SUCCESS.getCode().equals(answer.getString("errcode")) && results != null;
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                allSent = allSent && SENT.equals(results.getJSONObject(i).getString("status"));
            }
        }
        response.setFlag(allSent ? SENT : FAILED);
        response.setMessage(answer.getString("description"));
        return response;
    }
}
