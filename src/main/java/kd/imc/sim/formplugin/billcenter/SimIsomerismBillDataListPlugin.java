/*
 * Backs the bill-center list of sim_isomerism_bill_data records. Toolbar clicks to fill in or
 * cancel a fill-in check the selected bills, then open the sim_fill_in_invoice dialog with a
 * parameter map. Delete, push and gift-receipt operations are checked in beforeDoOperation before
 * they run. afterDoOperation opens follow-up dialogs or forms once an operation finishes. The
 * action ids passed when each dialog is opened are matched again in closedCallBack, which
 * refreshes the list and shows a success notice. Hyperlink clicks on the invoice number or gift
 * status open the linked invoice or gift receipt.
 */
package kd.imc.sim.formplugin.billcenter;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.constant.SimCommonConstant;

/**
 * Description: 异构账单数据列表插件
 */
public class SimIsomerismBillDataListPlugin extends AbstractListPlugin {
	private static Log logger = LogFactory.getLog(SimIsomerismBillDataListPlugin.class);

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The selection is read once, before the switch, so both handlers work on the same rows.
		String key = evt.getItemKey();
		ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
		switch (key) {
			case "addrelateinvoice":
				addRelateInvoice(rows);
				break;
			case "cancelrelateinvoice":
				// refresh runs as soon as cancelRelateInvoice returns, whichever path it took,
				// including an early error return. It reloads the list and clears the selection.
				cancelRelateInvoice(rows);
				refresh();
				break;

			default:
				break;
		}
	}

	/**
	 * 回填发票操作
	 */
	private void addRelateInvoice(ListSelectedRowCollection listSelectedRowCollection) {
		// An empty selection returns silently, with no message.
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		if (primaryKeyValues.length == 0) {
			return;
		}
		// Each sign set only ever holds a single marker, so it acts as a "seen a positive" or
		// "seen a negative" flag. Zero-amount bills are kept as objects so they can be counted.
		Set<String> billPositiveSet = new HashSet<>(8);
		Set<String> billNegativeSet = new HashSet<>(8);
		Set<Long> orgSet = new HashSet<>(8);
		List<DynamicObject> zeroBillList = new ArrayList<>(16);
		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", false);
		// All selected bills are loaded with one query, and the same array is later handed to the
		// dialog unchanged.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, new QFilter("id", "in", primaryKeyValues).toArray());
		for (DynamicObject dynamicObject : dynamicObjects) {
			String pushStatus = dynamicObject.getString("pushstatus");
			String invoiceStatus = dynamicObject.getString("invoice_status");
			// The first bill that fails a status check ends the whole action with an error
			// notification, and no dialog opens. Only invoice_status values 0, 1 and 2 pass this
			// check.
			if (!"0".equals(invoiceStatus) && !"2".equals(invoiceStatus) && !"1".equals(invoiceStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，开票状态只有为：未开票、部分开票、开票结束时，才允许回填发票。", "SimIsomerismBillData_11", "imc-sim-webapi"), dynamicObject.getString("billno"));
				getView().showErrorNotification(tipMsg);
				return;
			}
			// Only pushstatus values -1, 0 and 1 pass this check.
			if (!"-1".equals(pushStatus) && !"0".equals(pushStatus) && !"1".equals(pushStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，下推状态只有为：未下推、部分下推、已下推时，才允许回填发票。", "SimIsomerismBillData_12", "imc-sim-webapi"), dynamicObject.getString("billno"));
				getView().showErrorNotification(tipMsg);
				return;
			}
			String fillInStatus = dynamicObject.getString("fill_in_status");
			// Only fill_in_status "1" blocks a fill-in; blank and any other value pass.
			if ("1".equals(fillInStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，已回填发票，不允许再次回填。", "SimIsomerismBillData_13", "imc-sim-webapi"), dynamicObject.getString("billno"));
				getView().showErrorNotification(tipMsg);
				return;
			}
			BigDecimal totalAmount = dynamicObject.getBigDecimal("total_amount"); //账单总金额
			// compareTo is used rather than equals, so an amount of 0.00 also counts as zero.
			if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
				billPositiveSet.add("1");
			} else if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
				billNegativeSet.add("-1");
			} else {
				zeroBillList.add(dynamicObject);
			}
			DynamicObject orgObject = dynamicObject.getDynamicObject("org");
			// A bill with no org adds nothing here. If no selected bill has an org, orgSet stays
			// empty and the "select data" tip below is shown instead of a dialog.
			if (orgObject != null) {
				orgSet.add(orgObject.getLong("id"));
			}
		}
		// All bills must share one org, because the single org id is passed to the dialog as
		// orgId.
		if (orgSet.size() > 1) {
			String tipMsg = ResManager.loadKDString("所勾选的账单数据不允许跨多个不同组织进行回填发票。", "SimIsomerismBillData_15", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}
		if (orgSet.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SimIsomerismBillData_8", "imc-sim-webapi"), SimCommonConstant.SHOW_TIME);
			return;
		}
		// A zero-amount bill may only be filled in on its own. Two zero bills fail here. One zero
		// bill plus a bill of 100 fails the next check.
		if (zeroBillList.size() > 1) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票回填。", "SimIsomerismBillData_18", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}
		if ((zeroBillList.size() > 0) && (billPositiveSet.size() > 0 || billNegativeSet.size() > 0)) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票回填。", "SimIsomerismBillData_18", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}

		HashMap<String, Object> paramMap = new HashMap<>(8);
		// The type follows the sign of the bills. Amounts 100 and 50 give Positive, and -30 gives
		// Negative. A single bill of 0 reaches the final branch and gives Zerotive. Mixing 100
		// with -30 is rejected.
		if (billPositiveSet.size() > 0 && billNegativeSet.size() > 0) {
			String tipMsg = ResManager.loadKDString("账单金额必须同时为正或者为负，才允许进行合并回填发票。",
					"SimIsomerismBillData_10", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		} else if (billPositiveSet.size() > 0 && billNegativeSet.size() == 0) {
			paramMap.put("fillInBillType", "Positive");
		} else if (billPositiveSet.size() == 0 && billNegativeSet.size() > 0) {
			paramMap.put("fillInBillType", "Negative");
		} else {
			paramMap.put("fillInBillType", "Zerotive");
		}

		// "1" marks a fill-in, and cancelRelateInvoice sends "2" to the same form. For a fill-in,
		// the loaded bill objects and the org id go to the dialog.
		paramMap.put("fillInOpType", "1");
		paramMap.put("dynamicObjects", dynamicObjects);
		paramMap.put("orgId", orgSet.iterator().next());
		// The "addRelateInvoice" action id must match the branch in closedCallBack that refreshes
		// the list and reports success.
		ViewUtil.openDialog(this, ResManager.loadKDString("账单中心回填发票", "SimIsomerismBillData_20", "imc-sim-webapi"), paramMap, "sim_fill_in_invoice", "addRelateInvoice");
	}

	/**
	 * 取消回填操作
	 */
	private void cancelRelateInvoice(ListSelectedRowCollection listSelectedRowCollection) {
		Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
		// Only one bill may be chosen here. Its invoices are then used to find every bill that
		// carries them, so several bills can end up in the cancellation.
		if (primaryKeyValues.length == 0) {
			return;
		} else if (primaryKeyValues.length > 1) {
			getView().showTipNotification(ResManager.loadKDString("仅允许选择一个账单进行取消回填",
					"SimIsomerismBillData_4", "imc-sim-webapi"), SimCommonConstant.SHOW_TIME);
			return;
		}

		String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, new QFilter("id", "in", primaryKeyValues).toArray());
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SimIsomerismBillData_8", "imc-sim-webapi"), SimCommonConstant.SHOW_TIME);
			return;
		}

		List<String> invoiceInfoList = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			String fillInStatus = dynamicObject.getString("fill_in_status");
			// A blank or "0" fill_in_status means the bill has not been filled in, so there is
			// nothing to cancel.
			if (StringUtils.isBlank(fillInStatus) || "0".equals(fillInStatus)) {
				String tipMsg = String.format(ResManager.loadKDString("当前账单:%s，还未回填发票，不允许取消回填。", "SimIsomerismBillData_14", "imc-sim-webapi"), dynamicObject.getString("billno"));
				getView().showErrorNotification(tipMsg);
				return;
			}
			// Each invoice entry becomes a "number-code" key. A blank code is replaced by the NULL
			// marker so the key still splits into two parts, and the later query leaves out the
			// code condition.
			DynamicObjectCollection invoiceItemCollection = dynamicObject.getDynamicObjectCollection("invoice");
			for (DynamicObject invoiceItem : invoiceItemCollection) {
				String invoiceNo = invoiceItem.getString("invoiceno");
				String invoiceCode = invoiceItem.getString("invoicecode");
				if (StringUtils.isBlank(invoiceCode)) {
					invoiceCode = "NULL";
				}
				String invoiceInfo = invoiceNo + "-" + invoiceCode;
				invoiceInfoList.add(invoiceInfo);
			}
		}

		// A filled-in bill with no invoice entries returns without a message, though itemClick
		// still refreshes the list.
		if (invoiceInfoList.isEmpty()) {return;}

		List<String> billNoList = new ArrayList<>(dynamicObjects.length);
		Set<String> billPositiveSet = new HashSet<>(8);
		Set<String> billNegativeSet = new HashSet<>(8);
		Set<String> zeroBillSet = new HashSet<>(16);
		Set<Long> orgSet = new HashSet<>(8);
		// For each invoice key, this loads every bill whose invoice entries carry that number,
		// plus that code when one exists. It records the sign of each bill and its org, and keeps
		// the bill numbers that are marked as filled in.
		for (String invoiceInfo : invoiceInfoList) {
			String[] array = invoiceInfo.split("-");
			String invoiceNo = array[0];
			String invoiceCode = array[1];
			String paramCondition1 = "invoice.invoiceno";
			QFilter qFilter = new QFilter(paramCondition1, "=", invoiceNo);
			if (!"NULL".equals(invoiceCode)) {
				String paramCondition2 = "invoice.invoicecode";
				qFilter = qFilter.and(paramCondition2, "=", invoiceCode);
			}
			selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", false);
			DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, qFilter.toArray());
			for (DynamicObject billCenterObject : billCenterObjects) {
				BigDecimal totalAmount = billCenterObject.getBigDecimal("total_amount"); //账单总金额
				if (totalAmount.compareTo(BigDecimal.ZERO) > 0) {
					billPositiveSet.add("1");
				} else if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
					billNegativeSet.add("-1");
				} else {
					// Zero bills are kept by bill number in a set. A zero bill reached through two
					// of its invoices therefore counts once, which matters for the "more than one
					// zero bill" check below.
					zeroBillSet.add(billCenterObject.getString("billno"));
				}
				DynamicObject orgObject = billCenterObject.getDynamicObject("org");
				if (orgObject != null) {
					orgSet.add(orgObject.getLong("id"));
				}
				String fillInStatus = billCenterObject.getString("fill_in_status");
				String billNo = billCenterObject.getString("billno");
				if (StringUtils.isNotBlank(fillInStatus) && "1".equals(fillInStatus)) {
					billNoList.add(billNo);
				}
			}
		}
		// These are the same org, zero-amount and sign rules as for a fill-in, but they apply to
		// all bills linked through the invoices, not only to the bill that was selected.
		if (orgSet.size() > 1) {
			String tipMsg = ResManager.loadKDString("所勾选的账单数据不允许跨多个不同组织进行取消回填发票。", "SimIsomerismBillData_17", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}
		if (zeroBillSet.size() > 1) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票取消回填。", "SimIsomerismBillData_19", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}
		if ((zeroBillSet.size() > 0) && (billPositiveSet.size() > 0 || billNegativeSet.size() > 0)) {
			String tipMsg = ResManager.loadKDString("账单金额为0的账单，请单独进行发票取消回填。", "SimIsomerismBillData_19", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		}

		HashMap<String, Object> paramMap = new HashMap<>(8);
		if (billPositiveSet.size() > 0 && billNegativeSet.size() > 0) {
			String tipMsg = ResManager.loadKDString("账单金额必须同时为正或者为负，才允许进行合并取消回填发票。",
					"SimIsomerismBillData_16", "imc-sim-webapi");
			getView().showErrorNotification(tipMsg);
			return;
		} else if (billPositiveSet.size() > 0 && billNegativeSet.size() == 0) {
			paramMap.put("fillInBillType", "Positive");
		} else if (billPositiveSet.size() == 0 && billNegativeSet.size() > 0) {
			paramMap.put("fillInBillType", "Negative");
		} else {
			paramMap.put("fillInBillType", "Zerotive");
		}

		// For a cancellation, the dialog does not receive bill objects. It receives the fill-in
		// log records of the filled-in bills that were found.
		paramMap.put("fillInOpType", "2");
		DynamicObject[] billRelateInvoices = getBillRelateInvoicesMethod(billNoList);
		paramMap.put("billRelateInvoices", billRelateInvoices);
		// The "cancelRelateInvoice" action id is matched again in closedCallBack.
		ViewUtil.openDialog(this, ResManager.loadKDString("账单中心取消回填", "SimIsomerismBillData_21", "imc-sim-webapi"), paramMap, "sim_fill_in_invoice", "cancelRelateInvoice");
	}

	/**
	 * 根据条件加载账单中心的日志信息
	 */
	private DynamicObject[] getBillRelateInvoicesMethod(List<String> billNoList) {
		// Bill numbers are combined with the fill-in operation type from BillCenterLogEnum, so
		// only fill-in log records are selected. The load itself is left to
		// BillCenterInvoiceLogService.
		BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
		QFilter qFilter = new QFilter("billno", "in", billNoList).and("operate_type", "=", BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus());
		DynamicObject[] billRelateInvoices = billCenterInvoiceLogService.dealLoadBillCenterLogMethod(qFilter);
		return billRelateInvoices;
	}


	/**
	 * 刷新页面
	 */
	private void refresh() {
		// Clearing the selection after reloading the list keeps the next toolbar click from acting
		// on rows that are no longer selected.
		BillList billList = getView().getControl("billlistap");
		billList.refresh();
		billList.clearSelection();
	}


	/**
	 * 在操作前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if ("custom_issue".equals(operate.getOperateKey())) {
			// The batch-size option is set as the string "0" before the custom_issue operation
			// runs.
			operate.getOption().setVariableValue("batchop_batchsize", "0");
		} else if ("delete".equals(operate.getOperateKey())) {
			// The platform delete is always cancelled. dealCheckDeleteDataMethod then checks and
			// deletes the rows itself.
			args.setCancel(true);
			dealCheckDeleteDataMethod(operate);
		} else if ("push".equals(operate.getOperateKey())) {
			// The push is not cancelled here. A failed check stops it by throwing KDBizException.
			dealCheckPushDataMethod(operate);
		} else if ("creategiftreceipt".equals(operate.getOperateKey())) {
			ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
			// Bill numbers are compared, not rows. Three selected rows that all belong to bill B1
			// pass. Rows from B1 and B2 are cancelled with a tip.
			if (listSelectedRowCollection.size() > 1) {
				Set<String> billCenterIdSet = new HashSet<>(listSelectedRowCollection.size());
				for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
					billCenterIdSet.add(listSelectedRow.getBillNo());
				}
				if (billCenterIdSet.size() > 1) {
					getView().showTipNotification(ResManager.loadKDString("仅允许勾选一条数据进行生成小票码。", "SimIsomerismBillData_9", "imc-sim-webapi"));
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * 判断是否允许下推
	 */
	private void dealCheckPushDataMethod(FormOperate operate){
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
		for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			// Each primary key is cast to Long.
			Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
			DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadSingleObject(pkId);
			if (dynamicObject != null) {
				String billNo = dynamicObject.getString("billno");
				String pushstatus = dynamicObject.getString("pushstatus");
				String invoice_status = dynamicObject.getString("invoice_status");
				// A bill with pushstatus -2 together with invoice_status -1 stops the whole push.
				// Rows are handled in selection order, so rows ahead of this one have already been
				// passed to dealUpdateBillItemOpenInvoiceMethod.
				if ("-2".equals(pushstatus) && "-1".equals(invoice_status)) {
					String tipMsg = String.format(ResManager.loadKDString("此账单编号：%1$s，对应的账单可开票总金额为0，不允许下推操作！", "SimIsomerismBillData_7", "imc-sim-webapi"), billNo);
					throw new KDBizException(tipMsg);
				}
				// Each bill that passes is updated one at a time before the push operation goes
				// on.
				billCenterInvoiceCommonService.dealUpdateBillItemOpenInvoiceMethod(new DynamicObject[]{dynamicObject});
			}
		}
	}

	/**
	 * 操作后事件处理
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		Map<String, Object> param;
		OperationResult operationResult;
		switch (operateKey) {
			case "hand_sync_bill_data":
				dealOpenGetBillDataMethod();
				break;
			case "scan_load_bill":
				dealScanLoadBillDataMethod();
				break;
			case "custom_issue":
				operationResult = afterDoOperationEventArgs.getOperationResult();
				// After a successful custom_issue, the ids of the successful records are handed to
				// the sim_bill_center_process dialog.
				if (operationResult.isSuccess()) {
					param = new HashMap<>(4);
					param.put("pks", operationResult.getSuccessPkIds());
					ViewUtil.openDialog(this, param, "sim_bill_center_process", "sim_bill_center_process");
				}
				break;
			case "creategiftreceipt":
				operationResult = afterDoOperationEventArgs.getOperationResult();
				if (operationResult.isSuccess()) {
					BillShowParameter listParam = new BillShowParameter();
					listParam.setStatus(OperationStatus.ADDNEW);
					listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					listParam.setFormId("sim_gift_receipt");
					// Only the first successful id is used. The page id joins this list's page id
					// with that bill id, and the "creategiftreceipt" callback refreshes the list
					// when the new receipt form closes.
					listParam.setPageId(this.getView().getPageId() + operationResult.getSuccessPkIds().get(0));
					listParam.setCustomParam("billcenterId", operationResult.getSuccessPkIds().get(0));
					listParam.setCloseCallBack(new CloseCallBack(this, "creategiftreceipt"));
					this.getView().showForm(listParam);
				}
				break;
			case "disablegiftreceipt":
				// After a receipt is disabled, the list is refreshed by invoking the refresh
				// operation.
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	/**
	 * 扫描二维码同步账单信息
	 */
	private void dealScanLoadBillDataMethod() {
		Map<String, Object> customParams = new HashMap<>();
		// This reuses the "openGetBillData" action id of the manual sync dialog, so closing either
		// dialog only refreshes the list.
		customParams.put("opType", "scanQrcode");
		String tipMsg = ResManager.loadKDString("扫描二维码同步订单数据", "SimIsomerismBillData_0", "imc-sim-webapi");
		ViewUtil.openDialog(this, tipMsg, customParams, "sim_push_status_condition", "openGetBillData");
	}


	/**
	 * 校验开票状态和下推状态，校验通过时删除选中的数据，否则提示不能删除。
	 */
	private void dealCheckDeleteDataMethod(FormOperate operate) {
		BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
		ListSelectedRowCollection listSelectedRowCollection = operate.getListSelectedData();
		// Each row is checked and then deleted on its own. A blocked row throws, and rows before
		// it in the selection stay deleted. A row whose record cannot be loaded is skipped without
		// a message.
		for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
			Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
			DynamicObject dynamicObject = billCenterInvoiceCommonService.dealLoadSingleObject(pkId);
			if (dynamicObject != null) {
				String invoice_status = dynamicObject.getString("invoice_status");
				String pushStatus = dynamicObject.getString("pushstatus");
				// invoice_status 1, 2 or 7 blocks deletion, and so does pushstatus 0, 1 or 2, with
				// the same message in both cases.
				if ("1".equals(invoice_status) || "2".equals(invoice_status) || "7".equals(invoice_status)) {
					String tipMsg = ResManager.loadKDString("当前账单中心的数据不能够删除！", "SimIsomerismBillData_1", "imc-sim-webapi");
					throw new KDBizException(tipMsg);
				} else if ("0".equals(pushStatus) || "1".equals(pushStatus) || "2".equals(pushStatus)) {
					String tipMsg = ResManager.loadKDString("当前账单中心的数据不能够删除！", "SimIsomerismBillData_1", "imc-sim-webapi");
					throw new KDBizException(tipMsg);
				}
				QFilter qFilter = new QFilter("id", "=", pkId);
				DeleteServiceHelper.delete("sim_isomerism_bill_data", new QFilter[]{qFilter});
				String tipMsg = ResManager.loadKDString("删除成功！", "SimIsomerismBillData_2", "imc-sim-webapi");
				// The success notice and the list refresh happen once for each deleted row, not
				// once for the whole batch.
				getView().showSuccessNotification(tipMsg);
				IListView listView = (IListView) getView();
				listView.refresh();
			}
		}
	}

	/**
	 * 手动同步账单中心信息
	 */
	private void dealOpenGetBillDataMethod() {
		String tipMsg = ResManager.loadKDString("同步账单中心数据", "SimIsomerismBillData_3", "imc-sim-webapi");
		// No custom parameters are sent to the sync dialog.
		ViewUtil.openDialog(this, tipMsg, null, "sim_get_bill_data", "openGetBillData");
	}

	/**
	 * 弹窗回调事件
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		IListView listView = (IListView) getView();
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		if ("openGetBillData".equals(actionId)) {
			listView.refresh();
		} else if ("creategiftreceipt".equals(actionId)) {
			this.getView().invokeOperation("refresh");
		} else if ("addRelateInvoice".equals(actionId) && returnData != null) {
			this.getView().invokeOperation("refresh");
			getView().showSuccessNotification(ResManager.loadKDString("确认回填发票成功！", "SimIsomerismBillData_22", "imc-sim-webapi"));
		} else if ("cancelRelateInvoice".equals(actionId) && returnData != null) {
			this.getView().invokeOperation("refresh");
			getView().showSuccessNotification(ResManager.loadKDString("取消回填成功！", "SimIsomerismBillData_23", "imc-sim-webapi"));
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("invoiceno".equals(args.getFieldName())) {
			// The default hyperlink handling is cancelled. The invoice is then found through the
			// row's entry id and opened in sim_invoice_show.
			args.setCancel(true);
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRow row = billList.getCurrentSelectedRowInfo();
			Object pkId = row.getPrimaryKeyValue();
			// Without a usable bill primary key, the code falls through to the "bill data does not
			// exist" exception at the end of this branch.
			if (pkId != null && !"".equals(pkId)) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_isomerism_bill_data");
				if (dynamicObject == null) {
					String tipMsg = ResManager.loadKDString("当前账单中心的数据不存在！", "SimIsomerismBillData_5", "imc-sim-webapi");
					throw new KDBizException(tipMsg);
				}
				Object entryPkId = row.getEntryPrimaryKeyValue();
				// Without an entry primary key, the "invoice does not exist" exception below is
				// thrown. If the entry id matches no invoice entry, the method returns silently.
				if (entryPkId != null && !"".equals(entryPkId)) {
					DynamicObjectCollection invoiceCollection = dynamicObject.getDynamicObjectCollection("invoice");
					String invoiceNo;
					QFilter qFilter;
					DynamicObject invoiceObject;
					for (DynamicObject invoiceItemObject : invoiceCollection) {
						Long invoiceItemId = invoiceItemObject.getLong("id");
						if (entryPkId.equals(invoiceItemId)) {
							invoiceNo = invoiceItemObject.getString("invoiceno");
							// The sim_vatinvoice record is looked up by invoice number alone; the
							// invoice code is not used.
							qFilter = new QFilter("invoiceno", "=", invoiceNo);
							invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", new QFilter[]{qFilter});
							if (invoiceObject == null) {
								String tipMsg = ResManager.loadKDString("当前发票数据不存在！", "SimIsomerismBillData_6", "imc-sim-webapi");
								throw new KDBizException(tipMsg);
							}

							long invoiceId = invoiceObject.getLong("id");
							Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
							map.put("id", invoiceId);

							ViewUtil.openDialog(this, map, "sim_invoice_show", null);
							return;
						}
					}
					return;
				}
				String tipMsg = ResManager.loadKDString("当前发票数据不存在！", "SimIsomerismBillData_6", "imc-sim-webapi");
				throw new KDBizException(tipMsg);
			}

			String tipMsg = ResManager.loadKDString("当前账单中心的数据不存在！", "SimIsomerismBillData_5", "imc-sim-webapi");
			throw new KDBizException(tipMsg);
		} else if ("giftstatus".equals(args.getFieldName())) {
			args.setCancel(true);
			BillList billList = (BillList) this.getView().getControl("billlistap");
			ListSelectedRow row = billList.getCurrentSelectedRowInfo();
			Object pkId = row.getPrimaryKeyValue();
			// The gift receipt is found through its billcenterid field. If none exists, the click
			// does nothing. If one exists, it opens in view mode in a new main tab.
			DynamicObject giftReceipt = QueryServiceHelper.queryOne("sim_gift_receipt", "id", new QFilter("billcenterid", "=", pkId).toArray());
			if (giftReceipt != null) {
				long giftReceiptId = giftReceipt.getLong("id");
				BillShowParameter listParam = new BillShowParameter();
				listParam.setStatus(OperationStatus.VIEW);
				listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				listParam.setFormId("sim_gift_receipt");
				listParam.setPageId(this.getView().getPageId() + giftReceiptId);
				listParam.setPkId(giftReceiptId);
				this.getView().showForm(listParam);
			}

		}
	}
}
