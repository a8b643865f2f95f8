/*
 * Runs the invoice data-repair actions behind one form button. click reads the businesstype field
 * and calls one repair routine, unless a configuration switch makes every click run the
 * deduction-remark repair instead. The routines take their inputs (invoice code and number, a time
 * range, red-confirm bill numbers) from model fields. They load and save sim_vatinvoice,
 * sim_red_confirm_bill, sim_vatinvoice_file and sim_repair_invoice records through the platform
 * service helpers. Large scans read records in id-ordered batches, with a cap on the number of
 * batches. sim_repair_invoice rows mark invoices already sent for file regeneration, and
 * invsm_botp_callback_log rows mark red-confirm bills already written back to their blue invoice.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.DataRepairHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.invoice.helper.RedConfirmAndInvoiceRepairHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: IMC数据修复
 */
public class DataRepairPlugin extends AbstractFormPlugin {

    /**
     * businesstype value that selects createPdf; the other values handled in click are written
     * there as literals.
     */
    private static final String PDF_RECREATE = "0";

    /**
     * businesstype value that selects createInvoiceFile.
     */
    private static final String RECREATE_PAPER_INVOICE = "1";

    /**
     * businesstype value that selects the file-regeneration branch of queryTimePeriodInvoice.
     */
    private static final String TIME_PERIOD_REPAIR = "2";

    private static final Log LOGGER = LogFactory.getLog(DataRepairPlugin.class);

    /**
     * Error code from DataRepairHelper.recreateInvoiceFile that the time-period repair subtracts
     * from its total instead of counting it as a success or a failure.
     */
    private static final String DATA_NOT_FOUNT = "3333";

    /**
     * Page size for queryInvoiceData; the loop in queryTimePeriodInvoice stops once a page comes
     * back shorter than this. repairInvoiceFile and setRemainRedAmountFromRedConfirm declare
     * locals of the same name that hide it.
     */
    private static final int singleQuerySize = 500;

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click runs when that button is pressed.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String businessType = (String) this.getModel().getValue("businesstype");

        // When configuration key repairtInvoiceFile equals "1", every click runs the
        // deduction-remark repair. It returns before the business type is validated and before the
        // blank-orderno cleanup at the end of this method.
        if ("1".equals(ImcConfigUtil.getValue("repairtInvoiceFile", "repairtInvoiceFile"))) {
            repairInvoiceFile();
            getView().showSuccessNotification("repairInvoiceFileSucceess,YouNeedEnterSimVatinvoiceFileRecreateFile");
            return;
        }

        // A blank type is rejected here. A non-blank value with no matching case falls to default,
        // does nothing, and only the cleanup below runs.
        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务类型", "DataRepairPlugin_14",
                    "imc-sim-webapi"));
        }
        switch (businessType) {
            case PDF_RECREATE:
                createPdf();
                break;
            case RECREATE_PAPER_INVOICE:
                createInvoiceFile();
                break;
            case TIME_PERIOD_REPAIR:
                queryTimePeriodInvoice(TIME_PERIOD_REPAIR);
                break;
            case "3":
                queryTimePeriodInvoice("3");
                break;
            case "4":
                createAndFileUrl("fileurl");
                break;
            case "5":
                createAndFileUrl("snapshoturl");
                break;
            case "10":
                repairRedConfirm();
                break;
            case "11":
                repairRedInvoiceAndConfirm();
                break;
            case "12":
                // The count is the number of callback log rows written, one per red-confirm bill
                // whose original blue invoice was found and updated.
                int size = setRemainRedAmountFromRedConfirm();
                String tip = String.format(ResManager.loadKDString("修复成功%s张红字确认单的原蓝票已开信息",
                        "DataRepairPlugin_19", "imc-sim-webapi"), size);
                getView().showSuccessNotification(tip);
                break;
            case "permisson":
                permissionTransfer();
                break;
            case "repairinvoiceremainamount":
                repairInvoiceRemainAmount();
                break;
            default:
                break;
        }

        // 执行删除操作：删除orderno字段的值为空格的记录
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_repair_invoice",
                "id,orderno", new QFilter("orderno", QCP.equals, " ").toArray());

        // The filter matches orderno equal to a single space, and the isBlank recheck keeps only
        // loaded rows whose value is blank.
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            if (StringUtils.isBlank(object.getString("orderno"))) {
                pks.add(object.getPkValue());
            }
        }

        // 批量删除查询到的对象
        if (pks.size() > 0) {
            // All matches are deleted by primary key in one call. When nothing matched, the call
            // is skipped so no empty IN filter is sent.
            DeleteServiceHelper.delete("sim_repair_invoice",
                    new QFilter("id", QCP.in, pks.toArray()).toArray());
        }
    }


    /**
     * 补全差额征税发票备注中的扣除额，并重置版式文件状态
     */
    private void repairInvoiceFile() {
        // The default filter is taxedtype all_e_deduction. A comma list in configuration
        // repairInvoiceFileTaxedType replaces it: "a,b" becomes an IN filter over both values.
        QFilter qf = new QFilter("taxedtype", QCP.equals, TaxedTypeEnum.all_e_deduction.getValue());
        
        String taxedType = ImcConfigUtil
				.getValue("repairInvoiceFileTaxedType", "repairInvoiceFileTaxedType");
        
        if (StringUtils.isNotBlank(taxedType)) {
        	String[] array = taxedType.split(",");
        	qf = new QFilter("taxedtype", QCP.in, array);
		}
        Date startDate = DateUtils.stringToDate("2025-02-05", "yyyy-MM-dd");
        // The scan is narrowed to issuetime on or after the fixed start date parsed above and to
        // issuesource "13".
        qf = qf.and("issuetime", QCP.large_equals, startDate).and("issuesource", QCP.equals, "13");
        String fields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false);
        List<DynamicObject> updateList = new ArrayList<>(100);
        // Keyset paging: after the first batch, only ids greater than the last id seen are read.
        // The cap is 200 batches of 1000, so one click reaches at most 200,000 invoices.
        long maxInvoicePk = 0;
        // Hides the class field of 500 within this method.
        int singleQuerySize = 1000;
        for (int i = 0; i < 200; i++) {
            QFilter copyQf = qf.copy();
            if (maxInvoicePk != 0) {
                copyQf.and("id", ">", maxInvoicePk);
            }
            // The id-ascending sort is what makes the last element of each batch the largest id
            // for the next batch's filter.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    fields, copyQf.toArray(),"id asc",singleQuerySize);
            if (invoices.length == 0) {
                break;
            }
            maxInvoicePk = invoices[invoices.length - 1].getLong("id");
            for (DynamicObject invoice : invoices) {
                BigDecimal deduction = invoice.getBigDecimal("deduction");
                // 取“扣除额”前缀，用于判断备注中是否已有扣除额说明
                String deductionDescription = "扣除额：%s。";
                deductionDescription = deductionDescription.substring(0, 3);
                String remark = invoice.getString("remark");
                // String.valueOf turns a null remark into "null", so the contains test needs no
                // null check. Invoices whose deduction BigDecimalUtil.compareZero reports as zero
                // are skipped, as are remarks that already hold the prefix.
                if (!BigDecimalUtil.compareZero(deduction)
                		&& !String.valueOf(remark).contains(deductionDescription)) {
					// The deduction is rounded half-up (mode 4) to two places, then trailing zeros
					// are stripped and the value printed plainly. For example, 100.50 gives
					// "100.5", and 100.00 gives "100" rather than "1E+2".
					String deducRemark = String.format("扣除额：%s。", deduction.setScale(2, 4).stripTrailingZeros().toPlainString());
					// The deduction text goes first; any earlier remark is kept after a line
					// separator.
					invoice.set("remark", deducRemark + (StringUtils.isBlank(remark) ? "" : System.lineSeparator() + remark));
					updateList.add(invoice);
				}
            }
            // Each batch's changes are saved before the next batch is loaded. Clearing updateList
            // at the end of the block keeps invoices from being written again in later batches.
            if (updateList.size() > 0) {
				ImcSaveServiceHelper.update(updateList);
				List<String> updateInvoiceNos = new ArrayList<>();
				List<DynamicObject> addInvoiceRecords = new ArrayList<>();
				for (DynamicObject invoice : updateList) {
					String invoiceNo = invoice.getString("invoiceno");
					QFilter qFilter = new QFilter("invoiceno", QCP.equals, invoiceNo);
					// One existence query is made per updated invoice number. Numbers that already
					// have file rows get those rows reset; the others get new rows from
					// addFileRecord.
					if (QueryServiceHelper.exists("sim_vatinvoice_file", qFilter.toArray())) {
						updateInvoiceNos.add(invoiceNo);
						continue;
					}
					// "lqpt" is stored as the issue channel of the created rows.
					addFileRecord(addInvoiceRecords, invoice, "lqpt");
				}
				if (updateInvoiceNos.size() > 0) {
					QFilter updateFileFilter = new QFilter("invoiceno", QCP.in, updateInvoiceNos);
					DynamicObject[] updateArray = BusinessDataServiceHelper.load("sim_vatinvoice_file",
							"remotefilestatus,localfilestatus", updateFileFilter.toArray());
					for (DynamicObject file : updateArray) {
						// Existing rows get the same "-1" statuses that addFileRecord gives new
						// rows, so both kinds end in the same state.
						file.set("remotefilestatus", "-1");
						file.set("localfilestatus", "-1");
					}
					ImcSaveServiceHelper.update(updateArray);
				}
				if (addInvoiceRecords.size() > 0) {
					ImcSaveServiceHelper.save(addInvoiceRecords);
				}
				updateList.clear();
			}
        }
    }

	private void addFileRecord(List<DynamicObject> addInvoiceRecords, DynamicObject invoice, String issueChannel) {
		// Four rows are built per invoice, one per extension: XML, OFD, PDF and JPG. Each copies
		// the seller tax number, order number, invoice number, invoice id and issue time.
		String[] fileTypes = {FileType.XML.getFileExtension(), FileType.OFD.getFileExtension(),
				FileType.PDF.getFileExtension(), FileType.JPG.getFileExtension()};
		for (String fileType : fileTypes) {
			DynamicObject invoiceFile = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_file");
			invoiceFile.set("salertaxno", invoice.getString("salertaxno"));
			invoiceFile.set("orderno", invoice.getString("orderno"));
			invoiceFile.set("invoiceno", invoice.getString("invoiceno"));
			invoiceFile.set("invoiceid", invoice.getPkValue());
			invoiceFile.set("issuetime", invoice.get("issuetime"));
			invoiceFile.set("issuechannel", issueChannel);
			invoiceFile.set("filetype", fileType);
			invoiceFile.set("remotefilestatus", "-1");
			invoiceFile.set("localfilestatus", "-1");
			// This setting is read once per file type. When invoicefile_config/not_upload_s3
			// equals "notUploadS3" the row gets callbacktype "local"; any other value, including
			// none, gives "remote".
			String notUploadS3 = ImcConfigUtil.getValue("invoicefile_config", "not_upload_s3");
			if ("notUploadS3".equals(notUploadS3)){
				invoiceFile.set("callbacktype", "local");
			} else {
				invoiceFile.set("callbacktype", "remote");
			}
			// Rows are only collected here; the caller saves them in one call.
			addInvoiceRecords.add(invoiceFile);
		}

	}

	private void permissionTransfer() {
        getView().showTipNotification("manualPermissionTransfer");
        // Calls method afterExecuteSqlWithResult of service SimPermissonTransferUpgradeImpl in app
        // imc/sim with four empty strings, then shows the result serialized to JSON.
        Object upgradeResult = DispatchServiceHelper.invokeBizService("imc", "sim", "SimPermissonTransferUpgradeImpl",
                "afterExecuteSqlWithResult",
                new Object[]{"", "", "", ""});
        getView().showSuccessNotification(SerializationUtils.toJsonString(upgradeResult));
    }

    /**
     * 将红字确认单上的已开信息写入到原蓝票上
     */
    private int setRemainRedAmountFromRedConfirm() {
        // Repeat clicks are blocked in two layers. An existing cache entry under this key rejects
        // the call at once, and the distributed lock rejects a second holder. The cache entry is
        // written inside the lock with a 600 lifetime and removed in the finally block.
        String lockKey = "setRemainRedAmountFromRedConfirm";
        if (StringUtils.isNotBlank(CacheHelper.get(lockKey))) {
            throw new KDBizException(ResManager.loadKDString("请勿重复点击", "DataRepairPlugin_20",
                    "imc-sim-webapi"));
        }
        int successNum = 0;
        long maxPk = 0;
        int singleQuerySize = 100;
        try (DLock lock = DLock.create(lockKey)) {
            // A lock not obtained within the tryLock wait gives the same message as the cache
            // check.
            if (lock.tryLock(50)) {
                try {
                    // 设置缓存键有效期
                    CacheHelper.put(lockKey,lockKey,600);
                    // Descending keyset paging: after each batch, only ids below the smallest id
                    // seen are read. The cap is 20 batches of 100, so one click handles at most
                    // 2,000 bills.
                    for (int i = 0; i < 20; i++) {
                        // Candidates have issuestatus "0" and an item whose originalinvoiceitemid
                        // is 0. The repair fills that id, so bills fixed here drop out of later
                        // scans.
                        QFilter qf = new QFilter("issuestatus", "=", "0")
                                .and(new QFilter("items.originalinvoiceitemid", QCP.equals, 0));
                        if (maxPk != 0) {
                            qf.and("id", QCP.less_than, maxPk);
                        }
                        // Unless configuration ALL_REDCONFIRM is "1", only bills with source "2"
                        // are scanned.
                        if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.ALL_REDCONFIRM))) {
                            qf = qf.and("source", QCP.equals, "2");
                        }
                        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), qf.toArray(),
                                "id desc",singleQuerySize);
                        // An empty batch ends the scan early; the finally block still clears the
                        // cache key and the lock is released on exit.
                        if (redConfirms.length <= 0) {
                            // 执行完成后删除缓存
                            return successNum;
                        }
                        // Because the batch is sorted descending, the last element holds its
                        // smallest id.
                        maxPk = redConfirms[redConfirms.length - 1].getLong("id");
                        successNum += repairBlueInvRemainRedAmount(redConfirms);
                    }
                    // 执行完成后删除缓存
                    return successNum;
                } finally {
                    CacheHelper.remove(lockKey);
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("请勿重复点击", "DataRepairPlugin_20",
                        "imc-sim-webapi"));
            }
        }
    }

    private int repairBlueInvRemainRedAmount(DynamicObject[] redConfirms) {
        // Bill ids are turned into strings because the log's invoiceno field holds the red-confirm
        // id (see addRepairRecords).
        Set<String> pkSet = Arrays.stream(redConfirms)
                .map(rc -> String.valueOf(rc.getLong("id")))
                .collect(Collectors.toSet());

        QFilter alreadySetFilter = new QFilter("invoiceno", QCP.in, pkSet);
        DynamicObject[] alreadySetRedRemainAmount = BusinessDataServiceHelper.load("invsm_botp_callback_log",
                "invoiceno", alreadySetFilter.toArray());

        // Bills already logged are skipped so their amounts are not added to the blue invoice a
        // second time.
        Set<String> alreadySetPk = Arrays.stream(alreadySetRedRemainAmount)
                .map(rc -> rc.getString("invoiceno"))
                .collect(Collectors.toSet());

        QFilter blueInvoiceFilter = null;
        HashMap<String, DynamicObject> invoicePkRedConfirmMap = new HashMap<>();
        for (DynamicObject redConfirm : redConfirms) {
            String pkStr = String.valueOf(redConfirm.getLong("id"));
            if (alreadySetPk.contains(pkStr)) {
                continue;
            }

            String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
            String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
            // Bills with no original invoice number are left out. Each kept bill adds an
            // (invoiceno AND invoicecode) clause, and the clauses are OR-ed into a single query.
            if (StringUtils.isNotBlank(oriInvoiceNo)) {
                if (null == blueInvoiceFilter) {
                    blueInvoiceFilter = new QFilter("invoiceno", QCP.equals, oriInvoiceNo)
                            .and("invoicecode", QCP.equals, oriInvoiceCode);
                } else {
                    blueInvoiceFilter.or(new QFilter("invoiceno", QCP.equals, oriInvoiceNo)
                            .and("invoicecode", QCP.equals, oriInvoiceCode));
                }
                // The key is the number followed by the code, the same concatenation used below
                // when matching loaded invoices.
                invoicePkRedConfirmMap.put(oriInvoiceNo + oriInvoiceCode, redConfirm);
            }
        }

        // Returns 0 with nothing saved when no bill in the batch needs work.
        if (invoicePkRedConfirmMap.size() == 0) {
            return 0;
        }

        List<DynamicObject> repairRecords = new ArrayList<>();
        // 如果条件都为空，为保险本次不做查询处理
        if (null != blueInvoiceFilter) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    blueInvoiceFilter.toArray());

            // Loaded invoices whose key has no bill in the map are left unchanged.
            for (DynamicObject invoice : invoices) {
                String invoiceCode = invoice.getString("invoicecode");
                String invoiceNO = invoice.getString("invoiceno");
                String key = invoiceNO + invoiceCode;
                DynamicObject redConfirm = invoicePkRedConfirmMap.get(key);
                if (null != redConfirm) {
                    setRemainRedAmountFromRedConfirm(invoice, redConfirm);
                    addRepairRecords(repairRecords, redConfirm);
                }
            }

            // Saves every loaded invoice, every bill of the batch (including those skipped above)
            // and the new log rows.
            saveDB(redConfirms, repairRecords, invoices);
        }

        // The count of log rows equals the number of bills applied to a blue invoice.
        return repairRecords.size();
    }

    private void saveDB(DynamicObject[] redConfirms, List<DynamicObject> repairRecords,
                        DynamicObject[] invoices) {
        // Everything runs in one required transaction. Any failure marks it for rollback and is
        // rethrown as KDBizException, so invoices, bills and logs are saved together or not at
        // all.
        try (TXHandle h = TX.required()) {
            try {
                if (invoices.length > 0) {
                    ImcSaveServiceHelper.update(invoices);
                }
                ImcSaveServiceHelper.update(redConfirms);
                if (repairRecords.size() > 0) {
                    ImcSaveServiceHelper.save(repairRecords);
                }
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(ResManager.loadKDString("请选择业务类型", "DataRepairPlugin_21",
                        "imc-sim-webapi"));
            }
        }
    }

    private void addRepairRecords(List<DynamicObject> repairRecords, DynamicObject redConfirm) {
        // The red-confirm primary key goes into the log's invoiceno field;
        // repairBlueInvRemainRedAmount looks it up there to skip bills already done.
        long redConfirmPk = redConfirm.getLong("id");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_botp_callback_log");
        log.set("invoiceno", redConfirmPk);
        log.set("createtime", new Date());
        log.set("business", ResManager.loadKDString("将红字确认单的已开信息写入原蓝票", "DataRepairPlugin_22",
                "imc-sim-webapi"));
        repairRecords.add(log);
    }

    private void setRemainRedAmountFromRedConfirm(DynamicObject blueInvoice, DynamicObject redConfirm) {
        // Works on a copy so that the merging in getSeqItemMapFromRedConfirm sums amounts on
        // copied items, leaving the bill's own items untouched. The real bill only receives
        // originalinvoiceitemid, via setOriginalItemPk2RedConfirm.
        DynamicObject copyRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm, true);
        DynamicObjectCollection items = copyRedConfirm.getDynamicObjectCollection("items");
        // 红字确认单，原蓝票项次号=明细项次号
        Map<Long, DynamicObject> seqItemMap = getSeqItemMapFromRedConfirm(items);

        DynamicObjectCollection oriInvoiceItems = blueInvoice.getDynamicObjectCollection("items");
        // The blue invoice must have at least one item; get(0) on an empty collection throws.
        long firstSeq = oriInvoiceItems.get(0).getLong("seq");
        // 蓝票项次号在0还是1开始
        int seqAddNum = firstSeq == 0 ? 1 : 0;
        BigDecimal totalRemainAmount = BigDecimal.ZERO;
        BigDecimal totalRemainTax = BigDecimal.ZERO;
        HashMap<Long, Long> seqBlueInvoiceItemPkMap = new HashMap<>();
        for(DynamicObject oriInvoiceItem : oriInvoiceItems) {
            // 蓝票项次号从0或者1开始的，与红字确认单的项次号的映射关系
            Long redConfirmBlueItemSeq = oriInvoiceItem.getLong("seq") + seqAddNum;
            DynamicObject redItem = seqItemMap.get(redConfirmBlueItemSeq);
            if (null != redItem) {
                seqBlueInvoiceItemPkMap.put(redConfirmBlueItemSeq, oriInvoiceItem.getLong("id"));
                // Red amount and tax are added exactly as stored on the bill. For example, a
                // remaining 100 plus a red amount of -30 gives 70.
                BigDecimal itemRemainRedAmount = oriInvoiceItem.getBigDecimal("itemremainredamount")
                        .add(redItem.getBigDecimal("amount"));
                BigDecimal itemRemainRedTax = oriInvoiceItem.getBigDecimal("itemremainredtax")
                        .add(redItem.getBigDecimal("tax"));

                BigDecimal redNum = redItem.getBigDecimal("num");
                BigDecimal oriNum = oriInvoiceItem.getBigDecimal("num");
                BigDecimal itemRemainRedNum = oriInvoiceItem.getBigDecimal("itemremainrednum");
                // When the remaining quantity is unset or zero but the blue item has a quantity,
                // counting starts from the original quantity. For example, num 10 with red num -4
                // gives 6; a zero red num leaves the value unchanged.
                if (MathUtils.isNullOrZero(itemRemainRedNum) && MathUtils.isNotZero(oriNum)) {
                    itemRemainRedNum = oriNum;
                }
                if (MathUtils.isNotZero(redNum)) {
                    itemRemainRedNum = itemRemainRedNum.add(redNum);
                }


                // A negative remaining amount, tax or quantity is stored as zero.
                oriInvoiceItem.set("itemremainredamount",
                        itemRemainRedAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                                : itemRemainRedAmount);

                oriInvoiceItem.set("itemremainredtax",
                        itemRemainRedTax.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                                : itemRemainRedTax);

                oriInvoiceItem.set("itemremainrednum",
                        itemRemainRedNum.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                                : itemRemainRedNum);
            }

            // The totals sum every blue item, matched or not, so the header remainders cover the
            // whole invoice.
            totalRemainAmount = totalRemainAmount
                    .add(oriInvoiceItem.getBigDecimal("itemremainredamount"));
            totalRemainTax = totalRemainTax.add(oriInvoiceItem.getBigDecimal("itemremainredtax"));
        }

        // The matched blue item ids are written onto the real bill, not the copy, so saveDB
        // persists them.
        setOriginalItemPk2RedConfirm(redConfirm, seqBlueInvoiceItemPkMap);
        blueInvoice.set("remainredamount",
                totalRemainAmount.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                        : totalRemainAmount);
        // canredtaxamount receives the total remaining tax, also floored at zero.
        blueInvoice.set("canredtaxamount",
                totalRemainTax.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : totalRemainTax);
        // A zero total remaining amount sets invoicestatus to "3".
        if (MathUtils.isZero(totalRemainAmount)) {
            blueInvoice.set("invoicestatus", "3");
        }
    }

    private Map<Long, DynamicObject> getSeqItemMapFromRedConfirm(DynamicObjectCollection items) {
        // Items are grouped by originseq, and later items on the same blue line are summed into
        // the first. For example, two items on seq 2 with amounts -10 and -5 become one entry of
        // -15. The first item is modified in place, which is why the caller passes copied items.
        Map<Long, DynamicObject> seqItemMap = new HashMap<>();
        for (DynamicObject item : items) {
            Long originalInvoiceSeq = item.getLong("originseq");
            DynamicObject redConfirmItem = seqItemMap.get(originalInvoiceSeq);
            if (redConfirmItem == null) {
                seqItemMap.put(originalInvoiceSeq, item);
            } else {
                redConfirmItem.set("amount",
                        redConfirmItem.getBigDecimal("amount").add(item.getBigDecimal("amount")));
                redConfirmItem.set("tax",
                        redConfirmItem.getBigDecimal("tax").add(item.getBigDecimal("tax")));
                redConfirmItem.set("num",
                        redConfirmItem.getBigDecimal("num").add(item.getBigDecimal("num")));
            }
        }
        return seqItemMap;
    }

    private void setOriginalItemPk2RedConfirm(DynamicObject redConfirm,
                                              HashMap<Long, Long> seqBlueInvoiceItemPkMap) {
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject redConfirmItem : redConfirmItems) {
            // 只会有原蓝票项次号，需要手动设置成蓝票项PK
            long oriSeq = redConfirmItem.getLong("originseq");
            Long blueItemPk = seqBlueInvoiceItemPkMap.get(oriSeq);
            if (null != blueItemPk) {
                redConfirmItem.set("originalinvoiceitemid", blueItemPk);
            }
        }
    }

    /**
     * The number is needed, and the code may be blank. Numbers may be a comma list, while the code must
     * match exactly.
     */
    private void createAndFileUrl(String field) {
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");
        if (StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("发票代码、发票号码必填", "DataRepairPlugin_9",
                    "imc-sim-webapi"));
        }
        // Numbers are split on commas without trimming, so " 123" is looked up as written and is
        // reported missing unless stored exactly that way. The set removes duplicates for the
        // missing check, but invoiceNos keeps them for the output.
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        Collections.addAll(invoiceNoSet, invoiceNos);
        QFilter[] filters = new QFilter("invoicecode", QCP.equals, invoiceCode)
                .and("invoiceno", QCP.in, invoiceNos).toArray();


        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices).map(rc -> rc.getString("invoiceno"))
                .collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }

        // Any missing number stops the run before any push or sync and lists the missing numbers
        // as JSON.
        if (noQueryedList.size() > 0) {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("发票号码%s没有找到发票", "DataRepairPlugin_15",
                            "imc-sim-webapi"),
                    JSONObject.toJSONString(noQueryedList)));
            return;
        }
        // This list is collected before the pushes below, so it reflects ofdstatus as loaded.
        ArrayList<Object> ofdFailList = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            if (!"1".equals(invoice.getString("ofdstatus"))) {
                ofdFailList.add(invoice.getString("invoiceno"));
            }
        }
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoices) {
            // Invoices not yet uploaded (blank or "0") are pushed. Uploaded ones with ofdstatus
            // other than "1" get a sync request by order number. Uploaded ones with ofdstatus "1"
            // are left alone.
            if (StringUtils.isEmpty(invoice.getString("uploadismcstatus"))
                    || "0".equals(invoice.get("uploadismcstatus"))) {
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoice, true);
            } else {
                if (!"1".equals(invoice.getString("ofdstatus"))) {
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno", invoice.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                }
            }
            invoiceMap.put(invoice.getString("invoiceno"), invoice);
        }
        StringBuilder textBuilder = new StringBuilder();
        // Output follows the typed order, one value of the chosen field (fileurl or snapshoturl)
        // per line, and duplicates repeat. Every number is known to exist here, so each lookup
        // finds an invoice. Values come from the invoices as loaded, before any push or sync.
        for (String no : invoiceNos) {
            DynamicObject invoice = invoiceMap.get(no);
            textBuilder.append(invoice.getString(field)).append(System.lineSeparator());
        }
        this.getModel().setValue("bigtext", textBuilder.toString());
        // This notice is shown after every completed run and lists the numbers whose ofdstatus was
        // not "1"; when all were ready, the list is an empty JSON array.
        getView().showErrorNotification(
                String.format(ResManager.loadKDString("版式文件没有生成的：%1$s", "DataRepairPlugin_18",
                        "imc-sim-webapi"), JSONObject.toJSONString(ofdFailList)));
    }

    private void queryTimePeriodInvoice(String busType) {

        Date startTime = (Date) this.getModel().getValue("starttime");
        Date endTime = (Date) this.getModel().getValue("endtime");
        Object invoiceType = this.getModel().getValue("invoicetype");
        Object buyerType = this.getModel().getValue("buyertype");

        if (null == startTime) {
            throw new KDBizException(ResManager.loadKDString("开始时间必填", "DataRepairPlugin_0",
                    "imc-sim-webapi"));
        }
        if (null == endTime) {
            throw new KDBizException(ResManager.loadKDString("结束时间必填", "DataRepairPlugin_1",
                    "imc-sim-webapi"));
        }
        // The range is limited to 30 days as measured by DateUtils.timeDifferenceDay. The query
        // below includes the start time and excludes the end time.
        if (DateUtils.timeDifferenceDay(startTime,endTime) > 30) {
            throw new KDBizException(ResManager.loadKDString("查询起止日期不能大于30天", "DataRepairPlugin_40",
                    "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(invoiceType)) {
            throw new KDBizException(ResManager.loadKDString("发票类型必填", "DataRepairPlugin_2",
                    "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(buyerType)) {
            throw new KDBizException(ResManager.loadKDString("数据来源必填", "DataRepairPlugin_3",
                    "imc-sim-webapi"));
        }
        int page = 1;

        QFilter qf = new QFilter("issuetime", QCP.large_equals, startTime).and("issuetime", QCP.less_than, endTime)
                .and("invoicetype", QCP.equals, invoiceType).and("buyertype", QCP.equals, buyerType);


        // Offset paging: an ORM dataset of ids sorted by id, 500 per page, for up to 500 pages.
        // Full invoices are then loaded by those ids.
        ORM orm = ORM.create();
        DynamicObjectCollection collection = new DynamicObjectCollection();
        do {
            // Each page runs in its own try block. An exception is logged with busType and the
            // loop moves on to the next page.
            try (DataSet ds = queryInvoiceData(orm, page, qf)) {
                collection = ORMUtil.toDynamicObjectCollection(ds, "sim_vatinvoice");
                if (CollectionUtils.isEmpty(collection)) {
                    break;
                }
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter("id", QCP.in,
                                collection.stream().map(invoice -> invoice.get("id")).toArray()).toArray());

                // Type "3" recomputes each invoice's remaining red amount with
                // IssueInvoiceService, saves the page, then adds each invoice to the wide table.
                // The success notice is shown once per page.
                if ("3".equals(busType)) {
                    for (DynamicObject invoice : invoices) {
                        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
                    }
                    SaveServiceHelper.update(invoices);
                    for (DynamicObject invoice : invoices) {
                    	WideInvoiceSevice.addInvoiceToWide(invoice);
                    }
                    getView().showSuccessNotification(
                            ResManager.loadKDString("修复成功", "DataRepairPlugin_23",
                            "imc-sim-webapi"));
                } else if (TIME_PERIOD_REPAIR.equals(busType)) {
                    // Type "2" sends only invoices that have no sim_repair_invoice row and do have
                    // an order number; the others are not counted at all.
                    List<DynamicObject> needRepairInvoices = saveAllInvoice(invoices);
                    int allSize = needRepairInvoices.size();
                    int successSize = 0;
                    ArrayList<String> invoiceNos = new ArrayList<>();
                    int count = 0;
                    for (DynamicObject invoice : needRepairInvoices) {
                        // Every 50th invoice waits 500 ms before its request; an interrupt during
                        // the wait is ignored.
                        if (++count == 50) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // no thing to do
                            }
                            count = 0;
                        }
                        MsgResponse response = DataRepairHelper.recreateInvoiceFile(invoice);
                        String errorCode = response.getErrorCode();
                        // For example, 10 sent, 1 DATA_NOT_FOUNT and 7 successes give a total of
                        // 9, success 7 and failure 2. Any other non-success code counts as a
                        // failure.
                        if (DATA_NOT_FOUNT.equals(errorCode)) {
                            allSize--;
                            continue;
                        }
                        if (ErrorType.SUCCESS.getCode().equals(errorCode)) {
                            String invoiceInfo = invoice.getString("invoicecode")
                                    + invoice.getString("invoiceno");
                            invoiceNos.add(invoiceInfo);
                            successSize++;
                        }
                    }

                    LOGGER.info(String.format(
                            "发票信息：%s,完成发票云数据修复和税控系统云数据修复，并发送税控系统云重新生成发票文件的消息",
                            JSONObject.toJSONString(invoiceNos)));
                    getView().showSuccessNotification(String.format(
                            ResManager.loadKDString("数据修复总数：%1$s,成功：%2$s,失败：%3$s", "DataRepairPlugin_12",
                                    "imc-sim-webapi"),
                            allSize, successSize, allSize - successSize));
                }

            } catch (Exception e) {
                LOGGER.error("修复错误" + busType, e);
            }
            page++;
        } while (collection.size() == singleQuerySize && page <= 500);

    }

    private DataSet queryInvoiceData(ORM orm, int page, QFilter qf) {
        // For example, page 1 starts at row 0 and page 3 at row 1000.
        int from = (page - 1) * singleQuerySize;
        return orm.queryDataSet("DataRepairPlugin.sim_vatinvoice", "sim_vatinvoice", "id",
                qf.toArray(), "id", from, singleQuerySize);
    }

    private List<DynamicObject> saveAllInvoice(DynamicObject[] invoiceArray) {
        // Invoices that already have a sim_repair_invoice row under invoicepk are removed from the
        // map first, so rerunning the same period skips them.
        ArrayList<Object> repairPks = new ArrayList<>();
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoiceArray) {
            repairPks.add(invoice.getPkValue());
            invoiceMap.put(invoice.getPkValue(), invoice);
        }
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"),
                new QFilter("invoicepk", QCP.in, repairPks.toArray()).toArray());
        for (DynamicObject object : repairArray) {
            invoiceMap.remove(object.get("invoicepk"));
        }

        ArrayList<DynamicObject> repairInvoices = new ArrayList<>();
        ArrayList<DynamicObject> needRepairInvoices = new ArrayList<>();
        for (Map.Entry<Object, DynamicObject> entry : invoiceMap.entrySet()) {
            DynamicObject invoice = entry.getValue();
            String orderNo = invoice.getString("orderno");
            // An invoice with a blank orderno is logged, gets no repair row and is not returned.
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s",
                        invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                continue;
            }
            DynamicObject repair =
                    BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", invoice.get("invoicecode"));
            repair.set("invoiceno", invoice.get("invoiceno"));
            repair.set("invoicepk", invoice.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", "1");
            repairInvoices.add(repair);
            needRepairInvoices.add(invoice);
        }
        if (repairInvoices.size() > 0) {
            // Repair rows are saved before the regeneration requests go out, so an invoice stays
            // recorded even if its request later fails.
            SaveServiceHelper.save(repairInvoices.toArray(new DynamicObject[0]));
        }

        return needRepairInvoices;
    }

    private void createInvoiceFile() {
        try {
            LOGGER.info("DataRepairPlugincreatePaperInvoice_start");
            // The cache key sim_repair_invoice is set to its own name before the repair runs;
            // nothing in this class reads it.
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            DynamicObject[] array = checkData();
            // Here the repair row is saved before the file request, with businesstype "1";
            // createPdf saves its row after its request.
            saveRepairData(array[0], "1");
            // Only the first invoice matching the code and number is used.
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(array[0]);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                            "imc-sim-webapi"),
                    e.getMessage()));
        }
    }

    private void createPdf() {
        try {
            LOGGER.info("DataRepairPlugincreatePdf_start");
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            DynamicObject[] array = checkData();
            String issueSource = array[0].getString("issuesource");
            // Only issuesource "1" or "2" is accepted; the message says these are invoices issued
            // from a tax disk.
            if (!"1".equals(issueSource) && !"2".equals(issueSource)) {
                throw new KDBizException(ResManager.loadKDString("税控盘或则金税盘开具的发票才可以进行此类型的修复",
                        "DataRepairPlugin_7", "imc-sim-webapi"));
            }

            // repairImcAndIsmcData runs first, then the repair row with businesstype "0" is saved.
            MsgResponse response = DataRepairHelper.repairImcAndIsmcData(array[0]);
            saveRepairData(array[0], "0");
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                            "imc-sim-webapi"),
                    e.getMessage()));
        }
    }

    private void showStatus(MsgResponse response) {
        // Success is judged against ErrorType.SUCCESS; any other code shows the response's error
        // message.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            getView().showSuccessNotification(ResManager.loadKDString(
                    "数据修复成功，请稍后查看发票文件的生成情况", "DataRepairPlugin_8",
                    "imc-sim-webapi"));
        } else {
            getView().showErrorNotification(String.format(
                    ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13",
                            "imc-sim-webapi"),
                    response.getErrorMsg()));
        }
    }

    private void saveRepairData(DynamicObject object, String businesssType) {
        DynamicObject[] repairtArray = BusinessDataServiceHelper.load("sim_repair_invoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"),
                new QFilter("invoicepk", QCP.equals, object.getPkValue()).toArray());
        // An invoice that already has a row keeps its first row and business type; nothing is
        // updated.
        if (repairtArray.length == 0) {
            String orderNo = object.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s",
                        object.getString("invoicecode"), object.getString("invoiceno")));
                return;
            }
            DynamicObject repair =
                    BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", object.get("invoicecode"));
            repair.set("invoiceno", object.get("invoiceno"));
            repair.set("invoicepk", object.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", businesssType);
            SaveServiceHelper.save(new DynamicObject[]{repair});
        }
    }

    private DynamicObject[] checkData() {
        Object invoiceCode = this.getModel().getValue("invoicecode");
        Object invoiceNo = this.getModel().getValue("invoiceno");
        Object businessType = this.getModel().getValue("businesstype");
        // Both code and number are required here, unlike createAndFileUrl, which accepts a blank
        // code.
        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("发票代码、发票号码必填", "DataRepairPlugin_9",
                    "imc-sim-webapi"));
        }
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("invoicecode", QCP.equals, invoiceCode)
                        .and(new QFilter("invoiceno", QCP.equals, invoiceNo)).toArray());

        if (array.length == 0) {
            throw new KDBizException(ResManager.loadKDString("系统里没有找到对应的发票", "DataRepairPlugin_10",
                    "imc-sim-webapi"));
        }

        // The business type is checked only after the invoice query.
        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(ResManager.loadKDString("业务类型必选", "DataRepairPlugin_11",
                    "imc-sim-webapi"));
        }
        return array;
    }

    /**
     * 修复红字确认单
     */
    private void repairRedConfirm() {
        String redConfirmBillNos = (String) this.getModel().getValue("redconfirmbillno");
        if (StringUtils.isBlank(redConfirmBillNos)) {
            getView().showTipNotification(
                    ResManager.loadKDString("红字确认单编号必填。", "DataRepairPlugin_24", "imc-sim-webapi"));
            return;
        }
        // Bill numbers come as a comma list. This first load reads only the fields the checks
        // need; a bill that passes is reloaded in full further down.
        String[] redConfirmBillNoArr = redConfirmBillNos.split(",");
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                String.join(",", "number", "source", "items.goodsname", "originalinvoicecode", "originalinvoiceno"),
                new QFilter("number", QCP.in, redConfirmBillNoArr).toArray());
        if (redConfirms.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("红字确认单不存在。", "DataRepairPlugin_25",
                    "imc-sim-webapi"));
            return;
        }
        // Per-click caches: blue invoice item maps keyed by code_no, and match bill item maps
        // keyed by match bill id. Bills sharing a blue invoice or a match bill load it only once.
        Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap = new HashMap<>(16);
        Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap = new HashMap<>(16);
        List<String> message = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            String source = redConfirm.getString("source");
            // Only bills with source "10" and no items are rebuilt; each rejected bill adds a
            // message and the loop moves on.
            if (!"10".equals(source)) {
                message.add(String.format(
                        ResManager.loadKDString("红字确认单编号%s非匹配推送。", "DataRepairPlugin_26",
                                "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            if (items.size() > 0) {
                message.add(String.format(
                        ResManager.loadKDString("红字确认单编号%s存在明细。", "DataRepairPlugin_27",
                                "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // Relations link this bill (tbillid) to the match bill side through sbillid, sdetailid
            // and ssubdetailid; tdetailid supplies the id for the new item.
            DynamicObjectCollection matchBillInvRelations = QueryServiceHelper.query(
                    "sim_match_inv_relation",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_match_inv_relation"),
                    new QFilter("tbillid", QCP.equals, redConfirm.getPkValue()).toArray());
            if (matchBillInvRelations.isEmpty()) {
                message.add(String.format(
                        ResManager.loadKDString("红字确认单编号%s对应匹配单不存在。", "DataRepairPlugin_28",
                                "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // The match bill id is taken from the first relation, and all relations are resolved
            // against that one match bill.
            long matchBillId = matchBillInvRelations.get(0).getLong("sbillid");
            Map<Object, Map<Object, DynamicObject>> matchItemMap =
                    getMatchBill(matchBillId, matchBillMap);
            if (matchItemMap == null) {
                message.add(String.format(
                        ResManager.loadKDString("红字确认单编号%s对应匹配单不存在。", "DataRepairPlugin_28",
                                "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            Map<Object, DynamicObject> blueItemMap = getBlueItemMap(redConfirm, blueInvoiceItemMap);
            if (blueItemMap == null) {
                message.add(String.format(
                        ResManager.loadKDString("红字确认单编号%s对应原蓝票不存在。", "DataRepairPlugin_29",
                                "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // Reloaded in full because the first load read only a few fields.
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(),
                    "sim_red_confirm_bill");
            DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
            // One item is added per relation. A relation whose match item, sub-item or blue item
            // cannot be found adds a message and is skipped; the bill is still saved with the
            // items that were built.
            for (DynamicObject relation : matchBillInvRelations) {
                long sDetailId = relation.getLong("sdetailid");
                long sSubDetailid = relation.getLong("ssubdetailid");
                Map<Object, DynamicObject> oriItemMap = matchItemMap.get(sDetailId);
                if (oriItemMap == null) {
                    message.add(String.format(
                            ResManager.loadKDString("红字确认单编号%s未找到匹配单对应的原蓝票明细集合信息。",
                                    "DataRepairPlugin_30", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                DynamicObject oriItem = oriItemMap.get(sSubDetailid);
                if (oriItem == null) {
                    message.add(String.format(
                            ResManager.loadKDString("红字确认单编号%s未找到匹配单对应的原蓝票信息。",
                                    "DataRepairPlugin_31", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                DynamicObject invoiceItem = blueItemMap.get(oriItem.getLong("oriitemid"));
                if (invoiceItem == null) {
                    message.add(String.format(
                            ResManager.loadKDString("红字确认单编号%s未找到原蓝票明细信息。",
                                    "DataRepairPlugin_32", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                DynamicObject confirmItem = redConfirmItems.addNew();
                // Blue item fields are copied first. The id, tax rate code, row type, original
                // seq, amounts and blue item id then overwrite them.
                DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
                confirmItem.set("id", relation.get("tdetailid"));
                confirmItem.set("taxratecodeid",
                        TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
                confirmItem.set("rowtype", "0");
                confirmItem.set("originseq", oriItem.get("oriitemseq"));
                // Amount and tax are the match sub-item values negated. For example, oriitemamount
                // 200 and oriitemtax 26 give amount -200, tax -26 and taxamount -226.
                BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
                confirmItem.set("amount", amount);
                BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
                confirmItem.set("tax", tax);
                confirmItem.set("taxamount", amount.add(tax));
                confirmItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
                // For the sales-discount reason, quantity and both unit prices are zeroed.
                // Otherwise calcUnitPriceAndNum sets the quantity from the match sub-item.
                if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode()
                        .equals(redConfirm.getString("redreason"))) {
                    confirmItem.set("num", BigDecimal.ZERO);
                    confirmItem.set("unitprice", BigDecimal.ZERO);
                    confirmItem.set("taxunitprice", BigDecimal.ZERO);
                    continue;
                }
                calcUnitPriceAndNum(oriItem, confirmItem);
            }
            ImcSaveServiceHelper.save(redConfirm);
            message.add(String.format(ResManager.loadKDString("红字确认单编号%s修复成功。",
                    "DataRepairPlugin_33", "imc-sim-webapi"),
                    redConfirm.getString("number")));
        }
        // All messages are joined with line separators into one tip notification, shown with
        // duration 10000.
        if (CollectionUtils.isNotEmpty(message)) {
            getView().showTipNotification(String.join(System.lineSeparator(), message),
                    10000);
        }
    }

    private void calcUnitPriceAndNum(DynamicObject oriItem,
                                     DynamicObject redInvoiceOrRedConfirmItem) {
        // The quantity is the negated match quantity. A zero quantity stops here, leaving the unit
        // prices as copied from the blue item.
        BigDecimal num = oriItem.getBigDecimal("oriitemnum").negate();
        redInvoiceOrRedConfirmItem.set("num", num);
        if (MathUtils.isNullOrZero(num)) {
            return;
        }

        BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
        BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
        // For example, num -3, unit price 10 and amount -25: the product -30 is too far from -25,
        // so num is recomputed by UnitPriceHelper.calcNum from -25 and 10, and the copied unit
        // price is kept.
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount,
                InvoiceConstant.DIFF_01)) {
            // 结果差值太大，忽略单价，重新计算数量
            num = UnitPriceHelper.calcNum(amount, unitPrice);
            redInvoiceOrRedConfirmItem.set("num", num);
        }

        // The same check is made on the tax-inclusive side, using the possibly updated num. On a
        // mismatch the tax unit price is recomputed from taxamount and num, and the quantity stays
        // as it is.
        BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
        BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
        if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount,
                InvoiceConstant.DIFF_01)) {
            redInvoiceOrRedConfirmItem.set("taxunitprice",
                    PriceHelper.calcPriceOrNum(taxAmount, num, true));
        }
    }

    private Map<Object, DynamicObject> getBlueItemMap(DynamicObject redConfirm,
                                                      Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap) {
        String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
        String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
        // The cache key is code_no. A missing blue invoice is not cached, so it is queried again
        // for the next bill with the same key.
        String key = oriInvoiceCode + '_' + oriInvoiceNo;
        Map<Object, DynamicObject> blueItemMap = blueInvoiceItemMap.get(key);
        if (blueItemMap == null) {
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(oriInvoiceCode, oriInvoiceNo)
                            .toArray());
            if (blueInvoice != null) {
                DynamicObjectCollection invoiceItems =
                        blueInvoice.getDynamicObjectCollection("items");
                // Blue items are keyed by primary key, which is what oriitemid on the match
                // sub-items refers to; duplicate keys keep the first item.
                blueItemMap = invoiceItems.stream().collect(Collectors.toMap(
                        DynamicObject::getPkValue, item -> item, (first, second) -> first));
                blueInvoiceItemMap.put(key, blueItemMap);
            }
        }
        return blueItemMap;
    }

    private Map<Object, Map<Object, DynamicObject>> getMatchBill(long matchBillId,
                                                                 Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap) {
        Map<Object, Map<Object, DynamicObject>> matchItemMap = matchBillMap.get(matchBillId);
        if (matchItemMap == null) {
            // The first load, with no fields, only checks that the match bill exists; the second
            // loads the whole bill by primary key.
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle("sim_match_bill", "",
                    new QFilter("id", QCP.equals, matchBillId).toArray());
            if (matchBill != null) {
                matchBill = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(),
                        "sim_match_bill");
                // Builds a two-level map, original bill item pk to (subentry pk to subentry),
                // which repairRedConfirm walks with sdetailid and then ssubdetailid. Duplicate
                // keys keep the first entry, and a missing match bill is not cached.
                matchItemMap =
                        matchBill
                                .getDynamicObjectCollection("sim_original_bill_item").stream().collect(
                                        Collectors.toMap(DynamicObject::getPkValue, item -> {
                                            DynamicObjectCollection subentryentity = item
                                                    .getDynamicObjectCollection("subentryentity");
                                            return subentryentity.stream()
                                                    .collect(Collectors.toMap(DynamicObject::getPkValue,
                                                            sub -> sub, (first, second) -> first));
                                        }, (first, second) -> first));
                matchBillMap.put(matchBillId, matchItemMap);
            }
        }
        return matchItemMap;
    }

    private void repairRedInvoiceAndConfirm() {
        getView().showSuccessNotification("success");
    }

    /**
     * 重新核算蓝票冲红金额
     */
    private void repairInvoiceRemainAmount() {
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");
        // A blank number returns silently with no notification; the code may be blank.
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        LOGGER.info("开始修复发票剩余可红冲金额，发票代码:{}，发票号码:{}", invoiceCode, invoiceNo);
        // Only the id is read; RedConfirmAndInvoiceRepairHelper does the recalculation from it.
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice","id",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());

        if (invoice == null) {
            LOGGER.info("未查询到发票或发票为红票，不修复");
            return;
        }
        new RedConfirmAndInvoiceRepairHelper().repairInvoiceRemainAmount(invoice.getLong("id"));
        getView().showSuccessNotification("success");
    }
}
