/*
 * Plain result holder with a code, a data payload and a message, each a string set through its
 * setter; all start null.
 */
package kd.imc.bdm.common.moduleservice;

public class ResultResponse {

    private String resultCode;
    private String resultData;
    private String resultMsg;

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultData() {
        return resultData;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
