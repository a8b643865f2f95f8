/*
 * Answers an open-API invoice query by parsing the request JSON, checking it, and turning it into
 * a database filter. checkQueryVo parses and rejects bad requests first. The seller taxpayer id
 * then limits the search to matching organisations, and checkQuryInvoice adds date, number and
 * status conditions to that same filter and clamps the paging fields of the query object in place.
 * One page of invoice records is loaded, and each record becomes a JSON object. Each object
 * carries its special-business sections, configured extra fields and detail rows, and the whole
 * list is returned as a JSON string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceBuildInfoVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateLeaseItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceEstateSaleItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceTravelerItemVo;
import kd.imc.bdm.common.dto.invoicespecial.InvoiceVehicheVesselShipVo;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceEleVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.InvoiceQueryVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 发票查询服务
 *
 */
public class InvoiceQueryServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        String data = requestVo.getData();

        String entityName = "sim_vatinvoice";
        // 校验请求数据的合法性
        InvoiceQueryVo queryVo;
        try {
            // checkQueryVo reports malformed JSON, an empty body, a blank taxpayer id or a
            // half-filled date range by throwing MsgException; the catch turns it into a failure
            // response carrying that error code and message.
            queryVo = checkQueryVo(data);
        } catch (MsgException e) {
            return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
        }

        OrgHelper orgHelper = new OrgHelper();
        // An unknown taxpayer id is not an error: when no organisation matches, the call returns
        // success with an empty JSON array. A filter that matches no invoices instead returns
        // failure code 9999 further down.
        Object[] orgIds = orgHelper.getOrgIdsByTaxNo(queryVo.getSellerTaxpayerId());
        if (orgIds.length == 0) {
            return ResponseVo.success("[]");
        }
        QFilter filter = new QFilter("orgid", "in", orgIds);
        // 校验查询参数
        ApiResult apiResult = checkQuryInvoice(queryVo, filter, "6");
        if (apiResult != null) {
            return apiResult;
        }

        // 发票种类过滤
        if (StringUtils.isNotEmpty(queryVo.getInvoiceType())) {
            // Exactly "01" and "02" are mapped to single all-electronic type codes. Any other
            // value is split on commas and used as raw codes, so "A,B" becomes invoicetype in (A,
            // B), and "01,02" is taken literally rather than mapped.
            if (queryVo.getInvoiceType().equals("01")) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if (queryVo.getInvoiceType().equals("02")) {
                filter.and("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode());
            } else {
                filter.and("invoicetype", "in", queryVo.getInvoiceType().split(","));
            }
        }
        // 发票查询
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(entityName, PropertieUtil.getAllPropertiesSplitByComma(
                entityName, true), filter.toArray(), null, queryVo.getPageNo() - 1, queryVo.getPageSize());
        // A page with no rows is reported as failure 9999, not as an empty success.
        if (invoiceList == null || invoiceList.length == 0) {
            return ResponseVo.fail("9999", ResManager.loadKDString("查询发票结果为空",
                    "InvoiceQueryServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        // 加载额外扩展字段的配置
        Map<String, String> mainExtra = ImcConfigUtil.getValue("invoice_query_api_extra_main");
        // Only the keys of these two config maps are used. Each key is read straight from the
        // record or detail row by that name and written into the output under the same name,
        // replacing any field of that name that came from the bean.
        Map<String, String> itemExtra = ImcConfigUtil.getValue("invoice_query_api_extra_item");
        List<JSONObject> dataList = new ArrayList<>(invoiceList.length);
        // 逐张转换为返回数据
        for (DynamicObject dynamic : invoiceList) {
            // The special fields are fixed on the bean before it is converted to JSON, because the
            // conversion below takes its values from the bean at that point.
            InvoiceEleVo invoice = DynamicObjectUtil.dynamicObject2Bean(InvoiceEleVo.class, dynamic);
            dealSpecialFields(invoice, dynamic);
            // 添加发票明细
            DynamicObjectCollection items = dynamic.getDynamicObjectCollection("items");

            // The converted object is edited as a map, which allows keys to be dropped and
            // configured extra keys to be added without changing InvoiceEleVo.
            JSONObject jsonObject = (JSONObject) JSON.toJSON(invoice);
            jsonObject.remove("travelerList");
            jsonObject.remove("vehicheVesselShipVoList");
            // 扩展字段
            if (!mainExtra.isEmpty()) {
                for (Map.Entry<String, String> mainEntry : mainExtra.entrySet()) {
                    String mainKey = mainEntry.getKey();
                    jsonObject.put(mainKey, dynamic.get(mainKey));
                }
            }
            // An invoice with no detail rows gets no invoiceDetail key at all, rather than an
            // empty array.
            if (null != items && !items.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                int rowNo = 1;
                // The seq values are sent out 0-based. If any row already has seq 0, they are kept
                // as they are. Otherwise every seq is lowered by one, so rows 1, 2, 3 become 0, 1,
                // 2. detailRowNo is numbered separately as 1, 2, 3 in iteration order.
                boolean startZero = items.stream().anyMatch(detail ->
                        detail.getInt("seq") == 0);
                for (DynamicObject item : items) {
                    InvoiceDetailVo invoiceDetail = DynamicObjectUtil.dynamicObject2Bean(InvoiceDetailVo.class, item);
                    if (!startZero) {
                        invoiceDetail.setSeq(invoiceDetail.getSeq() - 1);
                    }
                    // Blank values become "". The others drop trailing zeros and are printed
                    // without an exponent, so "12.5000" gives "12.5" and "100.00" gives "100"
                    // rather than "1E+2".
                    String priceStr = StringUtils.isBlank(item.get("unitprice")) ? "" : new BigDecimal(item.getString("unitprice")).stripTrailingZeros().toPlainString();
                    String quantityStr = StringUtils.isBlank(item.get("num")) ? "" : new BigDecimal(item.getString("num")).stripTrailingZeros().toPlainString();
                    String includeTaxPriceStr = StringUtils.isBlank(item.get("taxunitprice")) ? "" : new BigDecimal(item.getString("taxunitprice")).stripTrailingZeros().toPlainString();
                    invoiceDetail.setPrice(priceStr);
                    invoiceDetail.setQuantity(quantityStr);
                    invoiceDetail.setIncludeTaxPrice(includeTaxPriceStr);
                    invoiceDetail.setDetailRowNo(rowNo++);
                    // The red price is computed from the detail row together with its invoice
                    // header record.
                    invoiceDetail.setRedPrice(InvoiceUtils.calculateRedPrice(item, dynamic));
                    invoiceDetail.setRemainRedQuantity(item.getBigDecimal("itemremainrednum").
                            stripTrailingZeros().toPlainString());
                    JSONObject itemJson = (JSONObject) JSON.toJSON(invoiceDetail);
                    // 扩展字段
                    if (!itemExtra.isEmpty()) {
                        for (Map.Entry<String, String> entry : itemExtra.entrySet()) {
                            String itemKey = entry.getKey();
                            itemJson.put(itemKey, item.get(itemKey));
                        }
                    }
                    jsonArray.add(itemJson);
                }
                jsonObject.put("invoiceDetail", jsonArray);
            }
            dataList.add(jsonObject);
        }
        // The whole page is serialised once, as a JSON array of the per-invoice objects.
        return ResponseVo.success(JSON.toJSONString(dataList));
    }


    /**
     * 特殊属性处理
     */
    private void dealSpecialFields(InvoiceEleVo invoice, DynamicObject dynamic) {
        // specialtype decides which special-business sections stay on the bean. The type blocks
        // below fill or reformat the matching section, and the checks after them clear every
        // section that does not match the raw value.
        String specialType = dynamic.getString("specialtype");
        // Lease dates are taken from the estatesales row with the same index as each mapped item.
        // The collection must therefore be in the same order and have at least as many rows as the
        // item list. The simple address is province followed by city: a province "P" with a blank
        // city gives "P", and both blank give "".
        if ("E06".equals(specialType)) {
            // 租赁
            DynamicObjectCollection estateItems = dynamic.getDynamicObjectCollection("estatesales");
            List<InvoiceEstateLeaseItemVo> leaseItems = invoice.getEleEstateLeaseItems();
            if (null != leaseItems && leaseItems.size() > 0) {
                for (int i = 0; i < leaseItems.size(); i++) {
                    Date startDate = estateItems.get(i).getDate("leasestartdate");
                    Date endDate = estateItems.get(i).getDate("leaseenddate");
                    leaseItems.get(i).setStartLeaseDate(DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"));
                    leaseItems.get(i).setEndLeaseDate(DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));
                    String cityAddress = StringUtils.isBlank(leaseItems.get(i).getCityAdreess()) ? "" : leaseItems.get(i).getCityAdreess();
                    String simpleAddress = StringUtils.isBlank(leaseItems.get(i).getProvinceAdress()) ?
                            cityAddress : leaseItems.get(i).getProvinceAdress() + cityAddress;
                    leaseItems.get(i).setSimpleAddress(simpleAddress);
                }
            } else {
                // With no mapped lease items, a single item is built from the header record's own
                // address, area unit, lease date and estate fields.
                leaseItems = new ArrayList<>();
                InvoiceEstateLeaseItemVo itemVo = new InvoiceEstateLeaseItemVo();
                itemVo.setSimpleAddress(dynamic.getString("simpleaddress"));
                itemVo.setDetailAddress(dynamic.getString("detailaddress"));
                itemVo.setCrossCitySign(dynamic.getString("crosscitysign"));
                itemVo.setAreaunit(dynamic.getString("areaunit"));
                itemVo.setStartLeaseDate(DateUtils.format(dynamic.getDate("startleasedate"), "yyyy-MM-dd HH:mm:ss"));
                itemVo.setEndLeaseDate(DateUtils.format(dynamic.getDate("endleasedate"), "yyyy-MM-dd HH:mm:ss"));
                itemVo.setEstateId(dynamic.getString("estateid"));
                leaseItems.add(itemVo);
                invoice.setEleEstateLeaseItems(leaseItems);
            }
            invoice.setEleEstateSaleItems(new ArrayList<>(1));
        }
        if ("E05".equals(specialType)) {
            // 不动产销售
            List<InvoiceEstateSaleItemVo> estateSaleItems = invoice.getEleEstateSaleItems();
            // With no mapped sale items, one item is built from header fields. The approved price
            // and actual turnover are rounded HALF_UP to two places, so 1234.565 becomes 1234.57.
            // Existing items only have their simple address rebuilt as province plus city.
            if (CollectionUtils.isEmpty(estateSaleItems)) {
                estateSaleItems = new ArrayList<>();
                InvoiceEstateSaleItemVo itemVo = new InvoiceEstateSaleItemVo();
                itemVo.setSimpleAddress(dynamic.getString("simpleaddress"));
                itemVo.setDetailAddress(dynamic.getString("detailaddress"));
                itemVo.setCrossCitySign(dynamic.getString("crosscitysign"));
                itemVo.setAreaunit(dynamic.getString("areaunit"));
                itemVo.setLandTaxNo(dynamic.getString("landtaxno"));
                itemVo.setEstateId(dynamic.getString("estateid"));
                itemVo.setEstateCode(dynamic.getString("estatecode"));
                itemVo.setApprovedPrice(dynamic.getBigDecimal("approvedprice").setScale(2, RoundingMode.HALF_UP));
                itemVo.setActualTurnover(dynamic.getBigDecimal("actualturnover").setScale(2, RoundingMode.HALF_UP));
                estateSaleItems.add(itemVo);
                invoice.setEleEstateSaleItems(estateSaleItems);
            } else {
                for (InvoiceEstateSaleItemVo saleItem : estateSaleItems) {
                    String cityAddress = StringUtils.isBlank(saleItem.getCityAdreess()) ? "" : saleItem.getCityAdreess();
                    String simpleAddress = StringUtils.isBlank(saleItem.getProvinceAdress()) ?
                            cityAddress : saleItem.getProvinceAdress() + cityAddress;
                    saleItem.setSimpleAddress(simpleAddress);
                }
            }
            invoice.setEleEstateLeaseItems(new ArrayList<>(1));
        }
        if ("E07".equals(specialType)) {
            // 车船税
            DynamicObjectCollection shipItems = dynamic.getDynamicObjectCollection("vehichevesselships");
            List<InvoiceVehicheVesselShipVo> shipList = invoice.getEleVehicheVesselShipList();
            for (int i = 0; i < shipList.size(); i++) {
                Date startDate = shipItems.get(i).getDate("periodstartdate");
                Date endDate = shipItems.get(i).getDate("periodenddate");
                shipList.get(i).setPeriodStartDate(DateUtils.format(startDate, "yyyy-MM"));
                shipList.get(i).setPeriodEndDate(DateUtils.format(endDate, "yyyy-MM"));
            }
        }
        if ("E09".equals(specialType)) {
            // 旅客运输,出行日期只保留年月日
            List<InvoiceTravelerItemVo> eleTravelerList = invoice.getEleTravelerList();
            // Only the first ten characters are kept, which is the yyyy-MM-dd part of a longer
            // timestamp. Any non-blank travel date must therefore be at least ten characters long.
            for (InvoiceTravelerItemVo itemVo : eleTravelerList) {
                String travelDate = itemVo.getTravelDate();
                if (StringUtils.isNotBlank(travelDate))
                    itemVo.setTravelDate(travelDate.substring(0, 10));
            }
        }
        // These checks compare against the raw specialtype, before any "E" prefix is added below.
        // Each section whose type does not match is set to null.
        if (!"E06".equals(specialType)) {
            invoice.setEleEstateLeaseItems(null);
        }
        if (!"E03".equals(specialType)) {
            invoice.setEleBuildInfo(null);
        } else {
            // For E03 the building info is mapped from the whole header record rather than kept
            // from the earlier bean mapping.
            InvoiceBuildInfoVo eleBuildInfo = DynamicObjectUtil.dynamicObject2Bean(InvoiceBuildInfoVo.class, dynamic);
            invoice.setEleBuildInfo(eleBuildInfo);
        }
        if (!"E05".equals(specialType)) {
            invoice.setEleEstateSaleItems(null);
            invoice.setEleCoBuyersList(null);
        }
        if (!"E04".equals(specialType)) {
            invoice.setEleFreightItems(null);
        }
        if (!"E09".equals(specialType)) {
            invoice.setEleTravelerList(null);
        }
        if (!"E07".equals(specialType)) {
            invoice.setEleVehicheVesselShipList(null);
        }

        // For all-electronic invoice types, a code without "E" is prefixed, so "05" becomes "E05"
        // in the output. Because this happens last, a raw "05" matched none of the E-type branches
        // above.
        if (InvoiceUtils.isAllEInvoice(dynamic.getString("invoicetype")) &&
                !specialType.contains("E")) {
            invoice.setSpecialType("E" + specialType);
        }
    }

    /**
     * 开票查询校验参数
     *
     * @param queryVo query
     * @param filter  条件
     * @return 校验结果,  为空说明校验通过
     */
    public ApiResult checkQuryInvoice(InvoiceQueryVo queryVo, QFilter filter, String cancellation) {
        // The start date is parsed as yyyy-MM-dd, so the lower bound is midnight of that day and
        // is inclusive.
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateS())) {
            try {
                filter.and("issuetime", ">=", DateUtils.stringToDate(queryVo.getInvoiceDateS(), "yyyy-MM-dd"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起格式不正确(yyyy-MM-dd)",
                        "InvoiceQueryServiceImpl_1", "imc-sim-webapi", new Object[]{}));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceDateE())) {
            try {
                Date dateEnd = DateUtils.stringToDate(queryVo.getInvoiceDateE(), "yyyy-MM-dd");
                // The end bound is exclusive at midnight of the following day, so every issue time
                // on the end day itself is included: an end day D gives issuetime < D+1 00:00.
                filter.and("issuetime", "<", DateUtils.addDay(dateEnd, 1));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期止格式不正确(yyyy-MM-dd)",
                        "InvoiceQueryServiceImpl_2", "imc-sim-webapi", new Object[]{}));
            }
        }

        // Both creation-time bounds use full timestamps and are inclusive on both ends.
        if (StringUtils.isNotEmpty(queryVo.getCreateDateS())) {
            try {
                filter.and("createtime", ">=", DateUtils.stringToDate(queryVo.getCreateDateS(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
                        "InvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[]{}));
            }
        }
        if (StringUtils.isNotEmpty(queryVo.getCreateDateE())) {
            try {
                filter.and("createtime", "<=", DateUtils.stringToDate(queryVo.getCreateDateE(), "yyyy-MM-dd HH:mm:ss"));
            } catch (RuntimeException e) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
                        "InvoiceQueryServiceImpl_4", "imc-sim-webapi", new Object[]{}));
            }
        }

        // The caller's serialNo is matched against billno.
        if (StringUtils.isNotEmpty(queryVo.getSerialNo())) {
            filter.and("billno", "=", queryVo.getSerialNo());
        }

        if (StringUtils.isNotEmpty(queryVo.getInvoiceCode())) {
            filter.and("invoicecode", "=", queryVo.getInvoiceCode());
        }
        // Invoice number bounds are each inclusive, and either one can be given on its own.
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberS())) {
            filter.and("invoiceno", ">=", queryVo.getInvoiceNumberS());
        }
        if (StringUtils.isNotEmpty(queryVo.getInvoiceNumberE())) {
            filter.and("invoiceno", "<=", queryVo.getInvoiceNumberE());
        }
        // When the status list includes the cancellation code, the condition becomes (status =
        // cancellation AND invaliddate within the optional range) OR status in the remaining
        // codes. With "0,6" and cancellation "6", the cancel-date range applies only to status 6
        // and status 0 is unrestricted. Without the cancellation code, a plain in-list is used and
        // cancel dates are ignored.
        if (StringUtils.isNotEmpty(queryVo.getInvoiceStatus())) {
            QFilter qFilter = null;
            if (queryVo.getInvoiceStatus().contains(cancellation)) {
                // 校验作废日期格式
                qFilter = new QFilter("invoicestatus", "=", cancellation);
                if (StringUtils.isNotEmpty(queryVo.getCancelDateS())) {
                    try {
                        qFilter.and("invaliddate", ">=", DateUtils.stringToDate(queryVo.getCancelDateS(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                                ResManager.loadKDString("作废日期起格式不正确(yyyy-MM-dd HH:mm:ss)",
                                        "InvoiceQueryServiceImpl_5", "imc-sim-webapi", new Object[]{}));
                    }
                }
                if (StringUtils.isNotEmpty(queryVo.getCancelDateE())) {
                    try {
                        qFilter.and("invaliddate", "<=", DateUtils.stringToDate(queryVo.getCancelDateE(), "yyyy-MM-dd HH:mm:ss"));
                    } catch (RuntimeException e) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(),
                                ResManager.loadKDString("作废日期止格式不正确(yyyy-MM-dd HH:mm:ss)",
                                        "InvoiceQueryServiceImpl_6", "imc-sim-webapi", new Object[]{}));
                    }
                }
            }
            if (qFilter != null) {
                // A new ArrayList is needed because Arrays.asList returns a fixed-size list that
                // does not support remove. remove takes out only the first occurrence of the
                // cancellation code.
                List<String> status = new ArrayList<>(Arrays.asList(queryVo.getInvoiceStatus().split(",")));
                // or:invoicestatus in(其余状态)
                status.remove(cancellation);
                qFilter.or("invoicestatus", "in", status);
                filter.and(qFilter);
            } else {
                filter.and("invoicestatus", "in", queryVo.getInvoiceStatus().split(","));
            }
        }

        // Paging is clamped, not rejected: pageNo below 1 becomes 1, and a pageSize of 0 or of 500
        // becomes 300.
        if (queryVo.getPageNo() < 1) {
            queryVo.setPageNo(1);
        }
        if (queryVo.getPageSize() < 1 || queryVo.getPageSize() > 300) {
            queryVo.setPageSize(300);
        }

        // null tells the caller that all checks passed and the filter is complete.
        return null;
    }

    /**
     * 校验查询发票数据
     *
     * @param data 请求数据
     */
    public InvoiceQueryVo checkQueryVo(String data) {
        InvoiceQueryVo queryVo;
        try {
            // Any parse exception is wrapped in a MsgException with the generic error code, so the
            // caller sees one failure path.
            queryVo = JSON.parseObject(data, InvoiceQueryVo.class);
        } catch (Exception e) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据不合法",
                    "InvoiceQueryServiceImpl_7", "imc-sim-webapi", new Object[]{}));
        }

        // parseObject can return null, for example for the JSON literal null, so this is checked
        // separately from a parse failure.
        if (null == queryVo) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入发票查询业务数据为空",
                    "InvoiceQueryServiceImpl_8", "imc-sim-webapi", new Object[]{}));
        }

        // The taxpayer id is required because it is the only input used to choose which
        // organisations are searched.
        if (StringUtils.isBlank(queryVo.getSellerTaxpayerId())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_NO_TAXPAYERID.getCode(), ResManager.loadKDString("纳税人识别号未传入值",
                    "InvoiceQueryServiceImpl_9", "imc-sim-webapi", new Object[]{}));
        }
        // Issue dates must be given as a pair or not at all; either one alone is rejected. The
        // format of each value is checked later in checkQuryInvoice.
        if ((StringUtils.isBlank(queryVo.getInvoiceDateS()) && StringUtils.isNotBlank(queryVo.getInvoiceDateE())) ||
                (StringUtils.isNotBlank(queryVo.getInvoiceDateS()) && StringUtils.isBlank(queryVo.getInvoiceDateE()))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("开票日期起止不能只填写一个",
                    "InvoiceQueryServiceImpl_10", "imc-sim-webapi", new Object[]{}));
        }
        // Creation dates follow the same both-or-neither rule as issue dates.
        if ((StringUtils.isBlank(queryVo.getCreateDateS()) && StringUtils.isNotBlank(queryVo.getCreateDateE())) ||
                (StringUtils.isNotBlank(queryVo.getCreateDateS()) && StringUtils.isBlank(queryVo.getCreateDateE()))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_QUERY_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("创建日期起止不能只填写一个",
                    "InvoiceQueryServiceImpl_11", "imc-sim-webapi", new Object[]{}));
        }

        // Paging values are not checked here; checkQuryInvoice clamps them later.
        return queryVo;
    }
}
