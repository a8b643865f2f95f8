/*
 * Answers an electronic-tax-account query for one tax number from one of two sources. A request
 * whose isXKData equals "1" reads the accounts stored in the bdm_einvoice_account entity. Any
 * other request calls the remote account_check app through AwsFpyService and decrypts each
 * returned account name with the configured key. Both branches serialize the resulting List of
 * AllEleTaxAccountDto as the success payload. Both report errors with the ACCOUNT_CHECK_FAIL code,
 * except a missing local record, which uses ACCOUNT_CHECK_NULL.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.TaxAccountCheckVo;
import kd.imc.bdm.common.dto.allele.AllEleTaxAccountDto;
import kd.imc.bdm.common.dto.allele.CheckTaxAccountResponseDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class RpaCheckTaxAccountImpl implements OpenApiService {

    protected final static Log LOGGER = LogFactory.getLog(RpaCheckTaxAccountImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Routing uses an exact string comparison, so null or any value other than "1" goes to the
        // remote query.
        TaxAccountCheckVo taxAccountCheckVo = JSON.parseObject(requestVo.getData(),TaxAccountCheckVo.class);
        // 如果是来自小开的查询，则查表,其余的查询电子税局
        if("1".equals(taxAccountCheckVo.getIsXKData())){
            return checkTaxAccountInTable(taxAccountCheckVo.getTaxNo());
        }else {
            return checkTaxAccountByTaxNo(taxAccountCheckVo.getTaxNo());
        }
    }

    /**
     * Queries the remote service and replaces each encrypted account with its decrypted name.
     * Success depends on the errcode field of the raw response.
     */
    private ApiResult checkTaxAccountByTaxNo(String taxNo){

        try {
            if (LOGGER.isInfoEnabled())
                LOGGER.info(String.format("税号:[%s]查询电子税局账号信息", taxNo));
            // The remote call receives a single parameter, the tax number.
            Map<String, String> param = new HashMap<>(1);
            param.put("taxNo", taxNo);
            // The AWS config is fetched only to supply the key used by the decryption loop below.
            AwsConfigDTO awsConfig =  AllEleServiceHelper.getAwsConfig(taxNo);
            JSONObject retJson = AwsFpyService.newInstance().getAppJson("account_check", taxNo, param);
            LOGGER.info(String.format("解密前:[%s]信息",retJson));
            CheckTaxAccountResponseDTO checkTaxAccountResponseDTO = JSON.parseObject(retJson.toJSONString(), CheckTaxAccountResponseDTO.class);
            // Each etaxAccount is AES128-ECB decrypted into JSON, and its account field overwrites
            // the ciphertext in place. The first decryption failure aborts the whole response with
            // a key-configuration message.
            for (AllEleTaxAccountDto data : checkTaxAccountResponseDTO.getData()) {
                try {
                    JSONObject jsonObject = JSON.parseObject(AES128.ECBDecrypt(data.getEtaxAccount(), awsConfig.getEncryptKey()));
                    data.setEtaxAccount(jsonObject.getString("account"));
                } catch (Exception e) {
                    LOGGER.info(String.format("解密失败:[%s]", e));
                    return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), ResManager.loadKDString("解密失败，请检查密钥配置", "RpaCheckTaxAccountImpl_0","imc-sim-webapi",new Object[0]));
                }
            }

            // The decrypted list is returned only when errcode is "0000". Any other code returns
            // the response description as the failure message.
            if ("0000".equals(retJson.getString("errcode"))) {
                return ResponseVo.success(SerializationUtils.toJsonString(checkTaxAccountResponseDTO.getData()));
            }
            LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败", taxNo));
            return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), checkTaxAccountResponseDTO.getDescription());

        }catch (Exception e){
            // Unexpected exceptions return their raw message under ACCOUNT_CHECK_FAIL.
            LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败",taxNo),e);
            return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), e.getMessage());
        }

    }

    /**
     * Builds the account list from the stored enterprise account record instead of the remote
     * service.
     */
    private ApiResult checkTaxAccountInTable(String taxNo){

        try {

             QFilter filter = new QFilter("taxno", "=", taxNo);
             // A single record is loaded by taxno with only the listed fields. No match returns
             // ACCOUNT_CHECK_NULL with that enum's own message.
             DynamicObject accountObject = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", String.join(",","account","accounttype","isenable","defaultbusiness","isdefault"), filter.toArray());
             if (accountObject == null){
                 return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_NULL.getCode(), ApiErrCodeEnum.ACCOUNT_CHECK_NULL.getMsg());
             }
             CheckTaxAccountResponseDTO checkTaxAccountResponseDTO = new CheckTaxAccountResponseDTO();
             List<AllEleTaxAccountDto> accountLists = Lists.newArrayListWithCapacity(0);
             // Each entryentity row becomes one DTO. An empty collection produces an empty list
             // and still returns success.
             DynamicObjectCollection dynamicObjectCollection = accountObject.getDynamicObjectCollection("entryentity");
             for (DynamicObject dynamicObject : dynamicObjectCollection) {
                 AllEleTaxAccountDto account = new AllEleTaxAccountDto();
                 account.setDefaultFlag(dynamicObject.getString("isdefault"));
                 // A missing default business value is reported as "0" rather than empty.
                 account.setDefaultType(StringUtils.isEmpty(dynamicObject.getString("defaultbusiness")) ? "0" : dynamicObject.getString("defaultbusiness"));
                 account.setEtaxAccount(dynamicObject.getString("account"));
                 account.setEtaxAccountType(dynamicObject.getString("accounttype"));
                 account.setIsEnable(dynamicObject.getString("isenable"));
                 accountLists.add(account);
             }
             checkTaxAccountResponseDTO.setData(accountLists);
             // The response DTO only wraps the list. The payload has the same JSON-array shape as
             // the remote branch.
             return ResponseVo.success(SerializationUtils.toJsonString(checkTaxAccountResponseDTO.getData()));
        }catch (Exception e){
            LOGGER.error(String.format("税号:[%s]查询电子税局账号信息失败",taxNo),e);
            return ResponseVo.fail(ApiErrCodeEnum.ACCOUNT_CHECK_FAIL.getCode(), e.getMessage());
        }

    }
}
