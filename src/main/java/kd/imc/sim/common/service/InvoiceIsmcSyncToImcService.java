/*
 * Marks invoices as uploaded once their files reach the remote store. For each order number it
 * loads the matching sim_vatinvoice record and checks sim_vatinvoice_file for a row with
 * remotefilestatus 1. On a hit it sets ofdstatus and uploadismcstatus to 1. Changed invoices are
 * gathered, written in one batch at the end, and their count is returned.
 */
package kd.imc.sim.common.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 收票中心（ISMC）已归档发票的状态同步回开票：按订单号查发票文件记录，远端文件已上传的发票置为已上传、版式文件已生成
 */
public class InvoiceIsmcSyncToImcService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceIsmcSyncToImcService.class);

    /**
     * @param orderNos 每项含 orderno
     * @param extParams 附加参数，可为空
     * @return 同步成功的发票张数
     */
    public static int executeSyncIsmcInvoice(List<JSONObject> orderNos, Map<String, Object> extParams) {
        if (orderNos == null || orderNos.isEmpty()) {
            return 0;
        }
        List<DynamicObject> updates = new ArrayList<>(orderNos.size());
        for (JSONObject json : orderNos) {
            // A null list element throws NullPointerException here. Blank order numbers are
            // skipped but still counted in the logged request total.
            String orderNo = json.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                continue;
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    "id,orderno,invoiceno,ofdstatus,uploadismcstatus", new QFilter("orderno", "=", orderNo).toArray());
            if (invoice == null) {
                LOGGER.info("ISMC同步：未找到订单号对应的发票 " + orderNo);
                continue;
            }
            boolean uploaded = QueryServiceHelper.exists("sim_vatinvoice_file",
                    new QFilter("orderno", "=", orderNo).and("remotefilestatus", "=", "1").toArray());
            // Invoices without an uploaded file are left untouched, so these statuses are only
            // ever set to 1 here, never cleared.
            if (uploaded) {
                invoice.set("ofdstatus", "1");
                invoice.set("uploadismcstatus", "1");
                updates.add(invoice);
            }
        }
        if (!updates.isEmpty()) {
            // A repeated order number loads and adds the invoice once per occurrence, so the
            // returned count includes each repeat.
            ImcSaveServiceHelper.update(updates);
        }
        LOGGER.info(String.format("ISMC同步完成，请求%s条，同步%s条，参数:%s", orderNos.size(), updates.size(), extParams));
        return updates.size();
    }
}
