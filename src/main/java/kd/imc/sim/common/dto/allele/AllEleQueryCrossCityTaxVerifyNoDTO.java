/*
 * Request object for querying cross-region tax matters through the RPA channel. It adds filter and
 * paging fields to AllEleBaseRequestDTO. Every field has a plain getter and setter, and no
 * defaults or checks are applied. String filters stay null when unset, and the int paging fields
 * stay 0.
 */
package kd.imc.sim.common.dto.allele;

import kd.imc.bdm.common.dto.allele.AllEleBaseRequestDTO;

/**
 * 跨区域涉税事项查询（RPA渠道）请求
 */
public class AllEleQueryCrossCityTaxVerifyNoDTO extends AllEleBaseRequestDTO {

    /**
     * The taxpayer's tax number, kept separate from the account field below.
     */
    private String taxNo;

    /**
     * The account is free text here, and this class enforces nothing about it.
     */
    private String account;

    /**
     * Optional filter on one verification number. It has the same name as the field returned in
     * AllEleQueryCrossCityTaxVerifyNoResponseDTO.
     */
    private String crossCityTaxVerifyNo;

    /**
     * The counterparty's tax number and name are separate filters, and nothing here requires both
     * to be set.
     */
    private String conOtherSideTaxNo;

    private String conOtherSideTaxName;

    /**
     * The area code is text with the same name as the response field, so results can be compared
     * against it directly.
     */
    private String crossCityAreaCode;

    /**
     * The start and end dates are Strings. Their format and whether the end date may come before
     * the start are not checked here.
     */
    private String startDate;

    private String endDate;

    /**
     * A primitive int, so an unset page is sent as 0 rather than null.
     */
    private int page;

    /**
     * Also 0 when unset. This class does not stop a page size of 0 or below.
     */
    private int pageSize;

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCrossCityTaxVerifyNo() {
        return crossCityTaxVerifyNo;
    }

    public void setCrossCityTaxVerifyNo(String crossCityTaxVerifyNo) {
        this.crossCityTaxVerifyNo = crossCityTaxVerifyNo;
    }

    public String getConOtherSideTaxNo() {
        return conOtherSideTaxNo;
    }

    public void setConOtherSideTaxNo(String conOtherSideTaxNo) {
        this.conOtherSideTaxNo = conOtherSideTaxNo;
    }

    public String getConOtherSideTaxName() {
        return conOtherSideTaxName;
    }

    public void setConOtherSideTaxName(String conOtherSideTaxName) {
        this.conOtherSideTaxName = conOtherSideTaxName;
    }

    public String getCrossCityAreaCode() {
        return crossCityAreaCode;
    }

    public void setCrossCityAreaCode(String crossCityAreaCode) {
        this.crossCityAreaCode = crossCityAreaCode;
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
