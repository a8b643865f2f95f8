/*
 * Holds three strings for bill matching, a head field, an item field and a match standard; none
 * has a default, a fixed set of values or a check.
 */
package kd.imc.sim.common.dto.minusbill;

public class MinusBillMatchConfig {

    private String headField;
    private String itemField;
    // 匹配标准
    private String matchStandard;

    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getItemField() {
        return itemField;
    }

    public void setItemField(String itemField) {
        this.itemField = itemField;
    }

    public String getMatchStandard() {
        return matchStandard;
    }

    public void setMatchStandard(String matchStandard) {
        this.matchStandard = matchStandard;
    }
}
