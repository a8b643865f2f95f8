/*
 * Builds the invoice line name from a goods record's tax-category simple name and its own name.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票明细的商品简称与名称
 */
public class SimpleGoodsNameUtil {

    /**
     * 由商品信息（bdm_goods_info）得到 [税收分类简称, "*简称*商品名称"]；没有税收分类时返回 null
     */
    public static String[] getInvoiceItemGoodsNameByCondition(DynamicObject goodsInfo) {
        if (goodsInfo == null) {
            return null;
        }
        DynamicObject taxCode = goodsInfo.getDynamicObject("taxcode");
        String simpleName = taxCode == null ? null : taxCode.getString("simplename");
        if (StringUtils.isBlank(simpleName)) {
            return null;
        }
        String name = goodsInfo.getString("name");
        String prefix = "*" + simpleName + "*";
        // A name that already starts with "*simple name*" is kept unchanged; otherwise the prefix
        // is added to the trimmed name. With simple name A, name "B" gives "*A*B", and a null name
        // gives "*A*".
        String goodsName = name != null && name.startsWith(prefix) ? name : prefix + StringUtils.trimToEmpty(name);
        return new String[]{simpleName, goodsName};
    }
}
