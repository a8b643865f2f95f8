/*
 * Pairs a tax number with the isXKData marker, both plain strings stored as set; nothing here
 * interprets or checks either value.
 */
package kd.imc.bdm.common.dto;

public class TaxAccountCheckVo {

    private String isXKData;
    private String taxNo;

    public String getIsXKData() {
        return isXKData;
    }

    public void setIsXKData(String isXKData) {
        this.isXKData = isXKData;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }
}
