/*
 * Applies asynchronous issuing results to the sim_vatinvoice row whose orderno the result carries,
 * loaded by loadInvoice. A failure marks that invoice failed and saves it alone. A success writes
 * the returned numbers and marks the invoice ok and normal. It then sets the invoice's own
 * remaining red amounts when invoiceamount is positive, or else reduces those of the blue invoice
 * it names, and saves both together. Finally it finishes linked source bills whose invoices are
 * all issued.
 */
package kd.imc.sim.async;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.service.IssueInvoiceService;

import org.apache.commons.lang3.StringUtils;

/**
 * 托管开票（异步开具）结果回调：按流水号 orderno 找到待开发票，成功时回写发票代码号码，失败时置为开具失败
 */
public class TgAsyncIssueHandlerImpl {

    private static final Log LOG = LogFactory.getLog(TgAsyncIssueHandlerImpl.class);

    private static final String INVOICE = "sim_vatinvoice";

    /**
     * 开具失败：发票置为开具失败
     */
    public void handleTGInvoiceFailed(JSONObject invoiceJson) {
        DynamicObject invoice = loadInvoice(invoiceJson);
        // Checked before any change, so a failure callback arriving after a success cannot turn an
        // issued invoice back to failed.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            LOG.info("handleTGInvoiceFailed, 发票已开具成功，忽略失败回调:" + invoice.getString("orderno"));
            return;
        }
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        ImcSaveServiceHelper.update(invoice);
        // The logged reason is description, or errmsg when description is null, empty or
        // whitespace.
        LOG.info(String.format("handleTGInvoiceFailed, orderno:%s, 原因:%s", invoice.getString("orderno"),
                StringUtils.defaultIfBlank(invoiceJson.getString("description"), invoiceJson.getString("errmsg"))));
    }

    /**
     * 开具成功：回写发票代码、号码、开票日期、校验码，蓝票初始化可红冲金额，红票扣减原蓝票可红冲金额，
     * 单据关联的发票都开具成功后单据置为已开票
     */
    public void handleTGInvoiceSuccess(JSONObject invoiceJson) {
        DynamicObject invoice = loadInvoice(invoiceJson);
        String invoiceNo = invoiceJson.getString("invoiceno");
        // Checked before the ok-status check, so even a repeated callback throws when it lacks
        // invoiceno.
        if (StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(String.format(ResManager.loadKDString("流水号%s的开具结果中没有发票号码", "TgAsyncIssueHandlerImpl_1",
                    "imc-sim-service", new Object[0]), invoice.getString("orderno")));
        }
        // A repeated success callback stops here, so the remaining-amount change below is not
        // applied twice; without this check a red invoice would reduce its blue invoice again on
        // every retry.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            LOG.info("handleTGInvoiceSuccess, 发票已开具成功，忽略重复回调:" + invoice.getString("orderno"));
            return;
        }
        invoice.set("invoicecode", StringUtils.trimToEmpty(invoiceJson.getString("invoicecode")));
        invoice.set("invoiceno", invoiceNo);
        String issueTime = invoiceJson.getString("issuetime");
        invoice.set("issuetime", StringUtils.isBlank(issueTime) ? new Date() : DateUtils.stringToDate(issueTime));
        // Written only when present, so a callback without checkcode keeps any value already
        // stored.
        if (StringUtils.isNotBlank(invoiceJson.getString("checkcode"))) {
            invoice.set("checkcode", invoiceJson.getString("checkcode"));
        }
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", InvoiceStatus.NORMAL);
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
        List<DynamicObject> updates = new ArrayList<>(2);
        // The sign of invoiceamount picks the path. An amount of 100.00 is blue and gets its own
        // remaining red amounts set. An amount of -30.00, zero or null takes the red path, where
        // sign 1 adds the negative amount to the blue invoice's remaining amounts.
        if (invoiceAmount != null && invoiceAmount.signum() > 0) {
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        } else {
            DynamicObject blueInvoice = reduceBlueRemainRedAmount(invoice, 1);
            if (blueInvoice != null) {
                updates.add(blueInvoice);
            }
        }
        updates.add(0, invoice);
        ImcSaveServiceHelper.update(updates);
        // Runs after the save because finishBills reads issuestatus from storage; called earlier,
        // this invoice would still count as not issued and no bill would finish.
        finishBills(invoice);
        LOG.info(String.format("handleTGInvoiceSuccess, orderno:%s, invoiceno:%s", invoice.getString("orderno"), invoiceNo));
    }

    /**
     * Loads the invoice with all properties by orderno; a blank orderno or no match throws
     * KDBizException, so callers never receive null.
     */
    private DynamicObject loadInvoice(JSONObject invoiceJson) {
        String orderNo = invoiceJson.getString("orderno");
        if (StringUtils.isBlank(orderNo)) {
            throw new KDBizException(ResManager.loadKDString("开具结果中的流水号不能为空", "TgAsyncIssueHandlerImpl_0",
                    "imc-sim-service", new Object[0]));
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(INVOICE, PropertieUtil.getAllPropertiesSplitByComma(INVOICE, true),
                new QFilter("orderno", "=", orderNo).toArray());
        if (invoice == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("流水号%s对应的发票不存在", "TgAsyncIssueHandlerImpl_2",
                    "imc-sim-service", new Object[0]), orderNo));
        }
        return invoice;
    }

    /**
     * 红票开具后扣减（sign 1）、红票作废后退回（sign -1）原蓝票的可红冲金额、税额及所冲明细的可红冲金额、税额、数量，
     * 并更新蓝票状态（正常/部分红冲/全额红冲）
     */
    public static DynamicObject reduceBlueRemainRedAmount(DynamicObject redInvoice, int sign) {
        // With no originalinvoiceno there is nothing to adjust: null is returned and the caller
        // saves the red invoice alone.
        String blueNo = redInvoice.getString("originalinvoiceno");
        if (StringUtils.isBlank(blueNo)) {
            return null;
        }
        QFilter filter = new QFilter("invoiceno", "=", blueNo);
        if (StringUtils.isNotBlank(redInvoice.getString("originalinvoicecode"))) {
            filter = filter.and(new QFilter("invoicecode", "=", redInvoice.getString("originalinvoicecode")));
        }
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle(INVOICE, PropertieUtil.getAllPropertiesSplitByComma(INVOICE, true),
                filter.toArray());
        if (blueInvoice == null) {
            return null;
        }
        // Example with sign 1: remainredamount 100 and red invoiceamount -30 give 100 + (-30 × 1)
        // = 70. Voiding it later with sign -1 gives 70 + 30 = 100, capped at the blue
        // invoiceamount of 100.
        BigDecimal remain = reduce(blueInvoice.getBigDecimal("remainredamount"), redInvoice.getBigDecimal("invoiceamount"), sign,
                blueInvoice.getBigDecimal("invoiceamount"));
        blueInvoice.set("remainredamount", remain);
        blueInvoice.set("canredtaxamount", reduce(blueInvoice.getBigDecimal("canredtaxamount"), redInvoice.getBigDecimal("totaltax"),
                sign, blueInvoice.getBigDecimal("totaltax")));
        // Each red line adjusts the blue line that blueItemOf finds; a red line with no match
        // changes no line, while the header amounts above still move.
        for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
            DynamicObject blueItem = blueItemOf(redItem, blueInvoice.getDynamicObjectCollection("items"), sign);
            if (blueItem != null) {
                blueItem.set("itemremainredamount", reduce(blueItem.getBigDecimal("itemremainredamount"), redItem.getBigDecimal("amount"),
                        sign, blueItem.getBigDecimal("amount")));
                blueItem.set("itemremainredtax", reduce(blueItem.getBigDecimal("itemremainredtax"), redItem.getBigDecimal("tax"), sign,
                        blueItem.getBigDecimal("tax")));
                blueItem.set("itemremainrednum", reduce(blueItem.getBigDecimal("itemremainrednum"), redItem.getBigDecimal("num"), sign,
                        blueItem.getBigDecimal("num")));
            }
        }
        // Status follows the new remaining amount. With a blue invoiceamount of 100, a remainder
        // of 0 gives ALL_RED, 100 gives NORMAL and 70 gives PART_RED.
        blueInvoice.set("invoicestatus", remain.signum() == 0 ? InvoiceStatus.ALL_RED
                : remain.compareTo(BigDecimalUtil.transDecimal(blueInvoice.getBigDecimal("invoiceamount"))) >= 0 ? InvoiceStatus.NORMAL
                : InvoiceStatus.PART_RED);
        // Returned unsaved; every caller must save it, as handleTGInvoiceSuccess does together
        // with the red invoice.
        return blueInvoice;
    }

    /**
     * 红票明细所冲的蓝票明细：关联的蓝票明细；未关联时同项次同商品的行，否则同商品中首个尚可红冲（退回时首个）的行
     */
    private static DynamicObject blueItemOf(DynamicObject redItem, DynamicObjectCollection blueItems, int sign) {
        // A nonzero originalinvoiceitemid means only a blue line with that id is accepted and
        // goodsname is ignored; when no line has that id, sameGoods is never set and null is
        // returned.
        long blueItemId = redItem.getLong("originalinvoiceitemid");
        DynamicObject sameGoods = null;
        for (DynamicObject blueItem : blueItems) {
            if (blueItemId != 0L) {
                if (blueItemId == blueItem.getLong("id")) {
                    return blueItem;
                }
            } else if (StringUtils.equals(blueItem.getString("goodsname"), redItem.getString("goodsname"))) {
                // Same goodsname and same seq returns at once, ahead of any earlier candidate;
                // StringUtils.equals treats two null names as equal.
                if (blueItem.getInt("seq") == redItem.getInt("seq")) {
                    return blueItem;
                }
                // Otherwise the first same-goods line is kept. When reducing, only a line with
                // itemremainredamount above zero qualifies, so a used-up line is passed over; when
                // restoring (sign below zero), any line does. Example: blue lines A seq 1 with 0
                // left and A seq 2 with 50 left; a red line A at seq 3 picks seq 2.
                if (sameGoods == null && (sign < 0 || BigDecimalUtil.transDecimal(blueItem.getBigDecimal("itemremainredamount")).signum() > 0)) {
                    sameGoods = blueItem;
                }
            }
        }
        return sameGoods;
    }

    /**
     * 剩余值加上（sign 1）或减去（sign -1）红票的负数值，不低于零，退回时不高于蓝票原值
     */
    private static BigDecimal reduce(BigDecimal remain, BigDecimal red, int sign, BigDecimal blue) {
        // Adds red × sign and floors the result at zero. For example, remain 20, red -50 and sign
        // 1 give max(-30, 0) = 0, so reddening past the remainder never leaves a negative value.
        BigDecimal left = BigDecimalUtil.transDecimal(remain).add(BigDecimalUtil.transDecimal(red).multiply(BigDecimal.valueOf(sign)))
                .max(BigDecimal.ZERO);
        // Only restores (sign below zero) are capped at the blue value's absolute size: remain 90,
        // red -30, sign -1 and blue 100 give min(120, 100) = 100.
        return sign < 0 ? left.min(BigDecimalUtil.transDecimal(blue).abs()) : left;
    }

    /**
     * 单据关联的发票都已开具成功时，单据置为已开票（validstate 2）
     */
    private void finishBills(DynamicObject invoice) {
        List<Object> billIds = new ArrayList<>(2);
        QueryServiceHelper.query("sim_bill_inv_relation", "sbillid", new QFilter("tbillid", "=", invoice.getPkValue()).toArray())
                .forEach(relation -> billIds.add(relation.getLong("sbillid")));
        List<DynamicObject> finished = new ArrayList<>(billIds.size());
        // A bill finishes only when no invoice linked to it has an issuestatus other than ok; for
        // example, a bill split into three invoices stays open until the third success is saved.
        for (Object billId : billIds) {
            List<Object> invoiceIds = new ArrayList<>(2);
            QueryServiceHelper.query("sim_bill_inv_relation", "tbillid", new QFilter("sbillid", "=", billId).toArray())
                    .forEach(relation -> invoiceIds.add(relation.getLong("tbillid")));
            boolean allIssued = !QueryServiceHelper.exists(INVOICE, new QFilter("id", "in", invoiceIds)
                    .and(new QFilter("issuestatus", "!=", IssueStatusEnum.ok.getCode())).toArray());
            if (allIssued) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
                if (bill != null) {
                    bill.set("validstate", "2");
                    finished.add(bill);
                }
            }
        }
        if (!finished.isEmpty()) {
            ImcSaveServiceHelper.update(finished);
        }
    }
}
