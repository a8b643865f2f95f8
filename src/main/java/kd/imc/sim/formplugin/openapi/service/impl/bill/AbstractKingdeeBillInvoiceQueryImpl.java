/*
 * Answers a query that asks which invoices belong to a set of original bills in one organization.
 * It resolves the organization by number, loads the requested bills, then loads the relation
 * records of all those bills in a single query and groups them by bill. For each bill, the bill's
 * amount sign and invoice type pick one of four ways to find its invoice ids: red info records,
 * red confirm bills, the relation targets directly, or a match on invoice bill number. Those
 * invoices are then loaded, optionally filtered to issued ones, and converted to response objects
 * with their detail lines. The whole list is returned as a JSON string.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.starrysky.StarrySkyBillInvoiceQueryRequestVo;
import kd.imc.sim.common.vo.starrysky.StarrySkyBillInvoiceQueryResponseVo;
import kd.imc.sim.common.vo.starrysky.StarrySkyInvoiceVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public abstract class AbstractKingdeeBillInvoiceQueryImpl implements OpenApiService {

	/**
	 * Item id and billsourceid are loaded with each bill so that convertRelation can map items to
	 * source ids without a second query. Invoiceamount and invoicetype decide which lookup path a
	 * bill takes.
	 */
	protected static final String BILL_QUERY_FIELD = String.join(",", "billno", "confirmstate", "validstate", "mainissuedamount", "surplusamount", "invoiceamount",
			"closestatus", "buyeremail", "buyerphone", "invoicetype",
			"sim_original_bill_item.id", "sim_original_bill_item.billsourceid");

	protected ApiResult billInvoiceQuery(StarrySkyBillInvoiceQueryRequestVo queryVo, boolean isEas) {
		QFilter qFilter = new QFilter("number", "=", queryVo.getOrgNumber());
		DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org", "", qFilter.toArray());
		if (org == null) {
			return ResponseVo.fail(ApiErrCodeEnum.ORG_NOT_EXIST);
		}
		// The bill-number filter is combined with the organization id, so a bill number that
		// exists only in another organization is not returned.
		qFilter = new QFilter("orgid", "=", org.getPkValue()).and(OrgHelper.getIdFilter(queryVo.getBillNos(), "billno"));
		DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", BILL_QUERY_FIELD, qFilter.toArray());
		if (bills.length == 0) {
			return ResponseVo.fail(ApiErrCodeEnum.BILL_NOT_EXIST);
		}
		// One query fetches the relations for every loaded bill. Grouping them by sbillid lets the
		// loop look up each bill's relations without querying again.
		qFilter = new QFilter("sbillid", "in", Arrays.stream(bills).map(DataEntityBase::getPkValue).toArray());
		DynamicObject[] billRelationArr = BusinessDataServiceHelper.load("sim_bill_inv_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_inv_relation"), qFilter.toArray());
		Map<Object, List<DynamicObject>> relationMap = Arrays.stream(billRelationArr).collect(Collectors.groupingBy(k -> k.get("sbillid"))) ;
		List<StarrySkyBillInvoiceQueryResponseVo> billInvoiceQueryList = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			StarrySkyBillInvoiceQueryResponseVo billInvoiceQuery = DynamicObjectUtil.dynamicObject2Bean(StarrySkyBillInvoiceQueryResponseVo.class, bill);
			// Normalizes the close status: "1" in any letter case stays "1", while "0", null or
			// any other value becomes "0".
			billInvoiceQuery.setCloseStatus("1".equalsIgnoreCase(billInvoiceQuery.getCloseStatus()) ? "1" : "0");
			// The bill is added before the skip checks, so every loaded bill appears in the
			// result. A bill that is skipped just does not get setInvoices called on it.
			billInvoiceQueryList.add(billInvoiceQuery);
			if (!isEas && "0".equals(billInvoiceQuery.getConfirmState())) {
				continue;
			}
			List<DynamicObject> billRelationList = relationMap.get(bill.getPkValue());
			if (CollectionUtils.isEmpty(billRelationList)) {
				continue;
			}
			// In the two negative-bill branches below, these tbillid values are matched against
			// red info and red confirm bill records, not against invoices.
			qFilter = new QFilter("id", "in", billRelationList.stream().map(relation -> relation.get("tbillid")).toArray());
			List<StarrySkyInvoiceVo> invoices = new ArrayList<>();
			// The branches are tested in order. For example, a bill with invoiceamount -100 and a
			// special invoice type takes the red info path. The same amount with a positive value
			// and a non-EAS caller takes the direct relation path.
			boolean isNegativeBill = bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0;
			String invoiceType = bill.getString("invoicetype");
			List<Object> invoiceIdList = new ArrayList<>();
			if (isNegativeBill && InvoiceUtils.isSpecialInvoice(invoiceType)) {
				DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info",
						PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), qFilter.toArray());
				for (DynamicObject redInfo : redInfos) {
					// A red info record with a blank info code cannot be matched to any invoice,
					// so the record itself is reported, but only when the caller did not ask for
					// issued invoices only.
					if (StringUtils.isBlank(redInfo.getString("infocode"))) {
						if (!queryVo.getIssued()) {
							invoices.add(redInfoObj2Vo(redInfo));
						}
					} else {
						qFilter = new QFilter("orgid", "=", org.getPkValue()).and("infocode", "=",
								redInfo.getString("infocode"));
						DynamicObject[] invoice = BusinessDataServiceHelper.load("sim_vatinvoice",
								"", qFilter.toArray());
						// When no invoice in the organization carries this info code yet, the
						// pending red info is reported in its place under the same issued-only
						// rule.
						if (invoice.length == 0) {
							if (!queryVo.getIssued()) {
								invoices.add(redInfoObj2Vo(redInfo));
							}
						} else {
							invoiceIdList.addAll(Arrays.stream(invoice).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
						}
					}
				}
			} else if (isNegativeBill && InvoiceUtils.isAllEInvoice(invoiceType)) {
				DynamicObject[] redConfirmBill = BusinessDataServiceHelper.load("sim_red_confirm_bill",
						"number", qFilter.toArray());
				// The numbers of the red confirm bills are matched as invoice info codes within
				// the organization.
				qFilter = new QFilter("orgid", "=", org.getPkValue()).and("infocode", "in",
						Arrays.stream(redConfirmBill).map(red -> red.getString("number")).toArray());
				DynamicObject[] invoice = BusinessDataServiceHelper.load("sim_vatinvoice", "",
						qFilter.toArray());
				invoiceIdList.addAll(Arrays.stream(invoice).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
			} else if (!isEas){
				// Only this path fills in relations on the response.
				billInvoiceQuery.setRelations(convertRelation(bill, billRelationList));
				invoiceIdList.addAll(billRelationList.stream().map(relation -> relation.get("tbillid")).collect(Collectors.toList()));
			} else {
				// The EAS path finds invoices by matching billno to the relation's tbillno, and
				// this lookup is not narrowed by organization.
				DynamicObject[] invoiceIds = BusinessDataServiceHelper.load("sim_vatinvoice", "",
						new QFilter("billno", "in", billRelationList.stream().map(relation -> relation.get("tbillno")).toArray()).toArray());
				invoiceIdList.addAll(Arrays.stream(invoiceIds).map(DataEntityBase::getPkValue).collect(Collectors.toList()));
			}
			// When no ids were collected, no invoice query runs, and the bill gets only the red
			// info entries, if any. When issued is true, only invoices whose issue status equals
			// the ok code are kept.
			if (!CollectionUtils.isEmpty(invoiceIdList)) {
				qFilter = new QFilter("id", "in", invoiceIdList);
				if (queryVo.getIssued()) {
					qFilter.and("issuestatus", "=", IssueStatusEnum.ok.getCode());
				}
				DynamicObject[] invoice = BusinessDataServiceHelper.load("sim_vatinvoice",
						PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
				invoices.addAll(invoiceObj2Vo(invoice));
			}
			billInvoiceQuery.setInvoices(invoices);
		}
		return ResponseVo.success(JSONObject.toJSONString(billInvoiceQueryList));
	}

	private List<BillRelationDTO> convertRelation(DynamicObject bill, List<DynamicObject> relations) {
		DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
		// Maps each item id to its billsourceid so that each relation can be linked to the item
		// named by its detail id.
		Map<Long, String> item2BillSourceIdMap = items.stream().collect(Collectors.toMap(k -> k.getLong("id"),
				v -> v.getString("billsourceid")));
		List<BillRelationDTO> relationList = new ArrayList<>(relations.size());
		for (DynamicObject relation : relations) {
			BillRelationDTO relationDTO = DynamicObjectUtil.dynamicObject2Bean(BillRelationDTO.class, relation);
			// When no item matches the relation's detail id, the map lookup returns null and the
			// relation gets a null billSourceId.
			relationDTO.setBillSourceId(item2BillSourceIdMap.get(relationDTO.getsDetailId()));
			relationList.add(relationDTO);
		}
		return relationList;
	}

	protected List<StarrySkyInvoiceVo> invoiceObj2Vo(DynamicObject[] invoiceArr) {
		List<StarrySkyInvoiceVo> invoiceList = new ArrayList<>(invoiceArr.length);
		for (DynamicObject invoice : invoiceArr) {
			StarrySkyInvoiceVo starrySkyInvoiceVo = DynamicObjectUtil.dynamicObject2Bean(StarrySkyInvoiceVo.class, invoice);
			// Issue status is set explicitly from the string value after the bean copy, so the
			// response always carries that stored text.
			starrySkyInvoiceVo.setIssueStatus(invoice.getString("issuestatus"));
			starrySkyInvoiceVo.setInvoiceDetail(buildInvoiceDetail(invoice.getDynamicObjectCollection("items")));
			invoiceList.add(starrySkyInvoiceVo);
		}
		return invoiceList;
	}

	protected StarrySkyInvoiceVo redInfoObj2Vo(DynamicObject redInfo) {
		StarrySkyInvoiceVo starrySkyInvoiceVo = DynamicObjectUtil.dynamicObject2Bean(StarrySkyInvoiceVo.class, redInfo);
		// Red info is not an issued invoice, so it gets relation type "2" and the none issue
		// status, which lets callers tell it apart from real invoices.
		starrySkyInvoiceVo.setRelationType("2");
		starrySkyInvoiceVo.setIssueStatus(IssueStatusEnum.none.getCode());
		starrySkyInvoiceVo.setInvoiceDetail(buildInvoiceDetail(redInfo.getDynamicObjectCollection("items")));
		return starrySkyInvoiceVo;
	}

	/**
	 * Returns an empty list, never null, when the detail collection is null or empty.
	 */
	private List<InvoiceDetailVo> buildInvoiceDetail(DynamicObjectCollection items) {
		List<InvoiceDetailVo> detailList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(items)) {
			for (DynamicObject item : items) {
				detailList.add(DynamicObjectUtil.dynamicObject2Bean(InvoiceDetailVo.class, item));
			}
		}
		return detailList;
	}

}
