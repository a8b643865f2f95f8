/*
 * Sums bill-center amounts for a list of bill numbers and returns the total plus the
 * all-electronic normal and special invoice totals. The billNos array is copied into strings and
 * used as an "in" filter for getBillCenterData. The loaded rows go to dealGruopItemAmountMethod,
 * which fills an error map and an amount map keyed by invoice type code and "totalAmount". Any
 * entry in the error map turns the call into a failure; otherwise three amounts are read from the
 * amount map into the JSON result.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 根据传入的billNos,统计出总金额、普票金额、专票金额
 */
public class BillCheckServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(BillCheckServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {

        // A null request, or blank data, fails before any parsing.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOG.info("统计开普票与专票的处理请求参数:{}", paramObject);
        JSONArray billNos = paramObject.getJSONArray("billNos");
        // A missing or empty billNos array gets the same empty-data error as blank input.
        if (billNos == null || billNos.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        List<String> billList = new ArrayList<>(billNos.size());
        for (int i = 0; i < billNos.size(); i++) {
            // getString turns each element into text, so numeric bill numbers are matched as
            // strings.
            billList.add(billNos.getString(i));
        }
        BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
        QFilter qFilter = new QFilter("billno", "in", billList);
        // 根据billno批量获取账单中心数据
        DynamicObject[] dynamicObjects = billCenterInvoiceCommonService.getBillCenterData(qFilter);
        // Zero matched rows is reported as a failure rather than returned as zero amounts.
        if (dynamicObjects.length < 1) {
            String errorMsg = ResManager.loadKDString("未匹配到相关的账单中心数据！", "BillCreateServiceImpl_2",
                    "imc-sim-webapi", new Object[0]);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        Map<String, String> errorMsgMap = new HashMap<>(16);
        // 按发票类型汇总金额
        Map<String, BigDecimal> groupAmountMap = new HashMap<>(16);
        // Both maps are filled by this service call; this method only reads them afterwards.
        billCenterInvoiceCommonService.dealGruopItemAmountMethod(dynamicObjects, errorMsgMap, groupAmountMap);
        // 如果有报错,则如下直接返回
        if (!errorMsgMap.isEmpty()) {
            // Only the "errorMsg" entry is sent back, whatever other keys the map holds.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsgMap.get("errorMsg"));
        }
        // The type amounts below default to zero when their code has no entry, so with only a
        // special-invoice group of 100 the result carries normalInvoiceAmount 0 and
        // specialInvoiceAmount 100.
        JSONObject returnObject = new JSONObject();
        // 总金额
        returnObject.put("totalAmount", groupAmountMap.get("totalAmount"));
        // 普票总金额
        BigDecimal normalInvoiceAmount = groupAmountMap.containsKey(InvoiceType.ALL_E_NORMAL.getTypeCode())
                ? groupAmountMap.get(InvoiceType.ALL_E_NORMAL.getTypeCode()) : BigDecimal.ZERO;
        returnObject.put("normalInvoiceAmount", normalInvoiceAmount);
        // 专票总金额
        BigDecimal specialInvoiceAmount = groupAmountMap.containsKey(InvoiceType.ALL_E_SPECIAL.getTypeCode())
                ? groupAmountMap.get(InvoiceType.ALL_E_SPECIAL.getTypeCode()) : BigDecimal.ZERO;
        returnObject.put("specialInvoiceAmount", specialInvoiceAmount);

        // The string is built only for the log; the response carries returnObject itself.
        String resultData = returnObject.toJSONString();
        LOG.info("BillCheckServiceImpl, resultData:{}", resultData);
        return ResponseVo.success(ResManager.loadKDString("成功", "BillCreateServiceImpl_16", "imc-sim-webapi", new Object[0]), returnObject);

    }


}
