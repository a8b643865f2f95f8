/*
 * Drives a popup that works in one of two modes, chosen by whether the form was opened with an
 * "opType" custom parameter. In scan mode, a scanned http(s) address is decoded into JSON. That
 * JSON fills system_code and fields specific to each system. OK then builds a request from those
 * same fields, pulls bills through ExternalSystemDataHandler, reports the tallied results and
 * clears the form. In manual mode, OK takes bill_no, invoice_no and push_type and hands callback
 * pushes to a background thread. The two OK paths communicate only through the form model, so a
 * scan must populate the fields before OK reads them.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.issuecallback.BillCenterCallBackServiceImpl;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.model.billcenter.BillWarnVo;
import kd.imc.sim.common.service.SimGetBillDataService;

import org.apache.commons.lang3.StringUtils;

import static kd.imc.sim.common.constant.BillCenterSystemEnum.*;

/**
 * One instance serves the whole popup: it handles the OK button click, the F7 lookup on
 * front_system and value changes on scan_content.
 */
public class SimPopBoxPushStatusPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {


    private static Log logger = LogFactory.getLog(SimPopBoxPushStatusPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // Hooks both F7 listeners to front_system so beforeF7Select can narrow its lookup list.
        this.addBeforeAndAfterF7SelectListener("front_system");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the presence of the opType key matters, not its value; click runs the same test, so
        // the visible fields and the OK action always match.
        Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
        if (customParamsMap.containsKey("opType")){
            // Scan mode hides the manual-push inputs; flexpanelap stays hidden here and is shown
            // only when a scan yields one of the SYSTEM_DAO_KONG* codes.
            this.getView().setVisible(false, "bill_no");
            this.getView().setVisible(false, "invoice_no");
            this.getView().setVisible(false, "flexpanelap");
            this.getView().setVisible(false, "push_type");
            this.getView().setVisible(true, "scan_content");
        } else {
            // Manual push mode shows the bill, invoice and push type inputs and hides the scan
            // input and the entry panel.
            this.getView().setVisible(true, "bill_no");
            this.getView().setVisible(true, "invoice_no");
            this.getView().setVisible(true, "push_type");
            this.getView().setVisible(false, "scan_content");
            this.getView().setVisible(false, "flexpanelap");
        }
    }

    /**
     * Looks up each key as a BasedataEdit and registers this plugin for before and after
     * selection; a key with no control is skipped without error.
     */
    private void addBeforeAndAfterF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(key);
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(this);
                basedataEdit.addAfterF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if ("front_system".equals(fieldKey)) {
            // Adds a filter to the existing list filters rather than replacing them, so the record
            // whose number is DaoKong never appears in the front_system lookup.
            QFilter qFilter = new QFilter("number", "!=", "DaoKong");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * Nothing is done after a selection; the method exists because the class implements
     * AfterF7SelectListener.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Reacts only to scan_content; an empty value, such as one left after the field is
        // cleared, returns without any message.
        if (StringUtils.equals("scan_content", name)) {
            String scanContent = (String) this.getModel().getValue("scan_content");
            if (StringUtils.isEmpty(scanContent)) {
                return;
            }
            boolean flag = scanContent.startsWith("https") || scanContent.startsWith("http");
            if (!StringUtils.isNotEmpty(scanContent) || !flag) {
                this.getView().showErrorNotification(ResManager.loadKDString("扫描二维码出来的请求地址不合法！", "BillCenterScanQrcode_1", "imc-sim-webapi"));
                return;
            }
            logger.info("扫描枪的内容是:{}", scanContent);
            // The scanned address goes to SimGetBillDataService; its response string is parsed as
            // a JSON object whose sysSource and per-system keys are read by
            // dealSetFieldValueMethod.
            SimGetBillDataService simGetBillDataService = new SimGetBillDataService();
            String responseMsg = simGetBillDataService.dealSplitScanInfoMethod(scanContent);
            logger.info("扫描枪解密返回的内容是:{}", responseMsg);
            // An empty response leaves the form unchanged and shows nothing to the user.
            if (StringUtils.isNotEmpty(responseMsg)) {
                JSONObject jsonObject = JSONObject.parseObject(responseMsg);
                this.dealSetFieldValueMethod(jsonObject);
            }
        }
    }

    /**
     * 扫描枪扫描完成，拉取待开票单据信息
     */
    private void dealGetScanBillDataMethod() {
        // system_code is written only by dealSetFieldValueMethod after a scan, so pressing OK
        // before a usable scan stops here with an error.
        String systemCode = (String) this.getView().getModel().getValue("system_code");
        if (StringUtils.isEmpty(systemCode)) {
            String errorMsg = ResManager.loadKDString("系统编码为空，不能够拉取订单数据！", "BillCenterScanQrcode_2", "imc-sim-webapi");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        JSONObject paramObject = new JSONObject();
        SimCommonGetDataLogic simCommonGetDataLogic = new SimCommonGetDataLogic();
        // The code sent to the handler comes from dealSpecialSystemCodeMethod, while the raw form
        // code still chooses the parameter layout in getParamContentMethod.
        String systemSource = simCommonGetDataLogic.dealSpecialSystemCodeMethod(systemCode);
        paramObject.put("systemCode", systemSource);
        JSONObject paramContent = this.getParamContentMethod(systemCode);
        paramObject.put("paramContent", paramContent);
        logger.info("扫码拉单操作，请求参数内容是:{}", SerializationUtils.toJsonString(paramObject));
        // The returned list can mix plain BillVo results with BillErrorVo and BillWarnVo entries,
        // which dealGetDataResultMethod separates.
        List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(paramObject);
        logger.info("扫码拉单操作，返回结果内容是：{}", applyBillList.size());
        String block_code = (String) this.getModel().getValue("block_code");
        // A non-empty block_code means getParamContentByOpera sent opKey PC_BLOCK; in that case
        // the returned list is not tallied, and a notice points the user to the interaction log
        // instead.
        if (StringUtils.isNotEmpty(block_code)) {
            String tipMsg = ResManager.loadKDString("正在同步会议团订单数据，稍候可在账单中心数据——》系统交互日志菜单中查看同步结果！", "SimPopBoxGetBillDataPlugin_11", "imc-sim-webapi");
            this.getView().showSuccessNotification(tipMsg);
            return;
        }
        // A null or empty result ends with a "no data" error and no tally.
        if (applyBillList == null || applyBillList.isEmpty()) {
            String tipMsg = ResManager.loadKDString("未查到待开票数据！", "SimPopBoxGetBillDataPlugin_12", "imc-sim-webapi");
            this.getView().showErrorNotification(tipMsg);
            return;
        }
        this.dealGetDataResultMethod(applyBillList);
    }

    /**
     * Counts each plain BillVo as one success. BillErrorVo entries add their own success and fail
     * counts, and BillWarnVo entries add their warn count; messages are kept only when non-empty.
     * Example: [BillVo, BillVo, BillErrorVo(success 0, fail 2, msg "x")] gives success 2 and fail
     * 2.
     */
    private void dealGetDataResultMethod(List<BillVo> applyBillList) {
        // 拉取单据数量
        int successNum = 0;
        int failNum = 0;
        int warnNum = 0;
        List<BillErrorVo> errorArray = new ArrayList<>(applyBillList.size());
        List<BillWarnVo> warnArray = new ArrayList<>(applyBillList.size());
        for (BillVo billVo : applyBillList) {
            if (billVo instanceof BillErrorVo) {
                BillErrorVo billErrorVo = (BillErrorVo) billVo;
                if (billErrorVo != null) {
                    successNum += billErrorVo.getSuccessNum();
                    failNum += billErrorVo.getFailNum();
                }
                logger.error("打印错误内容：{}", billErrorVo.getErrorMsg());
                if (StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
                    errorArray.add(billErrorVo);
                }
                // Skips the success increment below, so error entries contribute only their
                // reported counts.
                continue;
            } else if (billVo instanceof BillWarnVo) {
                BillWarnVo billWarnVo = (BillWarnVo) billVo;
                if (billWarnVo != null) {
                    warnNum += billWarnVo.getWarnNum();
                }
                logger.error("打印警告内容：{}", billWarnVo.getWarnMsg());
                if (StringUtils.isNotEmpty(billWarnVo.getWarnMsg())) {
                    warnArray.add(billWarnVo);
                }
                // Same for warning entries: they never count as a plain success.
                continue;
            }
            logger.info("拉取到成功的订单数据！");
            successNum += 1;
        }
        logger.info("拉取订单成功的数量是:{}， 失败的数量是:{}",successNum, failNum);

        // Branches are tested in order, so warnings are reported only when both success and fail
        // are zero; with success 2 and fail 2 the mixed branch shows one success notification
        // carrying both counts.
        if (successNum > 0 &&  failNum == 0) {
            String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，成功数量是：%1$s", "SimPopBoxGetBillDataPlugin_10", "imc-sim-webapi"), successNum);
            this.getView().showSuccessNotification(tipMsg);
        } else if (successNum == 0 &&  failNum > 0) {
            // Shows one notification per collected error message, each repeating the total
            // failNum; if failNum is positive but every message was empty, nothing is shown.
            for (BillErrorVo billErrorVo : errorArray) {
                String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，失败数量是：%1$s，错误内容：%2$s", "SimPopBoxGetBillDataPlugin_20", "imc-sim-webapi"), failNum, billErrorVo.getErrorMsg());
                this.getView().showErrorNotification(tipMsg);
            }
        } else if (successNum > 0 &&  failNum > 0) {
            String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，成功数量是：%1$s，失败数量是：%2$s", "SimPopBoxGetBillDataPlugin_21", "imc-sim-webapi"), successNum, failNum);
            this.getView().showSuccessNotification(tipMsg);
        } else if (warnNum > 0) {
            // Shows one tip per non-empty warning message, each with the total warnNum.
            for (BillWarnVo billWarnVo : warnArray) {
                String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，数量是：%1$s，警告内容：%2$s", "SimPopBoxGetBillDataPlugin_22", "imc-sim-webapi"), warnNum, billWarnVo.getWarnMsg());
                this.getView().showTipNotification(tipMsg);
            }
        } else {
            // Reached when every count is zero, for example when the only entries are warnings
            // reporting zero.
            String errorMsg = ResManager.loadKDString("暂未匹配到相关的订单数据！", "SimPopBoxGetBillDataPlugin_23", "imc-sim-webapi");
            this.getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * Chooses a parameter builder by matching the system code, ignoring case, against groups of
     * enum codes; an unmatched code falls through and yields an empty object, which is still sent
     * as paramContent.
     */
    private JSONObject getParamContentMethod(String systemCode) {
        JSONObject jsonObject = new JSONObject();
        if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_OPERA_GZCLXJH.getCode(),
                SYSTEM_OPERA_CHIMEL.getCode(),
                SYSTEM_OPERA_PANDAH.getCode(),
                SYSTEM_OPERA_HQBH.getCode(),
                SYSTEM_OPERA_PH.getCode(),
                SYSTEM_OPERA_CH.getCode(),
                SYSTEM_OPERA_YH.getCode(),
                SYSTEM_OPERA_MSH.getCode(),
                SYSTEM_OPERA_QYH.getCode())) {
            jsonObject = this.getParamContentByOpera();
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_FU_SHI_IMAGE.getCode(),
                SYSTEM_JIE_SHUN.getCode(),
                SYSTEM_JIE_SHUN_GZPK.getCode(),
                SYSTEM_JIE_SHUN_ZHPK.getCode(),
                SYSTEM_NEW_TAX.getCode(),
                SYSTEM_NEW_GZPWN.getCode(),
                SYSTEM_NEW_ZHPWN.getCode())) {
            jsonObject = this.getParamContentByJieShun();
        } else if (StringUtils.equalsIgnoreCase(systemCode, SYSTEM_CENTER_ELECTRONICS_9999.getCode())) {
            jsonObject = this.getParamContentBy9999();
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,SYSTEM_GALA_GZPW.getCode(),
                SYSTEM_GALA_ZHPW.getCode(),
                SYSTEM_GALA_GZCY.getCode(),
                SYSTEM_GALA_ZHCY.getCode(),
                SYSTEM_GALA_QYCY.getCode())) {
            jsonObject = this.getParamContentByGala();
        } else if (StringUtils.equalsIgnoreCase(systemCode,SYSTEM_FU_JI.getCode())) {
            jsonObject = this.getParamContentByFuJi();
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,SYSTEM_HERO_GZCLXJH1.getCode(),
                SYSTEM_HERO_PANDAH1.getCode(),
                SYSTEM_HERO_MSH1.getCode(),
                SYSTEM_HERO_QYCLGC1.getCode(),
                SYSTEM_GOURMET_CHIMEL1.getCode(),
                SYSTEM_GOURMET_HQBH1.getCode(),
                SYSTEM_GOURMET_PH1.getCode(),
                SYSTEM_GOURMET_CH1.getCode())) {
            jsonObject = this.getParamContentByHeroGourmet();
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, SYSTEM_DAO_KONG.getCode(),
                SYSTEM_DAO_KONG_GZ.getCode(),
                SYSTEM_DAO_KONG_ZH.getCode(),
                SYSTEM_DAO_KONG_QY.getCode())) {
            jsonObject = this.getParamContentByDaoKong();
        }
        return jsonObject;
    }

    /**
     * Turns every entryentity row into an object with OrderNO, DistrictCode and OrderSource. The
     * array is placed under billNo as a serialized JSON string, not as a nested array.
     */
    private JSONObject getParamContentByDaoKong() {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String daokong_order_no = dynamicObject.getString("daokong_order_no");
            String daokong_area_code = dynamicObject.getString("daokong_area_code");
            String daokong_order_source = dynamicObject.getString("daokong_order_source");
            JSONObject subObject = new JSONObject();
            subObject.put("OrderNO", daokong_order_no);
            subObject.put("DistrictCode", daokong_area_code);
            subObject.put("OrderSource", daokong_order_source);
            jsonArray.add(subObject);
        }
        jsonObject.put("opKey", "PC");
        jsonObject.put("billNo", SerializationUtils.toJsonString(jsonArray));
        return jsonObject;
    }

    /**
     * Sends back the order_no, date and location values that a Hero or Gourmet scan wrote, with
     * order_no as checkNumber and the date formatted as yyyy-MM-dd.
     */
    private JSONObject getParamContentByHeroGourmet() {
        String orderNo = (String) this.getModel().getValue("order_no");
        Date businessDate = (Date) this.getModel().getValue("date");
        String location = (String) this.getModel().getValue("location");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("location", location);
        jsonObject.put("businessDate", DateUtils.format(businessDate, "yyyy-MM-dd"));
        jsonObject.put("checkNumber", orderNo);
        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * Uses the same uppercase SYJH and FPHM keys that the scan JSON supplied for these fields.
     */
    private JSONObject getParamContentByFuJi() {
        String syjh = (String) this.getModel().getValue("syjh");
        String fphm = (String) this.getModel().getValue("fphm");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("SYJH", syjh);
        jsonObject.put("FPHM", fphm);
        return jsonObject;
    }

    /**
     * Sends order_no as codeNo together with the yyyy-MM-dd date written by the scan, or today
     * when the scan had none.
     */
    private JSONObject getParamContentByGala() {
        String orderNo = (String) this.getModel().getValue("order_no");
        Date date = (Date) this.getModel().getValue("date");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("codeNo", orderNo);
        jsonObject.put("date", DateUtils.format(date, "yyyy-MM-dd"));
        return jsonObject;
    }

    /**
     * Splits order_no on semicolons into one {billNo} object per entry; for example "A1;B2" gives
     * two objects, and an empty field gives an empty billNoList.
     */
    private JSONObject getParamContentBy9999() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String orderNoStr = (String) this.getModel().getValue("order_no");
        String[] orderNos = StringUtils.isEmpty(orderNoStr) ? new String[0] : orderNoStr.split(";");
        for (String orderNo : orderNos) {
            JSONObject subObject = new JSONObject();
            subObject.put("billNo", orderNo);
            jsonArray.add(subObject);
        }
        jsonObject.put("billNoList", jsonArray);
        return jsonObject;
    }

    /**
     * This builder serves both the SYSTEM_JIE_SHUN* group and the SYSTEM_NEW_* and
     * SYSTEM_FU_SHI_IMAGE codes, sending order_no as billNo.
     */
    private JSONObject getParamContentByJieShun() {
        String orderNo = (String) this.getModel().getValue("order_no");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billNo", orderNo);
        return jsonObject;
    }

    /**
     * Starts with opKey PC; a non-empty block_code switches it to PC_BLOCK and adds blockCode,
     * which is the case dealGetScanBillDataMethod answers with only a log notice.
     */
    private JSONObject getParamContentByOpera() {
        String orderNo = (String) this.getModel().getValue("order_no");
        String phoneNo = (String) this.getModel().getValue("phone_no");
        String blockCode = (String) this.getModel().getValue("block_code");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billNo", orderNo);
        jsonObject.put("phoneNumber", phoneNo);
        jsonObject.put("opKey", "PC");
        if (StringUtils.isNotEmpty(blockCode)) {
            jsonObject.put("blockCode", blockCode);
            jsonObject.put("opKey", "PC_BLOCK");
        }
        return jsonObject;
    }

    private String getTestDemo() {
        String msg = "{\"sysSource\":\"DaoKong\", \"ddh\":[{\"OrderNO\":\"1000011\",\"DistrictCode\":\"1000\",\"OrderSource\":\"1\"},{\"OrderNO\":\"1000012\",\"DistrictCode\":\"1200\",\"OrderSource\":\"2\"}]}";
        return msg;
    }

    /**
     * Applies the decoded scan JSON to the form. sysSource selects the system, and the
     * system-specific values are written to the same fields the getParamContentBy* builders read
     * on OK. A summary text for scan_label is built along the way; a missing sysSource stops
     * before any field is written.
     */
    private void dealSetFieldValueMethod(JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        String systemCode = jsonObject.getString("sysSource");
        if (StringUtils.isEmpty(systemCode)) {
            String errorMsg = ResManager.loadKDString("当前系统来源不存在！", "BillCenterScanQrcode_3", "imc-sim-webapi");
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        String systemTitle = ResManager.loadKDString("系统来源：", "BillCenterScanQrcode_4", "imc-sim-webapi");
        builder.append(systemTitle).append(systemCode);
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The mapped system name is added to the summary only when a mapping record exists;
        // otherwise the label shows the code alone.
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        if (dynamicObject != null) {
            String nameTitle = ResManager.loadKDString("系统名称：", "BillCenterScanQrcode_5", "imc-sim-webapi");
            builder.append("\t").append(nameTitle).append(dynamicObject.getString("name"));
        }
        // Written before the branches, so a code matching no branch still sets system_code, and OK
        // will then send an empty paramContent.
        this.getModel().setValue("system_code", systemCode);
        if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_OPERA_GZCLXJH.getCode(),
                SYSTEM_OPERA_CHIMEL.getCode(),
                SYSTEM_OPERA_PANDAH.getCode(),
                SYSTEM_OPERA_HQBH.getCode(),
                SYSTEM_OPERA_PH.getCode(),
                SYSTEM_OPERA_CH.getCode(),
                SYSTEM_OPERA_YH.getCode(),
                SYSTEM_OPERA_MSH.getCode(),
                SYSTEM_OPERA_QYH.getCode())) {
            // Only order_no is filled; phone_no and block_code keep whatever the user typed, and
            // getParamContentByOpera reads them as well.
            String ddh = jsonObject.getString("ddh");
            builder.append("\n").append(ResManager.loadKDString("账单编号：", "BillCenterScanQrcode_6", "imc-sim-webapi")).append(ddh);
            this.getModel().setValue("order_no", ddh);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_GALA_GZPW.getCode(),
                SYSTEM_GALA_ZHPW.getCode(),
                SYSTEM_GALA_GZCY.getCode(),
                SYSTEM_GALA_ZHCY.getCode(),
                SYSTEM_GALA_QYCY.getCode())) {
            String ddh = jsonObject.getString("ddh");
            builder.append("\n").append(ResManager.loadKDString("提取码：", "BillCenterScanQrcode_7", "imc-sim-webapi")).append(ddh);
            this.getModel().setValue("order_no", ddh);
            // A scan without a date falls back to the current date formatted by DateUtils.format.
            String date = jsonObject.getString("date");
            if (StringUtils.isEmpty(date)) {
                date = DateUtils.format(new Date());
            }
            builder.append("\t").append(ResManager.loadKDString("提取码日期：", "BillCenterScanQrcode_8", "imc-sim-webapi")).append(date);
            this.getModel().setValue("date", date);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_HERO_GZCLXJH1.getCode(),
                SYSTEM_HERO_PANDAH1.getCode(),
                SYSTEM_HERO_MSH1.getCode(),
                SYSTEM_HERO_QYCLGC1.getCode(),
                SYSTEM_GOURMET_CHIMEL1.getCode(),
                SYSTEM_GOURMET_HQBH1.getCode(),
                SYSTEM_GOURMET_PH1.getCode(),
                SYSTEM_GOURMET_CH1.getCode())) {
            // Writes checkNumber, businessDate and location into order_no, date and location, the
            // fields getParamContentByHeroGourmet sends back under those same keys.
            builder.append("\n").append(ResManager.loadKDString("账单编号：", "BillCenterScanQrcode_6", "imc-sim-webapi")).append(jsonObject.getString("checkNumber"));
            this.getModel().setValue("order_no", jsonObject.getString("checkNumber"));
            builder.append("\t").append(ResManager.loadKDString("账单日期：", "BillCenterScanQrcode_9", "imc-sim-webapi")).append(jsonObject.getString("businessDate"));
            this.getModel().setValue("date", jsonObject.getString("businessDate"));
            builder.append("\t").append(ResManager.loadKDString("营业厅代码：", "BillCenterScanQrcode_10", "imc-sim-webapi")).append(jsonObject.getString("location"));
            this.getModel().setValue("location", jsonObject.getString("location"));
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode,
                SYSTEM_NEW_TAX.getCode(),
                SYSTEM_NEW_GZPWN.getCode(),
                SYSTEM_NEW_ZHPWN.getCode())) {
            // These codes fill order_no only, and getParamContentByJieShun later sends it as
            // billNo.
            String ddh = jsonObject.getString("ddh");
            builder.append("\n").append(ResManager.loadKDString("账单编号：", "BillCenterScanQrcode_6", "imc-sim-webapi")).append(ddh);
            this.getModel().setValue("order_no", ddh);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, SYSTEM_FU_JI.getCode())) {
            // Fills the syjh and fphm fields that getParamContentByFuJi reads back.
            String syjh = jsonObject.getString("SYJH");
            String fphm = jsonObject.getString("FPHM");
            this.getModel().setValue("syjh", syjh);
            this.getModel().setValue("fphm", fphm);
            builder.append("\t").append(ResManager.loadKDString("收银机号：", "BillCenterScanQrcode_11", "imc-sim-webapi")).append(syjh);
            builder.append("\t").append(ResManager.loadKDString("小票号码：", "BillCenterScanQrcode_12", "imc-sim-webapi")).append(fphm);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, SYSTEM_DAO_KONG.getCode(),
                SYSTEM_DAO_KONG_GZ.getCode(),
                SYSTEM_DAO_KONG_ZH.getCode(),
                SYSTEM_DAO_KONG_QY.getCode())) {
            // The entry panel is shown but disabled, so the rows loaded from the ddh array can be
            // seen but not edited.
            this.getView().setVisible(true, "flexpanelap");
            this.getView().setEnable(false, "flexpanelap");
            JSONArray jsonArray = jsonObject.getJSONArray("ddh");
            this.dealSetDaoKongParamMethod(jsonArray);
        }
        // Reached by every code past the sysSource check, including codes with no matching branch,
        // so the label always shows at least the system source.
        Label textLabel = (Label) this.getView().getControl("scan_label");
        textLabel.setText(builder.toString());
    }

    /**
     * Adds one entryentity row per array element between beginInit and endInit, so the values are
     * set in init mode, then refreshes the grid. Existing rows are kept, so a second scan without
     * clearing appends to them. A null or empty array adds nothing.
     */
    private void dealSetDaoKongParamMethod(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.size() > 0) {
            this.getView().getModel().beginInit();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String OrderNO = jsonObject.getString("OrderNO");
                String DistrictCode = jsonObject.getString("DistrictCode");
                String OrderSource = jsonObject.getString("OrderSource");
                int row = this.getView().getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("daokong_order_source", OrderSource, row);
                this.getModel().setValue("daokong_area_code", DistrictCode, row);
                this.getModel().setValue("daokong_order_no", OrderNO, row);
                // Disables the three cells of each new row individually, on top of the disabled
                // panel.
                this.getView().setEnable(false, row, "daokong_order_source", "daokong_area_code", "daokong_order_no");
            }
            this.getView().getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            Map<String, Object> customParamsMap = this.getView().getFormShowParameter().getCustomParams();
            if (customParamsMap.containsKey("opType")) {
                // In scan mode the fields are always cleared after the pull attempt, including
                // when it stopped early on an error, so every OK leaves the form empty for the
                // next scan.
                this.dealGetScanBillDataMethod();
                this.dealClearPopBoxFieldMethod();
            } else {
                String bill_no = (String) this.getView().getModel().getValue("bill_no");
                String invoice_no = (String) this.getView().getModel().getValue("invoice_no");
                // At least one of bill_no or invoice_no must be filled.
                if (StringUtils.isEmpty(bill_no) && StringUtils.isEmpty(invoice_no)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("发票订单编号或发票号码不能为空！", "BillCenterScanQrcode_13", "imc-sim-webapi"));
                    return;
                }
                // Invoice numbers are separated by semicolons; for example "F1;F2" gives two
                // callbacks. An empty invoice_no still yields a one-element array, so exactly one
                // callback runs with bill_no.
                String[] invoiceNoArray = StringUtils.isEmpty(invoice_no) ? new String[]{invoice_no} : invoice_no.split(";");
                // Allows at most 100 entries; 101 semicolon-separated numbers are rejected before
                // anything is submitted.
                if (invoiceNoArray.length > 100) {
                    this.getView().showErrorNotification(ResManager.loadKDString("发票订单编号不能够超过100！", "BillCenterScanQrcode_15", "imc-sim-webapi"));
                    return;
                }
                // Read on the request thread before submission, because the background task uses
                // only the captured locals bill_no, invoiceNoArray and pushType.
                String pushType = (String) this.getModel().getValue("push_type");
                // Runs the callbacks once on a pool thread that carries the request context. Each
                // invoice number gets its own callbackToSystem call, in array order, and the total
                // elapsed milliseconds are logged.
                ThreadPools.executeOnceIncludeRequestContext("sync_block_opera_bill_data",
                        () -> {
                            BillCenterCallBackServiceImpl billCenterCallBackService = new BillCenterCallBackServiceImpl();
                            long startTime = System.currentTimeMillis();
                            for (String invoiceNo : invoiceNoArray) {
                                billCenterCallBackService.callbackToSystem(bill_no, invoiceNo, pushType);
                            }
                            long endTime = System.currentTimeMillis();
                            logger.info("执行的时间差是:{}", endTime - startTime);
                        }
                );
                // Shown as soon as the task is submitted, so it confirms only the submission, not
                // the outcome of the callbacks.
                String tipMsg = ResManager.loadKDString("手工推送回调操作提交成功，请查询交互管理日志！", "BillCenterScanQrcode_14", "imc-sim-webapi");
                this.getView().showSuccessNotification(tipMsg);
            }
        } else if ("btncancel".equals(source.getKey())) {
            this.getView().close();
        }
    }

    /**
     * Resets every field that scan mode writes or reads, plus the label and all entry rows, and
     * hides the panel so the next scan starts from nothing; bill_no, invoice_no and push_type are
     * not touched.
     */
    private void dealClearPopBoxFieldMethod() {
        this.getView().getModel().setValue("scan_content", null);
        Label textLabel = (Label) this.getView().getControl("scan_label");
        textLabel.setText(null);
        this.getModel().setValue("order_no", null);
        this.getModel().setValue("system_code", null);
        this.getModel().setValue("block_code", null);
        this.getModel().setValue("phone_no", null);
        this.getModel().setValue("location", null);
        this.getModel().setValue("fphm", null);
        this.getModel().setValue("syjh", null);
        this.getModel().setValue("date", null);
        this.getView().getModel().deleteEntryData("entryentity");
        this.getView().setVisible(false, "flexpanelap");
        logger.info("dealClearPopBoxFieldMethod， 清空相关的字段值。");
    }
}
