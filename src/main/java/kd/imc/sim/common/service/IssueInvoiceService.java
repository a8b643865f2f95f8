/*
 * Shared invoice-issuing helpers. setBlueInvoiceRemainRedAmount fills per-row and header red-flush
 * limits, reading the sales discount ratio through getDiscountRate. doRedVehicleInvoice builds a
 * negative-amount request for a tax device component and posts it.
 * handleVehicleInvoiceIssueResponse maps a result to an issue status and saves the invoice.
 * updateBaseInvoiceType and updateTaxOrg set derived fields. Only
 * handleVehicleInvoiceIssueResponse saves; the other methods change the passed object in memory
 * and leave persisting to the caller.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;

/**
 * 开票公共处理：蓝票剩余可红冲金额、机动车发票开具与红冲结果、税务组织、发票基础类型
 */
public class IssueInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceService.class);
    /**
     * Sent as the czlx operation type in the device request built by doRedVehicleInvoice.
     */
    private static final String CZLX_ISSUE = "2";

    /**
     * 销售折让可红冲比例（开票配置 red_config / discount_rate，未配置为 1）
     */
    public static BigDecimal getDiscountRate() {
        // The value is trimmed before parsing, so " 0.8 " gives 0.8. A blank or non-numeric value
        // falls back to 1. No range check is made, so any parsable number is returned as is.
        String value = ImcConfigUtil.getValue("red_config", "discount_rate");
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ONE;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.error("销售折让比例配置有误:" + value, e);
            return BigDecimal.ONE;
        }
    }

    /**
     * 按明细初始化蓝票剩余可红冲金额、税额、数量、红冲单价与剩余可折让金额（被折扣行并入其后的折扣行），
     * 合计到表头 remainredamount、canredtaxamount。红票（金额不为正）不处理。
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
        // A null, zero or negative invoice amount returns before any row is touched, so such
        // invoices keep whatever limits they already hold.
        if (invoiceAmount == null || invoiceAmount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        BigDecimal discountRate = getDiscountRate();
        BigDecimal totalRemain = BigDecimal.ZERO;
        BigDecimal totalRemainTax = BigDecimal.ZERO;
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Rows of type 1 get zero limits because their amount and tax are folded into the row
            // before them. A type 1 row with no type 2 row before it is zeroed just the same.
            if ("1".equals(item.getString("rowtype"))) {
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
                item.set("itemremainrednum", BigDecimal.ZERO);
                item.set("remaindiscountamount", BigDecimal.ZERO);
                continue;
            }
            BigDecimal amount = nvl(item.getBigDecimal("amount"));
            BigDecimal tax = nvl(item.getBigDecimal("tax"));
            BigDecimal discounted = BigDecimal.ZERO;
            // A row is treated as discounted only when it is type 2 and the next row is type 1.
            // The last-index check keeps items.get(i + 1) in range.
            boolean beDiscount = "2".equals(item.getString("rowtype")) && i != items.size() - 1
                    && "1".equals(items.get(i + 1).getString("rowtype"));
            if (beDiscount) {
                DynamicObject discountItem = items.get(i + 1);
                discounted = nvl(discountItem.getBigDecimal("amount"));
                tax = tax.add(nvl(discountItem.getBigDecimal("tax")));
            }
            // Example: a row with amount 100 and tax 13, followed by a discount row with amount
            // -10 and tax -1.3, gives remainAmount 90.00 and remaining tax 11.70.
            BigDecimal remainAmount = amount.add(discounted).setScale(2, RoundingMode.HALF_UP);
            BigDecimal num = nvl(item.getBigDecimal("num"));
            item.set("itemremainredamount", remainAmount);
            item.set("itemremainredtax", tax.setScale(2, RoundingMode.HALF_UP));
            item.set("itemremainrednum", num);
            // With the example above and num 3, redprice is 90 / 3 = 30 at scale 13. A zero
            // quantity gives 0 instead of dividing. Rows that are not discounted keep their unit
            // price.
            if (beDiscount && num.compareTo(BigDecimal.ZERO) != 0) {
                item.set("redprice", remainAmount.divide(num, 13, RoundingMode.HALF_UP));
            } else if (beDiscount) {
                item.set("redprice", BigDecimal.ZERO);
            } else {
                item.set("redprice", item.get("unitprice"));
            }
            item.set("discountedamount", discounted.abs());
            // With rate 1 the remainder is amount minus the discount, for example 100 - 10 = 90.
            // With rate 0.5 it is 100 * 0.5 - 10 = 40.00. The discount is taken as an absolute
            // value, so its stored sign does not matter.
            item.set("remaindiscountamount", discountRate.compareTo(BigDecimal.ONE) == 0
                    ? amount.subtract(discounted.abs())
                    : amount.multiply(discountRate).subtract(discounted.abs()).setScale(2, RoundingMode.HALF_UP));
            totalRemain = totalRemain.add(remainAmount);
            totalRemainTax = totalRemainTax.add(tax.setScale(2, RoundingMode.HALF_UP));
        }
        // Header totals are sums of the already-rounded row values, so remainredamount always
        // equals the sum of itemremainredamount.
        invoice.set("remainredamount", totalRemain);
        invoice.set("canredtaxamount", totalRemainTax);
    }

    /**
     * 税控机动车发票红冲：经税控设备组件开具负数发票（操作类型 2），返回设备应答（errcode、description、sjd）
     */
    public static JSONObject doRedVehicleInvoice(DynamicObject vehicle) {
        JSONObject sjd = new JSONObject();
        sjd.put("kpzl", InvoiceType.getTypeCodeHx(vehicle.getString("invoicetype")));
        sjd.put("kplx", "1");
        sjd.put("yfpdm", vehicle.getString("invoicecode"));
        sjd.put("yfphm", vehicle.getString("invoiceno"));
        sjd.put("xhfmc", vehicle.getString("salername"));
        sjd.put("xhfsbh", vehicle.getString("salertaxno"));
        sjd.put("ghfmc", vehicle.getString("buyername"));
        sjd.put("ghfsbh", vehicle.getString("buyertaxno"));
        // negate forces a negative sign whatever the stored sign is, so 100 and -100 both become
        // -100. A null amount becomes 0.
        sjd.put("jshj", negate(vehicle.getBigDecimal("totalamount")));
        sjd.put("hjje", negate(vehicle.getBigDecimal("invoiceamount")));
        sjd.put("hjse", negate(vehicle.getBigDecimal("totaltax")));
        sjd.put("sl", vehicle.getString("taxrate"));
        JSONObject request = new JSONObject();
        request.put("czlx", CZLX_ISSUE);
        request.put("sjd", sjd);
        // The component endpoint is chosen by the record's jqbh value.
        String remoteUrl = ComponentServiceHelper.getComponentRequestUrl(vehicle.getString("jqbh"));
        JSONObject response = ComponentServiceHelper.doPost(remoteUrl, request.toJSONString());
        LOGGER.info(String.format("机动车发票红冲，原发票代码:%s，号码:%s，结果:%s", vehicle.getString("invoicecode"),
                vehicle.getString("invoiceno"), response == null ? null : response.getString("errcode")));
        return response;
    }

    /**
     * 机动车发票开具结果回写：成功为开具成功，其余为已提交（待查询结果）
     */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject invoice) {
        // A null response or any code other than success sets the submit status. invoicestatus is
        // filled only when blank, so an existing status is kept.
        if (response != null && ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
            if (StringUtils.isBlank(invoice.getString("invoicestatus"))) {
                invoice.set("invoicestatus", InvoiceStatus.NORMAL);
            }
        } else {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
        }
        ImcSaveServiceHelper.save(new DynamicObject[]{invoice});
    }

    /**
     * 发票基础类型：专票 1、普票 2、机动车 3、其他 9
     */
    public static void updateBaseInvoiceType(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        String baseType;
        // The checks run in order and the first match wins. A type that is none of the three gets
        // 9.
        if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
            baseType = "1";
        } else if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            baseType = "2";
        } else if (InvoiceUtils.isVehicleInvoice(invoiceType)) {
            baseType = "3";
        } else {
            baseType = "9";
        }
        invoice.set("baseinvoicetype", baseType);
    }

    /**
     * 按销方税号设置税务组织，税号找不到组织时取业务组织
     */
    public static void updateTaxOrg(DynamicObject bill) {
        Long taxOrgId = RedInfoHelper.getTaxOrgId(bill.getString("salertaxno"));
        // If the tax number maps to no organization, the fallback accepts orgid as a referenced
        // object, a raw id, or null (giving 0). A non-numeric raw value throws
        // NumberFormatException.
        if (taxOrgId == null || taxOrgId == 0L) {
            Object org = bill.get("orgid");
            taxOrgId = org instanceof DynamicObject ? ((DynamicObject) org).getLong("id")
                    : org == null ? 0L : Long.valueOf(String.valueOf(org));
        }
        bill.set("taxorg", taxOrgId);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static BigDecimal negate(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value.abs().negate();
    }
}
