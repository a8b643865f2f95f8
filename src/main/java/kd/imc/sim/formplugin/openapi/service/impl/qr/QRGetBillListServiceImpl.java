/*
 * Fetches bills for a QR scan request from an external system through ExternalSystemDataHandler
 * and returns them as a JSON array string. The payload is parsed and turned into a request
 * parameter, and the returned BillVo list is scanned. The first BillErrorVo with a message aborts
 * with that message, other error entries are skipped, and the rest are collected. A null or empty
 * list from the handler is a success with "[]", but a non-empty list that yields no bills is
 * reported as a failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * QR查询账单列表
 *
 */

public class QRGetBillListServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi"));
        }
        // The blank check above lets through text such as "null", which parses to null, hence the
        // second check.
        JSONObject param = JSONObject.parseObject(requestVo.getData());
        if (param == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi"));
        }
        LOGGER.info("从账单中心获取订单信息入参：" + requestVo.getData());
        try {
            // sysSource is only logged here; the whole param object is what goes to
            // createRequestParam.
            String systemCode = param.getString("sysSource");
            LOGGER.info("当前请求的系统来源编码：" + systemCode);
            JSONObject requestParam = ExternalSystemDataHandler.createRequestParam(param);
            List<BillVo> list = ExternalSystemDataHandler.getExternalSystemData(requestParam);
            JSONArray jsonArray = new JSONArray();
            if(list !=null && !list.isEmpty()){
                for(BillVo billVo : list) {
                    // An error entry with an empty message is skipped: it is neither returned nor
                    // added to the result.
                    if((Object) billVo instanceof BillErrorVo){
                        BillErrorVo billErrorVo = (BillErrorVo) (Object) billVo;
                        if(StringUtils.isNotEmpty(billErrorVo.getErrorMsg())){
                            // Returning inside the loop drops any bills already collected.
                            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), billErrorVo.getErrorMsg());
                        }
                    }else {
                        jsonArray.add(billVo);
                    }
                }
                LOGGER.info("返回的订单数据列表大小：" + jsonArray.size());
                // Example: a list of two BillErrorVo entries with empty messages leaves the array
                // empty, which is reported as a failure here, unlike the null or empty list branch
                // below.
                if (jsonArray.size() > 0) {
                    return ResponseVo.success(jsonArray.toJSONString());
                } else {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRGetBillListServiceImpl_0", "imc-sim-webapi"));
                }
            }else{
                // jsonArray is still empty on this path, so the data is "[]".
                return ResponseVo.success(jsonArray.toJSONString());
            }
        } catch (KDBizException e) {
            // Business exceptions pass their message to the caller; other exceptions are logged
            // and answered with the fixed generic scan error text.
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        } catch (Exception e) {
            LOGGER.error("QRGetBill Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), ScanApiErrCodeEnum.ERROR.getMsg());
        }
    }

}
