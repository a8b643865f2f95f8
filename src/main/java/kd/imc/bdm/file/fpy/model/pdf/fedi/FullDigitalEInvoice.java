/*
 * Bean holding a single remark string behind a getter and setter.
 */
package kd.imc.bdm.file.fpy.model.pdf.fedi;

public class FullDigitalEInvoice {

    private String remark;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
