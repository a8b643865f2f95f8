/*
 * One page of CrossCityTaxVerifyNoQueryResponse entries, with total and pageNumber alongside the
 * list and no logic of its own.
 */
package kd.imc.bdm.lqpt.model.response.base.build;

import java.util.List;

/**
 * 跨区域涉税事项分页结果
 */
public class CrossCityTaxVerifyNoBatchQueryResponse {

    /**
     * Primitive ints read 0 when never set, while the list stays null, so callers must null-check
     * it before iterating.
     */
    private int total;

    private int pageNumber;

    private List<CrossCityTaxVerifyNoQueryResponse> kqysssxsjList;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public List<CrossCityTaxVerifyNoQueryResponse> getKqysssxsjList() {
        return kqysssxsjList;
    }

    public void setKqysssxsjList(List<CrossCityTaxVerifyNoQueryResponse> kqysssxsjList) {
        this.kqysssxsjList = kqysssxsjList;
    }

}
