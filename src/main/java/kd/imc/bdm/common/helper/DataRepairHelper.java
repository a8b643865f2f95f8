/*
 * Resets an invoice's file records so they are regenerated. recreateInvoiceFile checks that the
 * invoice exists, loads its file records, sets both the remote and local file status to "-1" and
 * updates them, answering with a MsgResponse code. repairImcAndIsmcData reloads the invoice first
 * and refuses anything not issued successfully. It then delegates to recreateInvoiceFile with the
 * reloaded object.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 发票数据修复：重置发票文件记录，让文件重新生成
 */
public class DataRepairHelper {

    private static final Log LOGGER = LogFactory.getLog(DataRepairHelper.class);

    /** 数据不存在 */
    private static final String DATA_NOT_FOUND = "3333";

    private static final String FILE_ENTITY = "sim_vatinvoice_file";

    /**
     * 把发票的各类文件记录置为待生成（-1）
     */
    public static MsgResponse recreateInvoiceFile(DynamicObject invoice) {
        // Existence is checked in sim_vatinvoice by primary key, so a null, unsaved or deleted
        // invoice returns 3333 before any file query.
        if (invoice == null || !QueryServiceHelper.exists("sim_vatinvoice",
                new QFilter("id", "=", invoice.getPkValue()).toArray())) {
            return new MsgResponse(DATA_NOT_FOUND, ResManager.loadKDString("发票不存在", "DataRepairHelper_0",
                    "imc-bdm-common", new Object[0]));
        }
        // Every file record linked to the invoice id is loaded with all properties of the file
        // entity.
        DynamicObject[] files = BusinessDataServiceHelper.load(FILE_ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(FILE_ENTITY, false),
                new QFilter("invoiceid", "=", invoice.getPkValue()).toArray());
        // An invoice with no file records also returns 3333, with a message naming its code and
        // number.
        if (files.length == 0) {
            return new MsgResponse(DATA_NOT_FOUND, String.format(ResManager.loadKDString("发票%1$s%2$s没有文件记录",
                    "DataRepairHelper_1", "imc-bdm-common", new Object[0]),
                    invoice.getString("invoicecode"), invoice.getString("invoiceno")));
        }
        // Both statuses are set on every record. This method only marks and saves the records; it
        // produces no file.
        for (DynamicObject file : files) {
            file.set("remotefilestatus", "-1");
            file.set("localfilestatus", "-1");
        }
        // update writes the marked records back; files cannot be empty at this point.
        ImcSaveServiceHelper.update(files);
        LOGGER.info(String.format("发票%s%s文件记录已重置，等待重新生成", invoice.getString("invoicecode"),
                invoice.getString("invoiceno")));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), ResManager.loadKDString("成功", "DataRepairHelper_2",
                "imc-bdm-common", new Object[0]));
    }

    /**
     * 税控设备开具的发票：只修复已开具成功的发票，并重新生成文件
     */
    public static MsgResponse repairImcAndIsmcData(DynamicObject invoice) {
        // Only the primary key of the argument is used. Code, number and status come from the
        // stored row, so unsaved edits on the passed object have no effect.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,invoicecode,invoiceno,issuestatus",
                new QFilter("id", "=", invoice.getPkValue()).toArray());
        if (stored == null) {
            return new MsgResponse(DATA_NOT_FOUND, ResManager.loadKDString("发票不存在", "DataRepairHelper_0",
                    "imc-bdm-common", new Object[0]));
        }
        // Only issuestatus "0" (ok) passes. Failed, submitted, timed-out or blank statuses get the
        // FAIL code.
        if (!IssueStatusEnum.ok.getCode().equals(stored.getString("issuestatus"))) {
            return new MsgResponse(ErrorType.FAIL.getCode(), ResManager.loadKDString("发票未开具成功，不能修复",
                    "DataRepairHelper_3", "imc-bdm-common", new Object[0]));
        }
        // recreateInvoiceFile queries existence again before loading the files.
        return recreateInvoiceFile(stored);
    }
}
