/*
 * Serves an open-API query that returns invoice lists for a seller's bills, looked up by the
 * seller taxpayer id and a comma-separated list of serial numbers. processer parses the request
 * into FindOrderOpenVo and validates it with checkFindOrderOpen, which also upper-cases the
 * taxpayer id in place. It then rejects lists that are too long and queries invoices through
 * InvoiceQueryUtil. The response is a JSON array with one billNo and invoiceList map per bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.FindOrderOpenVo;
import kd.imc.bdm.common.openapi.OrderDetailVo;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 获取销货清单的发票信息
 */

public class BillInvoiceQueryImpl implements OpenApiService {
    /**
     * Used only to log the serialized response.
     */
    private static Log logger = LogFactory.getLog(BillInvoiceQueryImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Missing request data returns the same failure as data that parses to null.
        if (null != requestVo && !StringUtils.isBlank(requestVo.getData())) {
            FindOrderOpenVo vo = JSON.parseObject(requestVo.getData(), FindOrderOpenVo.class);
            if (vo == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
            }
            // Must run before the split below, because it guarantees getSerialNo is non-empty.
            VerifyResult res = checkFindOrderOpen(vo);
            if (!res.isSucceed()) {
                return ResponseVo.fail(res.getCode(), res.getDesc());
            }
            // Counts the numbers by splitting on commas, e.g. "A,B,C" gives 3. String.split drops
            // trailing empty strings, so "A,B," gives 2. When checkLength returns true the request
            // is rejected, and the message quotes a maximum of 50.
            int nosLen = vo.getSerialNo().split(",").length;
            if (BaseCheckService.checkLength(nosLen)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(
                        ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数：%2$s", "BillInvoiceQueryImpl_1", "imc-sim-webapi"), 50, nosLen));
            }

            // The whole vo is passed to the query, including the taxpayer id that was upper-cased
            // during the check.
            Map<String, List<OrderDetailVo>> result = InvoiceQueryUtil.queryInvoiceDataByBillNosForApi(vo);
            // An empty result becomes a failure whose message quotes the raw serial-number string.
            if ( CollectionUtils.isEmpty(result) ) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NOORG.getCode(),
                        String.format(ResManager.loadKDString("单据编号%s查询结果为空", "BillInvoiceQueryImpl_2", "imc-sim-webapi"), vo.getSerialNo()));
            }

            // Builds one map per bill, holding only its key and invoice list, in the order the
            // result map iterates.
            List<Object> invoice = new ArrayList<>(result.size());
            for(Map.Entry<String,List<OrderDetailVo>> entry : result.entrySet()) {
                Map<String, Object> map = new HashMap<>(2);
                map.put("billNo",entry.getKey());
                map.put("invoiceList", entry.getValue());
                invoice.add(map);
            }
            logger.info("BillInvoiceQueryImpl response {}", JSON.toJSONString(invoice));

            // Uses default fastjson settings, unlike the newer query, which writes BigDecimal
            // values in plain notation.
            return ResponseVo.success(JSON.toJSONString(invoice));
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillInvoiceQueryImpl_0", "imc-sim-webapi"));
        }
    }

    /**
     * The checks run in this order: taxpayer id present, then its format, then serial numbers
     * present. The id is upper-cased only after the format check passes, so RegexUtil sees the
     * case the caller sent, while the query sees upper case.
     */
    private VerifyResult checkFindOrderOpen(FindOrderOpenVo vo){
        if (StringUtils.isBlank(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getMsg());
        }
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_TAXNO.getCode(), ApiErrCodeEnum.FIND_ORDER_TAXNO.getMsg());
        }
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());
        if (StringUtils.isEmpty(vo.getSerialNo())) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }

        return VerifyResult.succeed();
    }

}
