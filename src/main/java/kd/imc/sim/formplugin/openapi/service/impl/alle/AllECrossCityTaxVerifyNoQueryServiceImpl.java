/*
 * Answers an open-API query for a taxpayer's cross-region tax matter records. processer parses and
 * validates the JSON payload, works out the tax number from the org code when needed, and
 * normalizes the date filters. It then picks one of two back ends using
 * EnterpriseHelper.isLqptChannel: an LqptService request for that channel, otherwise
 * AllEleServiceHelper.doPostList using an electronic account. Both replies are turned into the
 * same JSON shape, a count, a page number and a list of AllECrossCityTaxVerifyNoQueryDTO, wrapped
 * in ResponseVo.success; back-end failures come back through ResponseVo.fail with the remote
 * description.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllECrossCityTaxVerifyNoQueryDTO;
import kd.imc.bdm.common.dto.allele.AllECrossCityTaxVerifyNoQueryVO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.file.util.Handle;
import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.request.base.build.CrossCityTaxVerifyNoBatchQueryRequest;
import kd.imc.bdm.lqpt.model.request.base.build.CrossCityTaxVerifyNoQueryRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.build.CrossCityTaxVerifyNoBatchQueryResponse;
import kd.imc.bdm.lqpt.model.response.base.build.CrossCityTaxVerifyNoQueryResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.dto.allele.AllEleQueryCrossCityTaxVerifyNoDTO;
import kd.imc.sim.common.dto.allele.AllEleQueryCrossCityTaxVerifyNoResponseDTO;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 全电接口-跨区域涉税查询接口
 *
 */
public class AllECrossCityTaxVerifyNoQueryServiceImpl implements OpenApiService {

	protected static final Log LOGGER = LogFactory.getLog(AllECrossCityTaxVerifyNoQueryServiceImpl.class);

	/**
	 * Validation runs in a fixed order, and the first failing check returns an error result. A
	 * date that cannot be parsed is different: checkDateFormat throws MsgException out of this
	 * method instead of returning a fail result.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),ResManager.loadKDString("数据传入为空","AllECrossCityTaxVerifyNoQueryServiceImpl_1","imc-sim-webapi",new Object[0]));
		}
		AllECrossCityTaxVerifyNoQueryVO queryVO = JSON.parseObject(requestVo.getData(),
				AllECrossCityTaxVerifyNoQueryVO.class);
		if (queryVO == null) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","AllECrossCityTaxVerifyNoQueryServiceImpl_1","imc-sim-webapi",new Object[0]));
		}
		// At least one of orgCode and taxNo must be given, because the back end is chosen and
		// called by tax number.
		if (Handle.isEmpty(queryVO.getOrgCode()) && Handle.isEmpty(queryVO.getTaxNo())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("组织编号和企业税号不能同时为空","AllECrossCityTaxVerifyNoQueryServiceImpl_7","imc-sim-webapi",new Object[0]));
		}
		String taxNo = queryVO.getTaxNo();
		// 组织编号和税号同时存在时，校验匹配性
		if (Handle.isNotEmpty(queryVO.getOrgCode())) {
			// When an org code is present, its sale info is the reference: it fills in a missing
			// tax number, or a different supplied one is rejected. The resolved value is kept only
			// in the local taxNo and is not written back to queryVO.
			DynamicObject orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(queryVO.getOrgCode());
			SaleInfo saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
			if (StringUtils.isEmpty(queryVO.getTaxNo())) {
				// 税号为空，从组织获取并补充
				taxNo = saleInfo.getSaleTaxNo();
			} else if (!saleInfo.getSaleTaxNo().equals(queryVO.getTaxNo())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配","AllECrossCityTaxVerifyNoQueryServiceImpl_2","imc-sim-webapi",new Object[0]), queryVO.getOrgCode()));
			}
		}

		Boolean isLqpt = EnterpriseHelper.isLqptChannel(taxNo);
		// The report-issue start and end dates are required unless the channel is LQ and a
		// specific verify number is given. A single-number LQ lookup needs no date range.
		if(!isLqpt || StringUtils.isBlank(queryVO.getCrossCityTaxVerifyNo())) {
			if (StringUtils.isBlank(queryVO.getReportIssueStartDate())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("查询条件报告开具期限起必填","AllECrossCityTaxVerifyNoQueryServiceImpl_3","imc-sim-webapi",new Object[0]));
			}
			if (StringUtils.isBlank(queryVO.getReportIssueEndDate())) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("查询条件报告开具期限止必填","AllECrossCityTaxVerifyNoQueryServiceImpl_4","imc-sim-webapi",new Object[0]));
			}
		}
		// A page size of 0 defaults to 50. For example, 0 becomes 50, 30 is kept, and 80 is
		// rejected by the next check.
		if (queryVO.getPageSize() == 0) {
			queryVO.setPageSize(50);
		}
		if (queryVO.getPageSize() > 50) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("查询条件每页数量最大为50","AllECrossCityTaxVerifyNoQueryServiceImpl_5","imc-sim-webapi",new Object[0]));
		}
		// Dates are normalized only after the required-field checks. Empty values become null, so
		// optional filters go out as absent.
		queryVO.setReportIssueStartDate(checkDateFormat(queryVO.getReportIssueStartDate()));
		queryVO.setReportIssueEndDate(checkDateFormat(queryVO.getReportIssueEndDate()));
		queryVO.setTaxValidityStartDate(checkDateFormat(queryVO.getTaxValidityStartDate()));
		queryVO.setTaxValidityEndDate(checkDateFormat(queryVO.getTaxValidityEndDate()));
		if(isLqpt) {
			return queryCrossCityTaxVerifyNoFromLQ(queryVO,taxNo);
		}
		// On the non-LQ path the call needs an electronic account. If the caller gave none, one is
		// looked up by the resolved tax number.
		if(Handle.isEmpty(queryVO.getAccount())) {
			// 账号为空，按税号获取全电账号
			queryVO.setAccount(AllEleAuthHelper.getEleAccount(taxNo, true));
		}
		return queryCrossCityTaxVerifyNoFromRPA(queryVO,taxNo);
	}

	/**
	 * Sends the query to the electronic service and returns its paged list, or a fail result
	 * carrying the service's description.
	 */
	private ApiResult queryCrossCityTaxVerifyNoFromRPA(AllECrossCityTaxVerifyNoQueryVO queryVO,String taxNo) {
		// A JSON round trip copies every field whose name matches in the DTO. The fields set
		// afterwards hold the values the service expects.
		AllEleQueryCrossCityTaxVerifyNoDTO request = JSON.parseObject(JSONObject.toJSONString(queryVO), AllEleQueryCrossCityTaxVerifyNoDTO.class);
		// 适应全电接口开始结束日期
		request.setStartDate(queryVO.getTaxValidityStartDate());
		request.setEndDate(queryVO.getTaxValidityEndDate());
		request.setRequest_path(AllEleInterfaceTypeEnum.QUERY_CROSSCITY_TAXVERIFYNO_INFO.getRequestPath());
		AllEleResponseListDTO<AllEleQueryCrossCityTaxVerifyNoResponseDTO> response = AllEleServiceHelper.doPostList(taxNo,request,AllEleQueryCrossCityTaxVerifyNoResponseDTO.class);
		if(!response.getSuccess()){
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("跨区域涉税查询失败：%s","AllECrossCityTaxVerifyNoQueryServiceImpl_6","imc-sim-webapi",new Object[0]),response.getDescription()));
		}
		return convertRPAResponse(response);
	}

	/**
	 * Builds a single lookup when a verify number is given and a filtered, paged batch query
	 * otherwise. Both reply shapes are then normalized to the batch form.
	 */
	private ApiResult queryCrossCityTaxVerifyNoFromLQ(AllECrossCityTaxVerifyNoQueryVO queryVO,String taxNo) {
		LqptRequest request;
		if(StringUtils.isNotBlank(queryVO.getCrossCityTaxVerifyNo())) {
			request = new CrossCityTaxVerifyNoQueryRequest();
			// 税号
			request.setNsrsbh(taxNo);
			// 跨区域涉税事项号
			((CrossCityTaxVerifyNoQueryRequest) request).setKqysssxbyglbh(queryVO.getCrossCityTaxVerifyNo());
		}else {
			// In the batch request, filters the caller left empty are passed as given; dates are
			// already null or normalized by processer.
			request = new CrossCityTaxVerifyNoBatchQueryRequest();
			// 税号
			request.setNsrsbh(taxNo);
			// 合同对方纳税人识别号
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setHtdfnsrsbh(queryVO.getConOtherSideTaxNo());
			// 合同对方纳税人名称
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setHtdfnsrmc(queryVO.getConOtherSideTaxName());
			// 跨区域经营行政区划
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setKqyjyxzqh(queryVO.getCrossCityAreaCode());
			// 跨区域涉税事项有效期起
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setKqysssxyxqq(queryVO.getTaxValidityStartDate());
			// 跨区域涉税事项有效期止
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setKqysssxyxqz(queryVO.getTaxValidityEndDate());
			// 报告开具期限起
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setBgkjqxq(queryVO.getReportIssueStartDate());
			// 报告开具期限止
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setBgkjqxz(queryVO.getReportIssueEndDate());
			// 页码
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setPageNumber(queryVO.getPage());
			// 每页数量
			((CrossCityTaxVerifyNoBatchQueryRequest) request).setPageSize(queryVO.getPageSize());
		}
		LqptService service = new LqptService();
		LqptResponse response = service.send(request);
		if(response.success()){
			CrossCityTaxVerifyNoBatchQueryResponse batchData;
			// A single lookup returns one record, so it is wrapped as a one-item batch with total
			// 1 and page 1. That lets convertLQResponse handle both request kinds the same way.
			if(response.getData() instanceof CrossCityTaxVerifyNoQueryResponse) {
				CrossCityTaxVerifyNoQueryResponse data = (CrossCityTaxVerifyNoQueryResponse)response.getData();
				List<CrossCityTaxVerifyNoQueryResponse> kqysssxsjList = new ArrayList<>(1);
				kqysssxsjList.add(data);
				batchData = new CrossCityTaxVerifyNoBatchQueryResponse();
				batchData.setTotal(1);
				batchData.setPageNumber(1);
				batchData.setKqysssxsjList(kqysssxsjList);
			}else {
				batchData = (CrossCityTaxVerifyNoBatchQueryResponse) response.getData();
			}
			return convertLQResponse(batchData);
		}
		return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("跨区域涉税查询失败：%s","AllECrossCityTaxVerifyNoQueryServiceImpl_6","imc-sim-webapi",new Object[0]),response.getDescription()));
	}

	/**
	 * Copies each LQ record's fields one by one into the public DTO and keeps the total and page
	 * number of the batch.
	 */
	private ApiResult convertLQResponse(CrossCityTaxVerifyNoBatchQueryResponse batchData) {
		Map<String, Object> data = new HashMap<>(1);
		data.put("toatl",batchData.getTotal());
		data.put("page",batchData.getPageNumber());
		// The list is sized to the record count, so a single lookup gives a list of exactly one.
		List<AllECrossCityTaxVerifyNoQueryDTO> dtoList = new ArrayList<>(batchData.getKqysssxsjList().size());
		for (CrossCityTaxVerifyNoQueryResponse response :batchData.getKqysssxsjList()) {
			AllECrossCityTaxVerifyNoQueryDTO dto = new AllECrossCityTaxVerifyNoQueryDTO();
			dto.setCrossCityTaxVerifyNo(response.getKqysssxbyglbh());
			dto.setProjectName(response.getGcxmmc());
			dto.setCrossCityAreaCode(response.getKqyjyxzqh());
			dto.setCrossCityStreet(response.getKqyjyxzjd());
			dto.setCrossCityAddress(response.getKqyjydz());
			dto.setTaxValidityStartDate(response.getKqysssxyxqq());
			dto.setTaxValidityEndDate(response.getKqysssxyxqz());
			dtoList.add(dto);
		}
		data.put("list",dtoList);
		return ResponseVo.success(JSON.toJSONString(data));
	}

	/**
	 * Builds the same output shape from the electronic service reply, with its total element count
	 * and page number.
	 */
	private ApiResult convertRPAResponse(AllEleResponseListDTO<AllEleQueryCrossCityTaxVerifyNoResponseDTO> batchData) {
		// When the service reports success but has no data, a success result with a null payload
		// is returned, not an empty list.
		if(null == batchData.getData()){
			return ResponseVo.success(null);
		}
		Map<String, Object> data = new HashMap<>(1);
		data.put("toatl",batchData.getTotalElement());
		data.put("page",batchData.getPageNo());
		List<AllECrossCityTaxVerifyNoQueryDTO> dtoList = new ArrayList<>(batchData.getData().size());
		for (AllEleQueryCrossCityTaxVerifyNoResponseDTO response :batchData.getData()) {
			// Each record is converted by a JSON round trip, so only fields whose names match
			// AllECrossCityTaxVerifyNoQueryDTO carry over.
			AllECrossCityTaxVerifyNoQueryDTO dto = JSON.parseObject(JSONObject.toJSONString(response), AllECrossCityTaxVerifyNoQueryDTO.class);
			dtoList.add(dto);
		}
		data.put("list",dtoList);
		return ResponseVo.success(JSON.toJSONString(data));
	}

	/**
	 * Normalizes one optional date string by parsing it and formatting it again. Null or empty
	 * input gives null, and any parse failure becomes a MsgException with the expected-format
	 * message.
	 */
	private String checkDateFormat(String dateStr){
		if(Handle.isEmpty(dateStr)){
			return null;
		}
		try {
			// Any exception from parsing or formatting is caught below, so a bad date never
			// reaches the back ends.
			Date date = DateUtils.stringToDate(dateStr);
			return DateUtils.format(date);
		} catch (Exception e) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("日期格式错误，正确格式为yyyy-MM-dd","AllECrossCityTaxVerifyNoQueryServiceImpl_8","imc-sim-webapi",new Object[0]));
		}
	}
}
