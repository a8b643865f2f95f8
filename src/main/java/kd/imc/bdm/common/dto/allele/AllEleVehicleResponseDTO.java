/*
 * One vehicle record returned by chassis number, held as ten String fields with plain getters and
 * setters and no checks, so any field the caller never sets stays null.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 机动车信息（按车架号）
 */
public class AllEleVehicleResponseDTO {

    /**
     * Same name and type as the chassis number in the request DTO, which lets a caller match each
     * response to the number it queried.
     */
    private String chassisNo;

    private String vehicleType;

    private String brandModel;

    private String productionArea;

    private String certificateNo;

    /**
     * Kept apart from certificateNo, so both numbers can be held for the same vehicle.
     */
    private String importCertificateNo;

    private String inspectionNo;

    private String engineNo;

    /**
     * Kept as text, not as a number; any numeric parsing of tonnage, and of passengerCapacity
     * below, is left to the code that reads this object.
     */
    private String tonnage;

    private String passengerCapacity;

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getBrandModel() {
        return brandModel;
    }

    public void setBrandModel(String brandModel) {
        this.brandModel = brandModel;
    }

    public String getProductionArea() {
        return productionArea;
    }

    public void setProductionArea(String productionArea) {
        this.productionArea = productionArea;
    }

    public String getCertificateNo() {
        return certificateNo;
    }

    public void setCertificateNo(String certificateNo) {
        this.certificateNo = certificateNo;
    }

    public String getImportCertificateNo() {
        return importCertificateNo;
    }

    public void setImportCertificateNo(String importCertificateNo) {
        this.importCertificateNo = importCertificateNo;
    }

    public String getInspectionNo() {
        return inspectionNo;
    }

    public void setInspectionNo(String inspectionNo) {
        this.inspectionNo = inspectionNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public void setEngineNo(String engineNo) {
        this.engineNo = engineNo;
    }

    public String getTonnage() {
        return tonnage;
    }

    public void setTonnage(String tonnage) {
        this.tonnage = tonnage;
    }

    public String getPassengerCapacity() {
        return passengerCapacity;
    }

    public void setPassengerCapacity(String passengerCapacity) {
        this.passengerCapacity = passengerCapacity;
    }

}
