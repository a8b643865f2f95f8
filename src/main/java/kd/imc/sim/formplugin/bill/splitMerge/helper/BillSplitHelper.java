/*
 * Splits one original bill into new invoice objects, none of them saved here. splitBill walks the
 * items in order. splitItem cuts any item whose absolute amount exceeds the rule limit into pieces
 * of exactly the limit plus a remainder. withDiscountPieces splits the following discount row in
 * the same proportion and places each share after its piece. Each piece goes into the current
 * invoice until adding it would break the line or amount limit, and then newInvoice opens another.
 * sumInvoice sets each invoice's totals at the end. Without a rule or with non-positive limits, a
 * bill with items yields one invoice and a bill with no items yields none.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单拆分为待开发票：按拆分规则（bdm_inv_split_rule_strate）的单张限额 limitamount（不含税金额）
 * 与单张明细行数 limitline 拆分，超限额的单行按金额比例拆成多行；折扣行随被折扣行（被折扣行拆分时折扣同比例拆分）
 */
public class BillSplitHelper {

    private static final Log LOG = LogFactory.getLog(BillSplitHelper.class);

    private static final String INVOICE = "sim_vatinvoice";

    public static SplitResponseDTO splitBill(SplitRequestDTO request, String jqbh) {
        DynamicObject bill = request.getBill();
        if (bill == null) {
            throw new MsgException(ResManager.loadKDString("待拆分的单据为空", "BillSplitHelper_0", "imc-sim-service", new Object[0]));
        }
        DynamicObject rule = request.getRuleObj();
        BigDecimal limitAmount = rule == null ? null : rule.getBigDecimal("limitamount");
        // A zero or negative limit is treated as no amount limit rather than splitting every line.
        if (limitAmount != null && limitAmount.signum() <= 0) {
            limitAmount = null;
        }
        // A limitline of zero or below means there is no line limit.
        int limitLine = rule == null ? 0 : rule.getInt("limitline");

        List<DynamicObject> invoices = new ArrayList<>(2);
        DynamicObject invoice = null;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection(BillMergeHelper.BILL_ITEM);
        // Set after a discounted row was split together with its discount. The original discount
        // row that follows is then skipped once rather than added a second time.
        boolean discountSplit = false;
        for (DynamicObject billItem : billItems) {
            boolean isDiscountRow = "1".equals(billItem.getString("rowtype"));
            if (isDiscountRow && discountSplit) {
                // 已随被折扣行按比例拆分
                discountSplit = false;
                continue;
            }
            // Only non-discount rows look ahead; a discount row is never treated as having a
            // discount after it.
            boolean hasDiscountRow = !isDiscountRow && nextIsDiscountRow(bill, billItem);
            // Discount rows are never cut by amount. With a null limit, splitItem returns the row
            // itself as the single piece.
            List<DynamicObject> pieces = splitItem(billItem, isDiscountRow ? null : limitAmount);
            // When the discounted row stays in one piece, its discount is not handled here. It is
            // processed as the next row on its own and lands on the same invoice.
            if (hasDiscountRow && pieces.size() > 1) {
                // The row after billItem is the discount row that nextIsDiscountRow has already
                // confirmed.
                pieces = withDiscountPieces(pieces, billItem, billItems.get(billItems.indexOf(billItem) + 1));
                discountSplit = true;
            }
            for (DynamicObject piece : pieces) {
                BigDecimal amount = BillMergeHelper.zeroIfNull(piece.getBigDecimal("amount"));
                boolean isDiscountPiece = "1".equals(piece.getString("rowtype"));
                // A discounted piece reserves one line for its discount. With limitline 8 and 7
                // lines already present, the piece starts a new invoice instead of leaving its
                // discount to overflow.
                int reserve = hasDiscountRow && !isDiscountPiece ? 1 : 0;
                // Discount pieces never open a new invoice, so each stays on the invoice of the
                // row before it. The amount test checks the absolute running sum including the new
                // piece: with limit 1000, 800 already present and a 300 piece, 1100 > 1000 starts
                // a new invoice, while exactly 1000 still fits.
                boolean full = invoice != null && !isDiscountPiece
                        && ((limitLine > 0 && invoice.getDynamicObjectCollection("items").size() + reserve >= limitLine)
                        || (limitAmount != null && invoiceAmount.add(amount).abs().compareTo(limitAmount) > 0));
                if (invoice == null || full) {
                    invoice = newInvoice(bill, jqbh);
                    invoices.add(invoice);
                    invoiceAmount = BigDecimal.ZERO;
                }
                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                DynamicObject item = items.addNew();
                DynamicObjectUtil.copyDynamicObject(piece, item);
                // seq is the position within this invoice and starts again at 1 on each new
                // invoice.
                item.set("seq", items.size());
                // Discount amounts are added as well, so a negative discount lowers the running
                // total checked for the next piece.
                invoiceAmount = invoiceAmount.add(amount);
            }
        }
        for (DynamicObject inv : invoices) {
            sumInvoice(inv);
        }
        LOG.info(String.format("splitBill, billNo:%s, 拆分发票数:%s", bill.getString("billno"), invoices.size()));
        SplitResponseDTO response = new SplitResponseDTO();
        response.setInvoices(invoices);
        return response;
    }

    /**
     * 金额超过单张限额的明细按限额拆为多行（数量、税额、价税合计按比例，最后一行取余）
     */
    private static List<DynamicObject> splitItem(DynamicObject billItem, BigDecimal limitAmount) {
        List<DynamicObject> pieces = new ArrayList<>(1);
        BigDecimal amount = BillMergeHelper.zeroIfNull(billItem.getBigDecimal("amount"));
        // The row itself, not a copy, is returned as the only piece when no limit applies or the
        // absolute amount is at most the limit.
        if (limitAmount == null || amount.abs().compareTo(limitAmount) <= 0) {
            pieces.add(billItem);
            return pieces;
        }
        BigDecimal tax = BillMergeHelper.zeroIfNull(billItem.getBigDecimal("tax"));
        BigDecimal num = billItem.getBigDecimal("num");
        BigDecimal restAmount = amount;
        BigDecimal restTax = tax;
        BigDecimal restNum = num;
        // The step carries the amount's sign, so a negative row is cut into negative pieces.
        BigDecimal step = amount.signum() < 0 ? limitAmount.negate() : limitAmount;
        // Example: amount 2500.00, tax 325.00, num 10 and limit 1000 give pieces 1000.00/130.00/4,
        // then 1000.00/130.00/4, then the remainder 500.00/65.00/2. The last piece takes what is
        // left, so the pieces add up to the original values.
        while (restAmount.signum() != 0) {
            boolean last = restAmount.abs().compareTo(limitAmount) <= 0;
            BigDecimal pieceAmount = last ? restAmount : step;
            // The ratio is computed against the original amount to 10 places. The amount is
            // non-zero here because its absolute value exceeds a positive limit. Tax is then
            // rounded to 2 places and num to 8.
            BigDecimal ratio = pieceAmount.divide(amount, 10, RoundingMode.HALF_UP);
            BigDecimal pieceTax = last ? restTax : tax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            DynamicObject piece = newPiece(billItem, pieceAmount, pieceTax);
            // A null or zero num is not split; each piece keeps the num that newPiece copied from
            // the row.
            if (num != null && num.signum() != 0) {
                BigDecimal pieceNum = last ? restNum : num.multiply(ratio).setScale(8, RoundingMode.HALF_UP);
                piece.set("num", pieceNum);
                restNum = restNum.subtract(pieceNum);
            }
            pieces.add(piece);
            restAmount = restAmount.subtract(pieceAmount);
            restTax = restTax.subtract(pieceTax);
        }
        return pieces;
    }

    /**
     * 拆成多行的被折扣行，其折扣行按各行金额比例拆分（税额同比例，最后一行取余），每行折扣紧跟其被折扣行
     */
    private static List<DynamicObject> withDiscountPieces(List<DynamicObject> pieces, DynamicObject billItem, DynamicObject discountRow) {
        BigDecimal amount = BillMergeHelper.zeroIfNull(billItem.getBigDecimal("amount"));
        BigDecimal discount = BillMergeHelper.zeroIfNull(discountRow.getBigDecimal("amount"));
        BigDecimal discountTax = BillMergeHelper.zeroIfNull(discountRow.getBigDecimal("tax"));
        BigDecimal restAmount = discount;
        BigDecimal restTax = discountTax;
        List<DynamicObject> result = new ArrayList<>(pieces.size() * 2);
        // Example: a 2500.00 row split 1000/1000/500 with a discount of -250.00 and tax -32.50
        // gives ratios 0.4, 0.4 and 0.2. The discount shares are -100.00/-13.00, -100.00/-13.00
        // and the remainder -50.00/-6.50.
        for (int i = 0; i < pieces.size(); i++) {
            boolean last = i == pieces.size() - 1;
            BigDecimal ratio = BillMergeHelper.zeroIfNull(pieces.get(i).getBigDecimal("amount")).divide(amount, 10, RoundingMode.HALF_UP);
            BigDecimal pieceAmount = last ? restAmount : discount.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            BigDecimal pieceTax = last ? restTax : discountTax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            DynamicObject piece = newPiece(discountRow, pieceAmount, pieceTax);
            // Each piece is followed directly by its discount share, which keeps the discount
            // beside the row it reduces when lines are packed into invoices.
            result.add(pieces.get(i));
            result.add(piece);
            restAmount = restAmount.subtract(pieceAmount);
            restTax = restTax.subtract(pieceTax);
        }
        return result;
    }

    /**
     * 按明细复制出一行拆分行，金额、税额（及价税合计）取给定值
     */
    private static DynamicObject newPiece(DynamicObject row, BigDecimal amount, BigDecimal tax) {
        // The row is taken from the item collection of a throwaway invoice object, giving it the
        // invoice item type, and the source row is then copied into it.
        DynamicObject piece = BusinessDataServiceHelper.newDynamicObject(INVOICE).getDynamicObjectCollection("items").addNew();
        DynamicObjectUtil.copyDynamicObject(row, piece);
        piece.set("amount", amount);
        piece.set("tax", tax);
        // taxamount is set only where the item type has that field, always as amount plus tax,
        // e.g. 1000.00 + 130.00 = 1130.00.
        if (DynamicObjectUtil.checkDynamicObjectHasField(piece, "taxamount")) {
            piece.set("taxamount", amount.add(tax));
        }
        return piece;
    }

    private static boolean nextIsDiscountRow(DynamicObject bill, DynamicObject billItem) {
        DynamicObjectCollection billItems = bill.getDynamicObjectCollection(BillMergeHelper.BILL_ITEM);
        int next = billItems.indexOf(billItem) + 1;
        // next > 0 fails only when indexOf returns -1. The last row never has a following
        // discount.
        return next > 0 && next < billItems.size() && "1".equals(billItems.get(next).getString("rowtype"));
    }

    private static DynamicObject newInvoice(DynamicObject bill, String jqbh) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(INVOICE);
        DynamicObjectUtil.copyDynamicObject(bill, invoice, false, false, true);
        // Every invoice split from one bill carries that bill's number.
        invoice.set("billno", bill.getString("billno"));
        // 负数单据的原蓝票
        invoice.set("originalinvoicecode", bill.getString("blueinvoicecode"));
        invoice.set("originalinvoiceno", bill.getString("blueinvoiceno"));
        if (StringUtils.isNotBlank(jqbh)) {
            invoice.set("jqbh", jqbh);
        }
        // The code and number are blanked even if the header copy brought values over, and
        // createtime is set to the moment of the split.
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("createtime", new Date());
        return invoice;
    }

    private static void sumInvoice(DynamicObject invoice) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            amount = amount.add(BillMergeHelper.zeroIfNull(item.getBigDecimal("amount")));
            tax = tax.add(BillMergeHelper.zeroIfNull(item.getBigDecimal("tax")));
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
    }
}
