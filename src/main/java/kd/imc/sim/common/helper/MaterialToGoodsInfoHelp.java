/*
 * Maps invoice request detail lines to bdm_goods_info goods items. fillInGoodsInfo finds an item
 * by code, then by name, in maps the caller passes in. instanceMaterialInfoUtilByBillList
 * prefetches goods maps into MaterialInfoUtil under two keys. getGoodInfoByMaterial reads those
 * maps and queries the database per detail only when no code map is stored. The default-material
 * path uses its own map: loadPushGoodsInfoData builds it keyed by goods number,
 * getMappingGoodsInfo picks an item from it, and setDetail writes that item onto the detail.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;

/**
 * 开票申请单明细与开票项（bdm_goods_info）的映射：按编码/名称补全、按物料匹配、推送默认物料
 */
public class MaterialToGoodsInfoHelp {

    private static final Log LOGGER = LogFactory.getLog(MaterialToGoodsInfoHelp.class);
    private static final String GOODS_ENTITY = "bdm_goods_info";

    /** 按单据列表预取的物料（编码 -> 开票项），存于推送的线程内缓存 MaterialInfoUtil，推送结束时清除 */
    private static final String MATERIAL_CODE = "materialCode";
    private static final String MATERIAL_NAME = "materialName";

    /** 组织参数：推单时按开票项补全明细 */
    public static boolean getCompletion(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "billpush_completion");
    }

    /** 组织参数：补全时同时补全优惠政策 */
    public static boolean getCompletionPolicylogo(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "billpush_completion_policy");
    }

    /**
     * 先按编码、再按名称找开票项。completion 为 true 时只补全明细上为空的字段，否则以开票项为准；
     * policyLogo 为 true 时同时补全优惠政策内容
     */
    public static void fillInGoodsInfo(BillDetailVo detail, Map<String, DynamicObject> goodsNameMap,
            Map<String, DynamicObject> goodsCodeMap, boolean completion, boolean policyLogo) {
        // Code wins over name. A detail with code C1 and name N1 that match different items gets
        // the C1 item; the name is tried only when the code is null or unmatched.
        DynamicObject goods = detail.getGoodsCode() == null ? null : goodsCodeMap.get(detail.getGoodsCode());
        if (goods == null && detail.getGoodsName() != null) {
            goods = goodsNameMap.get(detail.getGoodsName());
        }
        if (goods == null) {
            return;
        }
        String revenueCode = revenueCode(goods);
        // completion true keeps a non-blank revenue code and tax rate on the detail, while false
        // overwrites them. In overwrite mode the revenue code becomes null when the item has no
        // taxcode, but a blank item tax rate never replaces the detail's.
        if (!completion || StringUtils.isBlank(detail.getRevenueCode())) {
            detail.setRevenueCode(revenueCode);
        }
        if (!completion || StringUtils.isBlank(detail.getTaxRate())) {
            if (StringUtils.isNotBlank(goods.getString("taxrate"))) {
                detail.setTaxRate(goods.getString("taxrate"));
            }
        }
        // Specification and unit are filled only when blank, whatever completion is.
        if (StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specifications"));
        }
        if (StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
        // Code and name are replaced by the item's number and name only in overwrite mode.
        if (!completion) {
            detail.setGoodsCode(goods.getString("number"));
            detail.setGoodsName(goods.getString("name"));
        }
        if (policyLogo && StringUtils.isBlank(detail.getPrivilegeContent())) {
            String privilege = goods.getString("privilegetype");
            if (StringUtils.isNotBlank(privilege)) {
                detail.setPrivilegeContent(privilege);
            }
        }
    }

    /**
     * 按单据列表预取明细物料编码、名称对应的开票项
     */
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, long orgId, boolean onlyCode) {
        // The sets merge duplicates across all bills, so each distinct code and name goes into one
        // batch lookup per field.
        Set<String> codes = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (BillVo bill : bills) {
            for (BillDetailVo detail : bill.getBillDetail()) {
                codes.add(detail.getGoodsCode());
                names.add(detail.getGoodsName());
            }
        }
        MaterialInfoUtil.put(MATERIAL_CODE, GoodsInfoCacheHelper.getGoodsInfo("number", orgId, codes));
        // With onlyCode true an empty name map is stored. getGoodInfoByMaterial then finds no name
        // match, and because the code map exists it does not query by name either.
        MaterialInfoUtil.put(MATERIAL_NAME, onlyCode ? new HashMap<>(1) : GoodsInfoCacheHelper.getGoodsInfo("name", orgId, names));
    }

    /**
     * 按物料编码（其次名称）取开票项
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String goodsCode, String goodsName, long orgId) {
        // A null code map means nothing was prefetched for this run.
        Map<String, DynamicObject> codeMap = (Map<String, DynamicObject>) MaterialInfoUtil.get(MATERIAL_CODE);
        Map<String, DynamicObject> nameMap = (Map<String, DynamicObject>) MaterialInfoUtil.get(MATERIAL_NAME);
        DynamicObject goods = null;
        if (codeMap != null && goodsCode != null) {
            goods = codeMap.get(goodsCode);
        }
        if (goods == null && nameMap != null && goodsName != null) {
            goods = nameMap.get(goodsName);
        }
        // The database is queried only when no code map is stored. It searches by number when
        // goodsCode is non-blank and by name otherwise, and loadGoods returns null for a blank
        // value.
        if (goods == null && codeMap == null) {
            goods = loadGoods(orgId, StringUtils.isNotBlank(goodsCode) ? "number" : "name",
                    StringUtils.isNotBlank(goodsCode) ? goodsCode : goodsName);
        }
        if (goods == null) {
            LOGGER.info(String.format("单据%s明细[%s/%s]未匹配到开票项", bill.getBillNo(), goodsCode, goodsName));
        }
        return goods;
    }

    /**
     * 是否有单据按默认物料匹配
     */
    public static boolean getLoadTag(List<BillVo> bills) {
        String defaultMaterial = GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode();
        // Returns true as soon as any bill uses the default-material rule; an empty list gives
        // false.
        return bills.stream().anyMatch(bill -> defaultMaterial.equals(bill.getPushMatchRules()));
    }

    /**
     * 默认物料数据：明细物料类别（没有时取商品编码）对应的开票项，键为开票项编码
     */
    public static Map<String, DynamicObject> loadPushGoodsInfoData(long orgId, List<BillVo> bills) {
        Set<String> keys = new HashSet<>();
        for (BillVo bill : bills) {
            for (BillDetailVo detail : bill.getBillDetail()) {
                // Material type takes precedence, the same order getMappingGoodsInfo uses. Every
                // key is matched against the goods number field, so a material type is found only
                // if it equals a goods number.
                keys.add(StringUtils.isNotBlank(detail.getMaterialType()) ? detail.getMaterialType() : detail.getGoodsCode());
            }
        }
        return GoodsInfoCacheHelper.getGoodsInfo("number", orgId, keys);
    }

    /**
     * 默认物料规则下按明细物料类别（其次商品编码）取开票项，其他规则返回 null
     */
    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules,
            Map<String, DynamicObject> pushGoodsInfoData) {
        // Any rule other than default material, or a null map, returns null without a lookup.
        if (!GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(pushMatchRules)
                || pushGoodsInfoData == null) {
            return null;
        }
        DynamicObject goods = null;
        if (StringUtils.isNotBlank(detail.getMaterialType())) {
            goods = pushGoodsInfoData.get(detail.getMaterialType());
        }
        // If the material type misses, the goods code is tried. For example, type T9 absent but
        // code G1 present returns the G1 item.
        if (goods == null && detail.getGoodsCode() != null) {
            goods = pushGoodsInfoData.get(detail.getGoodsCode());
        }
        return goods;
    }

    /**
     * 用开票项填充明细：税收分类编码、税率、规格、单位取开票项；发票上的商品名称按 fillValueRule
     * 取明细的商品名称（goodsName）、商品编码（goodsCode）、物料类别（materialType），为空时取开票项名称
     */
    public static void setDetail(BillDetailVo detail, DynamicObject goods, String fillValueRule) {
        String goodsName;
        // A null or unknown fillValueRule uses the item name, and a chosen value that is blank
        // also falls back to it.
        if ("goodsCode".equals(fillValueRule)) {
            goodsName = detail.getGoodsCode();
        } else if ("materialType".equals(fillValueRule)) {
            goodsName = detail.getMaterialType();
        } else if ("goodsName".equals(fillValueRule)) {
            goodsName = detail.getGoodsName();
        } else {
            goodsName = goods.getString("name");
        }
        detail.setGoodsName(StringUtils.isBlank(goodsName) ? goods.getString("name") : goodsName);
        // Unlike fillInGoodsInfo, the code, the revenue code and a non-blank tax rate always
        // overwrite the detail here.
        detail.setGoodsCode(goods.getString("number"));
        detail.setRevenueCode(revenueCode(goods));
        if (StringUtils.isNotBlank(goods.getString("taxrate"))) {
            detail.setTaxRate(goods.getString("taxrate"));
        }
        if (StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specifications"));
        }
        if (StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
    }

    /**
     * Returns null when the item has no linked tax code.
     */
    private static String revenueCode(DynamicObject goods) {
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        return taxCode == null ? null : taxCode.getString("mergecode");
    }

    private static DynamicObject loadGoods(long orgId, String field, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // The query is limited by the organization's goods filter and loads every property of the
        // entity.
        return BusinessDataServiceHelper.loadSingle(GOODS_ENTITY, PropertieUtil.getAllPropertiesSplitByComma(GOODS_ENTITY),
                new QFilter[]{ImcBaseDataHelper.getGoodsInfoFilter(orgId), new QFilter(field, "=", value)});
    }
}
