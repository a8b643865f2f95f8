/*
 * Serves an open-API query that takes a batch number and a bill number and returns, for each bill
 * found, its invoice list plus summary figures from the matching sim_original_bill record.
 * processer parses the request JSON into FindOrderOpenNewVo and checks it with checkFindOrderOpen.
 * It then queries invoices through InvoiceQueryUtil. For each bill number in the result,
 * getOriginalBillMethod loads the original bill and dealPutOriginalBillMethod copies its totals,
 * status and currency into that bill's response map. The maps are serialized as a JSON array with
 * BigDecimal values in plain notation.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.FindOrderOpenNewVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description:销方订单查询发票（新）
 */

public class BillInvoiceNewQueryImpl implements OpenApiService {
    /**
     * Used only to log the serialized response before it is returned.
     */
    private static Log logger = LogFactory.getLog(BillInvoiceNewQueryImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data goes to the else branch and returns a failure. Every later
        // failure also returns early, so the invoice query runs only on a parsed and validated
        // request.
        if (null != requestVo && !StringUtils.isBlank(requestVo.getData())) {
            FindOrderOpenNewVo findOrderOpenNewVo = JSON.parseObject(requestVo.getData(), FindOrderOpenNewVo.class);

            // Covers request text that parses to no object at all, which is a separate case from
            // blank text.
            if (findOrderOpenNewVo == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
            }
            // Only the batch number is validated here. The bill number is passed to the query as
            // it is, even when empty.
            VerifyResult res = checkFindOrderOpen(findOrderOpenNewVo);
            if (!res.isSucceed()) {
                return ResponseVo.fail(res.getCode(), res.getDesc());
            }

            // The result is keyed by bill number, and each value holds that bill's invoice
            // details.
            Map<String, List<OrderDetailVo>> result = InvoiceQueryUtil.queryInvoiceDataByBillNosForApi(findOrderOpenNewVo.getBatchNo(), findOrderOpenNewVo.getBillNo());
            // An empty result becomes a failure whose message names the batch number.
            if ( CollectionUtils.isEmpty(result) ) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NOORG.getCode(),
                        String.format(ResManager.loadKDString("批次号%s查询结果为空", "BillInvoiceQueryImpl_3", "imc-sim-webapi"), findOrderOpenNewVo.getBatchNo()));
            }

            // Builds one map per bill entry, in the order the result map iterates.
            List<Object> invoice = new ArrayList<>(result.size());
            for(Map.Entry<String,List<OrderDetailVo>> entry : result.entrySet()) {
                Map<String, Object> map = new HashMap<>(2);
                String billNo = entry.getKey();
                map.put("billNo",billNo);
                //查询单据主表的销货清单信息
                DynamicObject originalBill = getOriginalBillMethod(billNo);
               // When no original bill is found, the entry carries only billNo and invoiceList.
               dealPutOriginalBillMethod(map, originalBill);

                map.put("invoiceList", entry.getValue());
                invoice.add(map);

            }
            logger.info("BillInvoiceQueryImpl response {}", JSON.toJSONString(invoice));

            // WriteBigDecimalAsPlain keeps amounts such as totalAmount in plain decimal form
            // rather than exponent form. The logged copy above uses default settings, so its
            // formatting can differ.
            return ResponseVo.success(JSON.toJSONString(invoice, SerializerFeature.WriteBigDecimalAsPlain));
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
    }



    /**
     * Adds nothing when the bill is null. The four date and link keys are put with null values,
     * and fastjson's default serialization leaves out null-valued map entries. Each amount is
     * rounded to 2 places HALF_UP, e.g. 10.005 becomes 10.01.
     */
    private void dealPutOriginalBillMethod(Map<String, Object> map, DynamicObject originalBill) {
        if(originalBill != null){
            //销方标识
            DynamicObject orgObject = originalBill.getDynamicObject("orgid");
            if(orgObject != null){
                map.put("invoiceOrgCode", orgObject.getString("number"));
            }

            //交易单据状态
            map.put("billStatus", originalBill.getString("validstate"));
            //单据开票请求起始日期
            map.put("invIssueDateBegin", null);

            //单据开票请求截止日期
            map.put("invIssueDateEnd",null);

            //金额合计（含税）注意精度
            map.put("totalAmount",originalBill.getBigDecimal("totalamount").setScale(2, RoundingMode.HALF_UP));
            //行数
            map.put("totalRows", originalBill.getString("itemcount"));
            //币种
            String currency = originalBill.getString("currency");
            // A blank currency falls back to CNY. The same value is used for both billCurrency and
            // invoiceCurrency.
            if(StringUtils.isBlank(currency)){
                currency = "CNY";
            }
            map.put("billCurrency", currency);
            map.put("invoiceCurrency",currency);
            //已开具发票金额
            map.put("issueFinishAmount", originalBill.getBigDecimal("mainissuedamount").add(originalBill.getBigDecimal("mainissuedtax")).setScale(2,RoundingMode.HALF_UP));

            //未开具发票金额
            map.put("notIssueAmount", originalBill.getBigDecimal("surplusamount").add(originalBill.getBigDecimal("surplustax")).setScale(2, RoundingMode.HALF_UP));
            //订单合并标识
            map.put("billMergeStatus", originalBill.getString("mergelable"));

            // This entry and the next are put as null, so the serialized JSON does not include
            // them.
            map.put("openInvoiceResultEntryLink", null);
            //开票流水状态入口链接
            map.put("openInvoiceWorkStageEntryLink", null);

        }
    }

    /**
     * Looks up the bill by the billno value. The caller treats a null result as no bill found.
     */
    private DynamicObject getOriginalBillMethod(String billNo) {
        QFilter qFilter = new QFilter("billno", "=", billNo);
        DynamicObject originalBill = BusinessDataServiceHelper.loadSingle("sim_original_bill", qFilter.toArray());
        return originalBill;
    }

    /**
     * StringUtils.isEmpty rejects only null or "", so a batch number made only of spaces passes
     * this check.
     */
    private VerifyResult checkFindOrderOpen(FindOrderOpenNewVo vo){
        if (StringUtils.isEmpty(vo.getBatchNo())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_BATCH_NO.getCode(), ApiErrCodeEnum.FIND_BATCH_NO.getMsg());
        }
        return VerifyResult.succeed();
    }
}
