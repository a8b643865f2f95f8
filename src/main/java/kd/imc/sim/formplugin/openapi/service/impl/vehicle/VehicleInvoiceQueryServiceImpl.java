/*
 * Answers an open API query for vehicle invoices issued by a seller tax number. Validation and the
 * issue-time check are borrowed from InvoiceQueryServiceImpl. The tax number is resolved to
 * organisation ids, which seed a filter that the time check and an optional invoice-type condition
 * narrow. One page of sim_vatinvoice_vehicles rows is loaded and converted through
 * vehicleInvoiceObj2Bean, and the result is returned as a JSON array. The red-flush service reuses
 * that converter to describe the invoices it returns.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.VehicleInvoice;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl;

public class VehicleInvoiceQueryServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {

        // The general invoice query service supplies both the request validation and the
        // time-range check, so vehicle queries follow the same rules.
        InvoiceQueryServiceImpl service = new InvoiceQueryServiceImpl();
        //请求参数校验
        InvoiceQueryVo queryVo;
        try {
            // Validation failures come back as MsgException and become a failure response carrying
            // the same code and message.
            queryVo = service.checkQueryVo(requestVo.getData());
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }


        // An unknown tax number is not an error: with no matching organisations the call succeeds
        // with an empty array.
        Object[] orgIds = new OrgHelper().getOrgIdsByTaxNo(queryVo.getSellerTaxpayerId());
        if (orgIds.length == 0) {
            return ResponseVo.success("[]");
        }
        QFilter filter = new QFilter("orgid", "in", orgIds);

        //查询时间校验
        ApiResult result = service.checkQuryInvoice(queryVo, filter, "2");
        // A non-null result from the time check ends the request as it is; null means the query
        // may go on. The "2" argument selects the check variant.
        if (result != null) {
            return result;
        }

        // Only the two all-electronic vehicle types add a type condition; any other non-empty type
        // value adds nothing, so every type for the organisations is returned.
        if (StringUtils.isNotEmpty(queryVo.getInvoiceType())) {
            if(queryVo.getInvoiceType().equals(InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode());
            }else if(queryVo.getInvoiceType().equals(InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());
            }
        }
        //分页查询
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                filter.toArray(), null, queryVo.getPageNo() - 1, queryVo.getPageSize());
        // The page number is 1-based for callers and is passed as pageNo - 1, so page 1 becomes 0,
        // with pageSize and no sort order. A null or empty page yields "[]".
        if (invoiceList == null || invoiceList.length == 0) {
            return ResponseVo.success("[]");
        }
        // The beans keep the order in which the rows were loaded.
        List<VehicleInvoice> list = new ArrayList<>(invoiceList.length);
        for (DynamicObject dynamic : invoiceList) {
            list.add(vehicleInvoiceObj2Bean(dynamic));
        }
        return ResponseVo.success(SerializationUtils.toJsonString(list));
    }

    /**
     * 实体转换为bean对象
     */
    public static VehicleInvoice vehicleInvoiceObj2Bean(DynamicObject vehicleInvoice) {
        // Generic property mapping fills the bean first; the lines below then overwrite the fields
        // that need fixed formatting.
        VehicleInvoice invoice = (VehicleInvoice) DynamicObjectUtil.dynamicObject2Bean(VehicleInvoice.class, vehicleInvoice);
        //BigDecimal 特殊处理
        invoice.setTotalAmount(vehicleInvoice.getBigDecimal("totalamount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        // Amounts are rounded half up to two decimals and sent as strings, so 12.345 becomes
        // "12.35" and 10 becomes "10.00".
        invoice.setInvoiceAmount(vehicleInvoice.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        invoice.setTotalTaxAmount(vehicleInvoice.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        //时间类型特殊处理
        Date issueTime = vehicleInvoice.getDate("issuetime");
        // A missing date becomes an empty string; otherwise only the day is kept, e.g.
        // "2020-03-05" with the time dropped.
        String issuetime = issueTime == null ? "" : DateUtils.format(issueTime, "yyyy-MM-dd");
        Date invalidDate = vehicleInvoice.getDate("invaliddate");
        String invaliddate = invalidDate == null ? "" : DateUtils.format(invalidDate, "yyyy-MM-dd");
        invoice.setInvoiceDate(issuetime);
        invoice.setInvalidDate(invaliddate);
        // The status is passed through as the raw stored code, with no translation.
        String invoiceStatus = vehicleInvoice.getString("invoicestatus");
        invoice.setInvoiceStatus(invoiceStatus);
        return invoice;
    }
}
