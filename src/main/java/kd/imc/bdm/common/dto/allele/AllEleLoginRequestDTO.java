/*
 * Login-check request that adds an account, a checkAuth switch and a long-link name to the
 * request_path inherited from AllEleBaseRequestDTO.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 电子税局登录检测请求
 */
public class AllEleLoginRequestDTO extends AllEleBaseRequestDTO {

    private String account;

    /**
     * Boxed Boolean, so when unset it is null rather than true or false.
     */
    private Boolean checkAuth;

    private String longLinkName;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Boolean getCheckAuth() {
        return checkAuth;
    }

    public void setCheckAuth(Boolean checkAuth) {
        this.checkAuth = checkAuth;
    }

    public String getLongLinkName() {
        return longLinkName;
    }

    public void setLongLinkName(String longLinkName) {
        this.longLinkName = longLinkName;
    }

}
