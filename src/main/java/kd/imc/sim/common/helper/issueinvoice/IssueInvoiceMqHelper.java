/*
 * Marks a batch of invoices as submitted and gives each one without an order number a fresh one
 * from UUID.next. It then saves the whole batch and publishes the order numbers to the issue
 * queue. Saving comes first, so every published order number already belongs to a stored invoice.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交待开发票到开票队列：发票记为开票中，订单号发布到队列 imc.sim.sim_queue
 */
public class IssueInvoiceMqHelper {

    private static final Log LOG = LogFactory.getLog(IssueInvoiceMqHelper.class);

    public static final String ISSUE_QUEUE = "imc.sim.sim_queue";

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        // Null or empty input does nothing: no save and no message.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        List<String> orderNos = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            // Existing order numbers are kept and only blank ones are generated. The list gets the
            // final value either way, in input order.
            if (StringUtils.isBlank(invoice.getString("orderno"))) {
                invoice.set("orderno", UUID.next());
            }
            orderNos.add(invoice.getString("orderno"));
        }
        SaveServiceHelper.save(invoices);
        // The message is published under the "imc" app with one entry per invoice.
        MqPublishUtils.publish("imc", ISSUE_QUEUE, orderNos);
        LOG.info("提交开票队列：" + orderNos);
    }
}
