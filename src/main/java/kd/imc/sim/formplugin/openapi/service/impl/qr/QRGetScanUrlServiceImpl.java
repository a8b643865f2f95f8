/*
 * Serves an open API call that gets a dynamic QR code invoicing link for one order. processer
 * parses the body into a ScanUrlVo and requires a bill number, seller tax number and bill amount.
 * It then finds the scan-invoice setting for that tax number and the caller's business system
 * code, narrowed by qrKey when one is given. Last, it sends a one-element createWeChatUrl message
 * through SendMsg2Imac. The remote response data is returned on success; any other error code
 * becomes a generic failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanUrlVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @description 获取动态二维码开票链接
 */
public class QRGetScanUrlServiceImpl implements OpenApiService {
	private static final Log LOGGER = LogFactory.getLog(QRGetScanUrlServiceImpl.class);
	/**
	 * Validation problems come back as fail results, but a missing scan-invoice setting throws
	 * MsgException instead.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
		}
		ScanUrlVo requestDataVO = null;
		if (StringUtils.isNotEmpty(requestVo.getData())) {
			requestDataVO = JSON.parseObject(requestVo.getData(), ScanUrlVo.class);
		}
		// parseObject can return null, for example for a body that is the JSON literal null; this
		// check turns that into a fail result.
		if (requestDataVO == null) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRSaveBuyerServiceImpl_0", "imc-sim-webapi", new Object[0]));
		}

		LOGGER.info("QRGetScanUrl 入参 " + JSONObject.toJSONString(requestVo));

		//生成扫码链接参数校验
		if (StringUtils.isEmpty(requestDataVO.getBillNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("订单编号不能为空", "QRSaveBuyerServiceImpl_3", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(requestDataVO.getSellerTaxpayerId())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("销方税号不能为空", "QRSaveBuyerServiceImpl_4", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(requestDataVO.getBillAmount())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("订单金额不能为空", "QRSaveBuyerServiceImpl_5", "imc-sim-webapi", new Object[0]));
		}

		// Without a qrKey, the filter can match several settings for the same tax number and
		// system code, and the setting used is whichever single record loadSingle returns.
		QFilter qFilter = new QFilter("eqinfotaxno", "=", requestDataVO.getSellerTaxpayerId());
		qFilter.and("systemcode", "=", requestVo.getBusinessSystemCode());
		if (StringUtils.isNotEmpty(requestDataVO.getQrKey())) {
			qFilter.and("number", "=", requestDataVO.getQrKey());
		}
		// Only the number field is loaded, because it is all that is needed for qrKey and the md5
		// value below.
		DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
		if (qrKeyDO == null) {
			throw new MsgException(String.format(ResManager.loadKDString("税号[%s]还未配置动态二维码配置", "ImacScanService_0", "imc-sim-webapi", new Object[0]), requestDataVO.getSellerTaxpayerId()));
		}
		JSONObject requestJson = new JSONObject();
		requestJson.put("billNo", requestDataVO.getBillNo());
		requestJson.put("accountId", RequestContext.get().getAccountId());
		requestJson.put("tenantId", RequestContext.get().getTenantId());
		requestJson.put("systemCode", requestVo.getBusinessSystemCode());
		requestJson.put("billSource", "5");
		requestJson.put("version", "2");
		requestJson.put("qrKey", qrKeyDO.getString("number"));
		// The md5 value is the hex MD5 of the setting number followed directly by the bill number.
		// For example, number "Q1" and bill "B100" hash the string "Q1B100".
		requestJson.put("md5", MD5.md5Hex(qrKeyDO.getString("number") + requestDataVO.getBillNo()));
		requestJson.put("billTotalAmount", requestDataVO.getBillAmount());
		// reqData takes a list, so the single bill is wrapped in a one-element list.
		ArrayList<JSONObject> requestJsonArray = new ArrayList<>();
		requestJsonArray.add(requestJson);
		MsgRequest request = new MsgRequest();

		// 调用生成扫码链接接口
		request.setIdentifytype("imacSciiFromImc");
		request.setMsgType("createWeChatUrl");
		request.setReqData(requestJsonArray);
		MsgResponse msgResponse = SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService".concat("?access_token="));
		// The error code is compared case-insensitively with the SUCCESS code. On success,
		// respData is parsed and serialized again, so respData that is not a JSON object throws
		// instead of being returned.
		if(ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())){
			return ResponseVo.success(JSON.parseObject(msgResponse.getRespData()).toJSONString());
		}
		// Every non-success code gives the same generic message; the remote error detail is not
		// passed back to the caller.
		return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("获取扫码开票链接失败", "QRSaveBuyerServiceImpl_6", "imc-sim-webapi", new Object[0]));

	}

}
