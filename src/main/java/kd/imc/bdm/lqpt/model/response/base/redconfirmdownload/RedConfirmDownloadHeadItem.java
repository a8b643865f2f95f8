/*
 * One entry of RedConfirmDownloadHeadResponse.list: six String fields, each also on
 * RedConfirmDetailResponse under the same name and type, with no amounts or line list.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/**
 * 红字确认单列表项
 */
public class RedConfirmDownloadHeadItem {

    private String uuid;

    private String hzfpxxqrdbh;

    private String xsfnsrsbh;

    private String gmfnsrsbh;

    /**
     * A code kept as text, so compare it with string equality: "01" and "1" differ.
     */
    private String hzqrxxztDm;

    /**
     * Raw string like the other fields; no date format is parsed or enforced here.
     */
    private String lrrq;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

}
