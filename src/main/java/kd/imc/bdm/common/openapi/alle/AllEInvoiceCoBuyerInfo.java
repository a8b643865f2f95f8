/*
 * Holds one co-buyer entry as three plain strings: a card number, its card type and the co-buyer.
 * AllEInvoiceRequestDTO keeps a list of these in coBuyerItems beside coBuyerFlag.
 */
package kd.imc.bdm.common.openapi.alle;

public class AllEInvoiceCoBuyerInfo {

    private String cardNo;
    private String cardType;
    private String coBuyer;

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCoBuyer() {
        return coBuyer;
    }

    public void setCoBuyer(String coBuyer) {
        this.coBuyer = coBuyer;
    }
}
