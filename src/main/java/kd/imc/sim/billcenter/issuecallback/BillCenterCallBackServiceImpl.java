/*
 * Sends an issued invoice's result back, by hand, to the front-end system the invoice came from.
 * Given only a bill number, callbackToSystem loads every sim_vatinvoice row with that billno and
 * calls itself once for each non-empty invoice number. Given an invoice number, it loads the full
 * invoice, copies its fields into an InvoiceVo and hands both to
 * ExternalSystemDataHandler.dealUpdateOpenInvoiceStatus, which sends the callback and logs it.
 */
package kd.imc.sim.billcenter.issuecallback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 手工将发票的开具结果回传给账单来源的前置系统
 */
public class BillCenterCallBackServiceImpl {

    private static final Log LOG = LogFactory.getLog(BillCenterCallBackServiceImpl.class);

    /**
     * @param billNo    订单编号（为空时取发票上的单据编号）
     * @param invoiceNo 发票号码（为空时回传订单编号下的每张发票）
     * @param pushType  推送类型，作为回调类型放在备注中
     */
    public void callbackToSystem(String billNo, String invoiceNo, String pushType) {
        // There are three cases: an invoice number is given, only a bill number is given (one call
        // per invoice), or neither is given (log and stop).
        if (StringUtils.isEmpty(invoiceNo)) {
            if (StringUtils.isNotEmpty(billNo)) {
                // Only the invoiceno field is loaded here, because each recursive call loads the
                // full invoice again by its number.
                for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice", "invoiceno",
                        new QFilter("billno", "=", billNo).toArray())) {
                    if (StringUtils.isNotEmpty(invoice.getString("invoiceno"))) {
                        // The recursive call always carries a non-empty invoice number, so it goes
                        // straight to the single-invoice branch and cannot recurse further.
                        callbackToSystem(billNo, invoice.getString("invoiceno"), pushType);
                    }
                }
                return;
            }
            LOG.info("callbackToSystem, 发票号码为空，不回传");
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                new QFilter("invoiceno", "=", invoiceNo).toArray());
        if (invoice == null) {
            LOG.info("callbackToSystem, 未找到发票:" + invoiceNo);
            return;
        }
        String systemCode = invoice.getString("systemsource");
        // An explicit bill number wins over the one stored on the invoice: billNo "B1" is sent
        // even if the invoice holds "B2".
        String realBillNo = StringUtils.isEmpty(billNo) ? invoice.getString("billno") : billNo;
        InvoiceVo invoiceVo = new InvoiceVo();
        invoiceVo.setSystemSource(systemCode);
        invoiceVo.setBillNo(realBillNo);
        invoiceVo.setInvoiceNum(invoiceNo);
        invoiceVo.setInvoiceCode(invoice.getString("invoicecode"));
        invoiceVo.setInvoiceType(invoice.getString("invoicetype"));
        invoiceVo.setIncludeTaxAmount(invoice.getBigDecimal("totalamount"));
        invoiceVo.setRemark(pushType);
        invoiceVo.setBuyerTaxpayerId(invoice.getString("buyertaxno"));
        invoiceVo.setBuyerName(invoice.getString("buyername"));
        invoiceVo.setInvoiceDate(invoice.getDate("issuetime"));
        // The callback outcome is not checked here; dealUpdateOpenInvoiceStatus only records it,
        // so the completion line below is logged whatever the front-end system answered.
        new ExternalSystemDataHandler().dealUpdateOpenInvoiceStatus(invoice, invoiceVo);
        LOG.info(String.format("callbackToSystem, billNo:%s, invoiceNo:%s, pushType:%s 回传完成", realBillNo, invoiceNo, pushType));
    }
}
