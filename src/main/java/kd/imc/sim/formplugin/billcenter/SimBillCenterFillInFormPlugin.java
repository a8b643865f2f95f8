/*
 * Drives a dialog that attaches invoices to one or more bill-center bills ("fill in") or undoes
 * such an attachment, chosen by the fillInOpType custom parameter. On open, the bill grid is
 * filled from JSON passed in custom parameters, and in undo mode the invoice grid is filled the
 * same way. In fill-in mode the user adds invoice rows in one of two ways: typing numbers, which
 * are looked up in sim_vatinvoice, or picking from a list page whose result arrives in
 * closedCallBack. Confirming first validates row amounts, signs and totals against the
 * fillInBillType parameter and rejects invoice numbers already used elsewhere. It then updates and
 * saves each bill, writes a log record and notifies the source system on a background thread. Undo
 * notifies first, then reverses the amounts, clears the bill's invoice rows and deletes the log
 * record.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.bill.BillHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterLogEnum;

/**
 * 发票回填表单插件
 */
public class SimBillCenterFillInFormPlugin extends AbstractFormPlugin {
    /**
     * Logger for progress messages of fill-in and undo, and for the elapsed time of the
     * used-number lookup.
     */
    private static final Log LOGGER = LogFactory.getLog(SimBillCenterFillInFormPlugin.class);

    /**
     * Registers the toolbar item listener and click listeners on the invoice number and code text
     * edits; the click handler opens the invoice picker, so clicking either field offers selection
     * from the invoice pool.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
        TextEdit invoiceNoEdit = this.getView().getControl("invoiceno");
        invoiceNoEdit.addClickListener(this);
        TextEdit invoiceCodeNoEdit = this.getView().getControl("invoicecode");
        invoiceCodeNoEdit.addClickListener(this);
    }

    /**
     * Runs the view setup once the new, empty data model exists, so the grids can be populated
     * from the custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initFillInvoiceViewMethod();
    }

    /**
     * 发票回填-初始化视图方法
     */
    private void initFillInvoiceViewMethod() {
        // Branches on fillInOpType. "1" is fill-in mode with the confirm button. "2" is undo mode
        // with the undo button and rows rebuilt from stored relations. Any other value hides row
        // add/delete and the button pane, leaving a view-only dialog. The total label is set in
        // every mode.
        Label notice = this.getView().getControl("notice");
        notice.setText(ResManager.loadKDString("勾选多个单据时，默认为多个单据合并开票。点击【确认】视为开票结束，开票结束后不可再次回填发票。", "SimFillInInvoicePlugin_0", "imc-sim-webapi", new Object[0]));
        // 设置发票列表区域中的发票类型是否展示
        this.getView().setVisible(Boolean.TRUE, new String[]{"edittypepane"});
        // Stays zero in view-only mode, so the label then reads 0.00.
        BigDecimal totalAmount = BigDecimal.ZERO;
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        String fillInOpType = (String) customParamsMap.get("fillInOpType");
        if ("1".equals(fillInOpType)) {  // 在单据中心填写
            // Fill-in mode sums total_amount over the dynamicObjects parameter.
            totalAmount = this.getAllBillTotalAmount();
            this.getView().setVisible(Boolean.TRUE, new String[]{"cofirmaddrelateinvs"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"canceladdrelateinvs"});
            this.initFillInvoiceViewByFillIn(customParamsMap);
        } else if ("2".equals(fillInOpType)) { // 点击取消回填按钮
            // Undo mode sums bill_total_amount from the billCenterData stored inside each record.
            totalAmount = this.getAllBillTotalAmount(customParamsMap);
            this.getView().setVisible(Boolean.TRUE, new String[]{"canceladdrelateinvs"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"cofirmaddrelateinvs"});
            this.initFillInvoiceViewByCancel(customParamsMap);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"new", "delete"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"buttonpane"});
        }
        Label billtips = this.getView().getControl("billtips");
        // setScale(2, 4) uses rounding mode 4, BigDecimal's ROUND_HALF_UP, so a total of 1234.565
        // shows as 1234.57 and 10 shows as 10.00.
        String billTips = String.format(
                ResManager.loadKDString("本次勾选的账单总金额合计是:%s元", "SimFillInInvoicePlugin_1", "imc-sim-webapi", new Object[0]),
                totalAmount.setScale(2, 4)
        );
        billtips.setText(billTips);
    }

    /**
     * 获取本次勾选的账单总金额
     *
     * @param customParamsMap
     * @return
     */
    private BigDecimal getAllBillTotalAmount(Map<String, Object> customParamsMap) {
        // Adds bill_total_amount of every record in billRelateInvoices whose inner_param_tag holds
        // a non-blank billCenterData; other records add nothing. The tag is a JSON string inside
        // the JSON record, so it is parsed once for the tag object and again for billCenterData.
        // Example: two records with 300 and 200 give 500.00; a missing or empty array gives 0.00.
        BigDecimal totalAmount = new BigDecimal("0.00");
        JSONArray jsonArray = (JSONArray) customParamsMap.get("billRelateInvoices");
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String innerParam = jsonObject.getString("inner_param_tag");
                if (StringUtils.isBlank(innerParam)) {// innerParam为空表示不一致的账单数据
                    continue;
                }
                JSONObject subObject = JSONObject.parseObject(innerParam);
                String billCenterData = subObject.getString("billCenterData");
                if (!StringUtils.isBlank(billCenterData)) {// 表示有关联的单据
                    JSONObject billCenterObject = JSONObject.parseObject(billCenterData);
                    BigDecimal bill_total_amount = billCenterObject.getBigDecimal("bill_total_amount");
                    totalAmount = totalAmount.add(bill_total_amount);
                }
            }
        }
        return totalAmount;
    }

    /**
     * 获取本次勾选的账单总金额
     *
     * @return
     */
    private BigDecimal getAllBillTotalAmount() {
        // Sums total_amount of every entry in dynamicObjects, but only when fillInOpType is
        // present; otherwise the result is 0.00. Example: 100.5 and 49.5 give 150.00, the scale of
        // 2 coming from the 0.00 start value.
        BigDecimal totalAmount = new BigDecimal("0.00");
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if (customParamsMap.containsKey("fillInOpType")) {
            JSONArray jsonArray = (JSONArray) customParamsMap.get("dynamicObjects");
            if (jsonArray != null && jsonArray.size() > 0) {
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    totalAmount = totalAmount.add(jsonObject.getBigDecimal("total_amount"));
                }
            }
        }
        return totalAmount;
    }

    /**
     * 取消回填-初始化视图数据
     *
     * @param customParamsMap
     */
    private void initFillInvoiceViewByCancel(Map<String, Object> customParamsMap) {
        // Builds the undo view from billRelateInvoices: bill rows via initBillEntryView, then
        // invoice rows gathered from each record's invoiceDataList. Bills filled in together each
        // carry copies of the same invoices, so rows are merged by type, code and number, and the
        // first copy wins. Example: bills A and B both listing the same invoice yield one invoice
        // row. A null or empty array shows nothing.
        JSONArray jsonArray = (JSONArray) customParamsMap.get("billRelateInvoices");
        if (jsonArray != null && jsonArray.size() > 0) {
            // 初始化账单区域的数据
            this.initBillEntryView(jsonArray);
            // 处理发票数据去重的问题
            Map<String, JSONObject> invoiceDataMap = new HashMap<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONArray subArray = getInvoiceParamMethod(jsonObject);
                if (subArray == null || subArray.size() == 0) {
                    continue;
                }
                for (int j = 0; j < subArray.size(); j++) {
                    JSONObject invoiceObject = subArray.getJSONObject(j);
                    // 以发票类型+发票代码+发票号码作为唯一键去重
                    String invoiceType = invoiceObject.getString("invoicetype");
                    String invoiceCode = invoiceObject.getString("invoicecode");
                    String invoiceNo = invoiceObject.getString("invoiceno");
                    // Plain concatenation without a separator; a null part becomes the text "null"
                    // in the key.
                    String key = invoiceType + invoiceCode + invoiceNo;
                    if (!invoiceDataMap.containsKey(key)) {
                        invoiceDataMap.put(key, invoiceObject);
                    }
                }
            }
            // 初始化发票区域的数据
            this.initInvoiceEntryView(invoiceDataMap);
        }
    }

    /**
     * 初始化账单区域的数据
     *
     * @param jsonArray
     */
    private void initBillEntryView(JSONArray jsonArray) {
        // Creates one bill row per record whose inner_param_tag holds billCenterData, copying the
        // amounts saved when the fill-in was confirmed. Records with a blank tag are skipped, so
        // the grid may have fewer rows than the array.
        this.getModel().beginInit();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String innerParam = jsonObject.getString("inner_param_tag");
            if (StringUtils.isBlank(innerParam)) {// innerParam为空表示不一致的账单数据
                continue;
            }
            JSONObject subObject = JSONObject.parseObject(innerParam);
            String billCenterData = subObject.getString("billCenterData");
            if (!StringUtils.isBlank(billCenterData)) {// 表示有关联的单据
                JSONObject billCenterObject = JSONObject.parseObject(billCenterData);
                int row = this.getView().getModel().createNewEntryRow("bill_entryentity");
                // 系统来源
                this.getModel().setValue("system_code", billCenterObject.getString("system_code"), row);
                // 账单号码
                this.getModel().setValue("bill_no", billCenterObject.getString("bill_no"), row);
                // 账单总金额
                this.getModel().setValue("bill_total_amount", billCenterObject.getBigDecimal("bill_total_amount"), row);
                // 可回填发票金额
                this.getModel().setValue("can_push_amount", billCenterObject.getBigDecimal("can_push_amount"), row);
                // 已回填发票金额
                this.getModel().setValue("pushed_amount", billCenterObject.getBigDecimal("pushed_amount"), row);
                // 已开票金额
                this.getModel().setValue("opened_amount", billCenterObject.getBigDecimal("opened_amount"), row);
                // 可开票金额
                this.getModel().setValue("can_open_amount", billCenterObject.getBigDecimal("can_open_amount"), row);
                // 本次回填金额
                this.getModel().setValue("fill_in_amount", billCenterObject.getBigDecimal("fill_in_amount"), row);
                // 剩余金额
                this.getModel().setValue("remain_amount", billCenterObject.getBigDecimal("remain_amount"), row);
                // 设置单元格不可编辑
                this.getView().setEnable(Boolean.FALSE, row, new String[]{"fill_in_amount"});
            }
        }
        this.getModel().endInit();
        // Refreshes the grid so the rows written between beginInit and endInit appear on the
        // client.
        this.getView().updateView("bill_entryentity");
    }

    /**
     * 获取inner_param_tag中的发票参数数据
     *
     * @param jsonObject
     * @return
     */
    private JSONArray getInvoiceParamMethod(JSONObject jsonObject) {
        // Returns the invoiceDataList array parsed from the record's inner_param_tag JSON. It
        // returns null when either the tag or the list text is blank, and the caller treats null
        // and empty alike.
        String innerParam = jsonObject.getString("inner_param_tag");
        if (StringUtils.isBlank(innerParam)) {
            return null;
        }
        JSONObject subObject = JSONObject.parseObject(innerParam);
        String invoiceDataList = subObject.getString("invoiceDataList");
        if (StringUtils.isBlank(invoiceDataList)) {
            return null;
        }
        JSONArray jsonArray = JSONArray.parseArray(invoiceDataList);
        return jsonArray;
    }

    /**
     * 初始化发票区域的数据
     *
     * @param invoiceDataMap
     */
    private void initInvoiceEntryView(Map<String, JSONObject> invoiceDataMap) {
        // Undo mode shows stored invoices read-only: add/delete buttons are hidden and every field
        // of every row is disabled, so the rows mirror what was saved with the fill-in.
        this.getView().setVisible(Boolean.FALSE, new String[]{"new", "delete"});
        this.getModel().beginInit();
        for (Map.Entry<String, JSONObject> entryObject : invoiceDataMap.entrySet()) {
            JSONObject invoiceObject = entryObject.getValue();
            int row = this.getView().getModel().createNewEntryRow("invoice_entryentity");
            // 设置发票类型
            this.getModel().setValue("invoicetype", invoiceObject.getString("invoicetype"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoicetype"});
            // 发票代码
            String invoiceCode = invoiceObject.getString("invoicecode");
            this.getModel().setValue("invoicecode", invoiceCode, row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoicecode"});
            // 发票号码
            String invoiceNo = invoiceObject.getString("invoiceno");
            this.getModel().setValue("invoiceno", invoiceNo, row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoiceno"});
            // 开票时间
            this.getModel().setValue("issuetime", invoiceObject.getString("issuetime"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"issuetime"});
            // 价税合计
            this.getModel().setValue("totalamount", invoiceObject.getBigDecimal("totalamount"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"totalamount"});
            // 不含税金额(发票金额)
            this.getModel().setValue("invoiceamount", invoiceObject.getBigDecimal("invoiceamount"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoiceamount"});
            // 合计税额
            this.getModel().setValue("totaltax", invoiceObject.getBigDecimal("totaltax"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"totaltax"});
        }
        this.getModel().endInit();
        this.getView().updateView("invoice_entryentity");
    }

    /**
     * 初始化发票回填视图数据
     *
     * @param customParamsMap
     */
    private void initFillInvoiceViewByFillIn(Map<String, Object> customParamsMap) {
        // Creates one bill row per entry of dynamicObjects, renaming bill-center fields to grid
        // fields. billno becomes bill_no, invoice_amount becomes opened_amount and pushamount
        // becomes pushed_amount. invoicable_amount fills both can_push_amount and can_open_amount.
        // fill_in_amount is left unset and editable; the user types it and propertyChanged
        // range-checks it.
        JSONArray jsonArray = (JSONArray) customParamsMap.get("dynamicObjects");
        if (jsonArray != null && jsonArray.size() > 0) {
            this.getModel().beginInit();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int row = this.getView().getModel().createNewEntryRow("bill_entryentity");
                // 系统来源
                this.getModel().setValue("system_code", jsonObject.getString("system_code"), row);
                // 原始账单号
                this.getModel().setValue("bill_no", jsonObject.getString("billno"), row);
                // 账单总金额
                this.getModel().setValue("bill_total_amount", jsonObject.getString("total_amount"), row);
                // 可回填金额
                this.getModel().setValue("can_push_amount", jsonObject.getString("invoicable_amount"), row);
                // 已回填金额
                this.getModel().setValue("pushed_amount", jsonObject.getString("pushamount"), row);
                // 已开票金额
                this.getModel().setValue("opened_amount", jsonObject.getString("invoice_amount"), row);
                // 可开票金额
                this.getModel().setValue("can_open_amount", jsonObject.getString("invoicable_amount"), row);
                // 剩余金额
                this.getModel().setValue("remain_amount", jsonObject.getBigDecimal("remain_amount"), row);
            }
            this.getModel().endInit();
            this.getView().updateView("bill_entryentity");
        }
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first entry of the change set is read, so its row index is the one handled.
        ChangeData changeData = e.getChangeSet()[0];
        int editIndex = changeData.getRowIndex();
        // Number and code edits trigger a pool lookup and auto-fill. Type, amount, tax and date
        // edits recompute the row total. A bill fill_in_amount edit is range-checked and throws on
        // a bad value.
        switch (name) {
            case "invoicecode": // 发票代码
                this.autoWriteAmount(editIndex, name);
                break;
            case "invoiceno": // 发票号码
                this.autoWriteAmount(editIndex, name);
                break;
            case "invoicetype": // 发票类型
                this.setTotalAmountMethod(editIndex);
                break;
            case "invoiceamount": // 发票金额
                this.setTotalAmountMethod(editIndex);
                break;
            case "totaltax": // 合计税额
                this.setTotalAmountMethod(editIndex);
                break;
            case "issuetime": // 开票日期
                this.setTotalAmountMethod(editIndex);
                break;
            case "fill_in_amount": // 账单区域-本次回填金额
                this.checkFillInAmount(editIndex, null);
                break;
            default:
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        // For confirm and undo, data is returned to the parent and the dialog closed only after
        // the work method returns. A KDBizException thrown by validation leaves the dialog open
        // with nothing returned. The returned value is the item key itself, so the parent can tell
        // which action finished.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "cofirmaddrelateinvs":// 回填和确认
                LOGGER.info("发票回填开始");
                this.confirmFillInInvoiceMethod();
                this.getView().returnDataToParent("cofirmaddrelateinvs");
                this.getView().close();
                break;
            case "canceladdrelateinvs": // 取消整张账单的回填
                LOGGER.info("取消回填开始");
                this.cancelFillInInvoiceMethod();
                this.getView().returnDataToParent("canceladdrelateinvs");
                this.getView().close();
                break;
            case "cancel": // 点击关闭按钮
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 回填和确认-执行逻辑
     */
    private void confirmFillInInvoiceMethod() {
        // Every check runs before any write. Bill rows must be present and each fill_in_amount in
        // range. Invoice rows must be present with type, number, date and all three amounts. Then
        // come the sign of the invoice total, the fill-in total against the invoice total, and no
        // reused number. Only then are bills updated, relations logged and the source system
        // notified. Moving a write above a check could save a bill that then fails validation.
        DynamicObjectCollection billCenterCollection = this.getView().getModel().getEntryEntity("bill_entryentity");
        if (billCenterCollection == null || billCenterCollection.isEmpty()) {
            String errorMsg = ResManager.loadKDString("账单区域的分录数据为空，不能操作确认回填", "SimFillInInvoicePlugin_16", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // 发票回填限制-判断每张单据的问题。 本次回填金额不能超过'账单总金额-已开票金额'
        String errorMsg = ResManager.loadKDString("发票区域的分录数据为空，不能操作确认回填", "SimFillInInvoicePlugin_15", "imc-sim-webapi", new Object[0]);
        // The message is passed in so that, with an empty invoice grid, checkFillInAmount shows
        // this text. That path only notifies and returns, so the empty-grid check just below is
        // what stops the confirm.
        for (int editIndex = 0; editIndex < billCenterCollection.size(); editIndex++) {
            this.checkFillInAmount(editIndex, errorMsg);
        }
        DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
        if (invoiceItemCollection == null || invoiceItemCollection.isEmpty()) {
            errorMsg = ResManager.loadKDString("发票区域的分录数据为空，不能操作确认回填", "SimFillInInvoicePlugin_15", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        // 判断发票分录的发票类型、开票日期、发票号码的数据是否录入完成
        int rowIndex = 1;
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            String invoiceType = invoiceItem.getString("invoicetype");
            String invoiceNo = invoiceItem.getString("invoiceno");
            Date issueTime = invoiceItem.getDate("issuetime");
            if (StringUtils.isBlank(invoiceType) || StringUtils.isBlank(invoiceNo) || issueTime == null) {
                errorMsg = String.format(ResManager.loadKDString("发票列表区域中第:%s行的分录数据发票类型、发票号码、开票时间为空，不能操作确认回填", "SimFillInInvoicePlugin_22", "imc-sim-webapi", new Object[0]), rowIndex);
                throw new KDBizException(errorMsg);
            }
            // The three amounts must all be set, because the sum checks below add totalamount
            // directly.
            BigDecimal invoiceAmount = invoiceItem.getBigDecimal("invoiceamount");
            BigDecimal taxAmount = invoiceItem.getBigDecimal("totaltax");
            BigDecimal totalAmount = invoiceItem.getBigDecimal("totalamount");
            // 不含税金额、税额、价税合计不能为空
            if (invoiceAmount == null || taxAmount == null || totalAmount == null) {
                errorMsg = String.format(ResManager.loadKDString("发票列表区域中第:%s行的分录数据发票金额(不含税)、税额、价税合计为空，不能操作确认回填", "SimFillInInvoicePlugin_23", "imc-sim-webapi", new Object[0]), rowIndex);
                throw new KDBizException(errorMsg);
            }
            rowIndex++;
        }
        // The sign of the invoice total is checked before the bounds on the fill-in total, so a
        // wrong sign reports the sign message.
        String tipMsg = this.dealCheckBillAndInvoiceMethod(invoiceItemCollection);
        if (StringUtils.isNotBlank(tipMsg)) {
            throw new KDBizException(tipMsg);
        }
        tipMsg = this.dealCheckBillAndInvoiceAmount(billCenterCollection, invoiceItemCollection);
        if (StringUtils.isNotBlank(tipMsg)) {
            throw new KDBizException(tipMsg);
        }
        // Throws on the first invoice number that appears twice in the grid or is already tied to
        // another record.
        this.dealCheckInvoiceNoUsedMethod(invoiceItemCollection);
        // 更新账单表头的数据
        this.dealUpdateFillInBillCenterData(billCenterCollection, invoiceItemCollection);
        // 保存账单关联的发票关系数据到操作记录表单中，作为是否取消回填的判断
        this.dealSaveBillAndInvoiceRelation(billCenterCollection, invoiceItemCollection);
        // Runs once on a pool thread that carries the request context, so the dialog can return
        // and close without waiting; a failure there does not undo the saves above.
        ThreadPools.executeOnceIncludeRequestContext("sync_notice_front_system", () -> {
            this.dealNoticeResultToFrontSystem(billCenterCollection, "1");
        });
    }

    /**
     * 发票回填/单据中心提交 发票时，判断发票号码是否已存在系统，如果存在的话则提示错误
     *
     * @param invoiceItemCollection
     */
    private void dealCheckInvoiceNoUsedMethod(DynamicObjectCollection invoiceItemCollection) {
        // Walks the invoice rows in order. It first rejects a number found in more than one grid
        // row. It then rebuilds the used-number set excluding that row's own index and rejects the
        // number if it is present. editExit tracks the row position, so a row's own number is not
        // held against it while other rows' numbers still are. Example: rows 0 and 1 both holding
        // the same number fail the duplicate check at row 0.
        int editExit = 0;
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            // 发票号码
            String invoiceNo = invoiceItem.getString("invoiceno");
            boolean flag = this.dealCheckInvoiceIsExist(invoiceNo);
            if (flag) {
                String errorMsg = String.format(ResManager.loadKDString("当前发票号码:%s，重复添加发票分录数据", "SimFillInInvoicePlugin_9", "imc-sim-webapi", new Object[0]), invoiceNo);
                throw new KDBizException(errorMsg);
            }
            // The set is rebuilt for each row because the excluded index changes, and each build
            // queries several entities.
            Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(editExit);
            if (!invoiceNoSet.isEmpty()) {
                if (invoiceNoSet.contains(invoiceNo)) {
                    String errorMsg = String.format(ResManager.loadKDString("当前发票号码：%s不可回填，原因：跟账单有关联的发票，不允许再次回填到账单。", "SimFillInInvoicePlugin_21", "imc-sim-webapi", new Object[0]), invoiceNo);
                    throw new KDBizException(errorMsg);
                }
            }
            editExit++;
        }
    }

    /**
     * 将结果反馈给前端系统
     *
     * @param billCenterCollection
     * @param callBackType '1'表示回填，'2'表示取消回填
     */
    private void dealNoticeResultToFrontSystem(DynamicObjectCollection billCenterCollection, String callBackType) {
        // For each bill row, reloads the bill by billno and system code and sends one update per
        // invoice entry stored on it, so the saved state is sent rather than the grid. The invoice
        // type comes from the sim_vatinvoice record with that number when one exists, else from
        // the bill's own invoicetype. Bills not found are skipped without a message.
        LOGGER.info("dealNoticeResultToFrontSystem, callBackType:{}", callBackType);
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (DynamicObject billCenterObject : billCenterCollection) {
            String systemCode = billCenterObject.getString("system_code");
            String billNo = billCenterObject.getString("bill_no");
            DynamicObject dynamicObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
            if (dynamicObject != null) {
                ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
                // One unsaved sim_vatinvoice object carrying only the system source is passed to
                // every update for this bill.
                DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
                invoiceObject.set("systemsource", systemCode);
                DynamicObjectCollection invoiceCollection = dynamicObject.getDynamicObjectCollection("invoice");
                for (DynamicObject invoiceItem : invoiceCollection) {
                    InvoiceVo invoiceVo = new InvoiceVo();
                    invoiceVo.setSystemSource(systemCode);
                    invoiceVo.setBillNo(billNo);
                    // 发票号码
                    String invoiceNum = invoiceItem.getString("invoiceno");
                    invoiceVo.setInvoiceNum(invoiceNum);
                    // 发票代码
                    invoiceVo.setInvoiceCode(invoiceItem.getString("invoicecode"));
                    // 发票类型
                    QFilter qFilter = new QFilter("invoiceno", "=", invoiceNum);
                    DynamicObject invoiceObjectDB = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicetype", qFilter.toArray());
                    if (invoiceObjectDB != null) {// 是从发票数据池里面带入的
                        invoiceVo.setInvoiceType(invoiceObjectDB.getString("invoicetype"));
                    } else {
                        invoiceVo.setInvoiceType(dynamicObject.getString("invoicetype"));
                    }
                    // 价税总金额
                    invoiceVo.setIncludeTaxAmount(invoiceItem.getBigDecimal("totalamount"));
                    // 用备注标识回调类型
                    invoiceVo.setRemark(callBackType);
                    invoiceVo.setBuyerTaxpayerId(dynamicObject.getString("buyertaxno"));
                    invoiceVo.setBuyerName(dynamicObject.getString("buyername"));
                    // 开票日期
                    invoiceVo.setInvoiceDate(invoiceItem.getDate("issuetime"));
                    externalSystemDataHandler.dealUpdateOpenInvoiceStatus(invoiceObject, invoiceVo);
                    LOGGER.info("dealNoticeResultToFrontSystem, 推送回调通知完成！");
                }
            }
        }
    }

    /**
     * 保存账单和发票的关系数据
     *
     * @param billCenterCollection
     * @param invoiceItemCollection
     */
    private void dealSaveBillAndInvoiceRelation(DynamicObjectCollection billCenterCollection, DynamicObjectCollection invoiceItemCollection) {
        // Writes one log record per bill row under the fill-in operation type. Its inner parameter
        // is JSON with billCenterData, holding the row's amounts, and invoiceDataList, holding
        // every invoice row. These are the keys the undo mode reads back from inner_param_tag, so
        // renaming one here breaks undo. All invoices are listed under each bill because one
        // fill-in can cover several bills.
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        String opType = BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus();
        for (DynamicObject dynamicObject : billCenterCollection) {
            JSONObject jsonObject = new JSONObject();
            JSONObject subObject = new JSONObject();
            subObject.put("system_code", dynamicObject.getString("system_code"));
            subObject.put("bill_no", dynamicObject.getString("bill_no"));
            subObject.put("bill_total_amount", dynamicObject.getBigDecimal("bill_total_amount"));
            subObject.put("can_open_amount", dynamicObject.getBigDecimal("can_open_amount"));
            subObject.put("can_push_amount", dynamicObject.getBigDecimal("can_push_amount"));
            subObject.put("opened_amount", dynamicObject.getBigDecimal("opened_amount"));
            subObject.put("pushed_amount", dynamicObject.getBigDecimal("pushed_amount"));
            subObject.put("fill_in_amount", dynamicObject.getBigDecimal("fill_in_amount"));
            subObject.put("remain_amount", dynamicObject.getBigDecimal("remain_amount"));
            jsonObject.put("billCenterData", subObject);
            JSONArray subArray = new JSONArray();
            for (DynamicObject invoiceItem : invoiceItemCollection) {
                JSONObject invoiceObject = new JSONObject();
                invoiceObject.put("invoicetype", invoiceItem.getString("invoicetype"));
                invoiceObject.put("invoiceno", invoiceItem.getString("invoiceno"));
                invoiceObject.put("invoicecode", invoiceItem.getString("invoicecode"));
                // Dates are stored as text in this pattern; initInvoiceEntryView later writes that
                // text back into issuetime.
                invoiceObject.put("issuetime", DateUtils.format(invoiceItem.getDate("issuetime"), "yyyy-MM-dd HH:mm:ss"));
                invoiceObject.put("invoiceamount", invoiceItem.getBigDecimal("invoiceamount"));
                invoiceObject.put("totaltax", invoiceItem.getBigDecimal("totaltax"));
                invoiceObject.put("totalamount", invoiceItem.getBigDecimal("totalamount"));
                subArray.add(invoiceObject);
            }
            jsonObject.put("invoiceDataList", subArray);
            String systemCode = dynamicObject.getString("system_code");
            String billNoParam = dynamicObject.getString("bill_no");
            String innerParam = jsonObject.toJSONString();
            billCenterInvoiceLogService.dealSaveInterfaceLogDataByType(systemCode, opType, billNoParam, innerParam, null);
        }
    }

    /**
     * 更新单据中心的已开票金额、剩余金额等数据
     *
     * @param billCenterCollection  账单分录信息
     * @param invoiceItemCollection 发票分录信息
     */
    private void dealUpdateFillInBillCenterData(DynamicObjectCollection billCenterCollection, DynamicObjectCollection invoiceItemCollection) {
        // For each bill row, loads the bill by billno and system code and marks invoice_status and
        // fill_in_status "1". It adds fill_in_amount to invoice_amount, recomputes remain_amount
        // and appends the invoice rows before saving. Example: invoicable_amount 1000,
        // invoice_amount 200 and fill_in_amount 300 give invoice_amount 500 and remain_amount 500.
        // A bill that cannot be found is skipped without error.
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        for (DynamicObject dynamicObject : billCenterCollection) {
            String systemCode = dynamicObject.getString("system_code");
            String billNo = dynamicObject.getString("bill_no");
            // 获取在单据中心的填写金额信息
            BigDecimal fillInAmount = dynamicObject.getBigDecimal("fill_in_amount");
            DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
            if (billCenterObject != null) {
                billCenterObject.set("invoice_status", "1"); // 已开票
                BigDecimal invoicedAmount = fillInAmount.add(billCenterObject.getBigDecimal("invoice_amount")); // 已开票金额=本次回填金额+原已开票金额
                billCenterObject.set("invoice_amount", invoicedAmount);
                // 剩余金额=可开票金额-已开票金额
                BigDecimal remainAmount = billCenterObject.getBigDecimal("invoicable_amount").subtract(invoicedAmount);
                billCenterObject.set("remain_amount", remainAmount);
                billCenterObject.set("fill_in_status", "1");// 回填状态：已回填
                // 单据中心发票分录数据
                DynamicObjectCollection billCenterInvoiceCollection = billCenterObject.getDynamicObjectCollection("invoice");
                // Each bill receives every invoice row, matching the combined-invoicing rule shown
                // in the dialog notice.
                for (DynamicObject invoiceItem : invoiceItemCollection) {
                    DynamicObject billCenterInvoice = billCenterInvoiceCollection.addNew();
                    billCenterInvoice.set("invoiceno", invoiceItem.getString("invoiceno"));
                    billCenterInvoice.set("invoicecode", invoiceItem.getString("invoicecode"));
                    billCenterInvoice.set("issuetime", invoiceItem.get("issuetime"));
                    // 发票金额（金额(不含税)）
                    billCenterInvoice.set("invoiceamount", invoiceItem.getBigDecimal("invoiceamount"));
                    // 合计税额
                    billCenterInvoice.set("totaltax", invoiceItem.getBigDecimal("totaltax"));// 合计税额
                    billCenterInvoice.set("totalamount", invoiceItem.getBigDecimal("totalamount"));// 合计金额
                }
                ImcSaveServiceHelper.save(billCenterObject);
            }
        }
    }

    /**
     * 回填和确认-校验账单金额和发票金额是否匹配
     *
     * @param billCenterCollection
     * @param invoiceItemCollection
     * @return 返回校验结果，如果通过则返回null，如果校验失败则返回错误提示信息
     */
    private String dealCheckBillAndInvoiceAmount(DynamicObjectCollection billCenterCollection, DynamicObjectCollection invoiceItemCollection) {
        // 计算账单本次回填总金额
        BigDecimal total_fill_in_amount = BigDecimal.ZERO;
        // Compares the sum of bill fill_in_amount with the sum of invoice totalamount by
        // fillInBillType. Positive passes when 0 < fill-in sum <= invoice sum. Negative passes
        // when invoice sum <= fill-in sum <= 0. Any other value, including a missing parameter,
        // needs the two sums to be equal. Example: Positive with fill-ins 300 + 200 = 500 passes
        // against invoices of 600 and fails against 450. Returns null on success.
        for (DynamicObject billCenterObject : billCenterCollection) {
            total_fill_in_amount = total_fill_in_amount.add(billCenterObject.getBigDecimal("fill_in_amount"));
        }
        // 计算发票总金额
        BigDecimal total_invoice_amount = BigDecimal.ZERO;
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            total_invoice_amount = total_invoice_amount.add(invoiceItem.getBigDecimal("totalamount"));
        }
        String tipMsg = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fillInBillType = (String) customParams.get("fillInBillType");
        if ("Positive".equals(fillInBillType)) { // 账单合计为正数时
            if (total_fill_in_amount.compareTo(BigDecimal.ZERO) <= 0 || total_fill_in_amount.compareTo(total_invoice_amount) > 0) {
                tipMsg = ResManager.loadKDString("回填的总金额超出发票总金额，请检查后重新填写。具体规则：0<回填金额之和<=发票总金额", "SimFillInInvoicePlugin_17", "imc-sim-webapi", new Object[0]);
            }
        } else if ("Negative".equals(fillInBillType)) { // 账单合计为负数时
            if (total_fill_in_amount.compareTo(BigDecimal.ZERO) > 0 || total_fill_in_amount.compareTo(total_invoice_amount) < 0) {
                tipMsg = ResManager.loadKDString("回填的总金额超出发票总金额，请检查后重新填写。具体规则：0>回填金额之和>=发票总金额", "SimFillInInvoicePlugin_18", "imc-sim-webapi", new Object[0]);
            }
        } else { // 账单合计全部为0时
            if (total_fill_in_amount.compareTo(total_invoice_amount) != 0) {
                tipMsg = ResManager.loadKDString("账单合计金额为0时，回填的发票总金额必须为0", "SimFillInInvoicePlugin_20", "imc-sim-webapi", new Object[0]);
            }
        }
        return tipMsg;
    }

    /**
     * 取消回填处理逻辑
     */
    private void cancelFillInInvoiceMethod() {
        // For each bill row found by billno and system code, reverses fill_in_amount on the header
        // according to fillInBillType; for any other type it only resets invoice_status to "0". It
        // then sets fill_in_status "0", clears the bill's invoice entries, saves, and deletes the
        // matching fill-in log record so the bill can be filled in again. Bills not found are
        // skipped.
        DynamicObjectCollection billCenterCollection = this.getView().getModel().getEntryEntity("bill_entryentity");
        if (billCenterCollection == null || billCenterCollection.isEmpty()) {
            String errorMsg = ResManager.loadKDString("账单区域的分录数据为空，不能操作取消回填", "SimFillInInvoicePlugin_19", "imc-sim-webapi", new Object[0]);
            throw new KDBizException(errorMsg);
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fillInBillType = (String) customParams.get("fillInBillType");
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        BillCenterInvoiceLogService billCenterInvoiceLogService = new BillCenterInvoiceLogService();
        // The front system is notified before the invoice rows are cleared below, since the notice
        // reads those rows from the saved bill.
        this.dealNoticeResultToFrontSystem(billCenterCollection, "2");
        for (DynamicObject dynamicObject : billCenterCollection) {
            String systemCode = dynamicObject.getString("system_code");
            String billNo = dynamicObject.getString("bill_no");
            // 获取在单据中心的填写金额信息
            BigDecimal fillInAmount = dynamicObject.getBigDecimal("fill_in_amount");
            DynamicObject billCenterObject = billCenterInvoiceCommonService.dealCheckBillCenterDataMethod("billno", billNo, systemCode);
            if (billCenterObject != null) {
                if ("Positive".equals(fillInBillType)) {// 账单合计为正数时
                    this.dealUpdateBillCenterHeaderByPositive(billCenterObject, fillInAmount);
                } else if ("Negative".equals(fillInBillType)) {// 账单合计为负数时
                    this.dealUpdateBillCenterHeaderByNegative(billCenterObject, fillInAmount);
                } else {
                    // For bills outside Positive and Negative, invoice_amount and remain_amount
                    // are left unchanged.
                    billCenterObject.set("invoice_status", "0");// 发票状态
                }
                billCenterObject.set("fill_in_status", "0");// 回填状态： 未回填
                DynamicObjectCollection invoiceItemCollection = billCenterObject.getDynamicObjectCollection("invoice");
                // Clearing these entries removes their numbers from the used-number set that
                // getNotUsedInvoiceNoList builds from bill-center bills.
                if (!invoiceItemCollection.isEmpty()) {
                    invoiceItemCollection.clear();// 清除分录上的数据
                }
                ImcSaveServiceHelper.save(billCenterObject);
                // Matches the log by system code, operation type and a like condition on billno;
                // only the single record returned by the lookup is deleted.
                QFilter qFilter = new QFilter("system_code", "=", systemCode).and("billno", "like", billNo).and("operate_type", "=", BillCenterLogEnum.INVOICE_FILL_IN_OP_TYPE.getBillStatus());
                DynamicObject billLogObject = billCenterInvoiceLogService.dealLoadInvoiceLogByCondition(qFilter);
                if (billLogObject != null) {
                    QFilter pkFilter = new QFilter("id", "=", billLogObject.getPkValue());
                    DeleteServiceHelper.delete("sim_bill_log", pkFilter.toArray());
                }
            }
        }
    }

    /**
     * 账单合计金额为负数的，取消回填时的更新逻辑
     *
     * @param billCenterObject 账单中心数据
     * @param fillInAmount     回填金额
     */
    private void dealUpdateBillCenterHeaderByNegative(DynamicObject billCenterObject, BigDecimal fillInAmount) {
        // Subtracts fill_in_amount from invoice_amount and sets remain_amount = invoicable_amount
        // - new invoice_amount, then picks a status; with negative amounts, a larger value means
        // less has been invoiced. Example: invoicable -1000, invoice_amount -500 and fill_in -300
        // give invoice_amount -200, remain -800 and status "2". A fill_in of -500 gives 0 and
        // status "0". A result at or below -1000 gives "1".
        BigDecimal canPushAmount = billCenterObject.getBigDecimal("invoicable_amount");// 可开票金额
        BigDecimal openedInvoiceAmount = billCenterObject.getBigDecimal("invoice_amount"); // 已开票金额
        openedInvoiceAmount = openedInvoiceAmount.subtract(fillInAmount);
        billCenterObject.set("invoice_amount", openedInvoiceAmount);
        BigDecimal remainAmount = canPushAmount.subtract(openedInvoiceAmount);
        billCenterObject.set("remain_amount", remainAmount);
        if (openedInvoiceAmount.compareTo(canPushAmount) > 0) {
            billCenterObject.set("invoice_status", "2");
            if (openedInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
                billCenterObject.set("invoice_status", "0"); // 未开票
            }
        } else if (openedInvoiceAmount.compareTo(canPushAmount) <= 0) {
            billCenterObject.set("invoice_status", "1"); // 已开票
        }
    }

    /**
     * 账单合计金额为正数的，取消回填时的更新逻辑
     *
     * @param billCenterObject 账单中心数据
     * @param fillInAmount     回填金额
     */
    private void dealUpdateBillCenterHeaderByPositive(DynamicObject billCenterObject, BigDecimal fillInAmount) {
        // Mirrors the negative case with the comparison reversed. Example: invoicable 1000,
        // invoice_amount 500 and fill_in 300 give invoice_amount 200, remain 800 and status "2". A
        // fill_in of 500 gives 0 and status "0". A result of 1000 or more gives "1".
        BigDecimal canPushAmount = billCenterObject.getBigDecimal("invoicable_amount");// 可开票金额
        BigDecimal openedInvoiceAmount = billCenterObject.getBigDecimal("invoice_amount"); // 已开票金额
        openedInvoiceAmount = openedInvoiceAmount.subtract(fillInAmount);
        billCenterObject.set("invoice_amount", openedInvoiceAmount);
        BigDecimal remainAmount = canPushAmount.subtract(openedInvoiceAmount);
        billCenterObject.set("remain_amount", remainAmount);
        if (openedInvoiceAmount.compareTo(canPushAmount) < 0) {
            billCenterObject.set("invoice_status", "2");
            if (openedInvoiceAmount.compareTo(BigDecimal.ZERO) == 0) {
                billCenterObject.set("invoice_status", "0"); // 未开票
            }
        } else if (openedInvoiceAmount.compareTo(canPushAmount) >= 0) {
            billCenterObject.set("invoice_status", "1"); // 已开票
        }
    }

    /**
     * 回填和确认-检查每行本次回填金额是否正确 <br />
     * 校验规则是：0<本次回填金额<=(账单总金额-已开票金额)
     *
     * @param editIndex
     * @param errorMsg 如果发票分录的数据为空时，此处赋值给errorMsg
     */
    private void checkFillInAmount(int editIndex, String errorMsg) {
        // Checks one bill row's fill_in_amount against bill_total_amount - opened_amount according
        // to fillInBillType; other types get no row check. With an empty invoice grid it only
        // notifies, using the passed message or a default, and returns. Positive example: total
        // 1000 and opened 400 allow up to 600; 600 passes, while 600.01 and 0 throw. Negative
        // example: total -1000 and opened -400 allow down to -600; -600 passes, while -601 and 0
        // throw.
        DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
        if (invoiceItemCollection == null || invoiceItemCollection.isEmpty()) {
            if (StringUtils.isBlank(errorMsg)) {
                errorMsg = ResManager.loadKDString("发票区域的分录数据为空，本次回填金额不允许", "SimFillInInvoicePlugin_14", "imc-sim-webapi", new Object[0]);
            }
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        BigDecimal fillInAmount = (BigDecimal) this.getView().getModel().getValue("fill_in_amount", editIndex);
        BigDecimal totalAmount = (BigDecimal) this.getView().getModel().getValue("bill_total_amount", editIndex);
        BigDecimal openedAmount = (BigDecimal) this.getView().getModel().getValue("opened_amount", editIndex);
        // 账单总金额-已开票金额
        BigDecimal comparedAmount = totalAmount.subtract(openedAmount);
        String tipMsg = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fillInBillType = (String) customParams.get("fillInBillType");
        if ("Positive".equals(fillInBillType)) {// 账单合计为正数时
            if (fillInAmount.compareTo(BigDecimal.ZERO) <= 0) {
                // Messages report editIndex + 1 so the row number matches what the user sees.
                tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0<单行回填金额<=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_10", "imc-sim-webapi", new Object[0]), editIndex + 1);
            } else if (fillInAmount.compareTo(comparedAmount) > 0) {
                tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0<单行回填金额<=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_11", "imc-sim-webapi", new Object[0]), editIndex + 1);
            }
        } else if ("Negative".equals(fillInBillType)) {// 账单合计为负数时
            if (fillInAmount.compareTo(BigDecimal.ZERO) >= 0) {
                tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0>单行回填金额>=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_12", "imc-sim-webapi", new Object[0]), editIndex + 1);
            } else if (fillInAmount.compareTo(comparedAmount) < 0) {
                tipMsg = String.format(ResManager.loadKDString("第%s行账单的回填金额不合理，请检查后重新填写。具体规则：0>单行回填金额>=（账单总金额-已开票金额）", "SimFillInInvoicePlugin_13", "imc-sim-webapi", new Object[0]), editIndex + 1);
            }
        }
        if (StringUtils.isNotBlank(tipMsg)) {
            throw new KDBizException(tipMsg);
        }
    }

    /**
     * 根据发票代码、发票号码信息，自动填写发票的信息数据
     *
     * @param editIndex 行号
     * @param name      字段名
     */
    private void autoWriteAmount(int editIndex, String name) {
        // 发票代码
        String invoiceCode = (String) this.getView().getModel().getValue("invoicecode", editIndex);
        // 发票号码
        String invoiceNo = (String) this.getView().getModel().getValue("invoiceno", editIndex);
        // 发票类型
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        // Looks the row up in the invoice pool after a number or code edit. All-electronic types
        // are looked up by number alone after a format check; other types by code and number once
        // both are filled. A failed format check only shows a tip and stops. A pool hit fills and
        // locks every field; a miss checks the number against used numbers and recomputes the
        // total from typed amounts. issuetime is re-enabled first because an earlier pool hit on
        // this row locked it.
        this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{"issuetime"});
        DynamicObject invoiceObject = null;
        // 数电发票校验
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            if (this.checkInvoiceNo(name, invoiceNo)) {
                return;
            }
            QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
            invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        } else if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
            if (this.checkInvoiceCodeAndNo(name, invoiceCode, invoiceNo, invoiceType)) {
                return;
            }
            QFilter filter = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "=", invoiceNo);
            invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        }
        // Runs even when no lookup happened. The grid already holds the new value, so more than
        // one row with this number means a duplicate. This only notifies, while confirm throws on
        // the same condition.
        boolean flag = this.dealCheckInvoiceIsExist(invoiceNo);
        if (flag) {
            String errorMsg = String.format(ResManager.loadKDString("当前发票号码:%s，重复添加发票分录数据", "SimFillInInvoicePlugin_9", "imc-sim-webapi", new Object[0]), invoiceNo);
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        if (invoiceObject != null) {
            this.getModel().setValue("invoicetype", invoiceObject.getString("invoicetype"), editIndex); // 发票类型
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoicetype"});
            this.getModel().setValue("issuetime", invoiceObject.getString("issuetime"), editIndex); // 开票日期
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"issuetime"});
            // trimEndZero turns a pool value such as 12.3400 into the text 12.34 before it is set.
            this.getModel().setValue("invoiceamount", this.trimEndZero(invoiceObject.get("invoiceamount")), editIndex); // 金额(不含税)
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoiceamount"});
            this.getModel().setValue("totaltax", this.trimEndZero(invoiceObject.get("totaltax")), editIndex); // 合计税额
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"totaltax"});
            this.getModel().setValue("totalamount", this.trimEndZero(invoiceObject.get("totalamount")), editIndex); // 价税合计
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"totalamount"});
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoiceno"}); // 发票号码
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoicecode"}); //发票代码
        } else {
            // Excluding this row's index keeps the newly typed number from matching itself; a
            // match with any other source throws.
            Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(editIndex);
            if (!invoiceNoSet.isEmpty()) {
                if (invoiceNoSet.contains(invoiceNo)) {
                    String errorMsg = String.format(ResManager.loadKDString("当前发票号码：%s不可回填，原因：跟账单有关联的发票，不允许再次回填到账单。", "SimFillInInvoicePlugin_21", "imc-sim-webapi", new Object[0]), invoiceNo);
                    throw new KDBizException(errorMsg);
                }
            }
            // 根据金额(不含税)和合计税额计算价税合计
            this.setTotalAmountMethod(editIndex);
        }
    }


    /**
     * 设置发票区域的 价税金额总计，合计金额为 金额(不含税) 与 税额合计这两个字段的和
     *
     * @param editIndex
     */
    private void setTotalAmountMethod(int editIndex) {
        // 发票代码
        String invoiceCode = (String) this.getView().getModel().getValue("invoicecode", editIndex);
        // 发票号码
        String invoiceNo = (String) this.getView().getModel().getValue("invoiceno", editIndex);
        // 发票类型
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        // Writes totalamount = invoiceamount + totaltax only when type, code, number, date, amount
        // and tax are all non-blank; otherwise totalamount keeps its value. Example: 100.00 and
        // 13.00 give 113.00. Each call also sets the code field's enabled state from the type.
        Date issueTime = (Date) this.getModel().getValue("issuetime", editIndex);
        BigDecimal invoiceAmount = (BigDecimal) this.getModel().getValue("invoiceamount", editIndex);
        BigDecimal totalTax = (BigDecimal) this.getModel().getValue("totaltax", editIndex);
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {// 如果是全电发票类型，则发票代码不写，给默认值。否则导致接下来判断不通过
            // All-electronic invoices carry no code, so a fixed non-blank text is used only for
            // the blank check below; nothing is written to the model.
            invoiceCode = "发票代码";
            // 禁用发票代码
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"invoicecode"});
        } else {
            this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{"invoicecode"});
        }
        boolean flag = true;
        Object[] objectArray = {invoiceType, invoiceCode, invoiceNo, issueTime, invoiceAmount, totalTax};
        for (Object object : objectArray) {
            if (StringUtils.isBlank(object)) {
                flag = false;
                break;
            }
        }
        if (flag) {
            this.getModel().setValue("totalamount", invoiceAmount.add(totalTax), editIndex);
        }
    }

    /**
     * 判断发票分录中是否已经有相同的发票号码
     *
     * @param invoiceNo
     * @return
     */
    private boolean dealCheckInvoiceIsExist(String invoiceNo) {
        // Counts grid rows whose number equals invoiceNo. The edited row already holds the number,
        // so true means at least two rows share it; a blank number always gives false. Example:
        // rows holding A, B, A checked with A count 2 and return true.
        int count = 0;
        DynamicObjectCollection invoiceItemCollection = this.getView().getModel().getEntryEntity("invoice_entryentity");
        for (DynamicObject invoiceItem : invoiceItemCollection) {
            if (StringUtils.isNotBlank(invoiceNo) && invoiceNo.equals(invoiceItem.getString("invoiceno"))) {
                count++;
            }
        }
        return count > 1;
    }

    /**
     * 除去数字结尾的零
     *
     * @param num 待处理数字
     * @return 去掉结尾零后的数字
     */
    private String trimEndZero(Object num) {
        // Returns the plain text of the value without trailing zeros, or empty text for null or
        // empty input. toPlainString keeps 100 as "100" instead of the 1E+2 form that
        // stripTrailingZeros alone produces. Non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException.
        if (null != num && !StringUtils.isEmpty(num.toString())) {
            BigDecimal result = new BigDecimal(num.toString()).stripTrailingZeros();
            return result.toPlainString();
        }
        return "";
    }

    /**
     * 校验数电票发票号码
     *
     * @param name        字段
     * @param invoiceNo   发票号码
     * @return
     */
    private boolean checkInvoiceNo(String name, String invoiceNo) {
        // Returns true after a tip only when the edited field is the number and RegexUtil rejects
        // it; a code edit never fails here. true tells autoWriteAmount to stop.
        if ("invoiceno".equals(name) && !RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("数电票号码只允许输入20位数字", "SimFillInInvoicePlugin_2", "imc-sim-webapi", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 校验发票号码、发票代码
     *
     * @param name        字段
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @param invoiceType 发票类型
     * @return
     */
    private boolean checkInvoiceCodeAndNo(String name, String invoiceCode, String invoiceNo, String invoiceType) {
        // A number edit is checked with RegexUtil.isInvoiceNo. A code edit is checked with
        // isEtcInvoiceCode for type codes 028 and 026 and with isPaperInvoiceCode for 004 and 007;
        // other types pass. true means a tip was shown and the caller stops.
        if ("invoiceno".equals(name) && !RegexUtil.isInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票号码只允许输入8位数字", "SimFillInInvoicePlugin_3", "imc-sim-webapi", new Object[0]));
            return true;
        } else if ("invoicecode".equals(name)) {
            if (("028".equals(invoiceType) || "026".equals(invoiceType)) && !RegexUtil.isEtcInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("电票发票号码只允许输入12位数字", "SimFillInInvoicePlugin_4", "imc-sim-webapi", new Object[0]));
                return true;
            } else if (("004".equals(invoiceType) || "007".equals(invoiceType)) && !RegexUtil.isPaperInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("纸票发票号码只允许输入10位数字", "SimFillInInvoicePlugin_5", "imc-sim-webapi", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * The source control's key decides the action: clicking the number or code field opens the
     * invoice picker.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("invoiceno".equals(key) || "invoicecode".equals(key)) {
            this.openVatInvoiceListView();
        }
    }

    /**
     * Opens the sim_vatinvoice list under action id invoicechoose, limited to the current org and
     * normal invoice statuses. When a type is set, the list narrows to that type's group; a type
     * outside the three groups shows an error and opens nothing. The type is read without a row
     * index, and the chosen rows come back through closedCallBack.
     */
    private void openVatInvoiceListView() {
        QFilter qFilter1 = new QFilter("orgid", "=", getOrgId()).and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        if (StringUtils.isNotBlank(invoiceType)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
            } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
            } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                qFilter1.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的发票类型, 请手工输入", "SimBillCenterFillInFormPlugin_0", "imc-sim-webapi", new Object[0]));
                return;
            }
        }
        ViewUtil.openListPage(this, qFilter1, "sim_vatinvoice", "invoicechoose", true, true, null);
    }

    /**
     * 获取已被使用、不可再回填的发票号码集合
     *
     * @param editIndex 排除行索引
     * @return
     */
    private Set<String> getNotUsedInvoiceNoList(int editIndex) {
        // Collects invoice numbers that may not be filled in again, from four sources. The first
        // is the other rows of this grid: row editIndex is skipped, and -1 skips none. The second
        // is non-cancelled sim_bill_add_invoice records of the org created in the last two months.
        // The third is invoice entries of bill-center bills with invoice_status "1" or "2" that
        // dealCheckNoFillBillDataMethod counts. The fourth is original bills with validstate "2"
        // and billsource "6" or "1". Blank numbers from the queried entities are left out.
        long startTime = System.currentTimeMillis();
        LOGGER.info("getNotUsedInvoiceNoList, 开始时间:{}", startTime);
        Set<String> invoiceNoSet = new HashSet<>(16);
        // 从当前表单中获取已经存在的发票号码数据
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("invoice_entryentity");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject invoiceObject = (DynamicObject) dynamicObjectCollection.get(i);
            String invoiceNo = invoiceObject.getString("invoiceno");
            if (editIndex != i) {
                invoiceNoSet.add(invoiceNo);
            }
        }
        // 从近两个月账单关联的发票数据中获取已经存在的发票号码数据
        String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false);
        // DateUtils.addMonth(new Date(), -2) sets the window, so older relation records are not
        // checked.
        QFilter relateQFilter = new QFilter("org", "=", this.getOrgId()).and("createtime", ">=", DateUtils.addMonth(new Date(), -2))
                .and(BillHelper.notCancelFilter());
        DynamicObject[] billRelateInvoices = BusinessDataServiceHelper.load("sim_bill_add_invoice", selectProperties, relateQFilter.toArray());
        for (DynamicObject dynamicObject : billRelateInvoices) {
            String invoiceNo = dynamicObject.getString("invoiceno");
            if (StringUtils.isNotBlank(invoiceNo)) {
                invoiceNoSet.add(invoiceNo);
            }
        }
        // 从单据中心关联的发票数据中获取已经存在的发票号码数据
        selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_isomerism_bill_data", true);
        List<String> invoiceStatusList = new ArrayList<>(2);
        invoiceStatusList.add("1");
        invoiceStatusList.add("2");
        QFilter billCenterFilter = new QFilter("org", "=", this.getOrgId()).and("invoice_status", "in", invoiceStatusList);
        // Loads every matching bill of the org, and each may cost a tracker query in
        // dealCheckNoFillBillDataMethod; the elapsed time is logged at the end.
        DynamicObject[] billCenterObjects = BusinessDataServiceHelper.load("sim_isomerism_bill_data", selectProperties, billCenterFilter.toArray());
        for (DynamicObject dynamicObject : billCenterObjects) {
            boolean flag = this.dealCheckNoFillBillDataMethod(dynamicObject);
            if (flag) {
                DynamicObjectCollection invoiceObjectCollection = dynamicObject.getDynamicObjectCollection("invoice");
                for (DynamicObject invoiceObject : invoiceObjectCollection) {
                    String invoiceNo = invoiceObject.getString("invoiceno");
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        invoiceNoSet.add(invoiceNo);
                    }
                }
            }
        }

        // 从原始账单关联的发票数据中获取已经存在的发票号码数据
        selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true);
        List<String> billSourceList = new ArrayList<>(10);
        billSourceList.add("6");
        billSourceList.add("1");
        QFilter originalFilter = new QFilter("orgid", "=", this.getOrgId()).and("validstate", "=", "2").and("billsource", "in", billSourceList);
        DynamicObject[] originalBillObjects = BusinessDataServiceHelper.load("sim_original_bill", selectProperties, originalFilter.toArray());
        for (DynamicObject originalBill : originalBillObjects) {
            String invoiceNo = originalBill.getString("invoiceno");
            if (StringUtils.isNotBlank(invoiceNo)) {
                invoiceNoSet.add(invoiceNo);
            }
        }
        LOGGER.info("getNotUsedInvoiceNoList, 消耗的时间:{}", System.currentTimeMillis() - startTime);
        return invoiceNoSet;
    }

    /**
     * 判断该张账单的发票号码是否计入已使用的发票号码
     *
     * @param dynamicObject 账单中心数据对象
     * @return true表示计入，false表示不计入
     */
    private boolean dealCheckNoFillBillDataMethod(DynamicObject dynamicObject) {
        // Counts a bill's invoices as used in three cases. The first is fill_in_status "1". The
        // second is a non-blank giftbillno with giftstatus "2". The third is when the BOTP tracker
        // lists sim_original_bill targets for the bill that can be loaded. Otherwise the result is
        // false.
        String fillInStatus = dynamicObject.getString("fill_in_status");
        // 已结束开票
        if ("1".equals(fillInStatus)) {
            return true;
        }
        String giftStatus = dynamicObject.getString("giftstatus");
        String giftNo = dynamicObject.getString("giftbillno");
        // 已有冲红单据
        if (StringUtils.isNotBlank(giftNo) && "2".equals(giftStatus)) {
            return true;
        }
        // 查询是否存在原始账单
        Long billCenterId = dynamicObject.getLong("id");
        Long[] longIds = {billCenterId};
        // The result maps target entity names to target ids; only the sim_original_bill entry
        // matters here, and no entry for it means false.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("sim_isomerism_bill_data", longIds);
        if (targetBills != null && targetBills.size() > 0) {
            HashSet<Long> hashSet = targetBills.get("sim_original_bill");
            if (hashSet == null) {
                return false;
            }
            ArrayList<Long> billDds = new ArrayList<Long>(hashSet);
            DynamicObject[] originalBillList = BusinessDataServiceHelper.load(billDds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
            if (originalBillList != null && originalBillList.length > 0) {
                return true;
            }
        }
        return false;
    }

    private Object getOrgId() {
        // The orgId custom parameter, when present, overrides the request context org, so every
        // org filter in this dialog follows the caller's org.
        Object orgId = RequestContext.get().getOrgId();
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if (customParamsMap.containsKey("orgId")) {
            orgId = customParamsMap.get("orgId");
        }
        return orgId;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the picker result under invoicechoose. It loads the chosen sim_vatinvoice rows
        // by id. If any chosen number is in the used set, it shows an error and adds none of them;
        // otherwise all are appended. A missing or empty selection only notifies.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("invoicechoose".equals(actionId)) {
            if (null == returnData) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！", "SimFillInInvoicePlugin_6", "imc-sim-webapi", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) returnData;
            if (null == selectedRowCollection) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！", "SimFillInInvoicePlugin_6", "imc-sim-webapi", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            // Reloads the chosen invoices by primary key so the grid gets full pool values, not
            // the list page's columns.
            QFilter invoiceFilter = new QFilter("id", "in", selectedRowCollection.getPrimaryKeyValues());
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), invoiceFilter.toArray());
            if (null == invoiceCollection || invoiceCollection.isEmpty()) {
                String errorMsg = ResManager.loadKDString("所选择的发票数据为空！", "SimFillInInvoicePlugin_6", "imc-sim-webapi", new Object[0]);
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            // Built with -1, so every current grid row counts, and picking an invoice already in
            // the grid is rejected too.
            Set<String> invoiceNoSet = this.getNotUsedInvoiceNoList(-1);
            for (DynamicObject invoiceObject : invoiceCollection) {
                String invoiceNo = invoiceObject.getString("invoiceno");
                if (invoiceNoSet.contains(invoiceNo)) {
                    String errorMsg = String.format(ResManager.loadKDString("当前所选择的发票号码：%s不符合条件,不允许增加到分录里面", "SimFillInInvoicePlugin_24", "imc-sim-webapi", new Object[0]), invoiceNo);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
            }
            this.setChooseInvoiceForEditByInvoice(invoiceCollection);
        }
    }

    /**
     * 回填和确认-校验单据和发票数据
     *
     * @param invoiceCollection
     * @return 如果返回null表示校验通过，否则为校验错误信息
     */
    private String dealCheckBillAndInvoiceMethod(DynamicObjectCollection invoiceCollection) {
        // Checks only the sign of the invoice totalamount sum against fillInBillType. Negative
        // rejects a positive sum, Positive rejects a negative one, and Zerotive rejects anything
        // but zero. A zero sum passes Positive and Negative here; dealCheckBillAndInvoiceAmount
        // applies the tighter bounds. Example: Negative with invoices -80 and 30 sums to -50 and
        // passes.
        String tipMsg = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fillInBillType = (String) customParams.get("fillInBillType");
        // 发票总金额按价税合计累加
        BigDecimal totalAmount = new BigDecimal("0.00");
        for (DynamicObject invoiceObject : invoiceCollection) {
            totalAmount = totalAmount.add(invoiceObject.getBigDecimal("totalamount"));
        }
        if (totalAmount.compareTo(BigDecimal.ZERO) > 0 && "Negative".equals(fillInBillType)) {
            tipMsg = ResManager.loadKDString("单据合计为负，回填的发票总金额必须为负", "SimFillInInvoicePlugin_7", "imc-sim-webapi", new Object[0]);
        } else if (totalAmount.compareTo(BigDecimal.ZERO) < 0 && "Positive".equals(fillInBillType)) {
            tipMsg = ResManager.loadKDString("单据合计为正，回填的发票总金额必须为正", "SimFillInInvoicePlugin_8", "imc-sim-webapi", new Object[0]);
        } else if ("Zerotive".equals(fillInBillType) && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
            tipMsg = ResManager.loadKDString("账单合计金额为0时，回填的发票总金额必须为0", "SimFillInInvoicePlugin_20", "imc-sim-webapi", new Object[0]);
        }
        return tipMsg;
    }

    /**
     * 根据当前打开的发票数据，进行列表增加处理并触发计算
     *
     * @param invoiceCollection
     */
    private void setChooseInvoiceForEditByInvoice(DynamicObjectCollection invoiceCollection) {
        // Rows with a blank number are dropped before the chosen invoices are appended as fully
        // locked rows, so rows with numbers stay and blank lines do not. Values are copied as
        // stored in the pool, without trimEndZero.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("invoice_entryentity");
        if (dynamicObjectCollection != null) {
            // 倒序删除空行，避免删除后索引错位
            for (int i = dynamicObjectCollection.size() - 1; i >= 0; i--) {
                DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
                String invoiceNo = dynamicObject.getString("invoiceno");
                if (StringUtils.isBlank(invoiceNo)) {
                    this.getView().getModel().deleteEntryRow("invoice_entryentity", i);
                }
            }
        }
        this.getView().getModel().beginInit();
        for (DynamicObject invoiceObject : invoiceCollection) {
            int row = this.getView().getModel().createNewEntryRow("invoice_entryentity");
            String invoiceCode = invoiceObject.getString("invoicecode");
            String invoiceNo = invoiceObject.getString("invoiceno");
            this.getModel().setValue("invoicetype", invoiceObject.get("invoicetype"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoicetype"});
            this.getModel().setValue("invoicecode", invoiceCode, row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoicecode"});
            this.getModel().setValue("invoiceno", invoiceNo, row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoiceno"});
            this.getModel().setValue("issuetime", invoiceObject.get("issuetime"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"issuetime"});
            this.getModel().setValue("invoiceamount", invoiceObject.get("invoiceamount"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"invoiceamount"});
            this.getModel().setValue("totaltax", invoiceObject.get("totaltax"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"totaltax"});
            this.getModel().setValue("totalamount", invoiceObject.get("totalamount"), row);
            this.getView().setEnable(Boolean.FALSE, row, new String[]{"totalamount"});
        }
        this.getView().getModel().endInit();
        // Refreshes the grid so the rows appended during init appear on the client.
        this.getView().updateView("invoice_entryentity");
    }

}
