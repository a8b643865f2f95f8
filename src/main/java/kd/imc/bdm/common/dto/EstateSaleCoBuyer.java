/*
 * Holds one co-buyer of an estate sale as a name, an identity document number and that document's
 * type, all plain strings with no checks; EstateSaleInfo keeps a list of these, and each field
 * stays null until set.
 */
package kd.imc.bdm.common.dto;

public class EstateSaleCoBuyer {

    private String coBuyerName;
    private String idCardNumber;
    private String idCardType;

    public String getCoBuyerName() {
        return coBuyerName;
    }

    public void setCoBuyerName(String coBuyerName) {
        this.coBuyerName = coBuyerName;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public String getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }
}
