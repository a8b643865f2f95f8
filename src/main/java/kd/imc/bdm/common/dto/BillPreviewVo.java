/*
 * Carries a request to preview one or more bills, given as a list of bill numbers, with an org
 * code, a save date and two flags held as strings. Every field stays null until set, and nothing
 * here parses the flags or the date.
 */
package kd.imc.bdm.common.dto;

import java.util.List;

public class BillPreviewVo {

    private List<String> billNo;
    private String isAutoMergeDetail;
    private String needPassword;
    private String orgCode;
    private String saveDate;

    public List<String> getBillNo() {
        return billNo;
    }

    public void setBillNo(List<String> billNo) {
        this.billNo = billNo;
    }

    public String getIsAutoMergeDetail() {
        return isAutoMergeDetail;
    }

    public void setIsAutoMergeDetail(String isAutoMergeDetail) {
        this.isAutoMergeDetail = isAutoMergeDetail;
    }

    public String getNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(String needPassword) {
        this.needPassword = needPassword;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }
}
