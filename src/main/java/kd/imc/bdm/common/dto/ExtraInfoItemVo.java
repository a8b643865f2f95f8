/*
 * Carries one extra-information entry as a name, a type and a value, all strings, plus a
 * java.util.Date; nothing is derived or checked.
 */
package kd.imc.bdm.common.dto;

import java.util.Date;

public class ExtraInfoItemVo {

    /**
     * Date is mutable and held by reference, so a caller who later changes that Date object also
     * changes what getExtraDate returns.
     */
    private Date extraDate;
    private String extraInfoName;
    private String extraInfoType;
    private String extraInfoValue;

    public Date getExtraDate() {
        return extraDate;
    }

    public void setExtraDate(Date extraDate) {
        this.extraDate = extraDate;
    }

    public String getExtraInfoName() {
        return extraInfoName;
    }

    public void setExtraInfoName(String extraInfoName) {
        this.extraInfoName = extraInfoName;
    }

    public String getExtraInfoType() {
        return extraInfoType;
    }

    public void setExtraInfoType(String extraInfoType) {
        this.extraInfoType = extraInfoType;
    }

    public String getExtraInfoValue() {
        return extraInfoValue;
    }

    public void setExtraInfoValue(String extraInfoValue) {
        this.extraInfoValue = extraInfoValue;
    }
}
