/*
 * Request for the item details of one red confirmation bill, adding to the fields inherited from
 * AllEleBaseRequestDTO a bill identifier and a seller tax number, both stored as given without
 * checks.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import kd.imc.bdm.common.dto.allele.AllEleBaseRequestDTO;

/**
 * 红字确认单详情请求
 */
public class AllEleRedConfirmItemDownLoadRequestDTO extends AllEleBaseRequestDTO {

    private String govRedConfirmBillUuid;

    private String salerTaxNo;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

}
