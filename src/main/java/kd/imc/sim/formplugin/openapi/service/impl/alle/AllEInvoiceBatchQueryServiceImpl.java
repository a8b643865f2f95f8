/*
 * Serves a paged batch query of fully digital invoices for one seller tax number. processer parses
 * and validates the JSON request with checkQueryVo and turns the tax number into organization ids
 * with getOrgIdsByTaxNo. checkQuryInvoice then adds the date, number and status conditions to the
 * shared QFilter and clamps the paging values, after which processer adds the invoice type
 * condition and loads sim_vatinvoice. Each loaded record becomes a DTO, goes through JSON and
 * simpleSpecialFiled, and all of them are returned as one JSON array string. Validation problems
 * arrive either as a thrown MsgException, caught in processer, or as a non-null ApiResult that
 * processer returns unchanged.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.helper.AllEApiHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 数电批量查询发票
 */
public class AllEInvoiceBatchQueryServiceImpl implements OpenApiService {


    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Filled only inside the try; the serialization after the try runs only when none of the
        // early returns or the catch was taken.
        List<AllEInvoiceRequestDTO> list = new ArrayList<>();
        AllEApiHelper allEApiHelper = new AllEApiHelper();
        try {
            InvoiceQueryVo queryVo = checkQueryVo(requestVo.getData());
            // An empty array covers two cases: no enterprise record has this tax number, or none
            // of its enterprise records is linked to a bdm_org. Both get the same 9999 failure.
            Object[] orgIds = getOrgIdsByTaxNo(queryVo.getSellerTaxpayerId());
            if (orgIds.length == 0) {
                return ResponseVo.fail("9999", ResManager.loadKDString("税号不存在组织信息", "AllEInvoiceBatchQueryServiceImpl_0", "imc-sim-webapi", new Object[0]));
            }
            QFilter filter = new QFilter("orgid", "in", orgIds);
            //检查其他条件
            ApiResult apiResult = checkQuryInvoice(queryVo, filter,
                    "6");
            // A non-null result is a date format failure already shaped as a response. The call
            // must come before the load, because it also clamps pageNo and pageSize. The "6"
            // passed in is the status code that gets its own cancel-date sub-filter.
            if (apiResult != null) {
                return apiResult;
            }
            //票种
            if ("01".equals(queryVo.getInvoiceType())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if ("02".equals(queryVo.getInvoiceType())) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                // Any invoiceType other than "01" or "02", including null or empty, ends the
                // request here, so the type is in effect mandatory.
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }
            // pageNo - 1 turns the one-based page number into the zero-based argument, so page 1
            // becomes 0. No order is given (null). The earlier clamping keeps the page number at
            // least 1 and the size within 1 to 300.
            DynamicObject[] invoiceList = BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray(), null, queryVo.getPageNo() - 1, queryVo.getPageSize());
            // An empty page is reported as a failure, not as an empty success array.
            if (invoiceList == null || invoiceList.length == 0) {
                return ResponseVo.fail("9999", ResManager.loadKDString("查询发票结果为空", "AllEInvoiceBatchQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
            }
            for (DynamicObject dynamic : invoiceList) {
                AllEInvoiceRequestDTO allEInvoiceVO = allEApiHelper.transferAllEInvoiceVO(dynamic);
                list.add(allEInvoiceVO);
            }
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        // The DTOs are round-tripped through JSON text so that simpleSpecialFiled can rework each
        // invoice as a mutable JSONObject before output.
        String jsonStr = JSON.toJSONString(list);
        JSONArray jsonArray= JSONObject.parseArray(jsonStr);
        for (Object o : jsonArray) {
            JSONObject oneInvoice = (JSONObject) o;
            allEApiHelper.simpleSpecialFiled(oneInvoice);
        }
        return ResponseVo.success(jsonArray.toJSONString());
    }

    /**
     * 构造查询条件
     */
    public ApiResult checkQuryInvoice(InvoiceQueryVo queryVo, QFilter filter, String cancellation) {
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateS())) {
            try {
                filter.and("issuetime", ">=", DateUtils.stringToDate(queryVo.getInvoiceDateS(), "yyyy-MM-dd"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起格式不正确(yyyy-MM-dd)", "AllEInvoiceBatchQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateE())) {
            try {
                Date dateEnd = DateUtils.stringToDate(queryVo.getInvoiceDateE(), "yyyy-MM-dd");
                // The end date is made exclusive of the following midnight, so an end date D
                // becomes issuetime < D+1 day and the whole of day D is included.
                filter.and("issuetime", "<", DateUtils.addDay(dateEnd, 1));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期止格式不正确(yyyy-MM-dd)", "AllEInvoiceBatchQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getCreateDateS())) {
            try {
                // Create-time bounds need a full date-time, and the upper bound is inclusive (<=),
                // unlike the issue-date bounds.
                filter.and("createtime", ">=", DateUtils.stringToDate(queryVo.getCreateDateS(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起格式不正确(yyyy-MM-dd HH:mm:ss)", "AllEInvoiceBatchQueryServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getCreateDateE())) {
            try {
                filter.and("createtime", "<=", DateUtils.stringToDate(queryVo.getCreateDateE(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期止格式不正确(yyyy-MM-dd HH:mm:ss)", "AllEInvoiceBatchQueryServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getSerialNo())) {
            filter.and("billno", "=", queryVo.getSerialNo());
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceCode())) {
            filter.and("invoicecode", "=", queryVo.getInvoiceCode());
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberS())) {
            // The invoice number bounds are compared as the strings the request supplies.
            filter.and("invoiceno", ">=", queryVo.getInvoiceNumberS());
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberE())) {
            filter.and("invoiceno", "<=", queryVo.getInvoiceNumberE());
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceStatus())) {
            QFilter qFilter = null;
            // When the status list contains the cancellation code, an OR group is built so that
            // only cancelled invoices are limited by the cancel dates. For example, "0,6" becomes
            // (invoicestatus = 6 and the invaliddate bounds) OR invoicestatus in ["0"].
            if (queryVo.getInvoiceStatus().contains(cancellation)) {
                qFilter = new QFilter("invoicestatus", "=", cancellation);
                if (StringUtils.isNotEmpty(queryVo.getCancelDateS())) {
                    try {
                        qFilter.and("invaliddate", ">=", DateUtils.stringToDate(queryVo.getCancelDateS(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("作废日期起格式不正确(yyyy-MM-dd HH:mm:ss)", "AllEInvoiceBatchQueryServiceImpl_6", "imc-sim-webapi", new Object[0]));
                    }
                }
                if (StringUtils.isNotEmpty(queryVo.getCancelDateE())) {
                    try {
                        qFilter.and("invaliddate", "<=", DateUtils.stringToDate(queryVo.getCancelDateE(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("作废日期止格式不正确(yyyy-MM-dd HH:mm:ss)", "AllEInvoiceBatchQueryServiceImpl_7", "imc-sim-webapi", new Object[0]));
                    }
                }
            }
            if (qFilter != null) {
                List<String> status = new ArrayList<>(Arrays.asList(queryVo.getInvoiceStatus().split(",")));
                // The cancellation code is removed from the in-list so that cancelled invoices
                // cannot match through it without the cancel-date bounds.
                status.remove(cancellation);
                qFilter.or("invoicestatus", "in", status);
                filter.and(qFilter);
            } else {
                // Without the cancellation code, the cancel-date fields are ignored entirely.
                filter.and("invoicestatus", "in", queryVo.getInvoiceStatus().split(","));
            }
        }
        // queryVo is mutated here, and processer reads the clamped values afterwards. A pageNo
        // below 1 becomes 1. A pageSize of 0 or 500 both become 300.
        if (queryVo.getPageNo() < 1) {
            queryVo.setPageNo(1);
        }
        if (queryVo.getPageSize() < 1 || queryVo.getPageSize() > 300) {
            queryVo.setPageSize(300);
        }
        // null tells processer that every condition was accepted and added to the filter.
        return null;
    }


    /**
     * 校验请求参数
     */
    public InvoiceQueryVo checkQueryVo(String data) {
        InvoiceQueryVo queryVo;
        try {
            // Any parse exception becomes a MsgException with the ERROR code. A null result is
            // reported separately below.
            queryVo = JSON.parseObject(data, InvoiceQueryVo.class);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                    "传入发票查询业务数据不合法", "AllEInvoiceBatchQueryServiceImpl_8", "imc-sim-webapi", new Object[0]));
        }
        if (null == queryVo) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                    "传入发票查询业务数据为空", "AllEInvoiceBatchQueryServiceImpl_9", "imc-sim-webapi", new Object[0]));
        }
        //纳税人识别号
        if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_NO_TAXPAYERID.getCode(), ResManager.loadKDString("纳税人识别号未传入值", "AllEInvoiceBatchQueryServiceImpl_10", "imc-sim-webapi", new Object[0]));
        }
        //开票日期起止
        if (StringUtils.isBlank(queryVo.getInvoiceDateS()) && StringUtils.isNotBlank(queryVo.getInvoiceDateE()) ||
                StringUtils.isNotBlank(queryVo.getInvoiceDateS()) && StringUtils.isBlank(queryVo.getInvoiceDateE())) {
            // The issue-date start and end must both be given or both be blank. The same pairing
            // rule is applied to the create dates next.
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起止不能只填写一个", "AllEInvoiceBatchQueryServiceImpl_11", "imc-sim-webapi", new Object[0]));
        }
        //创建时间起止
        if (StringUtils.isBlank(queryVo.getCreateDateS()) && StringUtils.isNotBlank(queryVo.getCreateDateE()) ||
                StringUtils.isNotBlank(queryVo.getCreateDateS()) && StringUtils.isBlank(queryVo.getCreateDateE())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起止不能只填写一个", "AllEInvoiceBatchQueryServiceImpl_12", "imc-sim-webapi", new Object[0]));
        }
        return queryVo;
    }

    /**
     * 根据税号获取组织
     */
    public Object[] getOrgIdsByTaxNo(String taxNo) {
        // Loads every enterprise record whose number equals the tax number. No extra fields are
        // selected, because only the records themselves and their keys are used.
        DynamicObject[] objects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
        if (objects.length == 0) {
            return new Object[0];
        }

        // Every matching enterprise must pass the issuing permission check. A single failure
        // aborts the whole query with a MsgException whose message includes the tax number.
        for (DynamicObject dynamicObject : objects) {
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(dynamicObject);
            if (!isExist) {
                throw new MsgException("9999", String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), taxNo));
            }
        }

        // Finds the organizations whose epinfo references any of the matched enterprise keys.
        // Their primary keys become the orgid in-filter in processer.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", "", new QFilter("epinfo", "in", Arrays.stream(objects).map(DataEntityBase::getPkValue).toArray()).toArray());

        if (orgs.length == 0) {
            return new Object[0];
        }
        return Arrays.stream(orgs).map(DataEntityBase::getPkValue).toArray();
    }
}
