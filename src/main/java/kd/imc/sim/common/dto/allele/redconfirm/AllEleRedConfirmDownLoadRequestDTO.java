/*
 * Request object for downloading a list of red confirmation bills. It adds organisation, seller,
 * date range, bill number and paging fields to AllEleBaseRequestDTO. Every accessor only reads or
 * writes its field, and nothing is validated here.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import kd.imc.bdm.common.dto.allele.AllEleBaseRequestDTO;

/**
 * 红字确认单下载（列表）请求；identity 为"0"销方、"1"购方
 */
public class AllEleRedConfirmDownLoadRequestDTO extends AllEleBaseRequestDTO {

    /**
     * A Long object, so it can be null, unlike the int paging fields that fall back to 0.
     */
    private Long orgId;

    /**
     * The seller's tax number. It is stored whatever the identity field says.
     */
    private String salerTaxNo;

    private String identity;

    /**
     * The start and end dates are Strings. This class checks neither their format nor their order.
     */
    private String startDate;

    private String endDate;

    /**
     * Optional filter for a single bill number. It stays null when unset.
     */
    private String redConfirmBillNo;

    /**
     * A primitive int, so an unset page becomes 0.
     */
    private int page;

    /**
     * Also 0 when unset. This class does not reject a page size of 0 or below.
     */
    private int pageSize;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
