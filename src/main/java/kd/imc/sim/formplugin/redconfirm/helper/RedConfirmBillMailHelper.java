/*
 * Sends a notification email after a red confirmation bill is submitted. It copies the original
 * invoice's type, code and number, the buyer name and the total amount from the bill into a new
 * sim_vatinvoice object. It then formats a subject from the bill number and the original invoice
 * number, and sends both to the buyer email address. Send failures are logged and not passed back
 * to the caller.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.MultiSendResponseDTO;
import kd.imc.bdm.common.util.SendMsgEmailService;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单提交成功后的邮件通知：发往确认单的购方邮箱，说明被红冲的蓝票和确认单编号
 */
public class RedConfirmBillMailHelper {

    private static final Log LOG = LogFactory.getLog(RedConfirmBillMailHelper.class);

    public static void sendEmailImm(DynamicObject redConfirm) {
        String email = redConfirm.getString("buyeremail");
        // Both the recipient and the bill number are required; if either is blank, nothing is sent
        // and no error is raised.
        if (StringUtils.isBlank(email) || StringUtils.isBlank(redConfirm.getString("number"))) {
            return;
        }
        // 邮件内容取被红冲的蓝票与红冲金额
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        message.set("invoicetype", redConfirm.getString("invoicetype"));
        message.set("invoicecode", redConfirm.getString("originalinvoicecode"));
        message.set("invoiceno", redConfirm.getString("originalinvoiceno"));
        message.set("buyername", redConfirm.getString("buyername"));
        message.set("totalamount", redConfirm.getBigDecimal("totalamount"));
        String subject = String.format(ResManager.loadKDString("红字发票信息确认单%1$s已提交，被红冲发票号码：%2$s", "RedConfirmBillMailHelper_0",
                "imc-sim-webapi", new Object[0]), redConfirm.getString("number"), redConfirm.getString("originalinvoiceno"));
        try {
            MultiSendResponseDTO response = SendMsgEmailService.sendMultiEmail(message, subject, email);
            // Only the response flag is logged; a null response or any exception from the send
            // ends up in the catch block below, so the caller never sees it.
            LOG.info(String.format("红字确认单%s邮件通知：%s", redConfirm.getString("number"), response.getFlag()));
        } catch (Exception e) {
            // 邮件通知失败不影响确认单的提交结果
            LOG.error("红字确认单邮件通知失败", e);
        }
    }
}
