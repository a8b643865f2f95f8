/*
 * Request bean for a vehicle lookup. It adds a tax number, an account, a chassis number and an
 * invoice type, all plain strings, to whatever the base request class already carries, and it has
 * no logic beyond getters and setters.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 机动车信息查询请求
 */
public class AllEleVehicleRequestDTO extends AllEleBaseRequestDTO {

    private String taxNo;

    private String account;

    private String chassisNo;

    private String invoiceType;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

}
