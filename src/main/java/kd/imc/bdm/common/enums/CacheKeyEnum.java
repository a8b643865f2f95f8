/*
 * Each constant bundles the config type, config key and default value of one parameter. All ten
 * constants use the type "sim_config", each key is the constant name in lower case, and eight
 * defaults are "0". The enum only supplies these strings and does not itself read any stored
 * value.
 */
package kd.imc.bdm.common.enums;

/**
 * 参数配置（invsm_param_configuration）的配置类型、配置键和默认值。
 */
public enum CacheKeyEnum {

    /** 1：数据修复处理全部来源的红字确认单 */
    ALL_REDCONFIRM("sim_config", "all_redconfirm", "0"),
    /** 1：开票申请单推送后走审批流 */
    APPROVAL_WORK_FLOW_SWITCH("sim_config", "approval_work_flow_switch", "0"),
    /** 审批流的处理类 */
    APPROVAL_WORK_FLOW_CLASS("sim_config", "approval_work_flow_class", ""),
    /** 1：单据匹配时不做开票项映射 */
    BILL_MATCH_GOODS_MAPPING_CLOSE("sim_config", "bill_match_goods_mapping_close", "0"),
    /** 1：扫码开票不取单据上的票种 */
    SCAN_INVOICETYPE("sim_config", "scan_invoicetype", "0"),
    /** 开票接口 01/02 对应的票种：1 纸票，2 电子票，其余数电票 */
    SCII_INVOICE_TYPE("sim_config", "scii_invoice_type", "0"),
    /** 1：合并规则为 1 时允许推送 */
    SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH("sim_config", "sim_bill_auto_merge_1_allow_push", "0"),
    /** 随机取设备：ALL 或按业务系统编码配置的 JSON，等于默认值时不随机 */
    SIM_BILL_RANDOM_EQUIPMENT("sim_config", "sim_bill_random_equipment", "0"),
    /** 推送时要替换掉的特殊字符 */
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_config", "sim_replace_spcial_characters", ""),
    /** 1：卷票作废后生成 PDF */
    VOLUME_INVOICE_CREATE_PDF("sim_config", "volume_invoice_create_pdf", "0");

    /**
     * Final fields set once by the constructor, so each constant's three strings cannot change at
     * run time.
     */
    private final String configType;
    private final String configKey;
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    /**
     * Every existing key equals its constant name in lower case; a new constant that keeps this
     * pattern can be found from either name.
     */
    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
