/*
 * Batch invoice-issuing endpoint that turns a JSON array of invoice requests into sim_vatinvoice
 * records and queues them for issuing. Serial numbers that already exist are not saved again:
 * records whose issuing failed or timed out are re-queued, and records in any other status are
 * left alone. New records are checked one by one, stamped with a shared batch number, saved in a
 * single transaction and then loaded back with the failed ones and submitted to the issuing MQ.
 * The response is the batch number in every success path, so callers can poll by batch.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.CheckInvoiceOpenService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceOpenServiceImpl implements OpenApiService {

	private static final Log log = LogFactory.getLog(InvoiceOpenServiceImpl.class);

	/**
	 * 批量开票
	 * @param requestVo 请求参数
	 * @return
	 */
	@Override
	public ApiResult processer(RequestVo requestVo) {
		//接收data  放入invoiceList
		if (null == requestVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","InvoiceOpenServiceImpl_0", "imc-sim-webapi"));
		}
		List<InvoiceVo> invoiceVoList = JSON.parseArray(requestVo.getData(), InvoiceVo.class);
		if (log.isInfoEnabled()) {
			log.info(String.format("api接口开票 requestData：%s", JSON.toJSONString(invoiceVoList)));
		}
		if (CollectionUtils.isEmpty(invoiceVoList)) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","InvoiceOpenServiceImpl_0", "imc-sim-webapi"));
		}
		// 校验 避免过大单据加载不起来
		if (!ApiConfig.checkDisposeLimit(invoiceVoList.size())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数：%2$s",
					"InvoiceOpenServiceImpl_1", "imc-sim-webapi"), ApiConfig.getDisposeLimit(), invoiceVoList.size()));
		}

		//校验 1 不允许为空  2 数量长度限制
		for (InvoiceVo iv : invoiceVoList) {
			// A blank serial number or one rejected by BaseCheckService.checkLength fails the
			// whole request before anything is queried or saved.
			if (StringUtils.isEmpty(iv.getSerialNo()) || BaseCheckService.checkLength(iv.getSerialNo().length())) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_NO_ISNULL.getCode(),
					ApiErrCodeEnum.INVOICE_OPEN_NO_ISNULL.getMsg());
			}

			if (iv.getBuyerTaxpayerId() != null) {
				// Spaces are stripped and letters upper-cased before the length check, so " 91ab
				// 123 " is stored as "91AB123".
				iv.setBuyerTaxpayerId(iv.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase());
			}

			if (iv.getBuyerTaxpayerId() != null
				&& iv.getBuyerTaxpayerId().length() > 20) {
				return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
					ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
			}

		}

		//校验 是否已重复传入
		QFilter fi = new QFilter("billno", "in", invoiceVoList.stream().map(InvoiceVo::getSerialNo).toArray());
		// Serial numbers map to billno, so this finds every request already stored by an earlier
		// call.
		DynamicObjectCollection query = QueryServiceHelper.query("sim_vatinvoice",
			String.join(",", "id", "billno", "issuestatus", "batchbelong"), fi.toArray());

		Map<String, DynamicObject> issuingInvoice = new HashMap<>(query.size());
		Map<String, DynamicObject> issueFailInvoice = new HashMap<>(query.size());

		for (DynamicObject invoice : query) {
			String issueStatus = invoice.getString("issuestatus");
			// Failed and timed-out records are kept apart because they are resubmitted to the MQ;
			// every other status counts as in progress and is not touched.
			if (IssueStatusEnum.failed.getCode().equals(issueStatus) || IssueStatusEnum.timeout.getCode().equals(issueStatus)) {
				issueFailInvoice.put(invoice.getString("billno"), invoice);
			} else {
				issuingInvoice.put(invoice.getString("billno"), invoice);
			}
		}

		DynamicObject[] invoiceList;

		String batch;

		List<Object> pkValue = new ArrayList<>(invoiceVoList.size());

		// Existing serial numbers are dropped from the new-record list whatever their status; only
		// the failed ones come back later through pkValue.
		invoiceVoList.removeIf(invoiceVo -> issuingInvoice.containsKey(invoiceVo.getSerialNo()) || issueFailInvoice.containsKey(invoiceVo.getSerialNo()));

		//存在待处理
		if (invoiceVoList.size() > 0) {
			invoiceList = new DynamicObject[invoiceVoList.size()];
			//定义批次
			batch = requestVo.getBusinessSystemCode() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + getCacheId("simInvoiceOpenForApi");

			RequestContext context = RequestContext.get();
			//获取数据
			for (int i = 0; i < invoiceVoList.size(); i++) {
				InvoiceVo invoiceVo = invoiceVoList.get(i);
				//设置数据
				invoiceVo.setBatch(batch);
				invoiceVo.setBillDate(new Date());
				invoiceVo.setOrderNo(UUID.next());
				invoiceVo.setSystemSource(requestVo.getBusinessSystemCode());
				// 校验 避免过大单据加载不起来
				if (!ApiConfig.checkDetailLimit(invoiceVo.getInvoiceDetail().size())) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
						String.format(ResManager.loadKDString("第%1$s张发票，明细超过限制，当前限制长度%2$s", "InvoiceOpenServiceImpl_2", "imc-sim-webapi"), i + 1, ApiConfig.getDetailLimit()));
				}

				// 全电开票账号校验
				String specialType = invoiceVo.getSpecialType();
				String taxNo = invoiceVo.getSellerTaxpayerId();
				if (StringUtils.isNotBlank(invoiceVo.getAccount())) {
					// For purchase invoices and special type E16 the issuing account is checked
					// against the buyer's tax number instead of the seller's.
					if (TaxUtils.isPurchaseInvoice(specialType) || "E16".equals(specialType)) {
						taxNo = invoiceVo.getBuyerTaxpayerId();
					}
					String msg = AllEleAuthHelper.checkIssueAccount(taxNo, invoiceVo.getAccount());
					if (StringUtils.isNotBlank(msg)) {
						return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
					}
				}
				//数电负票校验
				if (InvoiceUtils.isAllEInvoice(invoiceVo.getInvoiceType()) && "1".equals(invoiceVo.getInvoiceProperty()+"")) {
					return ResponseVo.fail("9999", String.format(ResManager.loadKDString("第%s张发票为负数数电票，暂不支持", "InvoiceOpenServiceImpl_3", "imc-sim-webapi"), i + 1));
				}

				// 开票校验
				VerifyResult result = CheckInvoiceOpenService.checkInvoiceVo(invoiceVo);
				if (!result.isSucceed()) {
					return ResponseVo.fail(result.getCode(), String.format(ResManager.loadKDString("第%1$s张发票，%2$s", "InvoiceOpenServiceImpl_4", "imc-sim-webapi"),
						i + 1, result.getDesc()));
				}

				//要保存
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
				// Fields are copied from the request bean first, so every obj.set call below
				// overrides what the request supplied.
				DynamicObjectUtil.bean2DynamicObject(invoiceVo, obj);

				// When this returns true, the record is flagged with iselepaper, its jqbh is
				// cleared and its issuesource is forced to "12".
				if (AllEleAuthHelper.elePaperSetValue(obj.getString("salertaxno"), obj.getString("invoicetype"))) {
					obj.set("iselepaper", "1");
					obj.set("jqbh","");
					obj.set("issuesource", "12");
				}

				//设置红字发票备注
				setRedInfoRemark(obj);

				// New records always start with the none issue status and an empty invoice status,
				// whatever the request carried.
				obj.set("issuestatus", IssueStatusEnum.none.getCode());
				obj.set("invoicestatus", "");
				obj.set("createtime", new Date());
				obj.set("invoicingoperator", Long.parseLong(context.getUserId()));

				IssuePolicyHelper.setBizControl(invoiceVo.getIssueBizType(), obj);

				invoiceList[i] = obj;
			}
			//批量保存待开发票
			try (TXHandle handle = TX.required()) {
				try {
					ImcSaveServiceHelper.save(invoiceList);
					for (DynamicObject dynamicObject : invoiceList) {
						pkValue.add(dynamicObject.getPkValue());
					}
				} catch (Exception e) {
					handle.markRollback();
					log.error("api接口开票 保存待开异常", e);
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
				}
			}
			// Failed records from earlier calls ride along in the same MQ submission as the new
			// ones, but they keep their old batchbelong while the response carries the new batch.
			pkValue.addAll(issueFailInvoice.values().stream().map(inv -> inv.get("id")).collect(Collectors.toList()));
		} else {
			//有失败的处理
			if (issueFailInvoice.size() > 0) {
				DynamicObject[] invoices = issueFailInvoice.values().toArray(new DynamicObject[0]);
				// With nothing new, the reported batch is taken from whichever failed record the
				// HashMap yields first.
				batch = invoices[0].getString("batchbelong");
				pkValue.addAll(Stream.of(invoices).map(i -> i.get("id")).collect(Collectors.toList()));
			} else {
				// The list can only be empty here because every serial number matched an existing
				// record, so issuingInvoice is non-empty and index 0 exists.
				batch = ((DynamicObject[]) issuingInvoice.values().toArray(new DynamicObject[0]))[0].getString("batchbelong");
			}
		}
		// pkValue is empty only when every request was already in progress, so nothing is
		// resubmitted and the existing batch number is returned.
		if (pkValue.size() > 0) {
			try {
				// Records are reloaded from storage with the full entity type so the MQ gets the
				// saved state, not the in-memory objects.
				DynamicObject[] waitInvoiceList = BusinessDataServiceHelper.load(pkValue.toArray(),
					EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
				log.info("api接口开票，waitInvoiceList " + waitInvoiceList.length);
				IssueInvoiceMqHelper.submitInvoice2MQ(waitInvoiceList);
			} catch (Exception e) {
				log.error("api接口开票推入mq异常", e);
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
			}
			return ResponseVo.success(batch);
		} else {
			return ResponseVo.success(batch);
		}
	}

	/**
	 * Fills in the red-invoice remark on zero or negative invoice amounts for normal and special
	 * invoices when the remark lacks the expected marker text. It leaves positive invoices and
	 * records flagged by elePaperSetValue unchanged.
	 */
	private void setRedInfoRemark(DynamicObject invoice) {

		BigDecimal taxDifAmount = invoice.getBigDecimal("invoiceamount");
		if(taxDifAmount.compareTo(BigDecimal.ZERO) > 0) {
			return;
		}

		//如果是全电过来的，不需要备注
		if (AllEleAuthHelper.elePaperSetValue(invoice.getString("salertaxno"), invoice.getString("invoicetype"))) {
			return;
		}

		String remark = invoice.getString("remark");
		// 普票红字发票
		if (InvoiceUtils.isNormalInvoice(invoice.getString("invoicetype")) && (StringUtils.isBlank(remark)
				|| !remark.contains("对应正数发票代码"))) {
			invoice.set("remark", RemarkTemplateHelper.generateRemark(invoice));
		}
		// 专票红字发票
		if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype")) && (StringUtils.isBlank(remark)
				|| !remark.contains("开具红字增值税专用发票信息表编号"))) {
			invoice.set("remark", RemarkTemplateHelper.generateRemark(invoice));
		}
	}

	/**
	 * Increments and returns a counter under the given key in the shared customRegion cache, so
	 * all servers using that cache draw from one sequence.
	 */
	public static String getCacheId(String key) {
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("customRegion");
		long id = cache.inc(key);
		return id + "";
	}
}
