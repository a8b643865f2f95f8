/*
 * Adds six string fields to AllEleRedConfirmDownLoadRequestDTO so one object carries both the
 * inherited fields and these lookup keys; every added field starts null and is stored as given.
 */
package kd.imc.sim.common.vo.redconfirm;

import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;

/**
 * @Description: 红冲确认单查询请求对象
 */
public class RedConfirmQueryRequestDTO extends AllEleRedConfirmDownLoadRequestDTO {

    /**
     * 组织编码
     */
    private String orgCode;

    /**
     * taxpayerId and sellerTaxpayerId are separate fields; setting one does not fill the other, so
     * a caller must set whichever one the consumer reads.
     */
    private String taxpayerId;

    /**
     * redInfoBillNo and govRedConfirmBillUuid are both optional here; nothing checks that at least
     * one of them is set.
     */
    private String redInfoBillNo;

    private String govRedConfirmBillUuid;

    private String sellerTaxpayerId;

    private String account;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getTaxpayerId() {
        return taxpayerId;
    }

    public void setTaxpayerId(String taxpayerId) {
        this.taxpayerId = taxpayerId;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
