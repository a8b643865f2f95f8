/*
 * Reply to a tax account query: an error code and a description as strings, plus a list of account
 * entries in data, which stays null until setData is called.
 */
package kd.imc.bdm.common.dto.allele;

import java.util.List;

/**
 * 电子税局账号查询应答
 */
public class CheckTaxAccountResponseDTO {

    private String errcode;

    private String description;

    /**
     * The setter stores the list reference as given and getData returns that same list, so changes
     * made through either side are seen by both.
     */
    private List<AllEleTaxAccountDto> data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AllEleTaxAccountDto> getData() {
        return data;
    }

    public void setData(List<AllEleTaxAccountDto> data) {
        this.data = data;
    }

}
