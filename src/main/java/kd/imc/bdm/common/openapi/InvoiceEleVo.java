/*
 * Extends InvoiceVo with the fully digital invoice's special-business data: estate lease and sale
 * items, travellers, vehicle-vessel-ship entries, building info, co-buyers and freight items. Each
 * of the four list fields with a BeanFieldAnnotation names the entity collection it pairs with and
 * the element class that rows become. Building info, co-buyers and freight carry no annotation.
 */
package kd.imc.bdm.common.openapi;

import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.BillFreightItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceBuildInfoVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateLeaseItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateSaleItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceTravelerItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceVehicheVesselShipVo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceCoBuyerInfo;

/**
 * 发票查询结果：发票表头加数电特定业务信息。
 */
public class InvoiceEleVo extends InvoiceVo {

    /**
     * Both estate lists pair with the same estatesales collection and differ only in element
     * class, so the same rows can surface as lease items or as sale items.
     */
    @BeanFieldAnnotation(dynamicFiled = "estatesales", classType = InvoiceEstateLeaseItemVo.class)
    private List<InvoiceEstateLeaseItemVo> eleEstateLeaseItems;
    @BeanFieldAnnotation(dynamicFiled = "estatesales", classType = InvoiceEstateSaleItemVo.class)
    private List<InvoiceEstateSaleItemVo> eleEstateSaleItems;
    @BeanFieldAnnotation(dynamicFiled = "travelers", classType = InvoiceTravelerItemVo.class)
    private List<InvoiceTravelerItemVo> eleTravelerList;
    @BeanFieldAnnotation(dynamicFiled = "vehichevesselships", classType = InvoiceVehicheVesselShipVo.class)
    private List<InvoiceVehicheVesselShipVo> eleVehicheVesselShipList;
    /**
     * These three have no annotation, so no entity collection is named for them here; building
     * info is a single object, not a list.
     */
    private InvoiceBuildInfoVo eleBuildInfo;
    private List<AllEInvoiceCoBuyerInfo> eleCoBuyersList;
    private List<BillFreightItemVo> eleFreightItems;

    /**
     * Returns the stored list itself, or null if it was never set, so callers need a null check
     * before iterating.
     */
    public List<InvoiceEstateLeaseItemVo> getEleEstateLeaseItems() {
        return eleEstateLeaseItems;
    }

    public void setEleEstateLeaseItems(List<InvoiceEstateLeaseItemVo> eleEstateLeaseItems) {
        this.eleEstateLeaseItems = eleEstateLeaseItems;
    }

    public List<InvoiceEstateSaleItemVo> getEleEstateSaleItems() {
        return eleEstateSaleItems;
    }

    public void setEleEstateSaleItems(List<InvoiceEstateSaleItemVo> eleEstateSaleItems) {
        this.eleEstateSaleItems = eleEstateSaleItems;
    }

    public List<InvoiceTravelerItemVo> getEleTravelerList() {
        return eleTravelerList;
    }

    public void setEleTravelerList(List<InvoiceTravelerItemVo> eleTravelerList) {
        this.eleTravelerList = eleTravelerList;
    }

    public List<InvoiceVehicheVesselShipVo> getEleVehicheVesselShipList() {
        return eleVehicheVesselShipList;
    }

    public void setEleVehicheVesselShipList(List<InvoiceVehicheVesselShipVo> eleVehicheVesselShipList) {
        this.eleVehicheVesselShipList = eleVehicheVesselShipList;
    }

    public InvoiceBuildInfoVo getEleBuildInfo() {
        return eleBuildInfo;
    }

    public void setEleBuildInfo(InvoiceBuildInfoVo eleBuildInfo) {
        this.eleBuildInfo = eleBuildInfo;
    }

    public List<AllEInvoiceCoBuyerInfo> getEleCoBuyersList() {
        return eleCoBuyersList;
    }

    public void setEleCoBuyersList(List<AllEInvoiceCoBuyerInfo> eleCoBuyersList) {
        this.eleCoBuyersList = eleCoBuyersList;
    }

    public List<BillFreightItemVo> getEleFreightItems() {
        return eleFreightItems;
    }

    public void setEleFreightItems(List<BillFreightItemVo> eleFreightItems) {
        this.eleFreightItems = eleFreightItems;
    }
}
