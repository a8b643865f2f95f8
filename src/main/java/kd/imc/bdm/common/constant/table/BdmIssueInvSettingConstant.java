/*
 * Non-instantiable holder for issue setting values; its nested enum lists the codes stored in
 * fieldtolong.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票设置（bdm_issue_inv_setting）。
 */
public class BdmIssueInvSettingConstant {

    private BdmIssueInvSettingConstant() {
    }

    /**
     * 商品名称、规格型号、单位超长时的处理（fieldtolong）。
     */
    public enum FieldToLongValueEnum {

        /** 截断后拆到下一行 */
        TO_LONG_SPLIT("1"),
        /** 提示超长 */
        TO_LONG_HINT("2");

        /**
         * This stored string is what gets compared, so "1" means split onto the next line and "2"
         * means warn; any other value matches neither constant.
         */
        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
