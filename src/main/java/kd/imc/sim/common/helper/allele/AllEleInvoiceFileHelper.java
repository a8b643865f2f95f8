/*
 * Builds the layout model for a fully digital e-invoice from an invoice record, filling only the
 * remark on FullDigitalEInvoice. createFullDigitalEInvoice collects up to three remark parts in a
 * fixed order and joins them with single spaces.
 */
package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

/**
 * 数电发票版式文件模型
 */
public class AllEleInvoiceFileHelper {

    /**
     * 由发票生成数电发票版式模型。备注栏依次为：红字发票的原蓝票号码与红字确认单编号、建筑服务信息、发票备注
     */
    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        FullDigitalEInvoice eInvoice = new FullDigitalEInvoice();
        List<String> remarks = new ArrayList<>(4);
        BigDecimal amount = invoice.getBigDecimal("invoiceamount");
        String blueInvoiceNo = invoice.getString("originalinvoiceno");
        // The red-invoice text needs a negative invoiceamount and a non-blank originalinvoiceno; a
        // missing infocode prints as empty.
        if (amount != null && amount.compareTo(BigDecimal.ZERO) < 0 && StringUtils.isNotBlank(blueInvoiceNo)) {
            remarks.add(String.format(ResManager.loadKDString("被红冲蓝字数电发票号码：%1$s 红字发票信息确认单编号：%2$s",
                    "AllEleInvoiceFileHelper_0", "imc-sim-common", new Object[0]), blueInvoiceNo,
                    StringUtils.trimToEmpty(invoice.getString("infocode"))));
        }
        // Only specialtype E03 adds the building text; a missing simpleaddress reference gives an
        // empty place name.
        if ("E03".equals(invoice.getString("specialtype"))) {
            DynamicObject address = invoice.getDynamicObject("simpleaddress");
            String addressName = address == null ? "" : address.getString("name");
            remarks.add(String.format(ResManager.loadKDString("建筑服务发生地：%1$s%2$s；建筑项目名称：%3$s",
                    "AllEleInvoiceFileHelper_1", "imc-sim-common", new Object[0]), StringUtils.trimToEmpty(addressName),
                    StringUtils.trimToEmpty(invoice.getString("detailaddress")),
                    StringUtils.trimToEmpty(invoice.getString("buildingname"))));
        }
        if (StringUtils.isNotBlank(invoice.getString("remark"))) {
            remarks.add(invoice.getString("remark"));
        }
        // With no parts the remark becomes an empty string, not null.
        eInvoice.setRemark(String.join(" ", remarks));
        return eInvoice;
    }
}
