/*
 * Turns one JSON-submitted application into a saved and submitted red-letter information form
 * (sim_red_info), or returns the stored form when its serial number already exists. processer
 * parses and screens the request, then calls checkParams. checkParams validates the request and
 * also changes the same object: it defaults the applicant, fills buyer, seller, device, org,
 * detail and total fields, and normalises detail lines. convertBean2DynamicObj depends on those
 * filled fields, so it must run after a successful check. Check failures travel as
 * "message>>>>errorCode" strings, which processer splits into an ApiResult failure.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.redinfo.RedInfoApplyResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.RedInfoBillApplyVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 申请红字信息表
 */
public class RedInfoBillApplyServiceImpl implements OpenApiService {

	/**
	 * Applicant codes accepted by checkParams. A blank applicant is set to the seller code before
	 * this list is consulted, so it never rejects a blank value.
	 */
	private static final String[] applyers = {RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode(), RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode(), RedInfoConstant.ApplicantEnum.SALER.getCode()};

	/**
	 * Percent-notation rates. redInfoDetailcheck checks a rate against this list when the rate
	 * text contains "%".
	 */
	private static final String[] percentTaxRate = {"1%", "1.5%", "3%", "4%", "5%", "6%", "9%", "10%", "11%", "13%", "16%", "17%"};

	/**
	 * Integer-notation rates. These are checked when RegexUtil.isInteger accepts the rate text.
	 */
	private static final String[] intTaxRate = {"1", "1.5", "3", "4", "5", "6", "9", "10", "11", "13", "16", "17"};

	/**
	 * Decimal-notation rates. These are checked when the rate text contains "."; a rate is checked
	 * against every list whose condition it meets.
	 */
	private static final String[] floatTaxRate = {"0.01", "0.015", "0.03", "0.04", "0.05", "0.06", "0.09", "0.10", "0.11", "0.13", "0.16", "0.17"};

	/**
	 * Entry point: it validates, persists, submits and answers with the form's code, serial number
	 * and status fields. Each early return is an ApiResult failure carrying an ApiErrCodeEnum
	 * code.
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		String data = requestVo.getData();
		String businessSystemCode = requestVo.getBusinessSystemCode();
		// The payload must be a JSON array. The caller's business system code is stamped on every
		// element before the size checks, and later stored as systemsource.
		List<RedInfoBillApplyVo> redApplyVoList = JSON.parseArray(data, RedInfoBillApplyVo.class);
		if (redApplyVoList != null) {
			redApplyVoList.forEach(o -> o.setSystemSource(businessSystemCode));
		}
		// 判空
		if (redApplyVoList == null || redApplyVoList.isEmpty()) {
			return ApiResult.fail(ResManager.loadKDString("红字信息表请求参数不合法", "RedInfoBillApplyServiceImpl_0", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}
		// 保证每次只有一条数据
		if (redApplyVoList.size() > 1) {
			return ApiResult.fail(ResManager.loadKDString("每次只能提交一个红字申请表", "RedInfoBillApplyServiceImpl_1", "imc-sim-webapi"), ApiErrCodeEnum.PARAM_OVER_LIMIT.getCode());
		}
		// Exactly one element remains at this point, because both the null/empty case and the
		// more-than-one case returned above.
		RedInfoBillApplyVo redInfoBill = redApplyVoList.get(0);
		if (StringUtils.isBlank(redInfoBill.getSerialNo())) {
			return ApiResult.fail(ResManager.loadKDString("红字信息表申请编号不能为空", "RedInfoBillApplyServiceImpl_2", "imc-sim-webapi"), ApiErrCodeEnum.NON_APPLY_SERIAL_NO.getCode());
		}
		//通过申请编码去查数据，查到了就直接返回，没查到就继续下面的初始化数据
		QFilter qFilter = new QFilter("billno", "=", redInfoBill.getSerialNo());
		// Looks up an existing form whose billno equals the serial number. If one is found, its
		// current state is returned without validating or saving again, so repeating a serial
		// number only reports the stored form.
		DynamicObject redInfoExist = BusinessDataServiceHelper.loadSingle("sim_red_info",
				String.join(",", "infocode", "infoserialno",
						"infostatus", "statusdescribe"), qFilter.toArray());
		if (redInfoExist != null) {
			RedInfoApplyResponseDTO response = DynamicObjectUtil.dynamicObject2Bean(RedInfoApplyResponseDTO.class, redInfoExist);
			return ResponseVo.success(SerializationUtils.toJsonString(response));
		}

		// 参数是否合法
		String checkMsg = this.checkParams(redInfoBill);
		// 如果不为空有校验失败的提示
		if (StringUtils.isNotBlank(checkMsg)) {
			// checkParams messages end with ">>>>" followed by an error code. For example,
			// "X>>>>CODE" splits into ["X","CODE"] and is sent with CODE. Any other shape is sent
			// whole under UNKNOWN_ERR.
			String[] checkMsgs = checkMsg.split(">>>>");
			if (checkMsgs.length == 2) {
				return ApiResult.fail(checkMsgs[0], checkMsgs[1]);
			}
			return ApiResult.fail(checkMsg, ApiErrCodeEnum.UNKNOWN_ERR.getCode());
		}
		// 把数据保存到动态类型对象中
		List<DynamicObject> dynamicObjects = convertBean2DynamicObj(redApplyVoList);
		// The save comes before the submit, because the submit operation is addressed by the
		// primary keys that the save assigns.
		ImcSaveServiceHelper.save(dynamicObjects);

		// A failed submit is turned into a KDBizException and answered below with its message
		// only, without an error code. The record saved above is not removed by this method.
		try {
			// 执行提交
			OperationResult operationResult = OperationServiceHelper.executeOperate("btn_submit",
					"sim_red_info",
					dynamicObjects.stream().map(DataEntityBase::getPkValue).toArray(), OperateOption.create());
			// OperationConstant.getErrorMsg builds the exception text from the operation result.
			if (!operationResult.isSuccess()) {
				throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
			}
			// 查询这条数据
			DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(dynamicObjects.get(0).getPkValue(),
					"sim_red_info", String.join(",", "infocode",
							"infoserialno", "infostatus", "statusdescribe"));
			// Reloads by primary key, so the response reflects the record as it stands after
			// submission rather than the in-memory object.
			RedInfoApplyResponseDTO response = DynamicObjectUtil.dynamicObject2Bean(RedInfoApplyResponseDTO.class, redInfo);
			return ResponseVo.success(SerializationUtils.toJsonString(response));
		} catch (KDBizException e) {
			return ApiResult.fail(e.getMessage());
		}
	}

	/***
	 * 把表单中的实体类转换成动态实体
	 * @param redApplyVoList 实体类
	 * @return  动态实体类
	 */
	public static List<DynamicObject> convertBean2DynamicObj(List<RedInfoBillApplyVo> redApplyVoList) {
		// An empty list yields an empty list. A null list is not accepted, because isEmpty is
		// called on it.
		if (redApplyVoList.isEmpty()) {
			return new ArrayList<>();
		}
		List<DynamicObject> dynamicObjects = new ArrayList<>(redApplyVoList.size());
		Date originalInvoiceDate;
		// One formatter serves every element in this call. It is created per call, so it is not
		// shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (RedInfoBillApplyVo applyVo : redApplyVoList) {
			// Reset for each element so a previous element's date cannot carry over. A date that
			// fails to parse is swallowed and stored as null; for seller and buyer-not-deducted
			// applicants, checkParams has already required a ten-character date that
			// LocalDate.parse accepts.
			originalInvoiceDate = null;
			try {
				if (StringUtils.isNotBlank(applyVo.getOriginalInvoiceDate())) {
					originalInvoiceDate = sdf.parse(applyVo.getOriginalInvoiceDate());
				}
			} catch (Exception ignored) {
			}
			// 声明动态实体对象
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
			dynamicObject.set("billno", applyVo.getSerialNo());
			dynamicObject.set("applytaxno", applyVo.getApplyTaxpayerId());
			dynamicObject.set("applicant", applyVo.getApplyExplain());
			dynamicObject.set("originalinvoicecode", applyVo.getOriginalInvoiceCode());
			dynamicObject.set("originalinvoiceno", applyVo.getOriginalInvoiceNumber());
			dynamicObject.set("originalissuetime", originalInvoiceDate);
			dynamicObject.set("buyername", applyVo.getBuyerName());
			// Tax numbers are stored upper-cased. checkParams has already removed spaces from the
			// buyer number and replaced a null buyer number with "".
			dynamicObject.set("buyertaxno", applyVo.getBuyerTaxpayerId().toUpperCase());
			dynamicObject.set("buyerbank", applyVo.getBuyerBankAndAccount());
			dynamicObject.set("buyeraddr", applyVo.getBuyerAddressAndTel());
			dynamicObject.set("salername", applyVo.getSellerName());
			dynamicObject.set("salertaxno", applyVo.getSellerTaxpayerId().toUpperCase());
			dynamicObject.set("salerbank", applyVo.getSellerBankAndAccount());
			dynamicObject.set("saleraddr", applyVo.getSellerAddressAndTel());
			// orgId is the value that checkParams copied from ApiVerifyUtil.checkAndFillOrgCode.
			// Without that step it is not set here, and parsing would fail.
			dynamicObject.set("org", Long.parseLong(applyVo.getOrgId()));
			dynamicObject.set("createtime", new Date());
			dynamicObject.set("infosource", "4");
			// The serial number is generated from the device number. checkParams either filled
			// this number or verified it against the applicant's tax number.
			dynamicObject.set("infoserialno", RedInfoHelper.generateRedInfoSerialNo(applyVo.getDeviceNo()));
			// Every converted record gets a fresh order number from UUID.next().
			dynamicObject.set("orderno", UUID.next());
			//"创建人"预置字段给值
			dynamicObject.set("creater", RequestContext.get().getUserId());
			dynamicObject.set("invoicetype", applyVo.getInvoiceType());
			dynamicObject.set("status", "1");
			dynamicObject.set("infodate", new Date());
			// 取列表第一条记录的税率赋值
			dynamicObject.set("maintaxrate", applyVo.getRedInfoBillDetail().get(0).getTaxRate());
			dynamicObject.set("hsbz", applyVo.getIncludeTaxFlag());
			// These totals come from checkParams: invoiceamount is the sum of line amounts,
			// totaltax is the sum of line taxes, and totalamount is the two added together. For
			// include-tax requests, the line amounts were already reduced to tax-exclusive values.
			dynamicObject.set("totalamount", applyVo.getTotalamount());
			dynamicObject.set("totaltax", applyVo.getTotaltax());
			dynamicObject.set("jqbh", applyVo.getDeviceNo());
			dynamicObject.set("invoiceamount", applyVo.getInvoiceAmount());
			dynamicObject.set("originaldeduction", 0);
			dynamicObject.set("billstatus", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
			dynamicObject.set("systemsource", applyVo.getSystemSource());
			// 根据纳税人识别号查 组织信息
			Long taxOrgId = RedInfoHelper.getTaxOrgId(applyVo.getSellerTaxpayerId().toUpperCase());
			dynamicObject.set("taxorg", taxOrgId);
			// 明细
			DynamicObjectCollection itemObjCollection = dynamicObject.getDynamicObjectCollection("items");
			List<InvoiceDetailVo> redInfoDetailList = applyVo.getRedInfoBillDetail();
			// Adds one items row per detail line. Each row copies the header's include-tax flag
			// alongside the line values that redInfoDetailcheck normalised.
			if (!redInfoDetailList.isEmpty()) {
				for (InvoiceDetailVo detail : redInfoDetailList) {
					DynamicObject itemsObj = itemObjCollection.addNew();
					itemsObj.set("taxflag", applyVo.getIncludeTaxFlag());
					itemsObj.set("goodsname", detail.getGoodsName());
					itemsObj.set("specification", detail.getSpecification());
					itemsObj.set("unit", detail.getUnits());
					itemsObj.set("num", detail.getQuantity());
					itemsObj.set("unitprice", detail.getPrice());
					itemsObj.set("amount", detail.getAmount());
					itemsObj.set("taxrate", detail.getTaxRate());
					itemsObj.set("tax", detail.getTaxAmount());
					itemsObj.set("goodscode", detail.getRevenueCode());
					itemsObj.set("taxpremark", detail.getPrivilegeFlag());
					itemsObj.set("zzstsgl", detail.getPrivilegeContent());
					itemsObj.set("rowtype", detail.getLineProperty());
					itemsObj.set("taxunitprice", detail.getIncludeTaxPrice());
					itemsObj.set("taxamount", detail.getIncludeTaxAmount());
				}
			}
			dynamicObjects.add(dynamicObject);
		}
		return dynamicObjects;
	}


	private String checkParams(RedInfoBillApplyVo redInfoBill) {
		// 申请方纳税人识别号
		String applyTaxNo = redInfoBill.getApplyTaxpayerId();
		if (StringUtils.isBlank(applyTaxNo)) {
			return String.format(ResManager.loadKDString("红字信息表申请方纳税人识别号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_3", "imc-sim-webapi"), ApiErrCodeEnum.NON_APPLYER_TAX_NO.getCode());
		}
		// 申请方默认设置为销方
		String applyer = redInfoBill.getApplyExplain();
		// A blank applicant becomes the seller code, so later code can call
		// getApplyExplain().equals without a null check.
		if (StringUtils.isBlank(applyer)) {
			redInfoBill.setApplyExplain(RedInfoConstant.ApplicantEnum.SALER.getCode());
			applyer = redInfoBill.getApplyExplain();
		}
		if (!Arrays.asList(applyers).contains(applyer)) {
			return String.format(ResManager.loadKDString("红字信息表申请方不合法>>>>%s", "RedInfoBillApplyServiceImpl_4", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}

		// This stays zero unless the seller branch finds the original invoice. It is compared only
		// for seller applicants, so buyer applicants have no red-able amount limit.
		BigDecimal remainRedAmount = BigDecimal.ZERO;
		// Buyer-not-deducted and seller applications must name the original invoice by number,
		// code and date. Buyer-deducted applications skip these checks entirely.
		if (RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)
				|| RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applyer)) {
			// 校验原发票信息
			String invNum = redInfoBill.getOriginalInvoiceNumber();
			String invCode = redInfoBill.getOriginalInvoiceCode();
			String originalInvoiceDate = redInfoBill.getOriginalInvoiceDate();
			if (StringUtils.isBlank(invNum) || StringUtils.isBlank(invCode) ) {
				return String.format(ResManager.loadKDString("申请方为购方申请--未抵扣或销方申请，原发票号码、代码必填>>>>%s", "RedInfoBillApplyServiceImpl_5", "imc-sim-webapi"), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
			}

			if (StringUtils.isBlank(originalInvoiceDate)) {
				return String.format(ResManager.loadKDString("申请方为购方申请--未抵扣或销方申请，原发票日期必填>>>>%s", "RedInfoBillApplyServiceImpl_6", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
			}
			// The length test only screens the value. A ten-character string that LocalDate.parse
			// cannot read throws DateTimeParseException, which neither this method nor processer
			// catches.
			if (originalInvoiceDate.length() != 10) {
				return String.format(ResManager.loadKDString("红字信息表申原发票日期不合法>>>>%s", "RedInfoBillApplyServiceImpl_7", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
			}
			if (LocalDate.parse(originalInvoiceDate).isAfter(LocalDate.now())) {
				return String.format(ResManager.loadKDString("红字信息表申请原发票日期不能大于今天>>>>%s", "RedInfoBillApplyServiceImpl_8", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
			}

			if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applyer)) {
				// Only an invoice with invoicestatus "0" matching both code and number counts.
				// That invoice supplies the remaining red-able amount and the issue time.
				QFilter numCodeFilter = new QFilter("invoicecode", "=", invCode).and("invoiceno", "=", invNum)
						.and("invoicestatus", "=", "0");
				DynamicObject issueObj = QueryServiceHelper.queryOne("sim_vatinvoice", String.join(",", "remainredamount", "issuetime"), numCodeFilter.toArray());
				if (null == issueObj) {
					return String.format(ResManager.loadKDString("原发票代码号码未查询到可申请的红字发票记录>>>>%s", "RedInfoBillApplyServiceImpl_9", "imc-sim-webapi"), ApiErrCodeEnum.NOT_FIND_BY_NUM_CODE.getCode());
				}
				remainRedAmount = issueObj.getBigDecimal("remainredamount");
				// Compares the first ten characters of the stored issue time text with the request
				// date. A blank issue time gives null, which never equals the non-blank request
				// date, so the request is rejected.
				String issueTime = StringUtils.isNotBlank(issueObj.getString("issuetime")) ? issueObj.getString("issuetime").substring(0, 10) : null;
				if (!originalInvoiceDate.equals(issueTime)) {
					return String.format(ResManager.loadKDString("原发票日期与原蓝字发票日期不匹配,原蓝票日期是:%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_10", "imc-sim-webapi"), issueTime, ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
				}
			}
		}
		// The flag must be 0 or 1. Later it is unboxed into redInfoDetailcheck's int parameter, so
		// the null check here also prevents a NullPointerException.
		Integer taxFlag = redInfoBill.getIncludeTaxFlag();
		if (null == taxFlag) {
			return String.format(ResManager.loadKDString("红字信息表申请记录含税标识不能为空>>>>%s", "RedInfoBillApplyServiceImpl_11", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}
		if (taxFlag != 1 && taxFlag != 0) {
			return String.format(ResManager.loadKDString("红字信息表申请记录含税标识不合法>>>>%s", "RedInfoBillApplyServiceImpl_12", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}
		//去掉纳税人识别号中间的空格
		redInfoBill.setBuyerTaxpayerId(null == redInfoBill.getBuyerTaxpayerId() ? "" : redInfoBill.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
		//验证买方参数
		String buyerCheckMsg = checkBuyerParams(redInfoBill, applyer);
		// Buyer checks run before seller checks. Each may first overwrite fields from stored
		// records and then validate the resulting values.
		if (StringUtils.isNotBlank(buyerCheckMsg)) {
			return buyerCheckMsg;
		}
		// 验证卖方参数
		String sellerCheckMsg = checkSellerParams(redInfoBill, applyer);
		if (StringUtils.isNotBlank(sellerCheckMsg)) {
			return sellerCheckMsg;
		}
		// 开票类型
		String invType = null == redInfoBill.getInvoiceType() ? "" : redInfoBill.getInvoiceType();
		// A null type is treated as "". Only the paper and electronic special-invoice type codes
		// are accepted.
		if (!invType.equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())
                && !invType.equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode())) {
			return String.format(ResManager.loadKDString("红字信息表申请记录发票类型不合法>>>>%s", "RedInfoBillApplyServiceImpl_13", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}
		// When no device is given, one is derived from the original invoice or from the org's
		// bound devices, and an empty result fails. When a device is given, it must pass
		// BaseCheckService.checkDevNo for the applicant tax number.
		if (StringUtils.isBlank(redInfoBill.getDeviceNo())) {
			// 给申请单补全设备编号
			String deviceNo = deviceNoAutoFill(redInfoBill.getOriginalInvoiceCode(), redInfoBill.getOriginalInvoiceNumber(), redInfoBill.getApplyTaxpayerId(), redInfoBill.getInvoiceType());
			if (StringUtils.isBlank(deviceNo)) {
				return String.format(ResManager.loadKDString("红字信息表申请记录未维护设备信息>>>>%s", "RedInfoBillApplyServiceImpl_14", "imc-sim-webapi"), ApiErrCodeEnum.NON_DEVICE.getCode());
			}
			redInfoBill.setDeviceNo(deviceNo);
		} else {
			VerifyResult verifyResult = BaseCheckService.checkDevNo(redInfoBill.getDeviceNo(), redInfoBill.getApplyTaxpayerId());
			if (!verifyResult.isSucceed()) {
				return String.format(ResManager.loadKDString("红字信息表申请记录%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_15", "imc-sim-webapi"), verifyResult.getDesc(), verifyResult.getCode());
			}
		}
		String orgCode = redInfoBill.getOrgCode();
		// The returned map holds either checkMsg, which ends the check, or orgId. orgId feeds both
		// the detail check's settings and goods lookups and the org field set during conversion.
		Map<String, String> rMap = ApiVerifyUtil.checkAndFillOrgCode(redInfoBill.getApplyTaxpayerId(), orgCode, redInfoBill.getDeviceNo());
		String orgCodeCheckMsg = rMap.get("checkMsg");
		if (StringUtils.isNotBlank(orgCodeCheckMsg)) {
			return String.format(ResManager.loadKDString("红字信息表申请记录%1$s>>>>%2$s", "RedInfoBillApplyServiceImpl_15", "imc-sim-webapi"), orgCodeCheckMsg, ApiErrCodeEnum.ILLEGAL_PARAM.getCode());
		}
		redInfoBill.setOrgId(rMap.get("orgId"));

		//验证明细
		List<InvoiceDetailVo> redInfoDetailList = redInfoBill.getRedInfoBillDetail();
		// The detail check also rewrites lines: names, rates, taxes, prices, quantities and
		// amounts. The totals below must therefore be taken after it.
		String detailCheckMsg = redInfoDetailcheck(redInfoDetailList, redInfoBill.getIncludeTaxFlag(), redInfoBill.getOrgId());
		if (StringUtils.isNotBlank(detailCheckMsg)) {
			return detailCheckMsg;
		}
		BigDecimal redInfoTaxAmount = BigDecimal.ZERO;
		BigDecimal redInfoAmount = BigDecimal.ZERO;
		List<InvoiceDetailVo> redInfoBillDetail = redInfoBill.getRedInfoBillDetail();
		// Sums are rounded to two places after each addition. For example, lines of -100.00 and
		// -50.50 give an amount total of -150.50. For include-tax requests, these are the
		// tax-exclusive amounts left by calcTaxAmountData.
		for (InvoiceDetailVo invoiceDetailVo : redInfoBillDetail) {
			redInfoTaxAmount = redInfoTaxAmount.add(invoiceDetailVo.getTaxAmount()).setScale(2, RoundingMode.HALF_UP);
			redInfoAmount = redInfoAmount.add(invoiceDetailVo.getAmount()).setScale(2, RoundingMode.HALF_UP);
		}
		// For sellers, the absolute amount total must not exceed the original invoice's remainder.
		// For example, a remainder of 100 against a total of -150.50 compares 100 with 150.50 and
		// fails.
		if (applyer.equals(RedInfoConstant.ApplicantEnum.SALER.getCode()) && remainRedAmount.compareTo(redInfoAmount.abs()) < 0) {
			return String.format(ResManager.loadKDString("红字信息表申请记录红冲金额不能大于原发票可红冲金额>>>>%s", "RedInfoBillApplyServiceImpl_16", "imc-sim-webapi"), ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode());
		}


		// 计算金额 不需要校验 直接赋值
		redInfoBill.setTotaltax(redInfoTaxAmount.toPlainString());
		redInfoBill.setInvoiceAmount(redInfoAmount.toPlainString());
		// Total is amount plus tax. For example, -150.50 and -19.57 give -170.07.
		redInfoBill.setTotalamount(redInfoAmount.add(redInfoTaxAmount).toPlainString());
		// The disabled-device check runs last, on the device number that was filled or verified
		// above.
		if (EquipmentHelper.isDisableJQBH(redInfoBill.getApplyTaxpayerId(), redInfoBill.getDeviceNo())) {
			return String.format(ResManager.loadKDString("红字信息表申请记录设备被禁用>>>>%s", "RedInfoBillApplyServiceImpl_17", "imc-sim-webapi"), ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode());
		}
		return "";
	}

	/**
	 * 验证买方参数
	 *
	 * @param vo     请求信息
	 * @param applyer 申请方
	 * @return 校验结果
	 */
	private String checkBuyerParams(RedInfoBillApplyVo vo, String applyer) {
		// 买方自开的红字,买方纳税人识别号就是申请方纳税人识别号
		if (vo.getApplyExplain().equals(RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode()) || vo.getApplyExplain().equals(RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode())) {
			// For both buyer applicant kinds, the buyer is the applicant. When an enterprise
			// record matches the applicant tax number, it overwrites the buyer name and number,
			// and the invoice setting for that number, if present, overwrites bank and address.
			// With no match, the request's own buyer fields stay.
			String buyerTaxNo = vo.getApplyTaxpayerId();

			//根据申请方纳税人识别号补全买方信息
			QFilter qFilter = new QFilter("number", "=", buyerTaxNo);
			DynamicObject buyerObj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", String.join(",", "name", "number"), qFilter.toArray());
			if (null != buyerObj) {
				vo.setBuyerName(buyerObj.getString("name"));
				vo.setBuyerTaxpayerId(buyerObj.getString("number"));
				QFilter invSettingFilter = new QFilter("taxno", "=", buyerTaxNo);
				DynamicObject settingObj = QueryServiceHelper.queryOne("sim_invoice_setting", PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_setting"), invSettingFilter.toArray());
				if (settingObj != null) {
					vo.setBuyerBankAndAccount(settingObj.getString("openuserbank"));
					vo.setBuyerAddressAndTel(settingObj.getString("invoiceaddr"));
				}
			}
		}
		// Only seller applicants must supply buyer name, tax number, bank account and address. For
		// the two buyer kinds these may be blank.
		if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applyer)) {
			if (StringUtils.isBlank(vo.getBuyerName())) {
				return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方企业名称不能为空>>>>%s", "RedInfoBillApplyServiceImpl_18", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			} else if (GBKUtils.getGBKLength(vo.getBuyerName()) > 100) {
				return String.format(ResManager.loadKDString("红字信息表申请记录购方企业名称不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_19", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			}
			if (StringUtils.isBlank(vo.getBuyerTaxpayerId())) {
				return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方纳税人识别号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_20", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			} else if (!RegexUtil.isNsrsbh(vo.getBuyerTaxpayerId(), true)) {
				return String.format(ResManager.loadKDString("红字信息表申请方为销方申请,购方纳税人识别号不合法>>>>%s", "RedInfoBillApplyServiceImpl_21", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			}

			if (StringUtils.isBlank(vo.getBuyerBankAndAccount())) {
				return String.format(ResManager.loadKDString("红字信息表申请记录为销方申请,购方银行账号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_22", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			}
		}
		// The 100-unit limits, measured by GBKUtils.getGBKLength, apply to every applicant kind,
		// including values copied from settings.
		if (GBKUtils.getGBKLength(vo.getBuyerBankAndAccount()) > 100) {
			return String.format(ResManager.loadKDString("红字信息表申请记录购方开户行和账号总长度不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_23", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_BUYER_INFO.getCode());
		}

		if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(applyer)) {
			if (StringUtils.isBlank(vo.getBuyerAddressAndTel())) {
				return String.format(ResManager.loadKDString("红字信息表申请记录为销方申请,购方地址电话不能为空>>>>%s", "RedInfoBillApplyServiceImpl_24", "imc-sim-webapi"), ApiErrCodeEnum.NON_BUYER_INFO.getCode());
			}
		}
		if (GBKUtils.getGBKLength(vo.getBuyerAddressAndTel()) > 100) {
			return String.format(ResManager.loadKDString("红字信息表申请记录购方地址电话总长度不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_25", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_BUYER_INFO.getCode());
		}
		return "";
	}

	/**
	 * 验证卖方参数
	 *
	 * @param vo     请求信息
	 * @param applyer 申请方
	 * @return 校验结果
	 */
	private String checkSellerParams(RedInfoBillApplyVo vo, String applyer) {
		//申请方为销方，依据申请方纳税人识别号补全卖方信息
		if (vo.getApplyExplain().equals(RedInfoConstant.ApplicantEnum.SALER.getCode())) {
			// For sellers, an invoice setting for the applicant tax number is mandatory. Only
			// blank seller fields are filled from it, so request values win. A blank seller name
			// comes from the enterprise record with that number.
			String sellerTaxNo = vo.getApplyTaxpayerId();
			QFilter filter = new QFilter("taxno", "=", sellerTaxNo);
			String selectFields = PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_setting", true);
			DynamicObject sellerObj = QueryServiceHelper.queryOne("sim_invoice_setting", selectFields, filter.toArray());
			if (null == sellerObj) {
				return String.format(ResManager.loadKDString("销方税号【%1$s】未维护开票信息>>>>%2$s", "RedInfoBillApplyServiceImpl_26", "imc-sim-webapi"), sellerTaxNo, ApiErrCodeEnum.NON_INVOICE_SETTING_INFO.getCode());
			}
			if (StringUtils.isBlank(vo.getSellerTaxpayerId())) {
				vo.setSellerTaxpayerId(sellerObj.getString("taxno"));
			}
			if (StringUtils.isBlank(vo.getSellerBankAndAccount())) {
				vo.setSellerBankAndAccount(sellerObj.getString("openuserbank"));
			}
			if (StringUtils.isBlank(vo.getSellerAddressAndTel())) {
				vo.setSellerAddressAndTel(sellerObj.getString("invoiceaddr"));
			}
			if (StringUtils.isBlank(vo.getSellerName())) {
				QFilter qFilter = new QFilter("number", "=", sellerTaxNo);
				DynamicObject epInfoObj = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "name", qFilter.toArray());
				vo.setSellerName(epInfoObj.getString("name"));
			}
		}
		String sellerName = vo.getSellerName();
		// Buyer applicants must supply every seller field themselves; nothing is looked up for
		// them.
		if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer)
				|| RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)) {
			if (StringUtils.isBlank(sellerName)) {
				return String.format(ResManager.loadKDString("红字信息表申请记录申请方为购方申请,销方企业名称不能为空>>>>%s", "RedInfoBillApplyServiceImpl_27", "imc-sim-webapi"), ApiErrCodeEnum.NON_SELLER_INFO.getCode());
			}
		}

		if (StringUtils.isNotBlank(sellerName) && GBKUtils.getGBKLength(sellerName) > 100) {
			return String.format(ResManager.loadKDString("红字信息表申请记录销方名称不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_28", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode());
		}

		String sellerTaxNo = vo.getSellerTaxpayerId();
		if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer)
				|| RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)) {
			if (StringUtils.isBlank(sellerTaxNo)) {
				return String.format(ResManager.loadKDString("红字信息表申请方为购方,销方税号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_29", "imc-sim-webapi"), ApiErrCodeEnum.NON_SELLER_INFO.getCode());
			}
		}

		// The tax-number format is checked for every applicant kind, including numbers copied from
		// the invoice setting.
		if (!RegexUtil.isNsrsbh(sellerTaxNo)) {
			return String.format(ResManager.loadKDString("红字信息表申请记录销方税号不合法>>>>%s", "RedInfoBillApplyServiceImpl_30", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode());
		}

		String sellerBankInfo = vo.getSellerBankAndAccount();
		if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer)
				|| RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)) {
			if (StringUtils.isBlank(sellerBankInfo)) {
				return String.format(ResManager.loadKDString("红字信息表申请方为购方,销方银行账号不能为空>>>>%s", "RedInfoBillApplyServiceImpl_31", "imc-sim-webapi"), ApiErrCodeEnum.NON_SELLER_INFO.getCode());
			}
		}

		if (GBKUtils.getGBKLength(sellerBankInfo) > 100) {
			return String.format(ResManager.loadKDString("红字信息表销方银行账号不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_32", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode());
		}

		String sellerAddrTel = vo.getSellerAddressAndTel();
		if (RedInfoConstant.ApplicantEnum.BUYERDEDUCTED.getCode().equals(applyer)
				|| RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode().equals(applyer)) {
			if (StringUtils.isBlank(sellerAddrTel)) {
				return String.format(ResManager.loadKDString("红字信息表申请方为购方,销方地址电话不能为空>>>>%s", "RedInfoBillApplyServiceImpl_33", "imc-sim-webapi"), ApiErrCodeEnum.NON_SELLER_INFO.getCode());
			}
		}
		if (GBKUtils.getGBKLength(sellerAddrTel) > 100) {
			return String.format(ResManager.loadKDString("红字信息表销方地址电话不能超过100字符>>>>%s", "RedInfoBillApplyServiceImpl_34", "imc-sim-webapi"), ApiErrCodeEnum.ILLEGAL_SELlER_INFO.getCode());
		}
		return "";
	}

	/**
	 * 验证明细
	 *
	 * @param detailList 明细列表
	 * @return 结果
	 */
	private String redInfoDetailcheck(List<InvoiceDetailVo> detailList, int taxFlag, String orgId) {
		// At least one detail line is required. The first invalid line ends the check; errors are
		// not collected.
		if (detailList.isEmpty()) {
			return String.format(ResManager.loadKDString("红字信息表申请记录明细不能为空>>>>%s", "RedInfoBillApplyServiceImpl_35", "imc-sim-webapi"), ApiErrCodeEnum.EMPTY_DETAIL_LINE.getCode());
		}
		// The org's fieldtolong setting decides overlong texts: the split value truncates them,
		// the hint value rejects them, and any other value leaves them unchanged.
		DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(Long.parseLong(orgId));
		for (int j = 0; j < detailList.size(); j++) {
			// goodsCode keeps the request's value before any fill-in. The later check that
			// requires a goods code or a tax class code therefore uses this original code, not one
			// copied from the goods record.
			String goodsCode = detailList.get(j).getGoodsCode();
			String goodsName = detailList.get(j).getGoodsName();
			// 为简便，这里采用存在其中一个即返回，不反馈所有错误
			// 商品编码或商品名称 如果两者都为空
			DynamicObject goodsObj = getGoodsObj(detailList.get(j), orgId);
			if (StringUtils.isBlank(goodsCode) && StringUtils.isBlank(goodsName)) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细商品名称商品编码不能同时为空>>>>%2$s", "RedInfoBillApplyServiceImpl_37", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			}
			if (null != goodsObj) {
				// When a goods record matches, the name is prefixed with its tax code's simple
				// name between asterisks. For example, simple name A and name B give "*A*B"; with
				// no tax code, the prefix is "**".
				String simpleCodeName = (null == goodsObj.getDynamicObject("taxcode")) ? "" : goodsObj.getDynamicObject("taxcode").getString("simplename");
				simpleCodeName = "*" + simpleCodeName + "*";

				if (StringUtils.isEmpty(detailList.get(j).getGoodsCode())) {
					detailList.get(j).setGoodsCode(goodsObj.getString("goodscode"));
				}
				if (StringUtils.isEmpty(detailList.get(j).getGoodsName())) {
					detailList.get(j).setGoodsName(simpleCodeName.concat(goodsObj.getString("name")));
				} else {
					detailList.get(j).setGoodsName(simpleCodeName.concat(detailList.get(j).getGoodsName()));
				}
			}
			goodsName = detailList.get(j).getGoodsName();
			// Names over 92 units are cut to 92 or rejected, depending on fieldtolong.
			// Specification uses 40 units and unit uses 22 in the same way.
			if (GBKUtils.getGBKLength(goodsName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				detailList.get(j).setGoodsName(GBKUtils.cutGBKString(goodsName, 92));
			} else if (GBKUtils.getGBKLength(goodsName) > 92 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细商品名称不能超过92字符>>>>%2$s", "RedInfoBillApplyServiceImpl_38", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}

			String spec = detailList.get(j).getSpecification();
			if (StringUtils.isNotBlank(spec) && GBKUtils.getGBKLength(spec) > 40 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				detailList.get(j).setSpecification(GBKUtils.cutGBKString(spec, 40));
			} else if (StringUtils.isNotBlank(spec) && GBKUtils.getGBKLength(spec) > 40 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细规格不能超过40字符>>>>%2$s", "RedInfoBillApplyServiceImpl_39", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}
			String unit = detailList.get(j).getUnits();
			if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				detailList.get(j).setUnits(GBKUtils.cutGBKString(unit, 22));
			} else if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22 && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单位不能超过22字符>>>>%2$s", "RedInfoBillApplyServiceImpl_40", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}
			if (StringUtils.isNotBlank(detailList.get(j).getPrice())) {
				// A given price may have at most one point and at most 13 characters before it,
				// counting any sign, and must not be negative. So quantity and amount carry the
				// minus sign, for example quantity -2 × price 50 = amount -100.
				String[] price = detailList.get(j).getPrice().split("\\.");
				if (price.length > 2) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_41", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
				} else if (price[0].length() > 13) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价整数部分不能超过13位>>>>%2$s", "RedInfoBillApplyServiceImpl_42", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
				} else if (new BigDecimal(detailList.get(j).getPrice()).doubleValue() < 0) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细单价不能为负数>>>>%2$s", "RedInfoBillApplyServiceImpl_43", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
				}
			}
			String quantity = detailList.get(j).getQuantity();
			// A given quantity must be below zero. A blank quantity is allowed here and may be
			// derived later.
			if (StringUtils.isNotBlank(quantity) && new BigDecimal(quantity).doubleValue() >= 0) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细数量必须小于0>>>>%2$s", "RedInfoBillApplyServiceImpl_44", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}

			// The amount is required and must be negative. Its plain text, counting sign and
			// point, may not exceed 16 characters; for example, "-1234567890123.45" has 17 and
			// fails.
			String amountStr = null == detailList.get(j).getAmount() ? "" : detailList.get(j).getAmount().toPlainString();
			if (StringUtils.isBlank(amountStr)) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行金额不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_45", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			}
			String[] amountStrs = amountStr.split("\\.");
			if (amountStrs.length > 2) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_46", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			} else if (amountStr.length() > 16) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不能超过16位>>>>%2$s", "RedInfoBillApplyServiceImpl_47", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			} else if (detailList.get(j).getAmount().doubleValue() >= 0) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细金额不能大于等于0>>>>%2$s", "RedInfoBillApplyServiceImpl_48", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}

			String taxRate = detailList.get(j).getTaxRate();
			// A blank rate is taken from the goods record, or left "" when there is none. A given
			// rate must appear in the list for its notation and is then rewritten by
			// TaxRateUtil.okTaxRate.
			if (StringUtils.isBlank(taxRate)) {
				String taxRateStr = null == goodsObj ? "" : (StringUtils.isBlank(goodsObj.getString("taxrate")) ? "" : goodsObj.getString("taxrate"));
				detailList.get(j).setTaxRate(taxRateStr);
				taxRate = taxRateStr;
			} else {
				if (taxRate.contains("%") && !Arrays.asList(percentTaxRate).contains(taxRate)) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【百分比】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_49", "imc-sim-webapi"), j + 1, Arrays.toString(percentTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());
				}
				if (taxRate.contains(".") && !Arrays.asList(floatTaxRate).contains(taxRate)) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【小数格式】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_50", "imc-sim-webapi"), j + 1, Arrays.toString(floatTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());
				}
				if (RegexUtil.isInteger(taxRate) && !Arrays.asList(intTaxRate).contains(taxRate)) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税率格式为【正整数】,仅支持%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_51", "imc-sim-webapi"), j + 1, Arrays.toString(intTaxRate), ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());
				}
				// 规范税率格式
				taxRate = TaxRateUtil.okTaxRate(taxRate);
				detailList.get(j).setTaxRate(taxRate);
			}

			int zzstsgl = detailList.get(j).getPrivilegeFlag();
			// 享受税收优惠政策
			if (1 == zzstsgl) {
				String privilegeType = detailList.get(j).getPrivilegeContent();
				if (StringUtils.isBlank(privilegeType)) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细享受优惠政策,优惠政策内容不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_52", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_PRIVILEGE_CONTENT.getCode());
				}
				// When the privilege flag is 1, the privilege content must be consistent with the
				// revenue code and the already normalised rate.
				String tsglCheckMsg = TaxRateUtil.checkPrivilegeTypeByTaxCode(detailList.get(j).getRevenueCode(), privilegeType, taxRate);
				if (StringUtils.isNotBlank(tsglCheckMsg)) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_53", "imc-sim-webapi"), j + 1, tsglCheckMsg, ApiErrCodeEnum.ILLEGAL_TAX_RATE.getCode());
				}
			}
			String taxAmountStr = null == detailList.get(j).getTaxAmount() ? "" : detailList.get(j).getTaxAmount().toPlainString();

			// A missing tax is computed by TaxCalcUtil.calTax from the line amount and the
			// converted rate, passing whether the amount includes tax. With a blank rate, the tax
			// stays null and fails the check further down.
			String taxRateStr = TaxRateUtil.convertTaxRate(detailList.get(j).getTaxRate());

			if (StringUtils.isBlank(taxAmountStr) && StringUtils.isNotBlank(taxRateStr)) {
				BigDecimal taxRateb = new BigDecimal(taxRateStr);

				BigDecimal calTaxAmount = TaxCalcUtil.calTax(detailList.get(j).getAmount(), null, taxRateb, 1 == taxFlag, false, 2);
				detailList.get(j).setTaxAmount(calTaxAmount);
			}
			// 行性质为0或2时
			if (0 == detailList.get(j).getLineProperty() || 2 == detailList.get(j).getLineProperty()) {
				// For line property 0 or 2, quantity and price are standardised first, and their
				// errors are reported with NUMBER_ERR and PRICE_ERR. calcDetailData then derives
				// any missing values. A KDBizException thrown by calcDetailData is not caught here
				// or in checkParams.
				String num = detailList.get(j).getQuantity();
				try {
					String standardNum = UnitPriceHelper.getNumStrValue(num, "数量");
					detailList.get(j).setQuantity(standardNum);
				} catch (KDBizException e) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_53", "imc-sim-webapi"), j + 1, e.getMessage(), ApiErrCodeEnum.NUMBER_ERR.getCode());
				}
				String price = detailList.get(j).getPrice();
				try {
					String standardPrice = PriceHelper.getStrValue(price, "数量", Boolean.FALSE);
					detailList.get(j).setPrice(standardPrice);
				} catch (KDBizException e) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s>>>>%3$s", "RedInfoBillApplyServiceImpl_53", "imc-sim-webapi"), j + 1, e.getMessage(), ApiErrCodeEnum.PRICE_ERR.getCode());
				}

				// 计算详细信息的单价、含税单价、数量
				calcDetailData(taxFlag, detailList.get(j), (j + 1));
			}


			//数量 x 单价 与金额的误差不能超过0.01
			String quantityStr = detailList.get(j).getQuantity();
			// Compares quantity × price with the amount. For include-tax requests it uses the
			// include-tax price, because the amount is still tax-inclusive until calcTaxAmountData
			// runs below. For example, -2 × 50.005 = -100.01 against -100.00 differs by exactly
			// 0.01 and passes.
			String priceStr = detailList.get(j).getPrice();
			if (StringUtils.isNotBlank(quantityStr) && StringUtils.isNotBlank(priceStr)) {
				if (1 == taxFlag) {
					priceStr = detailList.get(j).getIncludeTaxPrice();
				}
				BigDecimal qpAmount = new BigDecimal(quantityStr).multiply(new BigDecimal(priceStr));
				if (Math.abs(qpAmount.subtract(detailList.get(j).getAmount()).doubleValue()) > .01d) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细数量*单价-金额误差大于±0.01>>>>%2$s", "RedInfoBillApplyServiceImpl_54", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
				}
			}
			//计算金额和含税金额
			calcTaxAmountData(taxFlag, detailList.get(j));
			// After the amount split, the tax must exist, fit in 16 characters, contain at most
			// one point and be negative.
			String taxAmount = null == detailList.get(j).getTaxAmount() ? "" : detailList.get(j).getTaxAmount().toPlainString();
			if (StringUtils.isBlank(taxAmount)) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行税额不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_55", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			} else if (taxAmount.length() > 16) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行税额不能超过16位>>>>%2$s", "RedInfoBillApplyServiceImpl_56", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}
			String[] taxAmounts = taxAmount.split("\\.");
			if (taxAmounts.length > 2) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税额不合法>>>>%2$s", "RedInfoBillApplyServiceImpl_57", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			} else if (detailList.get(j).getTaxAmount().doubleValue() >= 0) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税额不能大于0>>>>%2$s", "RedInfoBillApplyServiceImpl_58", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
			}
			// The allowed gap between amount × rate and tax is 0.06 per line, widened to 1.27 for
			// a single line with a rate. For example, -100 × 0.13 = -13 against a tax of -12.90
			// gives 0.10: rejected among several lines, accepted alone.
			BigDecimal value = new BigDecimal("0.06");
			if (detailList.size() == 1 && StringUtils.isNotBlank(detailList.get(j).getTaxRate())) {
				value = new BigDecimal("1.27");
			}
			if (null != detailList.get(j).getAmount() && StringUtils.isNotBlank(detailList.get(j).getTaxRate())) {
				BigDecimal checkBd = detailList.get(j).getAmount().multiply(new BigDecimal(detailList.get(j).getTaxRate())).subtract(detailList.get(j).getTaxAmount());
				if (checkBd.abs().compareTo(value) > 0) {
					return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细【不含税金额*税率-税额不能大于±%2$s】>>>>%3$s", "RedInfoBillApplyServiceImpl_59", "imc-sim-webapi"), j + 1, value, ApiErrCodeEnum.ILLEGAL_DETAIL_LINE.getCode());
				}
			}

			// 税收分类编码为空且行性质不为1时，根据商品补全税收分类编码
			if (StringUtils.isBlank(detailList.get(j).getRevenueCode()) && 1 != detailList.get(j).getLineProperty()) {
				// A blank revenue code on lines whose property is not 1 is filled with the number
				// of the goods record's tax code. It becomes "" when there is no goods record or
				// tax code.
				String taxCodeId = null == goodsObj? "" : goodsObj.getString("taxcode_id");
				String revenueCode = "";
				if (StringUtils.isNotBlank(taxCodeId)) {
					QFilter qFilter = new QFilter("id", "=", Long.parseLong(taxCodeId));
					String selFields = "id,number,status,creator,enable,longnumber,fullname,taxrate,simplecodename,zzstsgl,zzszcyj,zzstsnrdm,bmbbbh,gjz,xfsgl,xfszcyj,yhzc,yhzcmc,lslvbs,code,hzx,description";
					DynamicObject taxCodeObj = QueryServiceHelper.queryOne("bdm_taxrate_code", selFields, new QFilter[]{qFilter});
					revenueCode = null == taxCodeObj? "" : taxCodeObj.getString("number");
				}
				detailList.get(j).setRevenueCode(revenueCode);
			}
			// goodsCode is the request's original value, so a code that was only filled from the
			// goods record does not satisfy this rule.
			if (StringUtils.isBlank(goodsCode) && StringUtils.isBlank(detailList.get(j).getRevenueCode())) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税收分类编码与商品编码不能同时为空>>>>%2$s", "RedInfoBillApplyServiceImpl_60", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			}
			// The revenue code must resolve through checkSfbm; a blank code fails here.
			boolean revenueCheckFlag = checkSfbm(detailList.get(j).getRevenueCode());
			if (!revenueCheckFlag) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细税收分类编码为汇总项或不存在>>>>%2$s", "RedInfoBillApplyServiceImpl_61", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NOT_FIND_TAX_CODE.getCode());
			}
			// The privilege flag and content must agree: flag 1 needs content, and flag 0 forbids
			// it.
			int privilegeFlag = detailList.get(j).getPrivilegeFlag();
			if (1 == privilegeFlag && StringUtils.isBlank(detailList.get(j).getPrivilegeContent())) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细优惠政策标识为【享受优惠】,优惠政策内容不能为空>>>>%2$s", "RedInfoBillApplyServiceImpl_62", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			}
			if (0 == privilegeFlag && StringUtils.isNotBlank(detailList.get(j).getPrivilegeContent())) {
				return String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行明细优惠政策标识为【不享受优惠】,优惠政策内容必须为空>>>>%2$s", "RedInfoBillApplyServiceImpl_63", "imc-sim-webapi"), j + 1, ApiErrCodeEnum.NON_DETAIL_LINE.getCode());
			}
		}
		return "";
	}

	/**
	 * 获取商品或者服务名称对象
	 *
	 * @param detail 明细
	 * @param orgId  组织ID
	 * @return 商品或者服务名称
	 */
	private DynamicObject getGoodsObj(InvoiceDetailVo detail, String orgId) {
		// Matches goods whose number equals the line code or whose name equals the line name,
		// limited by the org's goods filter. loadSingle returns a single match.
		QFilter qFilter = new QFilter("number", "=", detail.getGoodsCode());
		qFilter.or("name", "=", detail.getGoodsName());
		return BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, new QFilter[]{qFilter, ImcBaseDataHelper.getGoodsInfoFilter(orgId)});
	}

	/**
	 * 设备编号自动补全
	 *
	 * @param invoiceCode 原发票代码
	 * @param invoiceNum  原发票号码
	 * @return 设备编号
	 */
	private String deviceNoAutoFill(String invoiceCode, String invoiceNum, String applyerTaxNo, String invoiceType) {
		// Without both original code and number, no device is derived and "" is returned.
		// Otherwise the original invoice's device is used whatever its status. If it has none, the
		// first device bound to the applicant's org for the invoice type is used, or "" when there
		// is none.
		if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNum)) {
			QFilter qFilter = new QFilter("invoicecode", "=", invoiceCode).
					and("invoiceno", "=", invoiceNum);
			String selectFields = "jqbh,originalinvoicetype";
			DynamicObject invoiceObj = QueryServiceHelper.queryOne("sim_vatinvoice", selectFields, qFilter.toArray());
			String jqbh = null == invoiceObj ? "" : invoiceObj.getString("jqbh");
			if (StringUtils.isBlank(jqbh)) {
				QFilter filter = new QFilter("epinfo.number", "=", applyerTaxNo);
				DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", PropertieUtil.getAllPropertiesSplitByComma("bdm_org"), filter.toArray());
				Map<String, String> devnoMap = EquipmentUtil.getBindDevList(org, invoiceType);
				return devnoMap.values().stream().findFirst().orElse("");
			} else {
				return jqbh;
			}
		}
		return "";
	}


	/**
	 * 计算单价、数量及含税单价
	 *
	 * @param includeTaxFlag 含税标志
	 * @param detail         明细
	 * @param detailRow      明细的行数
	 */
	private void calcDetailData(int includeTaxFlag, InvoiceDetailVo detail, int detailRow) {
		// Missing price is computed as amount/quantity, and missing quantity as amount/price, both
		// from the line amount, which is still tax-inclusive for include-tax requests.
		// setScale(15, 0) uses rounding mode 0, ROUND_UP. Helper failures are rethrown with the
		// row number prefixed.
		try {
			// 单价或数量缺失时，根据金额计算
			BigDecimal priceB = null;
			BigDecimal quantityB = null;
			if (StringUtils.isBlank(detail.getPrice()) && StringUtils.isNotBlank(detail.getQuantity())) {
				priceB = PriceHelper.calcPriceOrNum(detail.getAmount(), new BigDecimal(detail.getQuantity()), Boolean.FALSE);
			}
			if (StringUtils.isBlank(detail.getQuantity()) && StringUtils.isNotBlank(detail.getPrice())) {
				quantityB = UnitPriceHelper.calcNum(detail.getAmount(), new BigDecimal(detail.getPrice()));
			}
			// 含税标志为1
			if (1 == includeTaxFlag) {
				// 单价为空且含税单价也为空
				if (null == priceB && StringUtils.isBlank(detail.getPrice())) {
					// For include-tax requests, the request price is treated as the include-tax
					// price. The tax-exclusive price is then (amount - tax)/quantity; for example,
					// (-113 - (-13)) / -1 = 100.
					detail.setIncludeTaxPrice("");
				}
				if (null != priceB) {
					detail.setIncludeTaxPrice(PriceHelper.getStrValue(priceB.setScale(15, 0).toPlainString(), "含税单价", Boolean.FALSE));
				}
				if (null == priceB && StringUtils.isNotBlank(detail.getPrice())) {
					detail.setIncludeTaxPrice(detail.getPrice());
				}

				// 根据单个票面明细计算数量，计算后入库，可能为空
				// 数量为空且含税数量也为空
				if (null == quantityB && StringUtils.isBlank(detail.getQuantity())) {
					detail.setQuantity("");
				}
				if (null != quantityB) {
					detail.setQuantity(UnitPriceHelper.getNumStrValue(quantityB.setScale(15, 0).toPlainString(), "数量"));
				}
				//单价 = 不含税金额/数量，计算后入库。
				BigDecimal bhsje = detail.getAmount().subtract(detail.getTaxAmount());
				if (StringUtils.isNotBlank(detail.getQuantity())) {
					detail.setPrice(PriceHelper.calcPriceOrNum(bhsje, new BigDecimal(detail.getQuantity()), Boolean.FALSE).toPlainString());
				}
			}
			// 为不含税标志
			if (0 == includeTaxFlag) {
				// 单价为空且含税单价也为空
				if (null == priceB && StringUtils.isBlank(detail.getPrice())) {
					// For tax-exclusive requests, the request price stays tax-exclusive, and the
					// include-tax price becomes (amount + tax)/quantity. For example, (-100 + -13)
					// / -1 = 113.
					detail.setPrice("");
				}
				if (null != priceB) {
					detail.setPrice(priceB.setScale(15, 0).toPlainString());
				}
				if (null != quantityB) {
					detail.setQuantity(quantityB.setScale(15, 0).toPlainString());
				}
				// 数量为空且含税数量也为空
				if (null == quantityB && StringUtils.isBlank(detail.getQuantity())) {
					detail.setQuantity("");
				}
				//含税单价 = 含税金额/数量，计算后入库。
				if (StringUtils.isNotBlank(detail.getQuantity())) {
					String includeTaxPrice = PriceHelper.calcPriceOrNum(
							detail.getAmount().add(detail.getTaxAmount()), new BigDecimal(detail.getQuantity()), Boolean.FALSE).toPlainString();
					detail.setIncludeTaxPrice(includeTaxPrice);
				}
			}
		} catch (KDBizException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("红字信息表申请记录的第%1$s行%2$s", "RedInfoBillApplyServiceImpl_64", "imc-sim-webapi"), detailRow, e.getMessage()));
		}
	}

	/**
	 * 计算金额和含税金额
	 *
	 * @param includeTaxFlag 含税标志
	 * @param detail         明细
	 */
	private void calcTaxAmountData(int includeTaxFlag, InvoiceDetailVo detail) {
		// For include-tax lines with a tax, the original amount becomes the include-tax amount and
		// the amount drops the tax; for example, -113 with tax -13 becomes -100. For tax-exclusive
		// lines, include-tax is amount plus tax.
		if (1 == includeTaxFlag && null != detail.getTaxAmount()) {
			detail.setIncludeTaxAmount(detail.getAmount());
			//金额=含税金额-税额，计算后入库。
			BigDecimal amount = detail.getAmount().subtract(detail.getTaxAmount());
			detail.setAmount(amount);
		}
		if (0 == includeTaxFlag) {
			//含税金额=金额+税额，计算后入库。
			BigDecimal taxAmount = detail.getAmount().add(detail.getTaxAmount());
			detail.setIncludeTaxAmount(taxAmount);
		}

	}

	/**
	 * 校验税收分类编码
	 *
	 * @param sfbm 税收分类编码
	 * @return true - 税收分类编码存在
	 */
	private boolean checkSfbm(String sfbm) {
		// Blank codes are rejected without a lookup. Otherwise the code is valid only when
		// TaxClassCodeCheckHelper.geTaxCode returns a non-null result.
		if (StringUtils.isBlank(sfbm)) {
			return false;
		}
		return Objects.nonNull(TaxClassCodeCheckHelper.geTaxCode(sfbm));
	}
}
