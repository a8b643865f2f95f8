/*
 * Generic list reply from the channel, mirroring AllEleResponseDTO: an error code and description,
 * the paging counters totalElement, pageNo and pageSize, and a List of items of type T.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * 数电渠道列表数据的应答
 */
public class AllEleResponseListDTO<T> {

    private String errcode;

    private String description;

    /**
     * Unset ints read as 0, so a reply with nothing set shows totalElement 0, while data stays
     * null, not an empty list, until setData is called.
     */
    private int totalElement;

    private int pageNo;

    private int pageSize;

    private List<T> data;

    /**
     * Same rule as the single-item reply: only errcode "0000" counts as success, and null gives
     * false.
     */
    public boolean getSuccess() {
        return "0000".equals(errcode);
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotalElement() {
        return totalElement;
    }

    public void setTotalElement(int totalElement) {
        this.totalElement = totalElement;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

}
