/*
 * Carries the input of a cross-region tax matter query. It holds who is asking (org code, tax
 * number, account) and filters on the verification number, the contract counterpart's tax number
 * and name, and the area code. It also holds two date ranges, one for tax validity and one for
 * report issue, plus paging. The result item type AllECrossCityTaxVerifyNoQueryDTO uses the same
 * names for the verification number, area code and validity dates. Every field is stored as given,
 * with no checks.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 跨区域涉税事项查询的API入参
 */
public class AllECrossCityTaxVerifyNoQueryVO {

    private String orgCode;

    private String taxNo;

    private String account;

    private String crossCityTaxVerifyNo;

    private String conOtherSideTaxNo;

    private String conOtherSideTaxName;

    private String crossCityAreaCode;

    /**
     * The validity and report-issue ranges are each a start and end string pair; no format, and no
     * order between start and end, is enforced here.
     */
    private String taxValidityStartDate;

    private String taxValidityEndDate;

    private String reportIssueStartDate;

    private String reportIssueEndDate;

    /**
     * page and pageSize are primitive ints, so an instance whose setters were never called reports
     * 0 for both rather than null, and neither can be marked as absent. No lower or upper bound is
     * checked.
     */
    private int page;

    private int pageSize;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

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

    public String getTaxValidityStartDate() {
        return taxValidityStartDate;
    }

    public void setTaxValidityStartDate(String taxValidityStartDate) {
        this.taxValidityStartDate = taxValidityStartDate;
    }

    public String getTaxValidityEndDate() {
        return taxValidityEndDate;
    }

    public void setTaxValidityEndDate(String taxValidityEndDate) {
        this.taxValidityEndDate = taxValidityEndDate;
    }

    public String getReportIssueStartDate() {
        return reportIssueStartDate;
    }

    public void setReportIssueStartDate(String reportIssueStartDate) {
        this.reportIssueStartDate = reportIssueStartDate;
    }

    public String getReportIssueEndDate() {
        return reportIssueEndDate;
    }

    public void setReportIssueEndDate(String reportIssueEndDate) {
        this.reportIssueEndDate = reportIssueEndDate;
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
