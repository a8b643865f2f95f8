/*
 * Returns the total and available credit quota for the enterprise named by taxpayerId. The request
 * is parsed and the tax number is required. The enterprise base info record is then loaded and
 * checked for invoice-issuing permission. A login check runs next, and only after it passes is the
 * quota queried through CreditQuotaHelper. The two volumes are returned as a JSON string, and
 * MsgException and other exceptions become fail results.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 数电API查询授信额度
 */
public class AllEQueryCreditQuotaServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEQueryCreditQuotaServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEQueryCreditQuotaServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Parsing happens before the try block, so an exception raised here is not converted into
        // a ResponseVo by the catches below.
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        //获取开票企业税号
        String taxNo = jsonObject.getString("taxpayerId");
        if (StringUtils.isEmpty(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("开票企业税号为空", "AllEQueryCreditQuotaServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        try {
            // The enterprise is looked up by its number field equal to the tax number. The loaded
            // object is passed straight to the permission check.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
            //是否有开票权限
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), taxNo));
            }
            //登录检测，未通过则直接返回检测结果
            ApiResult result = ApiAllEHelper.alleLoginCheck(taxNo, "");
            if (result != null) {
                return result;
            }
            //查询授信额度
            AllEleResponseDTO<AllEleCreditQuotaResponseDTO> responseDTO = CreditQuotaHelper.queryCreditQuota(taxNo);
            //返回结果
            JSONObject json = new JSONObject();
            // Both values are read from the response data object directly, without checking its
            // success flag first.
            json.put("totalVolume", responseDTO.getData().getTotalVolume());
            json.put("availableVolume", responseDTO.getData().getAvailableVolume());

            return ResponseVo.success(json.toJSONString());
        } catch (MsgException e) {
            // MsgException text is appended to the localized prefix. Any other exception is logged
            // and answered with the prefix-only message.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("获取授信额度失败：%s", "AllEQueryCreditQuotaServiceImpl_2", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            log.error("数电api查询授信额度失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("获取授信额度失败", "AllEQueryCreditQuotaServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
    }
}
