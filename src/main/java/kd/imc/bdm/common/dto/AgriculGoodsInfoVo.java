/*
 * Bean with a single cardType field and its getter and setter.
 */
package kd.imc.bdm.common.dto;

public class AgriculGoodsInfoVo {

    private String cardType;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
