/*
 * Groups the data for an estate sale: the item rows as BillEstateSaleItemVo objects, a co-purchase
 * flag kept as a string, and a list of EstateSaleCoBuyer entries. Values are only stored and
 * returned, so nothing here checks that the flag agrees with the co-buyer list.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

public class EstateSaleInfo {

    private List<BillEstateSaleItemVo> detailList;
    // 是否共同购买
    private String estateSaleCoFlag;
    /**
     * The list is held by reference, so the getter returns the same list the caller set, and later
     * changes to that list show up here.
     */
    private List<EstateSaleCoBuyer> estateSaleCoBuyer;

    public List<BillEstateSaleItemVo> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BillEstateSaleItemVo> detailList) {
        this.detailList = detailList;
    }

    public String getEstateSaleCoFlag() {
        return estateSaleCoFlag;
    }

    public void setEstateSaleCoFlag(String estateSaleCoFlag) {
        this.estateSaleCoFlag = estateSaleCoFlag;
    }

    public List<EstateSaleCoBuyer> getEstateSaleCoBuyer() {
        return estateSaleCoBuyer;
    }

    public void setEstateSaleCoBuyer(List<EstateSaleCoBuyer> estateSaleCoBuyer) {
        this.estateSaleCoBuyer = estateSaleCoBuyer;
    }
}
