/*
 * Takes an open-API request carrying the EAS hold/resume callback configuration and parses its
 * data into an EasCallBackConfigVo. It then passes that object to the remote initConfig service of
 * the imc cloud's invsm app through DispatchServiceHelper. A failure in either step returns a
 * failure ApiResult with the ERROR code, and the localized success message is returned only when
 * both steps succeed.
 */
package kd.imc.sim.formplugin.openapi.service.impl.eas;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.EasCallBackConfigVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * eas搁置/恢复回调配置初始化
 */
public class EasCallBackConfigInitImpl implements OpenApiService {

	private static final Log LOG = LogFactory.getLog(EasCallBackConfigInitImpl.class);

	/**
	 * 处理eas请求过来同步参数
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {

		EasCallBackConfigVo config;

		try {

			config = JSON.parseObject(requestVo.getData(), EasCallBackConfigVo.class);
		} catch (Exception e) {
			LOG.error("传入参数不合法", e);
			// A parse failure returns a fixed localized message, so the parser's own exception
			// text stays in the log and is not sent to the caller.
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入回调鉴权初始化参数不合法", "EasCallBackConfigInitImpl_0", "imc-sim-webapi", new Object[]{}));
		}

		try {

			DispatchServiceHelper.invokeBizService("imc", "invsm", "EasCallBackConfigInitService", "initConfig", new Object[]{config});
		} catch (Exception e) {

			LOG.error("EasCallBackConfigInitImpl初始化eas搁置/恢复回调配置失败", e);
			// Unlike the parse branch, this sends the remote exception's message back to the
			// caller as it is.
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
		}

		return ResponseVo.success(ResManager.loadKDString("eas搁置/恢复回调配置初始化成功", "EasCallBackConfigInitImpl_1", "imc-sim-webapi", new Object[]{}));
	}
}
