/*
 * Saves buyer (invoice title) data from a scan. The request data is parsed into a BuyerVo and
 * checked with ScanVerifyUtil. Without a qrKey, a new sim_scan_invoice record is created; with a
 * qrKey, the buyer fields are written onto the sim_original_bill found by billNo. A MsgException's
 * message goes back to the caller, while other exceptions are logged and answered with the generic
 * QR system error.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.ScanVerifyUtil;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class QRSaveBuyerServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRSaveBuyerServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Null or blank data falls to the else branch at 342 with the empty-data failure.
        if (null != requestVo && !StringUtils.isBlank(requestVo.getData())) {
            // The raw JSON object is kept alongside the BuyerVo because the opType path copies
            // keys straight from it.
            JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
            LOGGER.info("保存静态二维码字段配置的请求参数:{}",paramObject);
            BuyerVo requestDataVO = null;
            if (StringUtils.isNotEmpty(requestVo.getData())) {
                requestDataVO = JSON.parseObject(requestVo.getData(), BuyerVo.class);
            }
            if(requestDataVO == null){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
            }

            LOGGER.info("QRSaveBuyer 入参 " + JSONObject.toJSONString(requestVo));
            // 入参校验
            VerifyResult result = ScanVerifyUtil.checkBuyerData(requestDataVO);
            if(!result.isSucceed()){
                return ResponseVo.fail(result.getCode(), result.getDesc());
            }

            try {
                if (StringUtils.isEmpty(requestDataVO.getQrKey())) {
                    DynamicObject buyer = BusinessDataServiceHelper.newDynamicObject("sim_scan_invoice");

                    buyer.set("applydate", new Date());
                    // The presence of an opType key, whatever its value, switches from bean
                    // copying to copying raw JSON keys.
                    if (paramObject.containsKey("opType")){
                        Map<String,Object> paramMap =paramObject;
                        // Property names are read once per request from the entity metadata; a
                        // null list makes every property lookup fail.
                        List<String> fieldKeyList= this.dealGetDynamicAllFiledMethod("sim_scan_invoice");
                        for(Map.Entry<String,Object> entryObject : paramMap.entrySet()){
                            String key= entryObject.getKey();
                            Object value = entryObject.getValue();
                            // applydate is skipped so that the server time set above is not
                            // overwritten by the caller.
                            if("opType".equals(key) || "applydate".equals(key)){
                                continue;
                            }
                            boolean flag = this.dealCheckContainsFieldMethod(key, fieldKeyList);
                            if(flag){
                                // A matching key is stored under its lower-cased form, e.g.
                                // "BuyerName" becomes "buyername".
                                buyer.set(key.toLowerCase(), value);
                                continue;
                            }
                            // The aliases are tried only when no entity property matched the key.
                            // Keys that match neither a property nor an alias are ignored.
                            if("customMsg".equalsIgnoreCase(key)){
                                buyer.set("remark", value);
                                continue;
                            }
                            if("mail".equalsIgnoreCase(key)){
                                buyer.set("buyeremail", value);
                                continue;
                            }
                            if("mobileNumber".equalsIgnoreCase(key)){
                                buyer.set("buyerphone", value);
                            }
                        }
                        // The status is set to "0" only on the opType path; the bean-copy path
                        // leaves it as copied.
                        buyer.set("status", "0");
                    } else {
                        DynamicObjectUtil.bean2DynamicObject(requestDataVO, buyer);
                    }
                    ImcSaveServiceHelper.save(buyer);
                } else {
                    // 校验二维码码值中的是否包含了小票码
                    VerifyResult verifyResult = ScanVerifyUtil.checkQrKeyPushTitle(requestDataVO);
                    if(!verifyResult.isSucceed()){
                        return ResponseVo.fail(verifyResult.getCode(), verifyResult.getDesc());
                    }
                    // 回写买方信息
                    DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(requestDataVO.getBillNo());
                    if (originalBill == null){
                        return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), String.format(ResManager.loadKDString("单据编号%s不存在", "QRSaveBuyerServiceImpl_1", "imc-sim-webapi", new Object[0]), requestDataVO.getBillNo()));
                    }
                    originalBill.set("buyername", requestDataVO.getBuyerName());
                    originalBill.set("buyertaxno", requestDataVO.getBuyerTaxNo());
                    // Address and phone are joined without a separator, and null parts become "",
                    // e.g. "Road 1" and null give "Road 1".
                    originalBill.set("buyeraddr", Objects.toString(requestDataVO.getAddress(), "") + Objects.toString(requestDataVO.getInvoicePhone(), ""));
                    originalBill.set("buyerbank", Objects.toString(requestDataVO.getBank(), "") + Objects.toString(requestDataVO.getBankAccount(), ""));
                    originalBill.set("buyerphone", requestDataVO.getMobileNumber());
                    originalBill.set("buyeremail", requestDataVO.getMail());
                    originalBill.set("buyerproperty", requestDataVO.getBuyerProperty());
                    // The existing bill is written with update rather than save, since it was
                    // loaded, not created.
                    ImcSaveServiceHelper.update(originalBill);
                }
            } catch (MsgException msgException) {
                return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), msgException.getErrorMsg());
            } catch (Exception e) {
                // Only the exception message is passed to the logger, and the caller gets the
                // generic QR system error.
                LOGGER.error("QR保存购方信息接口-保存时出现异常", e.getMessage());
                return ResponseVo.fail(ApiErrCodeEnum.QR_SYSTEMERROR.getCode(), ApiErrCodeEnum.QR_SYSTEMERROR.getMsg());
            }
            return ResponseVo.success(ResManager.loadKDString("提交抬头成功", "QRSaveBuyerServiceImpl_2", "imc-sim-webapi", new Object[0]));
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Returns the names of the entity's non-blank properties, or null when no metadata exists for
     * the id.
     */
    private List<String> dealGetDynamicAllFiledMethod(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            List<String> fieldKeyList = new ArrayList<>(mainPros.size());
            for (IDataEntityProperty property : mainPros) {
                String fieldKey = property.getName();
                if (StringUtils.isNotBlank(fieldKey)) {
                    fieldKeyList.add(fieldKey);
                }
            }
            return fieldKeyList;
        }
        return null;
    }

    /**
     * Matches case-insensitively; a null or empty list, or a blank key, gives false.
     */
    private boolean dealCheckContainsFieldMethod(String fieldKey, List<String> fieldKeyList) {
        if (fieldKeyList != null && fieldKeyList.size() > 0) {
            for (String elementKey : fieldKeyList) {
                if (StringUtils.isNotBlank(fieldKey) && fieldKey.equalsIgnoreCase(elementKey)) {
                    return true;
                }
            }
        }
        return false;
    }
}
