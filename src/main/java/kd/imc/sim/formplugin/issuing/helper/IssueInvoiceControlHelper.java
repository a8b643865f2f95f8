/*
 * Turns invoicing request bills (sim_original_bill) into waiting invoices and submits them for
 * issuing. issueInvoice first drops bills that are finished or already linked to an invoice. It
 * fills in missing seller and tax data through completeBill, merges the bills with BillMergeHelper
 * and splits each merged bill by its split rule with BillSplitHelper. It then saves the invoices,
 * saves the bill-invoice relations, marks the bills as in progress and sends the invoices to the
 * queue. The relations are built only after the invoices are saved and reference each invoice's
 * primary key and billno. The queue receives invoices only after all three saves.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单开票：合并、按拆分规则拆为待开发票，保存发票及单据发票关系，提交开票队列
 */
public class IssueInvoiceControlHelper {

    private static final Log LOG = LogFactory.getLog(IssueInvoiceControlHelper.class);

    public static List<DynamicObject> issueInvoice(DynamicObject[] bills, int issueType, boolean isMergeBill,
            boolean isMergeBillDetail) {
        // Passes a null issue source, so issuesource is left as the split produced it.
        return issueInvoice(bills, issueType, isMergeBill, isMergeBillDetail, null);
    }

    /**
     * @param bills             开票申请单
     * @param issueType         开具方式（不是发票的蓝/红类型：负数单据开出红票，其余为蓝票）
     * @param isMergeBill       是否合并单据
     * @param isMergeBillDetail 是否合并明细
     * @param issueSource       开票来源（如 IMAC），记入发票的 issuesource
     * @return 提交开具的发票
     */
    public static List<DynamicObject> issueInvoice(DynamicObject[] bills, int issueType, boolean isMergeBill,
            boolean isMergeBillDetail, String issueSource) {
        if (bills == null || bills.length == 0) {
            // Returns an immutable empty list for null or empty input and when every bill is
            // skipped.
            return Collections.emptyList();
        }
        List<DynamicObject> issueBills = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // 已开票完成或已生成待开发票的单据不再重复开具
            if ("2".equals(bill.getString("validstate"))
                    || QueryServiceHelper.exists("sim_bill_inv_relation", new QFilter("sbillid", "=", bill.getPkValue()).toArray())) {
                LOG.info("issueInvoice, 单据已开票，跳过:" + bill.getString("billno"));
                continue;
            }
            // completeBill changes the bill in place before merging, so the merge sees the
            // filled-in seller, tax rate and amount fields.
            completeBill(bill);
            issueBills.add(bill);
        }
        if (issueBills.isEmpty()) {
            return Collections.emptyList();
        }
        MergeRequestDTO request = new MergeRequestDTO.Builder()
                .bills(issueBills.toArray(new DynamicObject[0]))
                .mergeBill(isMergeBill)
                .mergeBillDetail(isMergeBillDetail)
                .setJqbh(null)
                .build();
        MergeResponseDTO mergeResponse = new BillMergeHelper().mergeBill(request);
        // Maps each merged bill number to the source bill ids behind it; the split uses it, and so
        // do the relation rows built after saving.
        Map<String, List<Long>> billNoMap = mergeResponse.getBillNoMap();

        List<DynamicObject> invoices = new ArrayList<>(issueBills.size());
        List<String> mergeBillNos = new ArrayList<>(issueBills.size());
        for (DynamicObject mergeBill : mergeResponse.getBills()) {
            SplitRequestDTO splitRequest = new SplitRequestDTO();
            splitRequest.setBill(mergeBill);
            splitRequest.setRuleObj(loadSplitRule(mergeBill.getString("splitrule")));
            splitRequest.setBillNoMap(billNoMap);
            List<DynamicObject> splitInvoices = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh")).getInvoices();
            for (DynamicObject invoice : splitInvoices) {
                // Each split invoice gets a fresh order number, the key the channel result query
                // uses.
                invoice.set("orderno", UUID.next());
                invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
                // The sign of invoiceamount decides the type: -50.00 gives a red invoice, while
                // zero or a positive amount gives a blue one.
                invoice.set("issuetype", invoice.getBigDecimal("invoiceamount").signum() < 0 ? IssueType.RED_INVOICE.getTypeCode()
                        : IssueType.BLUE_INVOICE.getTypeCode());
                if (StringUtils.isNotBlank(issueSource)) {
                    invoice.set("issuesource", issueSource);
                }
                invoices.add(invoice);
                // mergeBillNos stays parallel to invoices, one merged bill number per invoice at
                // the same index, for the relation loop below.
                mergeBillNos.add(mergeBill.getString("billno"));
            }
        }
        if (invoices.isEmpty()) {
            // Thrown before any invoice, relation or bill state is saved by this method.
            throw new MsgException(ResManager.loadKDString("单据没有可开票的明细", "IssueInvoiceControlHelper_0", "imc-sim-service", new Object[0]));
        }
        ImcSaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));

        List<DynamicObject> relations = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            DynamicObject invoice = invoices.get(i);
            // Every invoice from a merged bill is linked to every source bill in it: bills A and B
            // merged and split into two invoices yield four relation rows.
            for (Long billId : billNoMap.get(mergeBillNos.get(i))) {
                DynamicObject bill = findBill(issueBills, billId);
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", billId);
                // sbillno stays null when the id is not among the bills being issued.
                relation.set("sbillno", bill == null ? null : bill.getString("billno"));
                relation.set("stable", "sim_original_bill");
                relation.set("tbillid", invoice.getPkValue());
                relation.set("tbillno", invoice.getString("billno"));
                relation.set("ttable", "sim_vatinvoice");
                relations.add(relation);
            }
        }
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));

        // 单据进入开票中
        for (DynamicObject bill : issueBills) {
            // State 1 marks the bill as in progress; together with the relation rows, this makes a
            // later call skip these bills.
            bill.set("validstate", "1");
        }
        ImcSaveServiceHelper.update(issueBills);

        // Invoices reach the queue only after invoices, relations and bill states are all saved.
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        LOG.info(String.format("issueInvoice, 单据数:%s, 提交发票数:%s", issueBills.size(), invoices.size()));
        return invoices;
    }

    /**
     * 补全下推生成的单据（账单中心 pushandsave 只带含税金额与商品编码）：销方取单据组织的纳税主体，
     * 明细按商品编码（其次名称）匹配的开票项补税收分类编码、税率、规格、单位，再由含税金额拆出金额与税额
     */
    private static void completeBill(DynamicObject bill) {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
        // Seller data is taken from the organisation's tax subject only when the bill has no
        // seller tax number.
        if (StringUtils.isBlank(bill.getString("salertaxno"))) {
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
            bill.set("salertaxno", saleInfo.getSaleTaxNo());
            bill.set("salername", saleInfo.getSaleName());
            bill.set("saleraddr", saleInfo.getSaleAddrAndPhone());
            bill.set("salerbank", saleInfo.getSaleBankAndBankAcc());
            IssueInvoiceService.updateTaxOrg(bill);
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        // If every item already has a tax rate, the method returns here and the header amounts are
        // not recomputed.
        if (items.stream().noneMatch(item -> StringUtils.isBlank(item.getString("taxrate")))) {
            return;
        }
        Set<String> codes = new HashSet<>(items.size());
        Set<String> names = new HashSet<>(items.size());
        // Codes and names of all items are collected, so the goods lookups run once per bill for
        // the bill's organisation, one keyed by number and one by name.
        items.forEach(item -> { codes.add(item.getString("goodscode")); names.add(item.getString("goodsname")); });
        Map<String, DynamicObject> codeMap = GoodsInfoCacheHelper.getGoodsInfo("number", orgId, codes);
        Map<String, DynamicObject> nameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, names);
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                BillDetailVo detail = new BillDetailVo();
                detail.setGoodsCode(item.getString("goodscode"));
                detail.setGoodsName(item.getString("goodsname"));
                detail.setSpecification(item.getString("specification"));
                detail.setUnits(item.getString("unit"));
                MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, nameMap, codeMap, true, false);
                // An item still without a tax rate after matching stops issuing, with the bill
                // number and the item seq in the message.
                if (StringUtils.isBlank(detail.getTaxRate())) {
                    throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), String.format(ResManager.loadKDString(
                            "单据编号[%1$s]第%2$s行明细未匹配到开票项：%3$s", "IssueInvoiceControlHelper_1", "imc-sim-service", new Object[0]),
                            bill.getString("billno"), item.getInt("seq"), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg()));
                }
                // The goods code is replaced by the revenue code of the matched goods item.
                item.set("goodscode", detail.getRevenueCode());
                item.set("taxrate", detail.getTaxRate());
                item.set("specification", detail.getSpecification());
                item.set("unit", detail.getUnits());
                BigDecimal taxAmount = item.getBigDecimal("taxamount");
                // Amount and tax are split out only when the amount is missing or zero and a
                // tax-inclusive amount exists; amount is the inclusive amount minus the computed
                // tax, so 113.00 with a tax of 13.00 leaves 100.00.
                if (MathUtils.isNullOrZero(item.getBigDecimal("amount")) && taxAmount != null) {
                    item.set("tax", TaxCalcUtil.calTax(taxAmount, null, detail.getTaxRate(), true));
                    item.set("amount", taxAmount.subtract(item.getBigDecimal("tax")));
                }
            }
            // Totals run over all items, including those that already had a rate.
            amount = amount.add(BigDecimalUtil.transDecimal(item.getBigDecimal("amount")));
            tax = tax.add(BigDecimalUtil.transDecimal(item.getBigDecimal("tax")));
        }
        bill.set("invoiceamount", amount);
        bill.set("totaltax", tax);
        // The surplus amounts start equal to the freshly computed totals.
        bill.set("surplusamount", amount);
        bill.set("surplustax", tax);
    }

    private static DynamicObject loadSplitRule(String splitRule) {
        // A blank rule number passes a null rule object to the split.
        if (StringUtils.isBlank(splitRule)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_inv_split_rule_strate",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true),
                new QFilter("number", "=", splitRule).toArray());
    }

    private static DynamicObject findBill(List<DynamicObject> bills, Long billId) {
        for (DynamicObject bill : bills) {
            // A linear search; a null id never matches.
            if (billId != null && billId.equals(bill.getPkValue())) {
                return bill;
            }
        }
        return null;
    }
}
