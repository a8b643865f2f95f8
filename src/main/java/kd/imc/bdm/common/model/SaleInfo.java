/*
 * Plain holder for a seller's invoicing profile: organisation id, name, tax number,
 * address-and-phone and bank-account lines, default device and terminal, and a list of device ids.
 * It has no annotations or logic, so each value is only what a caller sets.
 */
package kd.imc.bdm.common.model;

import java.util.List;

public class SaleInfo {

    private String defaultDev;
    private String defaultTerminal;
    /**
     * devNoList holds Long ids while defaultDev is a String. The getter and setter pass the list
     * reference itself, so changes made through it affect this object.
     */
    private List<Long> devNoList;
    private Long orgId;
    private String saleAddrAndPhone;
    private String saleBankAndBankAcc;
    private String saleName;
    private String saleTaxNo;

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }

    public List<Long> getDevNoList() {
        return devNoList;
    }

    public void setDevNoList(List<Long> devNoList) {
        this.devNoList = devNoList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSaleAddrAndPhone() {
        return saleAddrAndPhone;
    }

    public void setSaleAddrAndPhone(String saleAddrAndPhone) {
        this.saleAddrAndPhone = saleAddrAndPhone;
    }

    public String getSaleBankAndBankAcc() {
        return saleBankAndBankAcc;
    }

    public void setSaleBankAndBankAcc(String saleBankAndBankAcc) {
        this.saleBankAndBankAcc = saleBankAndBankAcc;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }
}
