/*
 * Returns one fully digital invoice as JSON, found by serial number, invoice number or both, for a
 * caller identified by tax number. processer checks the request fields and the enterprise's
 * issuing permission, then loads four fields of the matching sim_vatinvoice record to decide
 * whether this caller may see it. It then reloads the full record, converts it to a DTO and passes
 * its JSON through simpleSpecialFiled. A MsgException becomes a failure that carries its message,
 * and any other exception is logged and returns a generic failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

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
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.openapi.helper.AllEApiHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class AllEInvoiceQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllEInvoiceQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllEInvoiceQueryServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        JSONObject jsonObject = JSON.parseObject(requestVo.getData());
        // The request fields are read by name: serialNo, sellerTaxpayerId and invoiceNum.
        String serialNo=jsonObject.getString("serialNo");
        String taxNo=jsonObject.getString("sellerTaxpayerId");
        String invoiceNum=jsonObject.getString("invoiceNum");
        // At least one invoice identifier is required. The tax number is checked separately below.
        if(StringUtils.isEmpty(serialNo)&&StringUtils.isEmpty(invoiceNum)){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("流水号和发票号码不能同时为空", "AllEInvoiceQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if(StringUtils.isEmpty(taxNo)){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("销方纳税人识别号不能为空", "AllEInvoiceQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }

        try {
            // The enterprise record found by tax number goes straight to the permission check. A
            // MsgException raised during these calls is wrapped by the catch at the end.
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            if (!isExist) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), taxNo));
            }

            QFilter qFilter = null;
            if(StringUtils.isNotEmpty(serialNo)){
                qFilter = new QFilter("billno","=",serialNo);
            }
            if(StringUtils.isNotEmpty(invoiceNum)){
                if(qFilter==null){
                    qFilter = new QFilter("invoiceno","=",invoiceNum);
                }else {
                    // When both identifiers are given, the invoice must match both of them.
                    qFilter.and("invoiceno","=",invoiceNum);
                }
            }
            if(qFilter==null){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            // Only the four fields needed for the ownership checks are loaded at this stage.
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "salertaxno", "buyertaxno", "specialtype", "issuestatus"), qFilter.toArray());
            if(invoiceDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            // For specialtype "02" with an ok issue status, the caller's tax number must be the
            // buyer's. In every other case it must be the seller's. A mismatch returns the
            // same "not found" message as a missing record, so the two cases cannot be told apart.
            if (IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus"))
                    && "02".equals(invoiceDO.getString("specialtype"))
                    && !taxNo.equals(invoiceDO.getString("buyertaxno"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            if (!("02".equals(invoiceDO.getString("specialtype")) && IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus")))
                    && !taxNo.equals(invoiceDO.getString("salertaxno"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票不存在", "AllEInvoiceQueryServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            // Reloads by primary key to get the full record that transferAllEInvoiceVO needs,
            // since the first load held only four fields.
            invoiceDO = BusinessDataServiceHelper.loadSingle(invoiceDO.getPkValue(), "sim_vatinvoice");

            AllEApiHelper allEApiHelper = new AllEApiHelper();
            AllEInvoiceRequestDTO invoiceVo = allEApiHelper.transferAllEInvoiceVO( invoiceDO);
            // IgnoreNonFieldGetter leaves getters that have no backing field out of the JSON. The
            // batch service serializes without this flag.
            JSONObject invoiceJson = JSONObject.parseObject(JSONObject.toJSONString(invoiceVo, SerializerFeature.IgnoreNonFieldGetter));
            allEApiHelper.simpleSpecialFiled(invoiceJson);
            return ResponseVo.success(invoiceJson.toJSONString());
        } catch (MsgException e) {
            // The error code is always ERROR here, whatever code the MsgException carried. Only
            // its message is kept, inside the formatted text.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票查询失败：%s", "AllEInvoiceQueryServiceImpl_4", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
        } catch (Exception e) {
            // Unexpected exceptions are logged with their stack trace, while the caller gets only
            // a generic failure message.
            log.error("数电api查询发票失败", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("发票查询失败",
                    "AllEInvoiceQueryServiceImpl_5", "imc-sim-webapi", new Object[0]));
        }
    }

}
