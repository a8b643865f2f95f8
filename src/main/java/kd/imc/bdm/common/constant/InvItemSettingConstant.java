/*
 * Non-instantiable holder for invoice item setting constants; its nested enum gives the key under
 * which each business type's matching rule is stored.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票项设置。
 */
public class InvItemSettingConstant {

    private InvItemSettingConstant() {
    }

    /**
     * 开票项设置的业务类型，value 为设置里的键。
     */
    public enum BusTypeEnum {

        /** 开票申请单新增时按开票项名称、编码匹配 */
        ORGINAL_BILL_NEW("orginalbillnew");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
