/*
 * Turns full-face invoice data returned by the issuing channel into new, unsaved sim_vatinvoice
 * objects and persists a synced batch. transRpaObj copies the header fields, converts status and
 * type codes through transInvoiceStatus and transInvoiceType, parses amounts with toDecimal and
 * builds one item row per channel detail. afterCommonBatchSync then saves the new invoices before
 * updating the existing ones. No state is kept between calls.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 从开票通道同步的数电发票落地为发票（sim_vatinvoice）
 */
public class InvoiceSyncControl {

    private static final Log LOG = LogFactory.getLog(InvoiceSyncControl.class);

    /**
     * 通道发票状态转为发票状态：01 正常，02 作废，03 全额红冲，04 部分红冲
     */
    public static String transInvoiceStatus(String channelStatus) {
        // Any code other than 02, 03 and 04, including null and 01, falls through to normal.
        if ("02".equals(channelStatus)) {
            return InvoiceStatus.INVALID;
        } else if ("03".equals(channelStatus)) {
            return InvoiceStatus.ALL_RED;
        } else if ("04".equals(channelStatus)) {
            return InvoiceStatus.PART_RED;
        }
        return InvoiceStatus.NORMAL;
    }

    /**
     * 通道返回的全票面信息转为一张新的发票（未保存）
     */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO response) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("orgid", orgId);
        invoice.set("invoicetype", transInvoiceType(response.getInvoiceType()));
        // A missing invoice code is stored as an empty string rather than null.
        invoice.set("invoicecode", StringUtils.trimToEmpty(response.getInvoiceCode()));
        invoice.set("invoiceno", response.getInvoiceNo());
        invoice.set("issuetime", DateUtils.handleDate(response.getInvoiceDate()));
        invoice.set("invoicestatus", transInvoiceStatus(response.getInvoiceStatus()));
        invoice.set("salertaxno", response.getSalerTaxNo());
        invoice.set("salername", response.getSalerName());
        invoice.set("buyertaxno", response.getBuyerTaxNo());
        invoice.set("buyername", response.getBuyerName());
        invoice.set("buyeraddr", response.getBuyerAddressPhone());
        invoice.set("buyerbank", response.getBuyerAccount());
        invoice.set("checkcode", response.getCheckCode());
        invoice.set("remark", response.getRemark());
        invoice.set("drawer", response.getDrawer());
        invoice.set("payee", response.getPayee());
        invoice.set("reviewer", response.getReviewer());
        // Blank channel amounts become zero, so the sums and the remaining red amount below never
        // hold null.
        BigDecimal invoiceAmount = toDecimal(response.getInvoiceAmount());
        invoice.set("invoiceamount", invoiceAmount);
        invoice.set("totaltax", toDecimal(response.getTotalTaxAmount()));
        invoice.set("totalamount", toDecimal(response.getTotalAmount()));
        // Only a normal invoice keeps its full amount as the amount still open for red offset;
        // voided or red-offset ones start at zero. For example, status 01 with amount 100.00 gives
        // 100.00, while status 03 gives 0.
        invoice.set("remainredamount", InvoiceStatus.NORMAL.equals(invoice.getString("invoicestatus")) ? invoiceAmount : BigDecimal.ZERO);
        invoice.set("createtime", new Date());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        if (response.getItems() != null) {
            for (AllEleFullInvoiceItemDTO itemDTO : response.getItems()) {
                DynamicObject item = items.addNew();
                // addNew has already appended the row when size is read, so seq runs 1, 2, 3 in
                // channel order.
                item.set("seq", items.size());
                item.set("rowtype", "0");
                item.set("goodscode", itemDTO.getGoodsCode());
                item.set("goodsname", itemDTO.getGoodsName());
                item.set("specification", itemDTO.getSpecModel());
                item.set("unit", itemDTO.getUnit());
                // Quantity and unit price stay null when blank, unlike amount, tax rate and tax,
                // which default to zero.
                item.set("num", toDecimalOrNull(itemDTO.getNum()));
                item.set("unitprice", toDecimalOrNull(itemDTO.getUnitPrice()));
                BigDecimal amount = toDecimal(itemDTO.getDetailAmount());
                BigDecimal tax = toDecimal(itemDTO.getTaxAmount());
                item.set("amount", amount);
                item.set("taxrate", toDecimal(itemDTO.getTaxRate()));
                item.set("tax", tax);
                // The tax-inclusive amount is derived rather than read from the channel: amount
                // 100.00 plus tax 13.00 gives 113.00.
                item.set("taxamount", amount.add(tax));
                // Each row starts with its whole amount and quantity available for red offset.
                item.set("itemremainredamount", amount);
                item.set("itemremainrednum", item.get("num"));
            }
        }
        return invoice;
    }

    /**
     * 保存同步新增的发票并更新已有发票
     */
    public static void afterCommonBatchSync(List<DynamicObject> newInvoiceList, List<DynamicObject> updateList) {
        // A null or empty list is skipped; new invoices are saved before existing ones are
        // updated.
        if (newInvoiceList != null && !newInvoiceList.isEmpty()) {
            ImcSaveServiceHelper.save(newInvoiceList);
        }
        if (updateList != null && !updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList);
        }
        LOG.info(String.format("afterCommonBatchSync, 新增:%s, 更新:%s", newInvoiceList == null ? 0 : newInvoiceList.size(),
                updateList == null ? 0 : updateList.size()));
    }

    /**
     * 通道发票种类转为票种代码：税局代码（81、82 等），全票面查询的 26 数电普票、27 数电专票；未知的原样返回
     */
    public static String transInvoiceType(String channelType) {
        // Codes 26 and 27 are checked first. Any other code is compared against each type's lqpt
        // code, and an unmatched code, null included, is returned unchanged.
        if ("26".equals(channelType)) {
            return InvoiceType.ALL_E_NORMAL.getTypeCode();
        } else if ("27".equals(channelType)) {
            return InvoiceType.ALL_E_SPECIAL.getTypeCode();
        }
        for (InvoiceType type : InvoiceType.values()) {
            if (StringUtils.isNotEmpty(channelType) && channelType.equals(type.getLqptCode())) {
                return type.getTypeCode();
            }
        }
        return channelType;
    }

    private static BigDecimal toDecimal(String value) {
        BigDecimal decimal = toDecimalOrNull(value);
        return decimal == null ? BigDecimal.ZERO : decimal;
    }

    private static BigDecimal toDecimalOrNull(String value) {
        // The value is trimmed before parsing; a non-numeric string throws NumberFormatException
        // to the caller.
        return StringUtils.isBlank(value) ? null : new BigDecimal(value.trim());
    }
}
