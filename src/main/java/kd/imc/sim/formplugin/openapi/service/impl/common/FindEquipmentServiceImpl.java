/*
 * Lists a seller's authorized, enabled tax devices with their invoice types and quotas. processer
 * parses the JSON request into FindEquipmentVo and validates the taxpayer number, upper-casing it.
 * If an organization code is sent, it reads that organization's device id list to narrow the
 * search. findEqInfo then builds one map per device with a terminal list, and setQuota adds the
 * quota that fits each invoice type. Each failing step returns its own ApiErrCodeEnum code, and a
 * success carries the list as a JSON string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.FindEquipmentVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 查询企业授权开票税控设备信息
 */
public class FindEquipmentServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "FindEquipmentServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // eqInfo stays null when the data text is empty, so an empty body and a body that parses
        // to null both reach the same "empty data" failure.
        FindEquipmentVo eqInfo = null;
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            eqInfo = JSON.parseObject(requestVo.getData(), FindEquipmentVo.class);
        }
        if (eqInfo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "FindEquipmentServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // Validation must run first because it upper-cases the taxpayer number in place, and
        // findByOrg and findEqInfo both query with that value.
        VerifyResult res = checkFindEqInfo(eqInfo);
        if (!res.isSucceed()) {
            return ResponseVo.fail(res.getCode(), res.getDesc());
        }
        List<Long> devList = null;
        if (StringUtils.isNotEmpty(eqInfo.getOrgCode())) {
            devList = findByOrg(eqInfo.getSellerTaxpayerId(), eqInfo.getOrgCode());
            // findByOrg returns null both when no organization matches and when the organization
            // has no device list, so both cases fail here with the organization-not-found code.
            if (null == devList) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_EQINFO_NOTFINDORG.getCode(),
                        ApiErrCodeEnum.FIND_EQINFO_NOTFINDORG.getMsg());
            }
        }
        // With no organization code, devList stays null and findEqInfo searches all devices under
        // the taxpayer number.
        List<Map<String, Object>> eqList = findEqInfo(devList, eqInfo.getSellerTaxpayerId());
        // If no device matches, the call fails with the device-not-found code rather than
        // returning an empty JSON array.
        if (eqList.size() <= 0) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(),
                    ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
        }
        return ResponseVo.success(JSON.toJSONString(eqList));
    }

    private VerifyResult checkFindEqInfo(FindEquipmentVo vo) {
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_EQINFO_TAXNO.getCode(),
                    ApiErrCodeEnum.FIND_EQINFO_TAXNO.getMsg());
        }
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        return VerifyResult.succeed();
    }

    /**
     * Finds the bdm_org row whose enterprise number is the tax number and whose own number is the
     * organization code, and turns its comma-separated devlist_tag into ids.
     */
    private List<Long> findByOrg(String taxno, String orgNo) {
        QFilter filter = new QFilter("epinfo.number", "=", taxno);
        filter.and("number", "=", orgNo);
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "devlist_tag", filter.toArray());
        if (null == org) {
            return null;
        }
        String devs = org.get("devlist_tag") == null ? "" : org.get("devlist_tag") + "";
        if (StringUtils.isNotEmpty(devs)) {
            // Each token must parse as a long with no spaces; "101,102" gives [101, 102], and a
            // token that is not a number throws NumberFormatException.
            return Arrays.stream(devs.split(",")).map(Long::new).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * A non-empty devList filters by device id alone, otherwise by enterprise number; either way
     * only rows with authstatus "1" that pass EquipmentHelper's enable filter are loaded.
     */
    private List<Map<String, Object>> findEqInfo(List<Long> devList, String taxNo) {
        QFilter filter = null;
        if (devList != null && devList.size() > 0) {
            filter = new QFilter("id", "in", devList.toArray());
        } else {
            filter = new QFilter("epinfo.number", "=", taxNo);
        }
        filter.and("authstatus", "=", "1").and(EquipmentHelper.getEnableFilter());
        DynamicObject[] eqInfos = BusinessDataServiceHelper.load("bdm_tax_equipment",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment", true), filter.toArray());
        if (eqInfos.length <= 0) {
            return new ArrayList<>(1);
        }
        List<Map<String, Object>> res = new ArrayList<>(eqInfos.length);
        for (DynamicObject eqInfo : eqInfos) {
            Map<String, Object> map = new HashMap<>(4);
            // Concatenating with "" turns a missing field into the text "null".
            map.put("deviceNo", eqInfo.get("equipmentno") + "");
            map.put("deviceType", eqInfo.get("equipmenttype") + "");
            List<Map> terminalList = new ArrayList<>(6);
            DynamicObjectCollection bdm_terminal = eqInfo.getDynamicObjectCollection("bdm_terminal");

            // 组装开票终端及其额度
            if ("3".equals(map.get("deviceType") + "")) {
                for (DynamicObject obj : bdm_terminal) {
                    Map<String, Object> invoice = new HashMap<>(4);
                    invoice.put("terminalNo", obj.get("terminalcode"));
                    invoice.put("invoiceType", obj.get("invoicetype"));

                    this.setQuota(invoice, eqInfo, String.valueOf(invoice.get("invoiceType")));

                    terminalList.add(invoice);
                }
            } else {
                String invoiceTypes = eqInfo.get("invoicetypes") + "";
                String[] invoices = invoiceTypes.split(",");
                for (String s : invoices) {
                    Map<String, Object> invoice = new HashMap<>(4);
                    invoice.put("terminalNo", "");
                    invoice.put("invoiceType", s);

                    this.setQuota(invoice, eqInfo, s);

                    terminalList.add(invoice);
                }
            }
            map.put("terminalList", terminalList);
            res.add(map);
        }
        return res;
    }

    /**
     * Copies the device field that matches the invoice type code into "quota" as text; a code
     * outside these six cases leaves no quota key.
     */
    private void setQuota(Map<String, Object> map, DynamicObject obj, String invoiceType) {
        switch (invoiceType) {
            case "004":
                map.put("quota", obj.get("paperzticketquota") + "");
                break;
            case "007":
                map.put("quota", obj.get("paperpticketquota") + "");
                break;
            case "028":
                map.put("quota", obj.get("electzticketquota") + "");
                break;
            case "026":
                map.put("quota", obj.get("electpticketquota") + "");
                break;
            case "025":
                map.put("quota", obj.get("ticketquota") + "");
                break;
            case "005":
                map.put("quota", obj.get("motorticketquota") + "");
                break;
        }
    }
}
