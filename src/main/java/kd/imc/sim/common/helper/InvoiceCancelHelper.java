/*
 * Voids an issued invoice and records the voided state. An invoice flagged as electronic paper is
 * voided through AllEleServiceHelper; any other invoice is voided by posting a JSON request to the
 * component URL resolved from its machine number. A runtime failure is logged and rethrown, and an
 * invoice still in submit state is first reset to ok and updated. On success,
 * updateInvoiceAbolishStatus writes the status, void date, voider and reason and saves. A voided
 * red invoice then has its amount handed back to the blue invoice.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.async.TgAsyncIssueHandlerImpl;

/**
 * 发票作废：税控纸票经税控设备组件作废（操作类型 3），数电纸票经税局通道作废，成功后回写作废状态
 */
public class InvoiceCancelHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCancelHelper.class);

    /** 机动车发票作废状态 */
    private static final String VEHICLE_ABOLISHED = "2";
    private static final String CZLX_CANCEL = "3";

    /**
     * 作废增值税发票（红票的金额退回原蓝票），失败抛出 MsgException；作废前置为提交中的发票回到已开具，可再次作废
     */
    public static void cancelInvoice(DynamicObject invoice, String canceler, String abolishReason) {
        try {
            // Only the electronic-paper branch checks a MsgResponse here; the device branch throws
            // from sendCancelToDevice itself, so both failures reach the same catch.
            if (AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"))) {
                MsgResponse response = AllEleServiceHelper.elePaperInvoiceAbolish(invoice, abolishReason);
                if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), response.getErrorMsg());
                }
            } else {
                sendCancelToDevice(invoice, invoice.getString("hxbzdh"), canceler, abolishReason);
            }
        } catch (RuntimeException e) {
            // Only the submit state is reset; other states are left untouched, and the original
            // exception is rethrown unchanged.
            if (IssueStatusEnum.submit.getCode().equals(invoice.getString("issuestatus"))) {
                invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
                ImcSaveServiceHelper.update(invoice);
            }
            LOGGER.error(String.format("发票作废失败，发票代码:%s，发票号码:%s", invoice.getString("invoicecode"),
                    invoice.getString("invoiceno")), e);
            throw e;
        }
        // This line is reached only after a successful void, so a failed void never writes the
        // voided status.
        updateInvoiceAbolishStatus(invoice, canceler, abolishReason, "sim_vatinvoice");
        // 作废的红票把所冲金额退回原蓝票
        if (BigDecimalUtil.transDecimal(invoice.getBigDecimal("invoiceamount")).signum() < 0) {
            DynamicObject blueInvoice = TgAsyncIssueHandlerImpl.reduceBlueRemainRedAmount(invoice, -1);
            if (blueInvoice != null) {
                ImcSaveServiceHelper.update(blueInvoice);
            }
        }
    }

    /**
     * 作废税控机动车发票，失败抛出 MsgException
     */
    public static void cancelVehicleInvoice(DynamicObject vehicleInvoice, String hxbzdh, String canceler,
            String abolishReason) {
        sendCancelToDevice(vehicleInvoice, hxbzdh, canceler, abolishReason);
        updateInvoiceAbolishStatus(vehicleInvoice, canceler, abolishReason, "sim_vatinvoice_vehicles");
    }

    /**
     * 回写作废状态、作废日期、作废人并保存
     */
    public static void updateInvoiceAbolishStatus(DynamicObject invoice, String canceler, String abolishReason,
            String entityName) {
        // The vehicle entity uses status code "2"; every other entity name gets
        // InvoiceStatus.INVALID. issuestatus is also set back to ok.
        invoice.set("invoicestatus", "sim_vatinvoice_vehicles".equals(entityName) ? VEHICLE_ABOLISHED : InvoiceStatus.INVALID);
        invoice.set("invaliddate", new Date());
        invoice.set("invalider", canceler);
        invoice.set("abolishreason", abolishReason);
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        ImcSaveServiceHelper.save(new DynamicObject[]{invoice});
        LOGGER.info(String.format("发票作废成功，发票代码:%s，发票号码:%s", invoice.getString("invoicecode"),
                invoice.getString("invoiceno")));
    }

    /**
     * Throws MsgException when the component returns nothing or an errcode other than success. The
     * message carries the invoice code, the number and the response description, which is null
     * when there was no response.
     */
    private static void sendCancelToDevice(DynamicObject invoice, String hxbzdh, String canceler, String abolishReason) {
        String remoteUrl = ComponentServiceHelper.getComponentRequestUrl(invoice.getString("jqbh"));
        JSONObject request = new JSONObject();
        request.put("czlx", CZLX_CANCEL);
        request.put("hxbzdh", hxbzdh);
        JSONObject sjd = new JSONObject();
        // kpzl is derived from the invoice type through getTypeCodeHx.
        sjd.put("kpzl", InvoiceType.getTypeCodeHx(invoice.getString("invoicetype")));
        sjd.put("fpdm", invoice.getString("invoicecode"));
        sjd.put("fphm", invoice.getString("invoiceno"));
        sjd.put("zfr", canceler);
        sjd.put("zfyy", abolishReason);
        request.put("sjd", sjd);
        JSONObject response = ComponentServiceHelper.doPost(remoteUrl, request.toJSONString());
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            String description = response == null ? null : response.getString("description");
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "发票[代码:%1$s,号码:%2$s]作废失败：%3$s", "InvoiceCancelHelper_0", "imc-sim-common", new Object[0]),
                    invoice.getString("invoicecode"), invoice.getString("invoiceno"), description));
        }
    }
}
