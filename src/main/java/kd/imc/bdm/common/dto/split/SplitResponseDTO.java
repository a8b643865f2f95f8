/*
 * Split result carrying the produced invoices as a list of DynamicObject, null until setInvoices
 * is called.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SplitResponseDTO {

    private List<DynamicObject> invoices;

    public List<DynamicObject> getInvoices() {
        return invoices;
    }

    public void setInvoices(List<DynamicObject> invoices) {
        this.invoices = invoices;
    }
}
