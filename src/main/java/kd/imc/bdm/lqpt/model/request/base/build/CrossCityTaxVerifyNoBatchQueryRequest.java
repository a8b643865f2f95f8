/*
 * Carries the fields of a paged platform query, bound to the KQYSSSXPLCX interface and to
 * CrossCityTaxVerifyNoBatchQueryResponse for replies.
 */
package kd.imc.bdm.lqpt.model.request.base.build;

import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.base.build.CrossCityTaxVerifyNoBatchQueryResponse;

/**
 * 跨区域涉税事项分页查询
 */
public class CrossCityTaxVerifyNoBatchQueryRequest extends LqptRequest {

    /**
     * All filter fields are plain strings with no checks in this class, and any field left unset
     * stays null.
     */
    private String htdfnsrsbh;

    private String htdfnsrmc;

    private String kqyjyxzqh;

    private String kqysssxyxqq;

    private String kqysssxyxqz;

    /**
     * bgkjqxq and bgkjqxz have independent setters, and nothing requires both to be set together.
     */
    private String bgkjqxq;

    private String bgkjqxz;

    /**
     * The page fields are primitive ints, so an unset page number or page size is 0 rather than
     * null.
     */
    private int pageNumber;

    private int pageSize;

    @Override
    public String apiType() {
        // Keep this paired with responseType. Changing only one of them sends the request to one
        // interface while replies are read as another interface's type.
        return "KQYSSSXPLCX";
    }

    @Override
    public Class<?> responseType() {
        return CrossCityTaxVerifyNoBatchQueryResponse.class;
    }

    public String getHtdfnsrsbh() {
        return htdfnsrsbh;
    }

    public void setHtdfnsrsbh(String htdfnsrsbh) {
        this.htdfnsrsbh = htdfnsrsbh;
    }

    public String getHtdfnsrmc() {
        return htdfnsrmc;
    }

    public void setHtdfnsrmc(String htdfnsrmc) {
        this.htdfnsrmc = htdfnsrmc;
    }

    public String getKqyjyxzqh() {
        return kqyjyxzqh;
    }

    public void setKqyjyxzqh(String kqyjyxzqh) {
        this.kqyjyxzqh = kqyjyxzqh;
    }

    public String getKqysssxyxqq() {
        return kqysssxyxqq;
    }

    public void setKqysssxyxqq(String kqysssxyxqq) {
        this.kqysssxyxqq = kqysssxyxqq;
    }

    public String getKqysssxyxqz() {
        return kqysssxyxqz;
    }

    public void setKqysssxyxqz(String kqysssxyxqz) {
        this.kqysssxyxqz = kqysssxyxqz;
    }

    public String getBgkjqxq() {
        return bgkjqxq;
    }

    public void setBgkjqxq(String bgkjqxq) {
        this.bgkjqxq = bgkjqxq;
    }

    public String getBgkjqxz() {
        return bgkjqxz;
    }

    public void setBgkjqxz(String bgkjqxz) {
        this.bgkjqxz = bgkjqxz;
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

}
