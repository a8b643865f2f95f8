/*
 * Serializable holder for the settings that EAS hold and resume callbacks use: service address,
 * login name and password, data center and language. Each field has a plain getter and setter, and
 * no field has a default.
 */
package kd.imc.bdm.common.constant;

import java.io.Serializable;

/**
 * EAS 搁置/恢复回调的鉴权配置。
 */
public class EasCallBackConfigVo implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable while the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    // EAS 服务地址
    private String url;
    /**
     * The user name and password are kept as plain strings, and the setters apply no checks.
     */
    private String userName;
    private String password;
    // 数据中心
    private String dataCenter;
    /**
     * Language is sent with the other login values and stays null until it is set.
     */
    private String language;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
