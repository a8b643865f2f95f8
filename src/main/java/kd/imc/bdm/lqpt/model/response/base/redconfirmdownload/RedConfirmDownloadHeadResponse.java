/*
 * One page of RedConfirmDownloadHeadItem entries with total, pageNumber and pageSize; it has
 * pageSize, which CrossCityTaxVerifyNoBatchQueryResponse lacks.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * 红字确认单列表
 */
public class RedConfirmDownloadHeadResponse {

    /**
     * The three ints read 0 when never set, so 0 cannot tell an empty result from an absent field;
     * the list stays null instead of empty.
     */
    private int total;

    private int pageNumber;

    private int pageSize;

    private List<RedConfirmDownloadHeadItem> list;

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

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }

}
