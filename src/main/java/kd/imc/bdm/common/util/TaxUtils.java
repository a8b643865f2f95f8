/*
 * Loads bdm_org records by number, tax number or id, and builds a SaleInfo from an org and its
 * linked bdm_enterprise_baseinfo record. Every method that returns SaleInfo ends in
 * getSaleInfoByOrgDynamicObject. That method throws MsgException when the org or its enterprise is
 * missing, and otherwise finds the default device's first terminal through EquipmentUtil.
 */
package kd.imc.bdm.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;

/**
 * 开票组织与销方信息
 */
public class TaxUtils {

    private static final String ORG_ENTITY = "bdm_org";

    /** 特殊票种：收购发票 */
    private static final String PURCHASE_SPECIAL_TYPE = "02";

    private static String orgFields() {
        // PropertieUtil supplies the field list for every bdm_org load here, so all of these loads
        // read the same columns.
        return PropertieUtil.getAllPropertiesSplitByComma(ORG_ENTITY, false);
    }

    public static DynamicObject getOrgDynamicObjectByOrgNumber(String orgNumber) {
        if (StringUtils.isBlank(orgNumber)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ORG_ENTITY, orgFields(),
                new QFilter("number", "=", orgNumber).toArray());
    }

    /**
     * 税号对应的开票组织，多个时取第一个
     */
    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        // Ordering by id makes the choice among several orgs with the same tax number repeatable.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(ORG_ENTITY, orgFields(),
                new QFilter("epinfo.number", "=", taxNo).toArray(), "id");
        return orgs.length == 0 ? null : orgs[0];
    }

    /**
     * 按主键取开票组织，不存在时抛出异常
     */
    public static DynamicObject getOrgDynamicObject(Long orgId) {
        // A null id skips the query and ends in the same ORG_NOT_EXIST exception as a missing
        // record.
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(ORG_ENTITY, orgFields(),
                new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            throw new MsgException(ApiErrCodeEnum.ORG_NOT_EXIST.getCode(), ApiErrCodeEnum.ORG_NOT_EXIST.getMsg());
        }
        return org;
    }

    public static SaleInfo getSaleInfoByOrg(Long orgId) {
        return getSaleInfoByOrgDynamicObject(getOrgDynamicObject(orgId));
    }

    public static SaleInfo getSaleInfoByTaxNo(String taxNo) {
        // A blank or unknown tax number yields a null org, which getSaleInfoByOrgDynamicObject
        // turns into a NON_SELLER_INFO exception.
        return getSaleInfoByOrgDynamicObject(getOrgDynamicObjectByTaxNo(taxNo));
    }

    /**
     * 税号与组织编码共同确定组织；组织编码为空时只按税号
     */
    public static SaleInfo getSaleInfoByTaxNoAndOrgCode(String taxNo, String orgCode) {
        if (StringUtils.isBlank(orgCode)) {
            return getSaleInfoByTaxNo(taxNo);
        }
        // Both conditions must match the same org. A tax number and an org code that belong to
        // different orgs find nothing, which ends in NON_SELLER_INFO.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ORG_ENTITY, orgFields(),
                new QFilter("epinfo.number", "=", taxNo).and("number", "=", orgCode).toArray());
        return getSaleInfoByOrgDynamicObject(org);
    }

    /**
     * 组织及其纳税主体组成的销方信息；组织或纳税主体不存在时抛出异常
     */
    public static SaleInfo getSaleInfoByOrgDynamicObject(DynamicObject org) {
        if (org == null) {
            throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
        }
        long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
        // An epinfo value read as 0 skips the query and is treated as a missing enterprise.
        DynamicObject enterprise = epInfoId == 0L ? null : BusinessDataServiceHelper.loadSingle(
                "bdm_enterprise_baseinfo", "id,number,name,address,phone,bank,bankaccount",
                new QFilter("id", "=", epInfoId).toArray());
        if (enterprise == null) {
            throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
        }
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue()));
        saleInfo.setSaleName(enterprise.getString("name"));
        saleInfo.setSaleTaxNo(enterprise.getString("number"));
        // Address and phone are joined with one space, so address A and phone 123 give "A 123".
        saleInfo.setSaleAddrAndPhone(join(enterprise.getString("address"), enterprise.getString("phone")));
        saleInfo.setSaleBankAndBankAcc(join(enterprise.getString("bank"), enterprise.getString("bankaccount")));
        String defaultDev = org.getString("defaultdev");
        saleInfo.setDefaultDev(defaultDev);
        saleInfo.setDevNoList(EquipmentUtil.getDevIdList(org));
        // Looks up the equipment record using the enterprise tax number together with the org's
        // default device.
        saleInfo.setDefaultTerminal(getDefaultTerminal(enterprise.getString("number"), defaultDev));
        return saleInfo;
    }

    /**
     * 默认设备的第一个开票终端
     */
    private static String getDefaultTerminal(String taxNo, String defaultDev) {
        if (StringUtils.isBlank(defaultDev)) {
            return "";
        }
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObjectByDevNo(defaultDev, taxNo);
        if (equipment == null) {
            return "";
        }
        DynamicObjectCollection terminals = equipment.getDynamicObjectCollection("bdm_terminal");
        // Only the first row of bdm_terminal is used. A missing device, equipment record or
        // terminal code gives an empty string.
        return terminals == null || terminals.isEmpty() ? "" : StringUtils.defaultString(terminals.get(0).getString("terminalcode"));
    }

    private static String join(String first, String second) {
        // Null parts become empty strings and trim removes the spare space, so two nulls give an
        // empty string.
        return (StringUtils.defaultString(first) + " " + StringUtils.defaultString(second)).trim();
    }

    public static boolean isPurchaseInvoice(String specialType) {
        // A null special type gives false.
        return PURCHASE_SPECIAL_TYPE.equals(specialType);
    }
}
