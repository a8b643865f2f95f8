/*
 * Holds the keys for a stock query by equipment: equipment number and type, tax number and
 * terminal number. All are Strings stored as given.
 */
package kd.imc.sim.common.vo.openapi;

public class QueryStockVo {

    private String equipmentNo;
    /**
     * equipmentType is a free String, and this class does not limit it to known values.
     */
    private String equipmentType;
    private String taxNo;
    private String terminalNo;

    public String getEquipmentNo() {
        return equipmentNo;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }
}
