/*
 * Turns a tax device's answer to a red-letter request for a blue vehicle invoice into a saved red
 * invoice. handleRespData first checks the answer's errcode and then checks that sjd carries a red
 * invoice number. Either failure appends a localized message to the caller's errorMsg list and
 * returns null without saving anything. On success it copies the blue invoice into a new record,
 * negates the amounts, stamps the device's code, number, issue time and check code, points each
 * invoice at the other and saves both.
 */
package kd.imc.sim.formplugin.vehicle.control;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 税控机动车发票红冲应答的处理：生成红字机动车发票并把蓝票置为已红冲
 */
public class VehicleInvoiceBatchRedController {

    private static final Log LOG = LogFactory.getLog(VehicleInvoiceBatchRedController.class);

    /**
     * Entity type the red invoice is created as.
     */
    private static final String VEHICLE = "sim_vatinvoice_vehicles";

    /**
     * Amount fields whose sign is flipped on the copy, so a blue invoice of 100, 13 tax and 113
     * total gives a red one of -100, -13 and -113; a null amount stays null.
     */
    private static final String[] NEGATE_FIELDS = {"invoiceamount", "totaltax", "totalamount"};

    /**
     * 设备应答成功时保存红字机动车发票并返回；失败时把原因加入 errorMsg 并返回null
     *
     * @param errorMsg 失败原因
     * @param vehicle  蓝字机动车发票
     * @param response 设备应答（errcode、description、sjd：fpdm、fphm、kprq、jym）
     */
    public static DynamicObject handleRespData(List<String> errorMsg, DynamicObject vehicle, JSONObject response) {
        // A null answer counts as a failure too; its missing description becomes an empty string
        // in the message through defaultString.
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            String description = response == null ? null : response.getString("description");
            errorMsg.add(String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s红冲失败：%3$s", "VehicleInvoiceBatchRedController_0",
                    "imc-sim-webapi", new Object[0]), vehicle.getString("invoicecode"), vehicle.getString("invoiceno"),
                    StringUtils.defaultString(description)));
            return null;
        }
        JSONObject sjd = response.getJSONObject("sjd");
        // A success errcode is not enough on its own, because without a red invoice number (fphm)
        // there is nothing to record, so this case gets its own message.
        if (sjd == null || StringUtils.isBlank(sjd.getString("fphm"))) {
            errorMsg.add(String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s红冲应答中没有红票号码", "VehicleInvoiceBatchRedController_1",
                    "imc-sim-webapi", new Object[0]), vehicle.getString("invoicecode"), vehicle.getString("invoiceno")));
            return null;
        }
        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject(VEHICLE);
        // Copy first and overwrite afterwards, so every field not set below keeps the blue
        // invoice's value.
        DynamicObjectUtil.copyDynamicObject(vehicle, redInvoice);
        for (String field : NEGATE_FIELDS) {
            BigDecimal value = redInvoice.getBigDecimal(field);
            if (value != null) {
                redInvoice.set(field, value.negate());
            }
        }
        redInvoice.set("invoicecode", sjd.getString("fpdm"));
        redInvoice.set("invoiceno", sjd.getString("fphm"));
        String issueTime = sjd.getString("kprq");
        // When the device sends no kprq, the current time is used as the red invoice's issue time.
        redInvoice.set("issuetime", StringUtils.isBlank(issueTime) ? new Date() : DateUtils.stringToDate(issueTime));
        // checkcode is written only when the red invoice's entity type declares that field.
        if (DynamicObjectUtil.checkDynamicObjectHasField(redInvoice, "checkcode")) {
            redInvoice.set("checkcode", sjd.getString("jym"));
        }
        redInvoice.set("originalinvoicecode", vehicle.getString("invoicecode"));
        redInvoice.set("originalinvoiceno", vehicle.getString("invoiceno"));
        redInvoice.set("invoicestatus", InvoiceStatus.NORMAL);
        redInvoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        // The _R suffix derives the red invoice's own order and bill numbers from the blue ones,
        // so order SO1 becomes SO1_R.
        redInvoice.set("orderno", vehicle.getString("orderno") + "_R");
        redInvoice.set("billno", vehicle.getString("billno") + "_R");

        // 已红冲的蓝票记录红票的代码号码，再次红冲时据此返回红票
        vehicle.set("invoicestatus", InvoiceStatus.ALL_RED);
        vehicle.set("originalinvoicecode", redInvoice.getString("invoicecode"));
        vehicle.set("originalinvoiceno", redInvoice.getString("invoiceno"));
        // Both records go to a single save call, and after it the two originalinvoice pairs point
        // in opposite directions: the red invoice names the blue one, and the blue one names the
        // red one.
        ImcSaveServiceHelper.save(new DynamicObject[] {redInvoice, vehicle});
        LOG.info(String.format("handleRespData, 蓝票:%s，红票:%s", vehicle.getString("invoiceno"), redInvoice.getString("invoiceno")));
        return redInvoice;
    }
}
