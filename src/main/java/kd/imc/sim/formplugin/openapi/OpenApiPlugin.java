/*
 * Handles an open API call: it checks the request fields, turns data into plain text, runs the
 * service class registered for the interface code and encodes the service's response back the same
 * way. The business system code picks the coding: codes in NOT_CHECK_BUSINESS_SYSTEM, plus EAS for
 * the callback-config-init interface, use Base64; IGNORE_SYS uses none; any other code needs a row
 * in invsm_app_access_config and uses AES with that row. decryptData rewrites the request's data
 * in place and returns that row, which is kept to encrypt the response, so decoding must happen
 * before the service runs.
 */
package kd.imc.sim.formplugin.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.service.ApiLogService;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.sdk.annotation.SdkDeprecated;

public class OpenApiPlugin implements IBillWebApiPlugin {

	private static final Log LOG = LogFactory.getLog(OpenApiPlugin.class);

	/** 不需要验证系统类别 **/
	public static final String IGNORE_SYS = "IMAC_QR";
	public static final String KINGDEE_CLOUD = "KINGDEECLOUD";
	public static final String KINGDEE_EAS = "EAS";
	public static final String XK = "XKQJ";

	/**
	 * Codes here skip the config lookup; IGNORE_SYS also skips Base64, so its data is passed
	 * through as sent.
	 */
	private static final ImmutableSet<String> NOT_CHECK_BUSINESS_SYSTEM = ImmutableSet.of(
			IGNORE_SYS,
			KINGDEE_CLOUD,
			XK);

	@Override
	@SdkDeprecated
	public ApiResult doCustomService(Map<String, Object> paramsMap) {

		// Guards the JSON round-trip below, which turns the raw map into a RequestVo.
		if (null == paramsMap) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入参数无效，请核对!", "OpenApiPlugin_0", "imc-sim-webapi", new Object[0]));
		}

		// 转换对象
		RequestVo requestVo = JSON.parseObject(JSON.toJSONString(paramsMap), RequestVo.class);

		LOG.info("SimOpenApi请求id:" + requestVo.getRequestId());
		// 入参校验
		ApiResult apiResult = apiCommonCheckValid(requestVo);
		// Validation failures are returned as built by apiCommonCheckValid, before any decoding or
		// logging of the payload.
		if (!apiResult.getSuccess()) {
			return apiResult;
		}
		// 入参日志记录
		if (LOG.isInfoEnabled()) {
			LOG.info("openApi原始传入参数" + JSON.toJSONString(requestVo));
		}
		//业务系统配置信息
		DynamicObject businessSys = null;
		// Example: code EAS with any interface other than EAS_CALLBACK_CONFIG_INIT is not exempt,
		// so it takes the AES branch and must have a config row.
		if (isNotCheckSystem(requestVo)) {
			// 如果是不需要验空的,则就不用解密
			if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
				String businessData;
				try {
					// A decode exception and an empty decoded string both give the same
					// decryption-failed error.
					businessData = Base64Util.decodeToString(requestVo.getData(), "UTF-8");
				} catch (Exception e){
					LOG.error("openApi数据加解密失败", e);
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
				}
				if (StringUtils.isEmpty(businessData)) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
				}
				// The service reads the decoded text from data, so the encoded value is
				// overwritten here.
				requestVo.setData(businessData);

				if (LOG.isInfoEnabled()) {
					LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
				}
			}
		} else {
			try {
				// businessSys stays null on the exempt branch; it is set only here and is needed
				// for AES encryption of the response.
				businessSys = decryptData(requestVo);
			} catch (MsgException e) {
				return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
			}
		}

		// 业务处理
		OpenApiInterfaceCodeEnum apiCode = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
		// An unknown interface code, or an enum entry with an empty implementation class name,
		// falls through to the unsupported-interface error at the end.
		if (null != apiCode && !StringUtils.isEmpty(apiCode.getImpl())) {

			try {
				// The log is created before processing but saved only after the service returns
				// normally; an exception skips saveLog.
				ApiLogService apiLogService = new ApiLogService(requestVo.getInterfaceCode(), "openApi", JSONObject.toJSONString(requestVo));
				@SuppressWarnings("unchecked")
				Class<OpenApiService> clazz = (Class<OpenApiService>) Class.forName(apiCode.getImpl());
				OpenApiService openApiService = clazz.newInstance();
				// 业务处理
				ApiResult result = openApiService.processer(requestVo);
				
				// response captures the service's plain-text data before it is encoded, so the
				// saved log holds unencoded output.
				String response = result.getData() == null ? "" : result.getData().toString();
				if (LOG.isInfoEnabled()) {
					LOG.info("openApi原始返回参数" + SerializationUtils.toJsonString(result));
				}
				// Besides success, results with these four error codes are also encoded, provided
				// their data is not blank; any other failure keeps its data as returned.
				if ((result.getSuccess() 
						|| ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode().equals(result.getErrorCode())
						|| ErrorType.RPA_CONFIRM_STATUS_ERROR.getCode().equals(result.getErrorCode())
						|| ApiErrCodeEnum.BILL_RISK_CONTROL.getCode().equals(result.getErrorCode())
						|| ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL.getCode().equals(result.getErrorCode()))
						&& null != result.getData()
						&& StringUtils.isNotBlank(response)) {
					// 对响应结果进行加密
					// 如果是不需要验空的,则就不用加解密
					if (isNotCheckSystem(requestVo)) {
						if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
							result.setData(Base64Util.encode(response, "UTF-8"));
						}
					} else {
						// Mode 0 encrypts with the stored config, while decryptData uses mode 1 to
						// decrypt.
						result.setData(AesUtil.getData(businessSys, 0, response));
					}
				}
				if (LOG.isInfoEnabled()) {
					LOG.info("openApi加密后返回参数" + SerializationUtils.toJsonString(result));
				}
				// 输出结果日志
				apiLogService.saveLog(StringUtils.isBlank(response) ? result.getMessage() : response);
				return result;
			} catch (Exception e) {
				LOG.error("openApi系统异常", e);
				// A blank error code becomes the generic exception code, and an empty message
				// becomes the localized busy message.
				if (e instanceof MsgException) {
					MsgException e1 = (MsgException) e;
					String errorCode = StringUtils.isBlank(e1.getErrorCode()) ? ErrorType.EXCEPTION.getCode() : e1.getErrorCode();
					return ResponseVo.fail(errorCode, StringUtils.isEmpty(e1.getErrorMsg()) ? ResManager.loadKDString("系统忙，请稍后重试!", "OpenApiPlugin_3", "imc-sim-webapi", new Object[0]) : e1.getErrorMsg());
				} else if (e instanceof JSONException) {
					// JSON parse errors, such as data that does not match the service's expected
					// shape, keep the parser's message inside the localized text.
					String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "OpenApiPlugin_8", "imc-sim-webapi", new Object[0]), e.getMessage());
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
				} else {
					String errorMsg = e.getMessage();
					// Any other exception uses its own message, or the busy message when that is
					// empty.
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isEmpty(errorMsg) ? ResManager.loadKDString("系统忙，请稍后重试!", "OpenApiPlugin_3", "imc-sim-webapi", new Object[0]) : errorMsg);
				}
				
			}
		}
		return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("不支持的接口[%s]", "OpenApiPlugin_2", "imc-sim-webapi", new Object[0]), requestVo.getInterfaceCode()));
	}

	/**
	 * 根据情况解密
	 *
	 * @param requestVo 请求入参
	 * @return 业务系统配置信息
	 */
	private DynamicObject decryptData(RequestVo requestVo) {
		// 校验系统编码是否存在
		DynamicObject businessSys = BusinessDataServiceHelper.loadSingleFromCache("invsm_app_access_config",
				"code,name,encryption_type, aes_pwds, is_valid",
				new QFilter("code", "=", requestVo.getBusinessSystemCode()).toArray());

		// The config row is read from cache by the given code; no row means the code is not
		// registered.
		if (null == businessSys) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("未知业务系统编码%s", "OpenApiPlugin_4", "imc-sim-webapi", new Object[0]), requestVo.getBusinessSystemCode()));
		}
		// A row that exists but fails the validity check returns that check's own code and
		// message.
		CallbackResponseVo response = CallbackHelperUtil.checkBusinessSystemValid(businessSys);
		if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
			throw new MsgException(response.getCode(), response.getMessage());
		}

		// 系统编码存在后对data进行解密，无法解密返回解密失败
		String businessData;
		try {
			// A decrypt exception and an empty result both map to the same decryption-failed
			// error.
			businessData = AesUtil.getData(businessSys, 1, requestVo.getData());
		} catch (Exception e) {
			LOG.error("openApi数据加解密失败", e);
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(businessData)) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
		}
		// This in-place update is what the service later reads as its payload.
		requestVo.setData(businessData);
		return businessSys;
	}

	/**
	 * 是否不需要验证系统类别
	 * 
	 * @param requestVo 请求入参
	 * @return true 表示不需要验证
	 */
	private boolean isNotCheckSystem(RequestVo requestVo) {
		// Exemption depends only on the system code except for the EAS case below.
		if (NOT_CHECK_BUSINESS_SYSTEM.contains(requestVo.getBusinessSystemCode())) {
			return true;
		}
		// EAS is exempt only for this interface; other EAS calls must use AES.
		if (OpenApiInterfaceCodeEnum.EAS_CALLBACK_CONFIG_INIT.getCode().equals(requestVo.getInterfaceCode())
				&& KINGDEE_EAS.equals(requestVo.getBusinessSystemCode())) {
			// EAS回调配置初始化特殊处理
			return true;
		}
		return false;
	}

	/**
	 * 接口通用入参校验
	 *
	 * @param requestVo 请求入参
	 * @return 校验结果
	 */
	protected ApiResult apiCommonCheckValid(RequestVo requestVo) {
		// Checks run in order and stop at the first missing field, so a request lacking several
		// fields reports only interfaceCode first.
		if (null == requestVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入参数无效，请核对!", "OpenApiPlugin_0", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(requestVo.getInterfaceCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数interfaceCode未传入值", "OpenApiPlugin_5", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(requestVo.getBusinessSystemCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数businessSystemCode未传入值", "OpenApiPlugin_6", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(requestVo.getData())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数data未传入值", "OpenApiPlugin_7", "imc-sim-webapi", new Object[0]));
		}
		// The caller reads only the success flag, so the data of this result is an empty string.
		return ResponseVo.success("");
	}
}
