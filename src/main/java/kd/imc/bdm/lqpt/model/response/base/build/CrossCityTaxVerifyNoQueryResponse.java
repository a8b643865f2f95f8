/*
 * Plain bean of seven String fields, one entry of the list in
 * CrossCityTaxVerifyNoBatchQueryResponse. It has only the implicit no-argument constructor and
 * setters, so it is filled field by field, and it keeps each value as received without parsing or
 * checking.
 */
package kd.imc.bdm.lqpt.model.response.base.build;

/**
 * 跨区域涉税事项
 */
public class CrossCityTaxVerifyNoQueryResponse {

    private String kqysssxbyglbh;

    private String gcxmmc;

    private String kqyjyxzqh;

    private String kqyjyxzjd;

    private String kqyjydz;

    /**
     * Held as a string like every field here, so any ordering or range check between this and
     * kqysssxyxqz must parse both first.
     */
    private String kqysssxyxqq;

    private String kqysssxyxqz;

    public String getKqysssxbyglbh() {
        return kqysssxbyglbh;
    }

    public void setKqysssxbyglbh(String kqysssxbyglbh) {
        this.kqysssxbyglbh = kqysssxbyglbh;
    }

    public String getGcxmmc() {
        return gcxmmc;
    }

    public void setGcxmmc(String gcxmmc) {
        this.gcxmmc = gcxmmc;
    }

    public String getKqyjyxzqh() {
        return kqyjyxzqh;
    }

    public void setKqyjyxzqh(String kqyjyxzqh) {
        this.kqyjyxzqh = kqyjyxzqh;
    }

    public String getKqyjyxzjd() {
        return kqyjyxzjd;
    }

    public void setKqyjyxzjd(String kqyjyxzjd) {
        this.kqyjyxzjd = kqyjyxzjd;
    }

    public String getKqyjydz() {
        return kqyjydz;
    }

    public void setKqyjydz(String kqyjydz) {
        this.kqyjydz = kqyjydz;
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

}
