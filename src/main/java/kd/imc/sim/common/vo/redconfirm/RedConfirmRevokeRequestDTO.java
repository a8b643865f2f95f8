/*
 * Carries five string fields for a red confirmation action plus two nested holders of the allowed
 * codes for qrlx and enteridentity.
 */
package kd.imc.sim.common.vo.redconfirm;

/**
 * @Description: 红票确认单撤销请求对象
 */
public class RedConfirmRevokeRequestDTO {

    private String number;
    private String enteridentity;
    private String taxNo;
    private String account;
    /**
     * qrlx is free text; setQrlx does not check it against qrlxEnum, so any value passes through.
     */
    private String qrlx;

    /**
     * These are plain constant holders, not Java enums, so compare with equals:
     * REVOKE_LX.equals(getQrlx()) is true only when qrlx is "C".
     */
    public static class qrlxEnum{
        public static final String REVOKE_LX = "C";

        public static final String CONFIRM_LX = "Y";

        public static final String REFUSE_LX = "N";
    }

    /**
     * enteridentity is likewise a plain String; these codes are not enforced by setEnteridentity.
     */
    public static class EnterIdentityEnum{
        public static final String SELLER_ENTER = "0";

        public static final String BUYER_ENTER = "1";
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEnteridentity() {
        return enteridentity;
    }

    public void setEnteridentity(String enteridentity) {
        this.enteridentity = enteridentity;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getQrlx() {
        return qrlx;
    }

    public void setQrlx(String qrlx) {
        this.qrlx = qrlx;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

}
