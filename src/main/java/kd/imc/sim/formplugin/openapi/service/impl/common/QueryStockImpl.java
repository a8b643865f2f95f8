/*
 * Answers a stock query for one tax device. processer parses the JSON body into QueryStockVo, logs
 * it and runs checkQueryStockVo, which confirms the tax number, enterprise and device before any
 * stock is read. QueryStockHelper.queryStock then gets the stock using device type, device number,
 * tax number and terminal number. On success the result becomes four stock counts in JSON;
 * otherwise its error message is returned with the stock-query failure code.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.QueryStockHelper;
import kd.imc.sim.common.vo.openapi.InvoiceStockVo;
import kd.imc.sim.common.vo.openapi.QueryStockVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 查询发票库存
 */
public class QueryStockImpl implements OpenApiService {

    private static Log LOGGER = LogFactory.getLog(QueryStockImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request and blank data share one "empty data" failure, and a body that parses to
        // null gets the same failure below.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QueryStockImpl_0", "imc-sim-webapi", new Object[0]));
        }
        QueryStockVo vo = JSON.parseObject(requestVo.getData(), QueryStockVo.class);
        if (vo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QueryStockImpl_0", "imc-sim-webapi", new Object[0]));
        }

        LOGGER.info("QueryStockImpl:" + JSONObject.toJSONString(vo));
        // 校验参数信息
        VerifyResult result = checkQueryStockVo(vo);
        if (!result.isSucceed()) {
            return ResponseVo.fail(result.getCode(), result.getDesc());
        }

        InvoiceStockVo stock = QueryStockHelper.queryStock(vo.getEquipmentType(), vo.getEquipmentNo(), vo.getTaxNo(),
                vo.getTerminalNo());
        // The four counts use the same JSON keys as InvoiceStockQueryImpl's response, but no
        // equipment type is added.
        if (stock.getSuccess()) {
            JSONObject json = new JSONObject();
            json.put("normalEInvoiceStock", stock.geteInvoiceStock());
            json.put("normalPaperInvoiceStock", stock.getInvoiceStock());
            json.put("specialPaperInvoiceStock", stock.getSpecialInvoiceStock());
            json.put("specialEInvoiceStock", stock.geteSpecialInvoiceStock());
            return ResponseVo.success(json.toJSONString());
        }
        return ResponseVo.fail(ErrorType.QUERY_STOCK_FAIL.getCode(), stock.getErrorMsg());
    }

    /**
     * Checks stop at the first failure, and the device number is required in practice because a
     * blank one falls through to the final illegal-device-number error.
     */
    private VerifyResult checkQueryStockVo(QueryStockVo vo) {
        String equipmentNo = vo.getEquipmentNo();
        String equipmentType = vo.getEquipmentType();
        String taxNo = vo.getTaxNo();
        if (org.apache.commons.lang3.StringUtils.isBlank(taxNo)) {
            return VerifyResult.error(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getMsg());
        }
        int taxNoLength = taxNo.length();
        // Only lengths 15, 17, 18 or 20 pass, so a 16-character number fails with the tax-number
        // code; the characters themselves are not checked here.
        if (15 != taxNoLength && 17 != taxNoLength && 18 != taxNoLength && 20 != taxNoLength) {
            return VerifyResult.error(ApiErrCodeEnum.FIND_EQINFO_TAXNO.getCode(),
                    ApiErrCodeEnum.FIND_EQINFO_TAXNO.getMsg());
        }
        if (!org.apache.commons.lang3.StringUtils.isBlank(equipmentNo)) {
            if (equipmentNo.length() > 20) {
                return VerifyResult.error(ApiErrCodeEnum.INV_STOCK_ILLEGAL_DEVICENO.getCode(),
                        ApiErrCodeEnum.INV_STOCK_ILLEGAL_DEVICENO.getMsg());
            }
            // A device type is required whenever a device number is given, because the equipment
            // lookup below filters on it.
            if (org.apache.commons.lang3.StringUtils.isBlank(equipmentType)) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_DEV_IS_EMPTY.getCode(),
                        ApiErrCodeEnum.INVOICE_DEV_IS_EMPTY.getMsg());
            }

            // Checking for the enterprise before the device lets the two missing cases return
            // different error codes.
            QFilter numberFilter = new QFilter("number", "=", taxNo);
            DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id",
                    numberFilter.toArray());
            if (epInfos.length == 0) {
                return VerifyResult.error(ApiErrCodeEnum.FIND_EQINFO_NOTFIND.getCode(),
                        ApiErrCodeEnum.FIND_EQINFO_NOTFIND.getMsg());
            }

            // 过滤查询开票机信息
            QFilter filter = new QFilter("equipmentno", "=", equipmentNo)
                    .and("equipmenttype", "=", equipmentType).and("epinfo.number", "=", taxNo);

            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_tax_equipment",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_tax_equipment", true), filter.toArray());
            if (array.length == 0) {
                return VerifyResult.error(ApiErrCodeEnum.FIND_EQUIPMENT_NO.getCode(),
                        ApiErrCodeEnum.FIND_EQUIPMENT_NO.getMsg());
            }

            // Device type "8" also needs a terminal number.
            if ("8".equals(equipmentType) && org.apache.commons.lang3.StringUtils.isBlank(vo.getTerminalNo())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_TERMINAL_NO_ERROR.getCode(),
                        ApiErrCodeEnum.INVOICE_TERMINAL_NO_ERROR.getMsg());
            }

            // Only the first matching device row is checked, and a disen value of "0" fails with
            // the device-disabled code.
            if ("0".equalsIgnoreCase(array[0].getString("disen"))) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(),
                        ApiErrCodeEnum.INVOICE_DEV_DISABLE.getMsg());
            }
            return VerifyResult.succeed();
        }
        return VerifyResult.error(ApiErrCodeEnum.INV_STOCK_ILLEGAL_DEVICENO.getCode(),
                ApiErrCodeEnum.INV_STOCK_ILLEGAL_DEVICENO.getMsg());
    }

}
