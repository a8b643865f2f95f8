/*
 * Handles red-letter information tables and red confirmation bills referenced by negative
 * invoices. checkInfoCode validates the code a negative bill references against stored
 * sim_red_confirm_bill or sim_red_info records and throws KDBizException on any mismatch.
 * downloadRedInfo and uploadRedInfo exchange the 93007 and 93006 operations with the device
 * component. convertResp93007ToDynamicObject turns downloaded tables into sim_red_info objects,
 * split into new and existing ones, without saving them. Serial numbers come from a synchronized
 * counter kept in the static lastSerialTime. The private helpers toStatus, str and toDecimal are
 * shared by the conversion paths.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;

/**
 * 红字信息表：开票申请单信息表编号校验、设备上传（93006）和下载红字信息表（93007）、申请流水号、税务组织
 */
public class RedInfoHelper {

    private static final Log LOGGER = LogFactory.getLog(RedInfoHelper.class);
    /** 红字信息表审核通过 */
    private static final String RED_INFO_AUDITED = "3";
    /**
     * Sent as czlx beside the sjd payload in each component request.
     */
    private static final String CZLX_RED_INFO_DOWNLOAD = "93007";
    private static final String CZLX_RED_INFO_UPLOAD = "93006";
    /** 上一个申请流水号的时间部分 */
    private static long lastSerialTime;

    /**
     * 负数单据传了信息表编号时校验并返回对应的红字信息表（税控发票）或红字确认单（全电、数电纸票）；
     * 其余情况返回 null。同一请求中同一编号只能用于一张单据。
     */
    public static DynamicObject checkInfoCode(BillVo bill, Long orgId, Map<String, String> infoCodeMap, String billName) {
        String infoCode = bill.getInfoCode();
        // Only bills with billProperty -1 that carry a code are checked; positive or code-less
        // bills return null without touching infoCodeMap.
        if (StringUtils.isBlank(infoCode) || bill.getBillProperty() != -1) {
            return null;
        }
        // infoCodeMap is shared across the bills of one request and maps each code to the bill
        // number that first used it. The same bill number may meet its own code again, but bill B
        // using a code already taken by bill A throws.
        String usedBy = infoCodeMap.get(infoCode);
        if (usedBy != null && !usedBy.equals(bill.getBillNo())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s与%2$s使用了同一个%3$s编号%4$s",
                    "RedInfoHelper_0", "imc-sim-common", new Object[0]), bill.getBillNo(), usedBy, billName, infoCode));
        }
        // The code is recorded before the lookup, so it stays claimed in the map even when the
        // record is missing and the exception below is thrown.
        infoCodeMap.put(infoCode, bill.getBillNo());
        // Fully electronic invoice types and digital paper invoices are matched against red
        // confirmation bills by number. Everything else is matched against red information tables
        // by infocode.
        boolean redConfirm = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                || AllEleAuthHelper.isElePaper(bill.getIsElePaper());
        DynamicObject found;
        if (redConfirm) {
            found = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                    new QFilter("number", "=", infoCode).toArray());
        } else {
            QFilter filter = new QFilter("infocode", "=", infoCode);
            // The org filter is added only for a non-null, non-zero orgId; with null or 0 the code
            // is matched across all orgs.
            if (orgId != null && orgId != 0L) {
                filter.and("org", "=", orgId);
            }
            found = BusinessDataServiceHelper.loadSingle("sim_red_info",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", false), filter.toArray());
        }
        if (found == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s的%2$s编号%3$s不存在",
                    "RedInfoHelper_1", "imc-sim-common", new Object[0]), bill.getBillNo(), billName, infoCode));
        }
        if (redConfirm) {
            // A confirmation bill with issuestatus "0" is rejected as already issued. A
            // confirmstatus listed in RedConfirmStatusEnum.voidedConfirmStatus is rejected as no
            // longer valid.
            if ("0".equals(found.getString("issuestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s编号%2$s已开具红字发票", "RedInfoHelper_2",
                        "imc-sim-common", new Object[0]), billName, infoCode));
            }
            if (RedConfirmStatusEnum.voidedConfirmStatus.contains(found.getString("confirmstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s编号%2$s已失效，不能开具红字发票",
                        "RedInfoHelper_3", "imc-sim-common", new Object[0]), billName, infoCode));
            }
            compareAmount(bill, found.getBigDecimal("invoiceamount"), billName, infoCode);
        } else {
            // Information tables must have status "3". Since toStatus only ever writes "3" or "2",
            // tables still under review are refused here.
            if (!RED_INFO_AUDITED.equals(found.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s编号%2$s未审核通过或已开票", "RedInfoHelper_4",
                        "imc-sim-common", new Object[0]), billName, infoCode));
            }
            compareAmount(bill, found.getBigDecimal("invoiceamount"), billName, infoCode);
        }
        return found;
    }

    /**
     * Skips the check when either amount is missing. Signs are ignored: with a bill total of -1200
     * and an invoiceamount of -1000, 1200 > 1000 throws, while a total of -1000 or -800 passes.
     */
    private static void compareAmount(BillVo bill, BigDecimal infoAmount, String billName, String infoCode) {
        if (infoAmount == null || bill.getTotalAmount() == null) {
            return;
        }
        if (bill.getTotalAmount().abs().compareTo(infoAmount.abs()) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号%1$s价税合计超过%2$s%3$s的价税合计%4$s",
                    "RedInfoHelper_5", "imc-sim-common", new Object[0]), bill.getBillNo(), billName, infoCode,
                    infoAmount.toPlainString()));
        }
    }

    /**
     * 经税控设备组件下载红字信息表，失败抛出 KDBizException
     */
    public static Resp93007 downloadRedInfo(RedInfoDownloadRequestDTO request, Long orgId) {
        // fastjson turns the DTO into the sjd payload. The device number is read back from its
        // kjf_sbbh key, so it must be set on the request, and it also selects the component URL.
        JSONObject sjd = (JSONObject) JSON.toJSON(request);
        String deviceNo = sjd.getString("kjf_sbbh");
        JSONObject reqData = new JSONObject();
        reqData.put("czlx", CZLX_RED_INFO_DOWNLOAD);
        reqData.put("sjd", sjd);
        LOGGER.info(String.format("下载红字信息表，组织:%s，设备:%s", orgId, deviceNo));
        JSONObject response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(deviceNo),
                reqData.toJSONString());
        // A null response or any errcode other than success throws. The message includes the
        // device's description, or an empty string when there was no response.
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            String description = response == null ? "" : response.getString("description");
            throw new KDBizException(String.format(ResManager.loadKDString("下载红字信息表失败：%s", "RedInfoHelper_6",
                    "imc-sim-common", new Object[0]), description));
        }
        Object data = response.get("sjd");
        // sjd may come back as JSON text or as an object, and both are normalized to a JSONObject;
        // a missing sjd yields an empty Resp93007.
        JSONObject sjdResp = data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
        if (sjdResp == null) {
            return new Resp93007();
        }
        // 设备把红字信息表列表作为 JSON 文本返回
        Object hzxxb = sjdResp.get("hzxxb");
        // Only the text form is replaced with a parsed array; an array already present is left for
        // toJavaObject to map onto Resp93007.
        if (hzxxb instanceof String) {
            sjdResp.put("hzxxb", JSON.parseArray((String) hzxxb));
        }
        return sjdResp.toJavaObject(Resp93007.class);
    }

    /**
     * 红字信息表经开票设备（jqbh）上传（93006），回写设备分配的信息表编号、状态和状态描述，失败抛出 KDBizException
     */
    public static void uploadRedInfo(DynamicObject redInfo) {
        // Builds the 93006 payload from the record's header fields plus one fyxm row per entry in
        // items. Amounts are sent as BigDecimal and the tax rate as text.
        JSONObject sjd = new JSONObject();
        sjd.put("sqdh", redInfo.getString("infoserialno"));
        sjd.put("fpdm", redInfo.getString("originalinvoicecode"));
        sjd.put("fphm", redInfo.getString("originalinvoiceno"));
        sjd.put("xfmc", redInfo.getString("salername"));
        sjd.put("xfsh", redInfo.getString("salertaxno"));
        sjd.put("gfmc", redInfo.getString("buyername"));
        sjd.put("gfsh", redInfo.getString("buyertaxno"));
        sjd.put("invoicetype", redInfo.getString("invoicetype"));
        sjd.put("hjje", redInfo.getBigDecimal("invoiceamount"));
        sjd.put("hjse", redInfo.getBigDecimal("totaltax"));
        JSONArray fyxm = new JSONArray();
        for (DynamicObject item : redInfo.getDynamicObjectCollection("items")) {
            JSONObject row = new JSONObject();
            row.put("spmc", item.getString("goodsname"));
            row.put("ggxh", item.getString("specification"));
            row.put("dw", item.getString("unit"));
            row.put("spsl", item.getBigDecimal("num"));
            row.put("spdj", item.getBigDecimal("unitprice"));
            row.put("je", item.getBigDecimal("amount"));
            row.put("sl", item.getString("taxrate"));
            row.put("se", item.getBigDecimal("tax"));
            row.put("spbm", item.getString("goodscode"));
            row.put("zzstsgl", item.getString("zzstsgl"));
            row.put("yhzcbs", item.getString("taxpremark"));
            fyxm.add(row);
        }
        sjd.put("fyxm", fyxm);
        JSONObject reqData = new JSONObject();
        reqData.put("czlx", CZLX_RED_INFO_UPLOAD);
        reqData.put("sjd", sjd);
        LOGGER.info(String.format("上传红字信息表，申请流水号:%s，设备:%s", redInfo.getString("infoserialno"), redInfo.getString("jqbh")));
        // The jqbh device number selects the component URL, so the record must carry it.
        JSONObject response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(redInfo.getString("jqbh")),
                reqData.toJSONString());
        // A null response and a missing sjd are caught by the same test as a non-success errcode,
        // so a success code without sjd still throws.
        JSONObject result = response == null ? null : response.getJSONObject("sjd");
        if (result == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            String description = response == null ? "" : response.getString("description");
            throw new KDBizException(String.format(ResManager.loadKDString("上传红字信息表失败：%s", "RedInfoHelper_7",
                    "imc-sim-common", new Object[0]), description));
        }
        // Values are only set on the passed object and nothing is saved here, so the caller
        // persists redInfo after a successful upload. status is derived from xxbzt through
        // toStatus.
        redInfo.set("infocode", result.getString("xxbbh"));
        redInfo.set("infostatus", result.getString("xxbzt"));
        redInfo.set("statusdescribe", result.getString("ztms"));
        redInfo.set("status", toStatus(result.getString("xxbzt")));
    }

    /**
     * 下载结果转为 sim_red_info：库中没有的信息表编号新增（"save"），已有的刷新状态（"update"）
     */
    public static List<Pair<String, List<DynamicObject>>> convertResp93007ToDynamicObject(List<Resp93007Hzxxb> hzxxbList,
            Long orgId, String deviceNo) {
        // The list holds at most a "save" pair and an "update" pair, in that order, and omits
        // either one when its list is empty. Null or empty input returns an empty list.
        List<Pair<String, List<DynamicObject>>> result = new ArrayList<>(2);
        if (hzxxbList == null || hzxxbList.isEmpty()) {
            return result;
        }
        List<DynamicObject> saves = new ArrayList<>();
        List<DynamicObject> updates = new ArrayList<>();
        for (Resp93007Hzxxb hzxxb : hzxxbList) {
            // One database lookup per table, matched on infocode alone across all orgs.
            DynamicObject exist = BusinessDataServiceHelper.loadSingle("sim_red_info",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", false),
                    new QFilter("infocode", "=", hzxxb.getXxbbh()).toArray());
            // An existing record keeps all its other fields; only the three status fields are
            // refreshed from the download.
            if (exist != null) {
                exist.set("status", toStatus(hzxxb.getXxbzt()));
                exist.set("infostatus", hzxxb.getXxbzt());
                exist.set("statusdescribe", hzxxb.getZtms());
                updates.add(exist);
                continue;
            }
            DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
            // The device's sqdh fills both billno and infoserialno.
            redInfo.set("billno", str(hzxxb.getSqdh()));
            redInfo.set("infocode", str(hzxxb.getXxbbh()));
            redInfo.set("infoserialno", str(hzxxb.getSqdh()));
            redInfo.set("status", toStatus(hzxxb.getXxbzt()));
            redInfo.set("infostatus", str(hzxxb.getXxbzt()));
            redInfo.set("statusdescribe", str(hzxxb.getZtms()));
            redInfo.set("originalinvoicecode", str(hzxxb.getFpdm()));
            redInfo.set("originalinvoiceno", str(hzxxb.getFphm()));
            redInfo.set("salername", str(hzxxb.getXfmc()));
            redInfo.set("salertaxno", str(hzxxb.getXfsh()));
            redInfo.set("buyername", str(hzxxb.getGfmc()));
            redInfo.set("buyertaxno", str(hzxxb.getGfsh()));
            redInfo.set("invoicetype", str(hzxxb.getInvoicetype()));
            BigDecimal amount = toDecimal(hzxxb.getHjje());
            BigDecimal tax = toDecimal(hzxxb.getHjse());
            // Missing amounts count as zero. For example, hjje 100 and hjse 13 give invoiceamount
            // 100, totaltax 13 and totalamount 113.
            redInfo.set("totalamount", amount.add(tax));
            redInfo.set("totaltax", tax);
            redInfo.set("invoiceamount", amount);
            Object date = hzxxb.getDate();
            // Falls back to the current time whenever the device value is not a Date object,
            // including when it was sent as text.
            redInfo.set("infodate", date instanceof Date ? date : new Date());
            redInfo.set("createtime", new Date());
            redInfo.set("org", orgId);
            // taxorg is looked up from the seller tax number and is 0 when nothing matches; org is
            // the caller's orgId.
            redInfo.set("taxorg", getTaxOrgId(str(hzxxb.getXfsh())));
            redInfo.set("jqbh", deviceNo);
            redInfo.set("infosource", "2");
            redInfo.set("orderno", UUID.next());
            List<Resp93007Fyxm> fyxmList = hzxxb.getFyxm();
            if (fyxmList != null) {
                DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
                for (Resp93007Fyxm fyxm : fyxmList) {
                    DynamicObject item = items.addNew();
                    item.set("goodsname", fyxm.getSpmc());
                    item.set("specification", fyxm.getGgxh());
                    item.set("unit", fyxm.getDw());
                    item.set("num", toDecimal(fyxm.getSpsl()));
                    item.set("unitprice", toDecimal(fyxm.getSpdj()));
                    item.set("amount", toDecimal(fyxm.getJe()));
                    item.set("taxrate", fyxm.getSl());
                    item.set("tax", toDecimal(fyxm.getSe()));
                    // Line taxamount is amount plus tax, with each treated as zero when missing.
                    item.set("taxamount", toDecimal(fyxm.getJe()).add(toDecimal(fyxm.getSe())));
                    item.set("goodscode", fyxm.getSpbm());
                    item.set("zzstsgl", fyxm.getZzstsgl());
                    item.set("taxpremark", fyxm.getYhzcbs());
                    item.set("rowtype", "0");
                }
            }
            saves.add(redInfo);
        }
        if (!saves.isEmpty()) {
            result.add(Pair.of("save", saves));
        }
        if (!updates.isEmpty()) {
            result.add(Pair.of("update", updates));
        }
        return result;
    }

    /**
     * 红字信息表申请流水号：设备编号 + yyMMddHHmmss；同一秒内的下一个申请顺延一位，流水号不重复
     */
    public static synchronized String generateRedInfoSerialNo(String deviceNo) {
        // Takes the larger of the current yyMMddHHmmss value and the previous value plus one. If
        // two calls fall in the same second N, the first returns N and the second N+1, and later
        // calls keep climbing until the clock passes them. The synchronized method and the static
        // field keep this order for concurrent callers in one process; the counter itself is held
        // only in memory.
        lastSerialTime = Math.max(Long.parseLong(new SimpleDateFormat("yyMMddHHmmss").format(new Date())), lastSerialTime + 1);
        // A blank or null deviceNo gives an empty prefix, leaving only the number.
        return StringUtils.trimToEmpty(deviceNo) + lastSerialTime;
    }

    /**
     * 按纳税人识别号取税务组织（企业信息下的第一个业务组织）
     */
    public static Long getTaxOrgId(String taxNo) {
        // Returns 0L rather than null, both for a blank tax number and when no bdm_org matches, so
        // callers can store the result directly.
        if (StringUtils.isBlank(taxNo)) {
            return 0L;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id",
                new QFilter("epinfo.number", "=", taxNo).toArray());
        return org == null ? 0L : org.getLong("id");
    }

    /** 设备返回的信息表状态："TZD0000" 审核通过，其余视为审核中 */
    private static String toStatus(Object xxbzt) {
        String status = str(xxbzt);
        // An already converted "3" is also accepted, so a value can pass through twice unchanged;
        // null and any other code become "2".
        return "TZD0000".equals(status) || RED_INFO_AUDITED.equals(status) ? RED_INFO_AUDITED : "2";
    }

    private static String str(Object value) {
        // Keeps null as null instead of the text "null" that String.valueOf would produce.
        return value == null ? null : String.valueOf(value);
    }

    private static BigDecimal toDecimal(Object value) {
        // Null and blank text become zero. BigDecimal values pass through, and other values are
        // parsed from their text, so non-numeric text throws NumberFormatException.
        if (value == null || StringUtils.isBlank(String.valueOf(value))) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(String.valueOf(value));
    }
}
