/*
 * Thin pass-through: its one static method hands the bill number and organization code to the
 * common helper of the same name and returns that list as is.
 */
package kd.imc.sim.formplugin.openapi.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开放接口使用的单据帮助类，单据关联发票的查询与 kd.imc.bdm.common.helper.bill.BillHelper 相同
 */
public class BillHelper {

    /**
     * 单据编号（及组织编码）对应单据所关联的发票；单据或发票不存在时抛出 MsgException
     */
    public static List<DynamicObject> getInvoiceListByBillNo(String billNo, String orgCode) {
        return kd.imc.bdm.common.helper.bill.BillHelper.getInvoiceListByBillNo(billNo, orgCode);
    }
}
