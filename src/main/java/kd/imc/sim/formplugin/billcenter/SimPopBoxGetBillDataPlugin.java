/*
 * Drives a pop-up form where the user picks a front business system, fills in that system's lookup
 * fields and presses btnok to pull bills from it on demand. When a system is picked,
 * propertyChanged or afterBindData calls displayField, which first clears and hides every input
 * through hideField and then shows and relabels only the inputs that system needs. On btnok, click
 * builds a per-system JSON parameter object, collects missing-input messages in a shared
 * StringBuilder, hands the request to ExternalSystemDataHandler and turns the returned BillVo list
 * into success, failure or warning notifications. The last choice is kept in CacheHelper under the
 * current user id as a comma-joined string. dealSaveDataToCacheMethod writes it, and
 * afterCreateNewData, setBillDateValueMethod and getParamContentByHeroGourmet read it back, so all
 * four must agree on its layout.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.model.billcenter.BillWarnVo;

import org.apache.commons.lang3.StringUtils;

/**
 * The plugin registers itself as both the before- and after-F7 listener, so the instance that
 * registers the hooks is also the one that handles them.
 */
public class SimPopBoxGetBillDataPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    private static Log logger = LogFactory.getLog(SimPopBoxGetBillDataPlugin.class);

    /**
     * Runs before the form is shown: it routes btnok clicks to click and hooks the F7 events of
     * front_system.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        addBeforeAndAfterF7SelectListener("front_system");
    }

    private void addBeforeAndAfterF7SelectListener(String... fieldNames) {
        for (String fieldName : fieldNames) {
            // The cast assumes each named field is a basedata field; if the control is absent from
            // the form, that name is skipped instead of failing.
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(fieldName);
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
            //过滤条件
            QFilter qFilter = new QFilter("number","!=","DaoKong");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置过滤条件
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    /**
     * No action is needed after selection, because the new value is handled in propertyChanged.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
    }

    /**
     * Seeds a new form from the per-user cache. With nothing cached, it derives a default system
     * from the current org's mapping; otherwise it restores the cached system and its extra
     * values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        long userId = RequestContext.get().getCurrUserId();
        String value = CacheHelper.get(String.valueOf(userId));
        logger.info("afterCreateNewData, value:{}", value);
        if (StringUtils.isEmpty(value)) {
            //初始化时，默认取本组织对应的业务系统
            initGetBillDataView();
        } else {
            // The cache layout is "code,date,location" for hero/gourmet systems, "code,areaCode"
            // for DaoKong systems and "code," otherwise; split drops a trailing empty part, so
            // "ABC," yields the single element ABC.
            String[] array = value.split(",");
            String systemCode = array[0];
            QFilter qFilter2 = new QFilter("number", "=", systemCode);
            BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
            // If no system record carries the cached code, the form stays without a system and
            // nothing else is restored.
            DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingle(qFilter2);
            if (frontSystemObject != null) {
                getView().getModel().setValue("front_system", frontSystemObject);
                boolean flag = dealCheckIsHeroGourmet(systemCode);
                boolean isDaoKong = dealCheckIsDaoKong(systemCode);

                if (flag) {
                    // Only a three-part value carries a date and a location; with fewer parts the
                    // date defaults to now and location stays empty.
                    if (array.length == 3) {
                        String dateStr = array[1];
                        String location = array[2];
                        getModel().setValue("date", DateUtils.stringToDate(dateStr));
                        getModel().setValue("location", location);
                    } else {
                        getModel().setValue("date", new Date());
                    }
                } else if (isDaoKong) {
                    // The area code is recomputed from the system code rather than read from the
                    // cached second part, then locked so the user cannot edit it.
                    getView().getModel().setValue("daokong_area_code", getDaoKongAreaCodeMethod(systemCode));
                    getView().setEnable(Boolean.FALSE, "daokong_area_code");
                }
            }
        }
    }

    /**
     * Picks a default system from the mapping whose target_org_id equals the current org. If there
     * is no mapping, or no system record with the mapped code, front_system stays empty and no
     * cache entry is written.
     */
    private void initGetBillDataView() {

        //1、根据当前组织的Id找到映射的前置系统的目标组织的Id
        long orgId = RequestContext.get().getOrgId();

        //取出当前组织对应的目标组织维护表
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        QFilter qFilter = new QFilter("target_org_id", "=", orgId);
        DynamicObject targetOrgMappingObject = billCenterOrgMappingService.loadSingleTargetOrgMapping(qFilter);

        if (targetOrgMappingObject != null) {
            String system_code = targetOrgMappingObject.getString("system_code");
            String source_org_code = targetOrgMappingObject.getString("number");
            String source_org_name = targetOrgMappingObject.getString("name");

            logger.info("SimPopBoxGetBillDataPlugin, system_code:{}, source_org_code:{}, source_org_name:{}", system_code, source_org_code, source_org_name);

            //前置业务系统
            QFilter qFilter2 = new QFilter("number", "=", system_code);
            DynamicObject frontSystemObject = billCenterOrgMappingService.loadSingle(qFilter2);
            if (frontSystemObject != null) {
                getView().getModel().setValue("front_system", frontSystemObject);
                // Writing the cache right away means the next opening of the form takes the cached
                // branch of afterCreateNewData instead of repeating the org lookup.
                dealSaveDataToCacheMethod(system_code);
            }
        }
    }

    /**
     * Visibility depends on the chosen system, so it is applied again after binding; with no
     * system, every input is hidden and cleared.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject frontSystem = (DynamicObject) getModel().getValue("front_system");
        if (frontSystem == null) {
            //没有业务系统时，隐藏字段并清空值
            hideField();
            return;
        }
        String systemCode = frontSystem.getString("number");
        displayField(systemCode);
    }

    /**
     * Handles btnok only: it checks the system, builds and validates the parameters, calls the
     * external handler, then reports either an asynchronous notice or the tallied result.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            //前置系统来源判断必填
            DynamicObject frontSystemObject = (DynamicObject) getModel().getValue("front_system");
            if (frontSystemObject == null) {
                // This error goes to the parent view, while the parameter errors further down go
                // to the pop-up's own view.
                getView().getParentView().showErrorNotification(ResManager.loadKDString("当前业务系统不能为空！", "SimPopBoxGetBillDataPlugin_0", "imc-sim-webapi"));

                return;
            }
            //1、根据前置业务系统，调用实时拉取订单接口
            String systemCode = frontSystemObject.getString("number");

            //2、组装请求参数，根据不同前置系统的请求参数进行校验，是否必填。
            StringBuilder builder = new StringBuilder();
            // Validation messages accumulate in builder rather than stopping at the first one, so
            // the user sees every missing field at once; any message aborts the click before the
            // external call.
            JSONObject paramContent = getParamContentBySystem(systemCode, builder);
            if (StringUtils.isNotEmpty(builder.toString())) {
                getView().showErrorNotification(builder.toString());
                return;
            }

            //准备请求参数
            JSONObject paramObject = new JSONObject();
            SimCommonGetDataLogic simCommonGetDataLogic = new SimCommonGetDataLogic();
            // The code is converted only after the parameters are built, so
            // getParamContentBySystem and its branches see the code stored on the selected record,
            // and only the request carries the converted code.
            systemCode = simCommonGetDataLogic.dealSpecialSystemCodeMethod(systemCode);
            paramObject.put("systemCode", systemCode);
            paramObject.put("paramContent", paramContent);
            logger.info("手工发起拉单，请求参数是:{}", SerializationUtils.toJsonString(paramObject));

            //3、读取返回结果内容：
            List<BillVo> applyBillList = ExternalSystemDataHandler.getExternalSystemData(paramObject);
            logger.info("返回结果内容，对象大小是：{}", applyBillList.size());

            // A non-empty block_code made getParamContentByOpera switch opKey to PC_BLOCK. For
            // that request the user is told to check the interaction log later instead of getting
            // a count.
            String block_code = (String) getModel().getValue("block_code");
            //异步执行的，给页面提示
            if (StringUtils.isNotEmpty(block_code)) {
                String tipMsg = ResManager.loadKDString("正在同步会议团订单数据，稍候可在账单中心数据——》系统交互日志菜单中查看同步结果！", "SimPopBoxGetBillDataPlugin_11", "imc-sim-webapi");
                getView().showSuccessNotification(tipMsg);
                return;
            }

            //4、判断返回是否有内容
            if (applyBillList != null && !applyBillList.isEmpty()) {
                //1）有返回：统计处理结果并提示
                dealGetDataResultMethod(applyBillList);
            } else {
                //2）无返回，提示当前无相匹配数据。
                String tipMsg = ResManager.loadKDString("未查到待开票数据！", "SimPopBoxGetBillDataPlugin_12", "imc-sim-webapi");
                getView().showErrorNotification(tipMsg);
            }
        }
    }

    /**
     * Tallies the returned items: a BillErrorVo adds its own success and failure counts, a
     * BillWarnVo adds its warning count, and any other BillVo counts as one success. The first
     * matching branch picks the message, so warnings surface only when both the success and
     * failure totals are zero. Example: two plain BillVo plus an error item with successNum 1 and
     * failNum 3 give 3 and 3, which shows the mixed tip.
     */
    private void dealGetDataResultMethod(List<BillVo> applyBillList) {
        int successNum = 0;
        int failNum = 0;
        int warnNum = 0;
        List<BillErrorVo> errorArray = new ArrayList<>(applyBillList.size());
        List<BillWarnVo> warnArray = new ArrayList<>(applyBillList.size());
        for (BillVo billVo : applyBillList) {
            if (billVo instanceof BillErrorVo) {
                //返回的错误信息
                BillErrorVo billErrorVo = (BillErrorVo) billVo;
                if (billErrorVo != null) {
                    successNum += billErrorVo.getSuccessNum();
                    failNum += billErrorVo.getFailNum();
                }

                logger.error("打印错误内容：{}", billErrorVo.getErrorMsg());
                // Error items with an empty message are counted but not listed; if no failing item
                // carries text, the failure-only branch loops over an empty list and shows
                // nothing.
                if (StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
                    errorArray.add(billErrorVo);
                }
            } else if (billVo instanceof BillWarnVo) {
                BillWarnVo billWarnVo = (BillWarnVo) billVo;
                if (billWarnVo != null) {
                    warnNum += billWarnVo.getWarnNum();
                }
                logger.error("打印警告内容：{}", billWarnVo.getWarnMsg());
                if (StringUtils.isNotEmpty(billWarnVo.getWarnMsg())) {
                    warnArray.add(billWarnVo);
                }
            } else {
                logger.info("拉取到成功的订单数据！");
                successNum++;
            }
        }
        logger.info("拉取订单成功的数量是:{}， 失败的数量是:{}", successNum, failNum);

        if (successNum > 0 && failNum == 0) {
            String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，成功数量是：%1$s", "SimPopBoxGetBillDataPlugin_10", "imc-sim-webapi"), successNum);
            getView().showSuccessNotification(tipMsg);
        } else if (successNum == 0 && failNum > 0) {
            // One notification is shown per listed error item, each repeating the overall failure
            // count beside that item's own message.
            for (BillErrorVo billErrorVo : errorArray) {
                String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，失败数量是：%1$s，错误内容：%2$s", "SimPopBoxGetBillDataPlugin_20", "imc-sim-webapi"), failNum, billErrorVo.getErrorMsg());
                getView().showErrorNotification(tipMsg);
            }
        } else if (successNum > 0 && failNum > 0) {
            String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，成功数量是：%1$s，失败数量是：%2$s", "SimPopBoxGetBillDataPlugin_21", "imc-sim-webapi"), successNum, failNum);
            getView().showTipNotification(tipMsg);
        } else if (warnNum > 0) {
            // Each listed warning gets its own tip carrying the total warning count and that
            // item's message.
            for (BillWarnVo billWarnVo : warnArray) {
                String tipMsg = String.format(ResManager.loadKDString("拉取订单处理，数量是：%1$s，警告内容：%2$s", "SimPopBoxGetBillDataPlugin_22", "imc-sim-webapi"), warnNum, billWarnVo.getWarnMsg());
                getView().showTipNotification(tipMsg);
            }
        } else {
            // This branch is reached when every total is zero, for example when the list holds
            // only error or warning items whose counts are all zero.
            String errorMsg = ResManager.loadKDString("暂未匹配到相关的订单数据！", "SimPopBoxGetBillDataPlugin_23", "imc-sim-webapi");
            getView().showErrorNotification(errorMsg);
        }
    }

    /**
     * Chooses a parameter builder by matching the system code, ignoring case, against fixed enum
     * groups. A code that falls in no group gets an empty object and no validation message, so
     * click still calls the handler with it.
     */
    private JSONObject getParamContentBySystem(String systemCode, StringBuilder builder) {
        JSONObject jsonObject;
        if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_QYH.getCode())) {
            jsonObject = getParamContentByOpera(builder);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_FU_SHI_IMAGE.getCode(),
                BillCenterSystemEnum.SYSTEM_JIE_SHUN.getCode(),
                BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode(),
                BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode())) {
            // These systems share one builder because each needs only bill_no; displayField only
            // changes the field's caption per system.
            jsonObject = getParamContentByJieShun(builder);
        } else if (StringUtils.equalsIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_CENTER_ELECTRONICS_9999.getCode())) {
            jsonObject = getParamContentBy9999(builder);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode())) {
            jsonObject = getParamContentByGala(builder);
        } else if (StringUtils.equalsIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_FU_JI.getCode())) {
            jsonObject = getParamContentByFuJi(builder);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_QYCLGC1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode())) {
            jsonObject = getParamContentByHeroGourmet(builder);
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG_GZ.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_ZH.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_QY.getCode())) {
            // SYSTEM_DAO_KONG itself is not in this group, although dealCheckIsDaoKong and
            // displayField include it, so that code takes the final empty-object branch.
            jsonObject = getParamContentByDaoKong(builder);
        } else {
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

    /**
     * All three DaoKong inputs are required. The object is still built when one is blank, because
     * click discards it once builder holds a message.
     */
    private JSONObject getParamContentByDaoKong(StringBuilder builder) {
        String daokong_order_no = (String) getModel().getValue("daokong_order_no");
        String daokong_area_code = (String) getModel().getValue("daokong_area_code");
        String daokong_order_source = (String) getModel().getValue("daokong_order_source");

        if (StringUtils.isBlank(daokong_area_code) || StringUtils.isBlank(daokong_order_no) || StringUtils.isBlank(daokong_order_source)) {
            String tipMsg = ResManager.loadKDString("道控请求参数不能为空！", "SimPopBoxGetBillDataPlugin_27", "imc-sim-webapi");
            builder.append(tipMsg).append("\r\n");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("opKey", "PC");
        JSONArray jsonArray = new JSONArray();
        JSONObject subObject = new JSONObject();
        //订单号
        subObject.put("OrderNO", daokong_order_no);
        //区域号
        subObject.put("DistrictCode", daokong_area_code);
        //订单来源
        subObject.put("OrderSource", daokong_order_source);
        jsonArray.add(subObject);
        // billNo carries the one-element array as serialised JSON text, not as a nested JSON
        // array.
        jsonObject.put("billNo", SerializationUtils.toJsonString(jsonArray));
        return jsonObject;
    }

    /**
     * Requires a bill number, a date and a location, and sends the date as yyyy-MM-dd under
     * businessDate.
     */
    private JSONObject getParamContentByHeroGourmet(StringBuilder builder) {
        String billNo = (String) getModel().getValue("bill_no");
        Date date = (Date) getModel().getValue("date");
        String location = (String) getModel().getValue("location");

        // When the drop-down has no selection, location falls back to the cached third part, the
        // same value afterCreateNewData restores into the field.
        if (StringUtils.isEmpty(location)) {
            //下拉列表中没有选中值时，取缓存中保存的数据
            long userId = RequestContext.get().getCurrUserId();
            String value = CacheHelper.get(String.valueOf(userId));
            if (StringUtils.isNotEmpty(value)) {
                String[] array = value.split(",");
                if (array.length == 3) {
                    location = array[2];
                }
            }
        }

        if (StringUtils.isEmpty(billNo)) {
            String tipMsg = ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi");
            builder.append(tipMsg).append("\r\n");
        }
        if (date == null) {
            String tipMsg = ResManager.loadKDString("请输入订单日期！", "SimPopBoxGetBillDataPlugin_7", "imc-sim-webapi");
            builder.append(tipMsg).append("\r\n");
        }
        if (StringUtils.isEmpty(location)) {
            String tipMsg = ResManager.loadKDString("请输入酒餐营业厅代码！", "SimPopBoxGetBillDataPlugin_14", "imc-sim-webapi");
            builder.append(tipMsg).append("\r\n");
        }

        JSONObject jsonObject = new JSONObject();
        //location
        jsonObject.put("location", location);
        //businessDate
        jsonObject.put("businessDate", DateUtils.format(date, "yyyy-MM-dd"));
        //checkNumber
        jsonObject.put("checkNumber", billNo);
        //opKey
        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * Both the cash-register number and the receipt number are required, and they are sent under
     * the upper-case keys SYSTEM expects here, SYJH and FPHM.
     */
    private JSONObject getParamContentByFuJi(StringBuilder builder) {
        String syjh = (String) getModel().getValue("syjh");
        String fphm = (String) getModel().getValue("fphm");

        if (StringUtils.isEmpty(syjh)) {
            builder.append(ResManager.loadKDString("请输入收银机号！", "SimPopBoxGetBillDataPlugin_8", "imc-sim-webapi")).append("\r\n");
        }
        if (StringUtils.isEmpty(fphm)) {
            builder.append(ResManager.loadKDString("请输入小票号码！", "SimPopBoxGetBillDataPlugin_9", "imc-sim-webapi")).append("\r\n");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("SYJH", syjh);
        jsonObject.put("FPHM", fphm);
        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * Requires bill_no and date; the bill number is sent as codeNo and the date as yyyy-MM-dd.
     */
    private JSONObject getParamContentByGala(StringBuilder builder) {
        String billNo = (String) getModel().getValue("bill_no");
        Date date = (Date) getModel().getValue("date");

        if (StringUtils.isEmpty(billNo)) {
            builder.append(ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi")).append("\r\n");
        }
        if (date == null) {
            builder.append(ResManager.loadKDString("请输入订单日期！", "SimPopBoxGetBillDataPlugin_7", "imc-sim-webapi")).append("\r\n");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("codeNo", billNo);
        jsonObject.put("date", DateUtils.format(date, "yyyy-MM-dd"));
        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * bill_no is the only input these systems need, so it is the only one checked.
     */
    private JSONObject getParamContentByJieShun(StringBuilder builder) {
        String billNo = (String) getModel().getValue("bill_no");
        if (StringUtils.isEmpty(billNo)) {
            builder.append(ResManager.loadKDString("请输入账单编号！", "SimPopBoxGetBillDataPlugin_5", "imc-sim-webapi")).append("\r\n");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billNo", billNo);
        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * Any one of bill number, phone number or block code is enough. Unlike the other builders,
     * this message gets no line break, and date is sent without being checked.
     */
    private JSONObject getParamContentByOpera(StringBuilder builder) {
        String billNo = (String) getModel().getValue("bill_no");
        String phoneNo = (String) getModel().getValue("phone_no");
        String blockCode = (String) getModel().getValue("block_code");

        if (StringUtils.isEmpty(billNo) && StringUtils.isEmpty(phoneNo) && StringUtils.isEmpty(blockCode)) {
            String errorMsg = ResManager.loadKDString("请输入手机号码或账单编号或会议团号！", "SimPopBoxGetBillDataPlugin_13", "imc-sim-webapi");
            builder.append(errorMsg);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("billNo", billNo);
        jsonObject.put("phoneNumber", phoneNo);
        jsonObject.put("opKey", "PC");
        Date date = (Date) getModel().getValue("date");
        jsonObject.put("date", DateUtils.format(date, "yyyy-MM-dd"));

        //会议团号码，走异步处理
        if (StringUtils.isNotEmpty(blockCode)) {
            jsonObject.put("blockCode", blockCode);
            jsonObject.put("opKey", "PC_BLOCK");
        }
        return jsonObject;
    }

    /**
     * Exactly one of bill_no or sub_bill_no must be filled. Each may hold several numbers
     * separated by semicolons, so "A;B" in bill_no becomes billNoList [{billNo:A},{billNo:B}].
     */
    private JSONObject getParamContentBy9999(StringBuilder builder) {
        JSONObject jsonObject = new JSONObject();

        String billNoStr = (String) getModel().getValue("bill_no");
        String subBillNoStr = (String) getModel().getValue("sub_bill_no");

        if (StringUtils.isEmpty(billNoStr) && StringUtils.isEmpty(subBillNoStr)) {
            builder.append(ResManager.loadKDString("请输入账单编号或子账单编号！", "SimPopBoxGetBillDataPlugin_6", "imc-sim-webapi")).append("\r\n");
        } else if (StringUtils.isNotEmpty(billNoStr) && StringUtils.isNotEmpty(subBillNoStr)) {
            builder.append(ResManager.loadKDString("账单编号或子账单编号，只能够输入其中一个参数！", "SimPopBoxGetBillDataPlugin_25", "imc-sim-webapi")).append("\r\n");
        }

        // Both lists are built even when both fields are filled; the mutual-exclusion message in
        // builder then stops the request in click.
        if (StringUtils.isNotEmpty(billNoStr)) {
            JSONArray jsonArray = new JSONArray();
            String[] billNos = billNoStr.split(";");
            for (String billNo : billNos) {
                JSONObject subObject = new JSONObject();
                subObject.put("billNo", billNo);
                jsonArray.add(subObject);
            }
            jsonObject.put("billNoList", jsonArray);
        }

        if (StringUtils.isNotEmpty(subBillNoStr)) {
            JSONArray jsonArray = new JSONArray();
            String[] subBillNos = subBillNoStr.split(";");
            for (String subBillNo : subBillNos) {
                JSONObject subObject = new JSONObject();
                subObject.put("subBillNo", subBillNo);
                jsonArray.add(subObject);
            }
            jsonObject.put("subBillNoList", jsonArray);
        }

        jsonObject.put("opKey", "PC");
        return jsonObject;
    }

    /**
     * A change of front_system redraws the fields and rewrites the cache. A change of location
     * only rewrites the cache, so the chosen location survives the next opening of the form.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        if (StringUtils.equals("front_system", name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change row is read, since front_system is a single header field.
            DynamicObject frontSystem = (DynamicObject) changeSet[0].getNewValue();
            if (frontSystem == null) {
                hideField();
                return;
            }
            String systemCode = frontSystem.getString("number");
            displayField(systemCode);
            // displayField runs first, so the cache captures the date, cleared location and area
            // code it has just set.
            dealSaveDataToCacheMethod(systemCode);
        } else if (StringUtils.equals("location", name)) {
            DynamicObject frontSystem = (DynamicObject) getModel().getValue("front_system");
            if (frontSystem == null) {
                String tipMsg = ResManager.loadKDString("当前系统来源为空！", "SimPopBoxGetBillDataPlugin_26", "imc-sim-webapi");
                // Throwing rejects the change with a message, because the cache entry needs a
                // system code as its first part.
                throw new KDBizException(tipMsg);
            }
            String systemCode = frontSystem.getString("number");
            dealSaveDataToCacheMethod(systemCode);
        }
    }

    /**
     * Replaces the user's single cache entry, keyed only by user id, with a comma-joined string.
     * For example, a regional DaoKong code whose area code is 3000 stores "<code>,3000". A
     * location containing a comma would give more than three parts, and the readers, which require
     * exactly three, would then ignore the date and location.
     */
    private void dealSaveDataToCacheMethod(String systemCode) {
        //保持数据至缓存中
        long userId = RequestContext.get().getCurrUserId();

        boolean flag = dealCheckIsHeroGourmet(systemCode);
        boolean isDaoKong = dealCheckIsDaoKong(systemCode);

        StringBuilder stringBuilder = new StringBuilder();
        if (flag) {
            Date date = (Date) getModel().getValue("date");
            String location = (String) getModel().getValue("location");
            // The date is written with the default DateUtils format; afterCreateNewData and
            // setBillDateValueMethod parse it back with stringToDate, so the two formats must
            // match.
            String dateStr = DateUtils.format(date);
            stringBuilder.append(systemCode).append(",").append(dateStr).append(",").append(location);
        } else if (isDaoKong) {
            String daokong_area_code = (String) getModel().getValue("daokong_area_code");
            stringBuilder.append(systemCode).append(",").append(daokong_area_code);
        } else {
            stringBuilder.append(systemCode).append(",");
        }

        // The timeout handed to the helper is 12 * 3600 = 43200.
        CacheHelper.put(String.valueOf(userId), stringBuilder.toString(), 12 * 3600);
    }

    private boolean dealCheckIsDaoKong(String systemCode) {
        // Unlike getParamContentBySystem, this list includes the base SYSTEM_DAO_KONG code, so
        // that code is still cached in the two-part area-code form.
        if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_ZH.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_QY.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_GZ.getCode())) {
            return true;
        }
        return false;
    }

    private boolean dealCheckIsHeroGourmet(String systemCode) {
        // This is the same eight-code set that getParamContentBySystem and displayField use for
        // hero/gourmet systems; the three lists must stay in step for caching, field display and
        // parameter building to agree.
        if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_QYCLGC1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode())) {
            return true;
        }
        return false;
    }

    /**
     * Starts from a blank, fully hidden form through hideField, so switching systems never leaves
     * the previous system's inputs or values behind. It then shows only this system's inputs and
     * relabels shared ones: bill_no reads as a plate number for JieShun systems and as an
     * extraction code for NEW_TAX and Gala systems.
     */
    private void displayField(String systemCode) {
        hideField();
        String tipMsg1 = ResManager.loadKDString("账单编号", "SimPopBoxGetBillDataPlugin_15", "imc-sim-webapi");
        String tipMsg2 = ResManager.loadKDString("账单日期", "SimPopBoxGetBillDataPlugin_16", "imc-sim-webapi");
        String tipMsg3 = ResManager.loadKDString("车牌号", "SimPopBoxGetBillDataPlugin_17", "imc-sim-webapi");
        String tipMsg4 = ResManager.loadKDString("提取码", "SimPopBoxGetBillDataPlugin_18", "imc-sim-webapi");
        String tipMsg5 = ResManager.loadKDString("提取码日期", "SimPopBoxGetBillDataPlugin_19", "imc-sim-webapi");
        String tipMsg6 = ResManager.loadKDString("子账单编号", "SimPopBoxGetBillDataPlugin_24", "imc-sim-webapi");

        if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode(), BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_QYH.getCode())) {
            getView().setVisible(true, "bill_no");
            getView().setVisible(true, "phone_no");
            getView().setVisible(true, "block_code");
            getView().setVisible(true, "date");
            updateMetaData("bill_no", tipMsg1);
            updateMetaData("date", tipMsg2);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_CENTER_ELECTRONICS_9999.getCode())) {
            getView().setVisible(true, "bill_no", "sub_bill_no");
            updateMetaData("bill_no", tipMsg1);
            updateMetaData("sub_bill_no", tipMsg6);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_FU_SHI_IMAGE.getCode())) {
            getView().setVisible(true, "bill_no");
            updateMetaData("bill_no", tipMsg1);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_JIE_SHUN.getCode(), BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode(), BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode())) {
            getView().setVisible(true, "bill_no");
            updateMetaData("bill_no", tipMsg3);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(),
                BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode())) {
            getView().setVisible(true, "bill_no");
            updateMetaData("bill_no", tipMsg4);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_GZCY.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_ZHCY.getCode(),
                BillCenterSystemEnum.SYSTEM_GALA_QYCY.getCode())) {
            getView().setVisible(true, "bill_no", "date");
            updateMetaData("bill_no", tipMsg4);
            updateMetaData("date", tipMsg5);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_FU_JI.getCode())) {
            // The FuJi inputs keep their designed captions, so no relabelling is done.
            getView().setVisible(true, "syjh", "fphm");

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_HERO_GZCLXJH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_PANDAH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_MSH1.getCode(),
                BillCenterSystemEnum.SYSTEM_HERO_QYCLGC1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CHIMEL1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_HQBH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_PH1.getCode(),
                BillCenterSystemEnum.SYSTEM_GOURMET_CH1.getCode())) {
            getView().setVisible(true, "bill_no", "date", "location");

            //设置日期默认值
            getModel().setValue("date", new Date());
            setBillDateValueMethod();

            //设置下拉
            TreeMap<String, String> itemMap = new TreeMap<>();
            dealLoadSourceOrgMethod(systemCode, itemMap);
            setDropDownViewData(this, "location", itemMap);
            updateMetaData("bill_no", tipMsg1);
            updateMetaData("date", tipMsg2);

        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_GZ.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_ZH.getCode(),
                BillCenterSystemEnum.SYSTEM_DAO_KONG_QY.getCode())) {
            getView().setVisible(true, "daokong_order_no", "daokong_area_code","daokong_order_source");
            // The area code field is shown but locked, since its value is derived from the system
            // code.
            getView().setEnable(Boolean.FALSE, "daokong_area_code");

            //设置区域编码
            getView().getModel().setValue("daokong_area_code", getDaoKongAreaCodeMethod(systemCode));
        }

    }

    /**
     * Gives each regional DaoKong code its fixed area code. Any other code, SYSTEM_DAO_KONG
     * included, gets null, which leaves the locked field empty and fails the DaoKong validation in
     * click.
     */
    private String getDaoKongAreaCodeMethod(String systemCode) {
        if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG_GZ.getCode())) {
            return "2000";
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG_ZH.getCode())) {
            return "3000";
        } else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_DAO_KONG_QY.getCode())) {
            return "4000";
        }
        return null;
    }

    /**
     * The cached date is applied without checking that the cached first part matches the current
     * system, so a date saved under another hero/gourmet system is reused.
     */
    private void setBillDateValueMethod() {
        //从缓存中读取日期
        long userId = RequestContext.get().getCurrUserId();

        String value = CacheHelper.get(String.valueOf(userId));
        if (StringUtils.isNotEmpty(value)) {
            String[] array = value.split(",");
            if (array.length == 3) {
                String dateStr = array[1];
                getModel().setValue("date", DateUtils.stringToDate(dateStr));
            }
        }
    }

    /**
     * Only the zh_CN caption of the control is replaced; other locales keep the caption from the
     * form design.
     */
    private void updateMetaData(String controlId, String newName) {
        Map<String, Object> captionMap = new HashMap<>();
        captionMap.put("zh_CN", newName);

        Map<String, Object> metaDataMap = new HashMap<>();
        metaDataMap.put("caption", captionMap);
        getView().updateControlMetadata(controlId, metaDataMap);
    }

    /**
     * Fills itemMap from the system_source_org entries of the mapping found by system code. A
     * duplicate source org code keeps the last name seen, and with no mapping the map stays empty,
     * leaving the drop-down without items.
     */
    private void dealLoadSourceOrgMethod(String systemCode, TreeMap<String, String> itemMap) {
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        if (dynamicObject != null) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("system_source_org");
            for (DynamicObject sourceOrgObject : dynamicObjectCollection) {
                String source_org_code = sourceOrgObject.getString("source_org_code");
                String source_org_name = sourceOrgObject.getString("source_org_name");
                itemMap.put(source_org_code, source_org_name);
            }
        }
    }

    /**
     * Rebuilds the combo items, each shown as name/code with the code as its value, and enables
     * the control; because the plugin is passed in, any form plugin can call it.
     */
    public static void setDropDownViewData(AbstractFormPlugin formPlugin, String controlId,
                                           TreeMap<String, String> itemMap) {
        ComboEdit comboEdit = (ComboEdit) formPlugin.getControl(controlId);
        List<ComboItem> items = Lists.newArrayListWithCapacity(itemMap.size());
        for (Map.Entry<String, String> entry : itemMap.entrySet()) {
            String code = entry.getKey();
            String name = entry.getValue();
            ComboItem comboItem = new ComboItem(new LocaleString(name + '/' + code), code);
            items.add(comboItem);
        }
        formPlugin.getView().setEnable(Boolean.TRUE, controlId);
        comboEdit.setComboItems(items);
    }

    /**
     * Values are cleared before the fields are hidden, so an input hidden here never carries a
     * stale value into a later request.
     */
    private void hideField() {
        setFieldNull();
        getView().setVisible(false, "bill_no", "date", "block_code", "syjh", "fphm", "location", "phone_no", "sub_bill_no");
        getView().setVisible(false, "daokong_order_no", "daokong_area_code", "daokong_order_source");
    }

    /**
     * Lists every input that hideField hides; setFieldNull writes an empty string into each of
     * them, date included.
     */
    private String[] fields = new String[]{"bill_no", "date", "syjh", "fphm", "location", "phone_no", "block_code", "sub_bill_no", "daokong_order_no", "daokong_area_code", "daokong_order_source"};
    private void setFieldNull() {
        for (String field : fields) {
            getModel().setValue(field, "");
        }
    }
}
