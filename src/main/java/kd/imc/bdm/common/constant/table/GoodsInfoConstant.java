/*
 * Constants for loading invoice items: a comma-separated list of fields to query, and the codes
 * that choose how pushed bill details are matched. The class cannot be instantiated.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票项（bdm_goods_info）。
 */
public class GoodsInfoConstant {

    /** 加载开票项时取的字段 */
    public static final String SELECT_PROPERTIES = "id,number,name,simplename,goodscode,taxcode,taxrate,specifications,unit,"
            + "price,prices,isinclusive,conversionrate,privilegeflag,privilegetype,zzstsgl,taxfreetype,enable";

    private GoodsInfoConstant() {
    }

    /**
     * 单据推送时明细匹配开票项的规则（pushMatchRules）。
     */
    public enum PushMatchRulesEnum {

        /** 按开票项匹配 */
        GOODS_INFO("1"),
        /** 按默认物料匹配 */
        DEFAULT_MATERIAL("2");

        /**
         * The code as stored in pushMatchRules; compare it with getCode, because any other value
         * matches neither rule.
         */
        private final String code;

        PushMatchRulesEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
