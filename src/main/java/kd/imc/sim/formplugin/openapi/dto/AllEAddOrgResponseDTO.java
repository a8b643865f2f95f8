/*
 * Plain bean for an add-organisation response: seven string values, including the app id, business
 * system code, account id and request URL. Each has one getter and one setter, with no checks or
 * conversions.
 */
package kd.imc.sim.formplugin.openapi.dto;

public class AllEAddOrgResponseDTO {

    private String aesKey;
    private String appId;
    /**
     * The getter and setter keep this spelling, so the property is exposed as appSecuret.
     */
    private String appSecuret;
    private String businessSystemCode;
    private String user;
    private String accountId;
    private String requestUrl;

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecuret() {
        return appSecuret;
    }

    public void setAppSecuret(String appSecuret) {
        this.appSecuret = appSecuret;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }
}
