/*
 * Holds a login-check result: login type and account type as int codes, a needAuth flag, a login
 * web URL, and the company name and tax number. Values are stored as set, and this class does not
 * define what the int codes mean.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局登录检测结果
 */
public class AllEleLoginResponseDTO {

    /**
     * Primitive int, so an unset value reads as 0 and cannot be told apart from a real code 0;
     * needAuth, a boxed Boolean, reads null instead.
     */
    private int loginType;

    private Boolean needAuth;

    private String loginWebUrl;

    private int etaxAccountType;

    private String companyName;

    private String taxNo;

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public Boolean getNeedAuth() {
        return needAuth;
    }

    public void setNeedAuth(Boolean needAuth) {
        this.needAuth = needAuth;
    }

    public String getLoginWebUrl() {
        return loginWebUrl;
    }

    public void setLoginWebUrl(String loginWebUrl) {
        this.loginWebUrl = loginWebUrl;
    }

    public int getEtaxAccountType() {
        return etaxAccountType;
    }

    public void setEtaxAccountType(int etaxAccountType) {
        this.etaxAccountType = etaxAccountType;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

}
