/*
 * Validates quick red-reversal (negative invoice) API input and makes sure the original blue
 * invoice exists locally in sim_vatinvoice. checkRedItems runs checkRedItem over the detail lines;
 * it fills in missing line amounts and returns their signed total. downloadBlueInvoice first
 * passes the login check. It then queries the remote full-invoice service, or builds a response
 * from the request itself when a per-seller config value is set. The first returned record is
 * updated into or created in sim_vatinvoice. repeatQuery and mockItems serve only that download
 * path, and createReturnFail and dealCheckInvoiceDetailMethod each build a failure result or
 * message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleQueryFullInvoicesDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.dto.allele.AllEleSearchOptDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceItemDTO;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;

public class ApiRedService {

	private static final Log log = LogFactory.getLog(ApiRedService.class);

	/**
	 * 查询原蓝票
	 */
	public static DynamicObject queryBlueInvoice(String invoiceCode, String invoiceNo) {
		// The code is trimmed to empty so that a null invoice code, as with fully electronic
		// invoices, is matched as an empty string.
		QFilter qFilter = new QFilter("invoicecode", "=", StringUtils.trimToEmpty(invoiceCode));
		qFilter.and("invoiceno", "=", invoiceNo);
		return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
				PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
				qFilter.toArray());
	}

	/**
	 * Builds the failure result returned when a red confirmation bill's status does not allow the
	 * request. The message carries the bill number and the status mapped through
	 * RedConfirmStatusEnum from its description, while the data keeps the raw status.
	 */
	public static ApiResult createReturnFail(DynamicObject redConfirmBill) {
		String redInfoBillNo = redConfirmBill.getString("number");
		String confirmStatus = redConfirmBill.getString("confirmstatus");
		ApiResult failResult = ResponseVo.fail(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(),
				String.format(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getMsg(), redInfoBillNo,
						RedConfirmStatusEnum.getBillCodeByDesc(confirmStatus)));
		JSONObject json = new JSONObject();
		json.put("redInfoBillNo", redInfoBillNo);
		json.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
		json.put("redConfirmBillStatus", confirmStatus);
		log.info("创建失败返回信息：{}", json.toJSONString());
		failResult.setData(json);
		return failResult;
	}

	/**
	 * 校验红冲明细行
	 */
	public static BigDecimal checkRedItems(List<AllEQuickRedRequestItemsDTO> itemsList) {
		// The returned total is signed, because checkRedItem rejects positive amounts; three lines
		// of -100.00 give -300.00.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (int i = 0; i < itemsList.size(); i++) {
			AllEQuickRedRequestItemsDTO redItemDto = itemsList.get(i);
			BigDecimal redAmount = checkRedItem(i, redItemDto);
			totalAmount = totalAmount.add(redAmount);
		}
		return totalAmount;
	}

	/**
	 * Validates one red line, with i the zero-based index shown to users as i + 1. Line amounts
	 * must be negative, and a quantity or tax, when non-zero, must be negative as well. Price is
	 * parsed as given and is not checked for sign.
	 */
	public static BigDecimal checkRedItem(int i, AllEQuickRedRequestItemsDTO redItemDto) {
		BigDecimal redPrice = BigDecimal.ZERO;
		BigDecimal redNum = BigDecimal.ZERO;
		BigDecimal redTax = redItemDto.getTaxAmount();
		if (!StringUtils.isEmpty(redItemDto.getPrice())) {
			redPrice = new BigDecimal(redItemDto.getPrice());
		}
		if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
			redNum = new BigDecimal(redItemDto.getQuantity());
		}

		// A price without a quantity is rejected. A quantity without a price is only allowed when
		// the line refers to an original line through originalSeq.
		if (MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20020.getCode(), String
					.format(ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]),
							i + 1, EInvoiceErrCodeEnum.AllE_RED_20020.getMsg()));
		} else if (MathUtils.isZero(redPrice) && !MathUtils.isZero(redNum)
				&& StringUtils.isEmpty(redItemDto.getOriginalSeq())) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20021.getCode(), String
					.format(ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]),
							i + 1, EInvoiceErrCodeEnum.AllE_RED_20021.getMsg()));
		} else if (StringUtils.isEmpty(redItemDto.getTaxRate())) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20024.getCode(), String
					.format(ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]),
							i + 1, EInvoiceErrCodeEnum.AllE_RED_20024.getMsg()));
		}

		// This runs after the required-field checks so that any derived amount is built from
		// validated quantity and price.
		BigDecimal redAmount = redItemDto.getAmount();
		// 兼容可不传金额的情况，根据其余信息换算
		if (MathUtils.isZero(redAmount) && !MathUtils.isZero(redNum)) {
			redAmount = redNum.multiply(redPrice).setScale(2, RoundingMode.HALF_UP);
			redItemDto.setAmount(redAmount);
		}
		if (!MathUtils.bigDecimalIsNegativeValue(redAmount)) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20034.getCode(), String.format(
					ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]), i + 1,
					EInvoiceErrCodeEnum.AllE_RED_20034.getMsg()));
		} else if (!MathUtils.isZero(redNum) && !MathUtils.bigDecimalIsNegativeValue(redNum)) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20035.getCode(), String.format(
					ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]), i + 1,
					EInvoiceErrCodeEnum.AllE_RED_20035.getMsg()));
		} else if (!MathUtils.isZero(redTax) && !MathUtils.bigDecimalIsNegativeValue(redTax)) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20036.getCode(), String.format(
					ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]), i + 1,
					EInvoiceErrCodeEnum.AllE_RED_20036.getMsg()));
		} else if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
			// For a quantity of -2, a price of 50 and an amount of -100.00, the product -100.00
			// plus |amount| 100.00 gives 0. That passes, because only a gap above
			// InvoiceConstant.DIFF_01 is rejected.
			if (redNum.multiply(redPrice)
					.setScale(2, RoundingMode.HALF_UP).add(redAmount.abs()).abs()
					.compareTo(InvoiceConstant.DIFF_01) > 0) {
				throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20022.getCode(), String.format(
						ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]),
						i + 1, EInvoiceErrCodeEnum.AllE_RED_20022.getMsg()));
			}
		}
		// A final guard so that a line never contributes a zero amount to the total.
		if (MathUtils.isZero(redAmount)) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20032.getCode(),
					String.format(ResManager.loadKDString("第%1$s行明细，%2$s", "ApiRedService_0", "imc-sim-webapi", new Object[0]),
							i + 1, EInvoiceErrCodeEnum.AllE_RED_20032.getMsg()));
		}
		return redAmount;
	}

	/**
	 * Returns the login-check result when that check fails, and null once the blue invoice has
	 * been written locally. Invalid dates, failed queries and empty results are thrown as
	 * MsgException instead of being returned.
	 */
	public static ApiResult downloadBlueInvoice(Long orgId, AllEQuickRedRequestDTO allEQuickRedRequestDTO) {
		// 登录校验
		ApiResult result = ApiAllEHelper.alleLoginCheck(allEQuickRedRequestDTO.getSellerTaxpayerId(), "");
		if (null != result) {
			return result;
		}
		String sellerTaxNo = allEQuickRedRequestDTO.getSellerTaxpayerId();
		String invoiceCode = allEQuickRedRequestDTO.getInvoiceCode();
		String invoiceNo = allEQuickRedRequestDTO.getInvoiceNo();
		String invoiceType = allEQuickRedRequestDTO.getInvoiceType();
		String blueIssueTime = allEQuickRedRequestDTO.getOriginalIssueTime(); // 原蓝票开票日期
		String startTime;
		// The issue date is required because it bounds the remote search window below.
		if (StringUtils.isEmpty(blueIssueTime)) {
			throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager
					.loadKDString("原蓝票开票日期不能为空", "ApiRedService_1", "imc-sim-webapi", new Object[0]));
		}
		try {
			// Only the "yyyy-MM-dd HH:mm:ss" pattern is accepted. Any parse failure is reported as
			// ILLEGAL_PARAM with the expected format.
			Date originalIssueTime = DateUtils.stringToDate(blueIssueTime, "yyyy-MM-dd HH:mm:ss");
			startTime = DateUtils.format(originalIssueTime);
		} catch (Exception e) {
			log.error("时间格式转换异常", e);
			throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”",
					"ApiRedService_2", "imc-sim-webapi", new Object[0]));
		}
		AllEleQueryFullInvoicesDTO request = new AllEleQueryFullInvoicesDTO();
		AllEleSearchOptDTO searchOpt = new AllEleSearchOptDTO();

		// Without an invoice code the number goes into the qdInvoiceNo search field, and with a
		// code the code and number pair is used.
		if (StringUtils.isEmpty(invoiceCode)) {
			searchOpt.setInvoiceCode("");
			searchOpt.setQdInvoiceNo(invoiceNo);
		} else {
			searchOpt.setInvoiceCode(invoiceCode);
			searchOpt.setInvoiceNo(invoiceNo);
		}

		request.setRequest_path(AllEleInterfaceTypeEnum.PAGE_QUERY_FULL_INVOICE_BODY.getRequestPath());
		// Only the first page of up to 10 records is requested, and only data.get(0) is used
		// later.
		searchOpt.setPageNo(1);
		searchOpt.setPageSize(10);

		searchOpt.setDataType(2);

		// 发票类型
		if (InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
			searchOpt.setInvoiceType("26");
		} else if (InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(invoiceType)) {
			searchOpt.setInvoiceType("27");
		}

		// Start and end are the same formatted value, so the search is limited to the original
		// issue date.
		searchOpt.setStartTime(startTime);
		searchOpt.setEndTime(startTime);
		request.setSearchOpt(searchOpt);

		log.info("数电票红冲api queryBlueInvoice request: {}", JSON.toJSONString(request));

		// Any non-blank all_ele_mock_invoice config value for this seller tax number skips the
		// remote service entirely.
		boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", sellerTaxNo));

		AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> response;
		if (isVirtual) {
			response = new AllEleResponseListDTO<>();
			// The record is assembled from request fields. Its totals of 100, 13 and 113 are
			// overwritten below from the computed items.
			String json = "{\n" +
					"\t\t\t\"invoiceSource\": \"\",\n" +
					"\t\t\t\"invoiceRiskLevel\": \"\",\n" +
					"\t\t\t\"invoiceType\": '"+searchOpt.getInvoiceType() + "',\n" +
					"\t\t\t\"invoiceCode\": \"" + StringUtils.trimToEmpty(allEQuickRedRequestDTO.getInvoiceCode()) + "\",\n" +
					"\t\t\t\"etaxInvoiceNo\": \"\",\n" +
					"\t\t\t\"invoiceNo\": \"" + allEQuickRedRequestDTO.getInvoiceNo() + "\",\n" +
					"\t\t\t\"invoiceDate\": \"" + allEQuickRedRequestDTO.getOriginalIssueTime().substring(0, 10) + "\",\n" +
					"\t\t\t\"invoiceStatus\": \"0\",\n" +
					"\t\t\t\"salerTaxNo\": \"" + allEQuickRedRequestDTO.getSellerTaxpayerId() + "\",\n" +
					"\t\t\t\"salerName\": \"" + allEQuickRedRequestDTO.getSellerName() + "\",\n" +
					"\t\t\t\"buyerTaxNo\": \"" + allEQuickRedRequestDTO.getBuyerTaxpayerId() + "\",\n" +
					"\t\t\t\"buyerName\": \"" + allEQuickRedRequestDTO.getBuyerName() + "\",\n" +
					"\t\t\t\"invoiceAmount\": \"100\",\n" +
					"\t\t\t\"totalTaxAmount\": \"13\",\n" +
					"\t\t\t\"totalAmount\": \"113\",\n" +
					"\t\t\t\"checkCode\": \"\",\n" +
					"\t\t\t\"salerAddressPhone\": \"\",\n" +
					"\t\t\t\"salerAccount\": \"\",\n" +
					"\t\t\t\"buyerAddressPhone\": \"\",\n" +
					"\t\t\t\"buyerAccount\": \"\",\n" +
					"\t\t\t\"password\": \"\",\n" +
					"\t\t\t\"remark\": \"\",\n" +
					"\t\t\t\"machineNo\": \"\",\n" +
					"\t\t\t\"drawer\": \"TEST\",\n" +
					"\t\t\t\"payee\": \"\",\n" +
					"\t\t\t\"reviewer\": \"\"\t\t}";

			log.info("数电红冲，mock：" + json);

			AllEleFullInvoiceResponseDTO responseDTO = JSON.parseObject(json, AllEleFullInvoiceResponseDTO.class);

			List<AllEleFullInvoiceItemDTO> items = new ArrayList<>();

			BigDecimal totalAmount = BigDecimal.ZERO;
			BigDecimal totalTaxAmount = BigDecimal.ZERO;

			// With detail lines, the totals are sums of absolute values. A line of -100.00 at 0.13
			// contributes 100 to the amount and 13 to the tax.
			if (allEQuickRedRequestDTO.getInvoiceDetail() != null && !allEQuickRedRequestDTO.getInvoiceDetail().isEmpty()) {
				for (AllEQuickRedRequestItemsDTO redRequestItemsDTO : allEQuickRedRequestDTO.getInvoiceDetail()) {
					mockItems(items, redRequestItemsDTO);
					totalAmount = totalAmount.add(redRequestItemsDTO.getAmount().abs());
					totalTaxAmount = totalTaxAmount.add(redRequestItemsDTO.getTaxAmount().abs());
				}
				if (invoiceNo.startsWith("30")){
					AllEQuickRedRequestItemsDTO redRequestItemsDTO = allEQuickRedRequestDTO.getInvoiceDetail().get(0);
					mockItems(items, redRequestItemsDTO);
					totalAmount = totalAmount.add(redRequestItemsDTO.getAmount().abs());
					totalTaxAmount = totalTaxAmount.add(redRequestItemsDTO.getTaxAmount().abs());
				}
			} else {
				// Without detail lines, one fixed line of 100 plus 13 tax is used, and it matches
				// the totals set next.
				AllEleFullInvoiceItemDTO invoiceItemDTO = new AllEleFullInvoiceItemDTO();
				invoiceItemDTO.setGoodsCode("3010101020102000000");
				invoiceItemDTO.setGoodsName("*运输服务*客运服务费");
				invoiceItemDTO.setUnit("");
				invoiceItemDTO.setNum("");
				invoiceItemDTO.setUnitPrice("");
				invoiceItemDTO.setDetailAmount("100");
				invoiceItemDTO.setTaxRate("0.13");
				invoiceItemDTO.setTaxAmount("13");
				totalAmount = new BigDecimal("100");
				totalTaxAmount = new BigDecimal("13");
				items.add(invoiceItemDTO);
			}

			// stripTrailingZeros turns 113.00 into "113", so the totals are written in the same
			// plain form as the item amounts.
			BigDecimal totalIncludeTaxAmount = totalAmount.add(totalTaxAmount);
			responseDTO.setItems(items);
			responseDTO.setInvoiceAmount(totalAmount.stripTrailingZeros().toPlainString());
			responseDTO.setTotalTaxAmount(totalTaxAmount.stripTrailingZeros().toPlainString());
			responseDTO.setTotalAmount(totalIncludeTaxAmount.stripTrailingZeros().toPlainString());
			ArrayList<AllEleFullInvoiceResponseDTO> objects = new ArrayList<>();
			objects.add(responseDTO);
			response.setDescription("ok");
			// The built response is marked successful so that it passes the same errcode check as
			// a real response.
			response.setErrcode(ErrorType.SUCCESS.getCode());
			response.setData(objects);
		} else {
			response = repeatQuery(invoiceType, sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
		}

		// A non-success errcode and an empty result list raise the same error code, with the
		// service description appended.
		if (!StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode())) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20033.getCode(),
					EInvoiceErrCodeEnum.AllE_RED_20033.getMsg() + ": " + response.getDescription());
		}

		List<AllEleFullInvoiceResponseDTO> data = response.getData();
		if (data.isEmpty()) {
			throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20033.getCode(),
					EInvoiceErrCodeEnum.AllE_RED_20033.getMsg() + ": " + response.getDescription());
		}

		List<DynamicObject> newInvoiceList = new ArrayList<>();
		List<DynamicObject> updateList = new ArrayList<>();
		// The local lookup uses the code and number returned by the service, not the request
		// values, with the code trimmed as in queryBlueInvoice.
		AllEleFullInvoiceResponseDTO responseDTO = data.get(0);
		QFilter filter = new QFilter("invoicecode", "=", StringUtils.trimToEmpty(responseDTO.getInvoiceCode()));
		filter.and("invoiceno", "=", responseDTO.getInvoiceNo());
		DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
				PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
		// An existing invoice only has its status and issue time refreshed; every other stored
		// field is kept.
		if (invoiceObj != null) {
			invoiceObj.set("invoicestatus", InvoiceSyncControl.transInvoiceStatus(responseDTO.getInvoiceStatus()));
			invoiceObj.set("issuetime", DateUtils.handleDate(responseDTO.getInvoiceDate()));
			log.info("更新数电票数据...");
			updateList.add(invoiceObj);
		} else {
			// A new invoice is built from the response and given a generated billno and orderno
			// plus the shown source, org and OFD status values.
			invoiceObj = InvoiceSyncControl.transRpaObj(orgId, responseDTO);
			invoiceObj.set("billno", "300_" + UUID.getBatchNumber() + "_0001");
			invoiceObj.set("orderno", UUID.randomUUID());
			invoiceObj.set("issuesource", "12");
			invoiceObj.set("orgid", orgId);
			invoiceObj.set("ofdstatus", "0");
			newInvoiceList.add(invoiceObj);
		}
		// The issue status is set on both paths before updateBaseInvoiceType. afterCommonBatchSync
		// then handles the new and updated lists, and exactly one of them holds the invoice.
		invoiceObj.set("issuestatus", IssueStatusEnum.ok.getCode());
		IssueInvoiceService.updateBaseInvoiceType(invoiceObj);
		InvoiceSyncControl.afterCommonBatchSync(newInvoiceList, updateList);
		return null;
	}

	/**
	 * The first query uses whatever type downloadBlueInvoice set. Retries happen only while the
	 * service answers with success and an empty list; any error response is returned at once.
	 */
	private static AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> repeatQuery(String invoiceType, String sellerTaxNo, AllEleQueryFullInvoicesDTO request, Class<AllEleFullInvoiceResponseDTO> allEleFullInvoiceResponseDTOClass) {
		log.info("interRepeatQuery");
		AllEleResponseListDTO<AllEleFullInvoiceResponseDTO> response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
		boolean isNeedQuery = StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode()) && response.getData().isEmpty();
		if (!isNeedQuery) {
			return response;
		}
		// For the normal type the alternative type codes "1" and then "3" are tried in turn; for
		// any other type "4" and then "2". The last response is returned whether or not it holds
		// data.
		if (InvoiceType.ALL_E_NORMAL.getLqptCode().equals(invoiceType)) {
			// 普票
			request.getSearchOpt().setInvoiceType("1");
			response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
			isNeedQuery = StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode()) && response.getData().isEmpty();
			if (!isNeedQuery) {
				return response;
			}
			request.getSearchOpt().setInvoiceType("3");
			return AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
		} else {
			// 专票
			request.getSearchOpt().setInvoiceType("4");
			response = AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
			isNeedQuery = StringUtils.equals(response.getErrcode(), ErrorType.SUCCESS.getCode()) && response.getData().isEmpty();
			if (!isNeedQuery) {
				return response;
			}
			request.getSearchOpt().setInvoiceType("2");
			return AllEleServiceHelper.doPostList(sellerTaxNo, request, AllEleFullInvoiceResponseDTO.class);
		}
	}

	/**
	 * Turns one red request line into a positive invoice item and adds it to items. It fills
	 * missing amount and tax on the request DTO itself, and downloadBlueInvoice reads those fields
	 * right after the call.
	 */
	private static void mockItems(List<AllEleFullInvoiceItemDTO> items, AllEQuickRedRequestItemsDTO redRequestItemsDTO) {
		AllEleFullInvoiceItemDTO invoiceItemDTO = new AllEleFullInvoiceItemDTO();
		invoiceItemDTO.setGoodsCode(redRequestItemsDTO.getRevenueCode());
		// The revenue code must resolve to a tax classification record, because its simplename is
		// used to build the goods name.
		DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(redRequestItemsDTO.getRevenueCode());
		if(taxClassCode == null){
			throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(), ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg());
		}
		// The goods name follows the "*category*name" pattern used by the fixed default item, for
		// example "*simplename*goodsName".
		invoiceItemDTO.setGoodsName(String.format("*%1$s*%2$s",taxClassCode.getString("simplename"), redRequestItemsDTO.getGoodsName()));
		invoiceItemDTO.setUnit(redRequestItemsDTO.getUnits());
		// Quantity is stored as an absolute plain string, so "-2.00" becomes "2".
		invoiceItemDTO.setNum(new BigDecimal(redRequestItemsDTO.getQuantity()).abs().stripTrailingZeros().toPlainString());
		invoiceItemDTO.setUnitPrice(redRequestItemsDTO.getPrice());
		BigDecimal redAmount = redRequestItemsDTO.getAmount();
		if (MathUtils.isZero(redAmount)) {
			// Missing amount example: quantity "-2" and price "50" give -100.00, which is stored
			// back so the caller's totals include it.
			redAmount = new BigDecimal(redRequestItemsDTO.getQuantity()).multiply(new BigDecimal(redRequestItemsDTO.getPrice()))
					.setScale(2, RoundingMode.HALF_UP);
			redRequestItemsDTO.setAmount(redAmount);
		}
		invoiceItemDTO.setDetailAmount(redAmount.abs().stripTrailingZeros().toPlainString());
		invoiceItemDTO.setTaxRate(redRequestItemsDTO.getTaxRate());
		BigDecimal taxAmount = redRequestItemsDTO.getTaxAmount();
		if (MathUtils.isZero(taxAmount)) {
			// Missing tax is derived from the signed amount: -100.00 at tax rate "0.13" gives
			// -13.00, and the item then stores "13".
			taxAmount = redAmount.multiply(new BigDecimal(redRequestItemsDTO.getTaxRate())).setScale(2, RoundingMode.HALF_UP);
			redRequestItemsDTO.setTaxAmount(taxAmount);
		}
		invoiceItemDTO.setTaxAmount(taxAmount.abs().stripTrailingZeros().toPlainString());
		items.add(invoiceItemDTO);
	}


	/**
	 * Returns an error message for the first failing line, or null when every line passes or
	 * specialType is not "E07". The order number is logged and put into the message.
	 */
	public static String dealCheckInvoiceDetailMethod(String orderNo, List<AllEQuickRedRequestItemsDTO> invoiceDetail, String specialType){
		if (log.isInfoEnabled()) {
			log.info("dealCheckInvoiceDetailMethod, orderNo:{}, specialType:{}", orderNo, specialType);
		}
		if("E07".equals(specialType) && invoiceDetail != null) {
			for (AllEQuickRedRequestItemsDTO redRequestItemsDTO : invoiceDetail) {
				String units = redRequestItemsDTO.getUnits();
				int lineProperty = redRequestItemsDTO.getLineProperty();
				// Lines whose lineProperty is 0 or 2 must use the unit "辆"; lines with any other
				// lineProperty are not checked.
				if((0 == lineProperty || 2 == lineProperty) && !"辆".equals(units)) {
					return String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆",
							"PartRedService_5", "imc-sim-webapi", new Object[0]), orderNo);
				}
			}
		}
		return null;
	}

}
