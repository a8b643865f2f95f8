/*
 * Carries only an error code string from a vehicle invoice issue response, stored without checks.
 */
package kd.imc.sim.common.dto.vehicle;

public class VehicleInvoiceIssueResponseDTO {

    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
