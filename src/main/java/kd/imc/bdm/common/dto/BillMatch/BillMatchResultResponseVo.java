/*
 * Holds the outcome of matching one bill: the bill number, a status string, a message and the list
 * of matched detail rows. It only stores what a caller sets, and every field stays null until its
 * setter runs.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

public class BillMatchResultResponseVo {

    private List<BillMatchDetailVo> billDetail;
    private String matchStatus;
    private String billNo;
    private String message;

    public List<BillMatchDetailVo> getBillDetail() {
        return billDetail;
    }

    public void setBillDetail(List<BillMatchDetailVo> billDetail) {
        this.billDetail = billDetail;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
