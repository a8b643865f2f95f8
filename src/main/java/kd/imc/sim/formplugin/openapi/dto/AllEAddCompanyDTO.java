/*
 * Plain request bean for adding a company. It holds the company name and tax number, a callback
 * address, product, source system and channel, and a list of tax accounts. There is only get and
 * set logic: no checks, no defaults, no conversions.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.util.List;

public class AllEAddCompanyDTO {

    /**
     * Stored exactly as given; nothing in this class checks its form.
     */
    private String callbackUrl;
    private String companyName;
    // 订阅的产品
    private String productName;
    private String systemSource;
    // 开票通道，默认 1
    private String taxChannel;
    private String taxNo;
    /**
     * Stays null until set. The getter returns the held list itself, so changes made through it
     * change this bean.
     */
    private List<AllETaxAccount> taxUserList;

    /**
     * 电子税局账号。
     */
    public static class AllETaxAccount {

        /**
         * Each nested entry holds only this one account string.
         */
        private String etaxAccount;

        public String getEtaxAccount() {
            return etaxAccount;
        }

        public void setEtaxAccount(String etaxAccount) {
            this.etaxAccount = etaxAccount;
        }
    }


    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getTaxChannel() {
        return taxChannel;
    }

    public void setTaxChannel(String taxChannel) {
        this.taxChannel = taxChannel;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public List<AllETaxAccount> getTaxUserList() {
        return taxUserList;
    }

    public void setTaxUserList(List<AllETaxAccount> taxUserList) {
        this.taxUserList = taxUserList;
    }
}
