/*
 * Describes one tax bureau account: its account string, account type, default flag, default type
 * and enabled state. Every field, the flags included, is a String rather than a boolean or number,
 * so the class neither restricts nor converts their values.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局账号
 */
public class AllEleTaxAccountDto {

    private String etaxAccount;

    private String etaxAccountType;

    /**
     * Being strings, defaultFlag and isEnable may be null or any text, and callers decide which
     * text counts as set.
     */
    private String defaultFlag;

    private String defaultType;

    private String isEnable;

    public String getEtaxAccount() {
        return etaxAccount;
    }

    public void setEtaxAccount(String etaxAccount) {
        this.etaxAccount = etaxAccount;
    }

    public String getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(String etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(String defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public String getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(String defaultType) {
        this.defaultType = defaultType;
    }

    public String getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(String isEnable) {
        this.isEnable = isEnable;
    }

}
