/*
 * Asks the issuing channel, by order number, whether waiting invoices whose issuing failed were in
 * fact issued there. Both public methods rely on queryIssued, which sends one result query per
 * invoice. checkAllEInvoiceIssue stops with an error at the first invoice the channel reports as
 * issued; otherwise it returns id, orderno and billno for each invoice so they can be resubmitted.
 * getIssuedInvoiceList instead collects the channel records of the issued ones. A missing or
 * unsuccessful channel response throws in both paths, so neither method returns a partial result.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * 待开发票（数电）开具前后的校验：向开票通道查询开票失败的待开发票是否实际已开具
 */
public class WaitInvoiceControl {

    private static final Log LOG = LogFactory.getLog(WaitInvoiceControl.class);

    /** 校验数电待开发票需要读取的字段 */
    public static final String checkAllEIssueField = String.join(",", "id", "billno", "orderno", "orgid", "systemsource",
            "issuestatus", "invoicestatus", "invoicetype", "salertaxno", "buyertaxno", "buyername", "invoicecode", "invoiceno",
            "totalamount", "account", "jqbh");

    /**
     * 返回可以重新提交开具的待开发票（通道上未开具的）；通道上已开具的抛出异常
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices) {
        JSONArray canIssue = new JSONArray();
        for (DynamicObject invoice : invoices) {
            // The first issued invoice aborts the whole call, so a batch containing any issued
            // invoice yields no list, even though earlier invoices have already been queried.
            JSONObject issued = queryIssued(invoice);
            if (issued != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号%1$s已在税局开具发票，发票号码%2$s，请勿重复开具",
                        "WaitInvoiceControl_0", "imc-sim-service", new Object[0]), invoice.getString("orderno"), issued.getString("fphm")));
            }
            JSONObject item = new JSONObject();
            item.put("id", invoice.getPkValue());
            item.put("orderno", invoice.getString("orderno"));
            item.put("billno", invoice.getString("billno"));
            canIssue.add(item);
        }
        return canIssue;
    }

    /**
     * 查询开票失败的待开发票在通道上已开具的发票（fplsh 流水号，fpdm 发票代码，fphm 发票号码）
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        // Stays empty when nothing was issued; the capacity of 1 only sizes the backing array.
        List<JSONObject> issuedList = new ArrayList<>(1);
        for (DynamicObject invoice : invoices) {
            JSONObject issued = queryIssued(invoice);
            if (issued != null) {
                issuedList.add(issued);
            }
        }
        return issuedList;
    }

    private JSONObject queryIssued(DynamicObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.ISSUE_RESULT_QUERY.getRequestPath());
        request.put("salerTaxNo", taxNo);
        request.put("orderNo", invoice.getString("orderno"));
        // The seller tax number serves both as the routing argument of doPost and as a field of
        // the request body.
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // A null response and an unsuccessful one are both fatal; for a null response the reason
        // part of the message is left empty.
        if (response == null || !response.getSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("查询流水号%1$s的开票结果失败：%2$s", "WaitInvoiceControl_1",
                    "imc-sim-service", new Object[0]), invoice.getString("orderno"), response == null ? "" : response.getDescription()));
        }
        JSONObject data = response.getData();
        // A result counts as issued only when it carries an invoice number fphm; null data, an
        // empty object or data without fphm mean not issued and give null.
        if (data == null || data.isEmpty() || data.getString("fphm") == null) {
            return null;
        }
        LOG.info("queryIssued, 通道已开具:" + data);
        return data;
    }
}
