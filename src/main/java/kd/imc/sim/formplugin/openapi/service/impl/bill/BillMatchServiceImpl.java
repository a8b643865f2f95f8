/*
 * Validates a batch of negative-bill match requests, enriches each one, queues them all and starts
 * one asynchronous matching job. For each request, `processer` cross-checks the optional blue
 * invoice and resolves the seller organisation and buyer tax number. It then loads the match
 * configuration, maps every item to a tax classification code and builds head and item ext JSON
 * before turning the request into a `MinusBillDTO`. All checks for all requests finish before
 * anything is stored, so the first failing request returns an error for the whole call and no
 * record is saved. Once every request passes, one `sim_billmatch_data` record per bill is saved
 * under a shared batch number, a realtime job running `MatchBillAsyncTask` is dispatched, and the
 * batch number is returned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.serviceImpl.JobDispatcherImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.task.MatchBillAsyncTask;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.collections.CollectionUtils;

public class BillMatchServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // The request data must be a JSON array of match requests; a null or empty array is
        // rejected with `BILL_MATCH_EMPTY` before any other check runs.
        List<BillMatchVo> billMatchVos = JSON.parseArray(requestVo.getData(), BillMatchVo.class);
        if (CollectionUtils.isEmpty(billMatchVos)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_EMPTY.getCode(), ApiErrCodeEnum.BILL_MATCH_EMPTY.getMsg());
        }
        // Receives a DTO only after its request has passed every check below; saving starts only
        // after this list is complete.
        List<MinusBillDTO> minusBillDTOs = Lists.newArrayListWithCapacity(0);
        for (BillMatchVo billMatchVo : billMatchVos) {
            if (StringUtils.isEmpty(billMatchVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("单据编号不能为空", "BillMatchServiceImpl_19", "imc-sim-webapi"));
            }
            if (StringUtils.isEmpty(billMatchVo.getRedReason())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("红冲原因不能为空", "BillMatchServiceImpl_20", "imc-sim-webapi"));
            }
            // These blank flags are computed once. The buyer flags are cleared later when values
            // are filled from the blue invoice or the title lookup; the org and seller flags are
            // never updated.
            boolean isOrgEmpty = StringUtils.isBlank(billMatchVo.getOrgCode());
            boolean isSallerTaxEmpty = StringUtils.isBlank(billMatchVo.getSalerTaxNo());
            boolean isSallerNameEmpty = StringUtils.isBlank(billMatchVo.getSellerName());
            boolean isBuyerTaxEmpty = StringUtils.isBlank(billMatchVo.getBuyerTaxNo());
            boolean isBuyerNameEmpty = StringUtils.isBlank(billMatchVo.getBuyerName());
            // At least one seller identifier is required; when several are given, the org code
            // takes precedence in the resolution below.
            if (isOrgEmpty && isSallerTaxEmpty && isSallerNameEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("组织编号、销方名称、销方税号不能同时为空", "BillMatchServiceImpl_1", "imc-sim-webapi"));
            }
            DynamicObject blueInvoice = null;
            // A blue invoice number restricts matching to one invoice. The invoice code narrows
            // the lookup only when it is supplied, and a number with no matching `sim_vatinvoice`
            // row fails the request.
            if (StringUtils.isNotEmpty(billMatchVo.getBlueInvoiceNo())) {
                QFilter numberFilter = new QFilter("invoiceno", "=", billMatchVo.getBlueInvoiceNo());
                if (StringUtils.isNotEmpty(billMatchVo.getBlueInvoiceCode())) {
                    numberFilter.and("invoicecode", "=", billMatchVo.getBlueInvoiceCode());
                }
                blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "id", "invoicetype", "buyertaxno", "buyername"),
                    numberFilter.toArray());
                if (blueInvoice == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("输入的发票代码:[%1$s],号码:[%2$s],未查询到发票", "BillMatchServiceImpl_22", "imc-sim-webapi"),
                            billMatchVo.getBlueInvoiceCode(), billMatchVo.getBlueInvoiceNo()));
                }
                // Blue invoice values fill blank request fields, and non-blank request fields must
                // equal them exactly (plain `equals`, no trimming). For example, a blank buyer tax
                // number becomes the invoice's value and its flag is cleared, so the check after
                // this block passes.
                String buyerTaxNo = blueInvoice.getString("buyertaxno");
                String invoiceType = blueInvoice.getString("invoicetype");
                String buyerName = blueInvoice.getString("buyername");
                if (StringUtils.isNotBlank(buyerTaxNo)) {
                    if (isBuyerTaxEmpty) {
                        billMatchVo.setBuyerTaxNo(buyerTaxNo);
                        isBuyerTaxEmpty = false;
                    } else if (!billMatchVo.getBuyerTaxNo().equals(buyerTaxNo)) {
                        return ResponseVo
                            .fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("购方税号不一致：蓝票号码[%1$s]的购方税号与传输不一致，购方税号为[%2$s]，请核实后重新推送。",
                                    "BillMatchServiceImpl_26", "imc-sim-webapi"), billMatchVo.getBlueInvoiceNo(), buyerTaxNo));
                    }
                }
                // Unlike the buyer fields, the invoice type has no flag, so its blank check reads
                // the request value directly.
                if (StringUtils.isNotBlank(invoiceType)) {
                    if (StringUtils.isBlank(billMatchVo.getInvoiceType())) {
                        billMatchVo.setInvoiceType(invoiceType);
                    } else if (!billMatchVo.getInvoiceType().equals(invoiceType)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("发票种类不一致：蓝票号码[%1$s]的发票种类与传输不一致，蓝票种类为[%2$s]，请核实后重新推送。",
                                "BillMatchServiceImpl_27", "imc-sim-webapi"), billMatchVo.getBlueInvoiceNo(), invoiceType));
                    }
                }
                if (StringUtils.isNotBlank(buyerName)) {
                    if (isBuyerNameEmpty) {
                        billMatchVo.setBuyerName(buyerName);
                        isBuyerNameEmpty = false;
                    } else if (!billMatchVo.getBuyerName().equals(buyerName)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("购方名称不一致：蓝票号码[%1$s]的购方名称与传输不一致，购方名称为[%2$s]，请核实后重新推送。",
                                "BillMatchServiceImpl_28", "imc-sim-webapi"), billMatchVo.getBlueInvoiceNo(), buyerName));
                    }
                }
            }
            // Runs after the blue invoice fill, so an invoice with a buyer name or tax number
            // satisfies this rule even when the request sent neither.
            if (isBuyerNameEmpty && isBuyerTaxEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("购方名称、购方税号不能同时为空", "BillMatchServiceImpl_6", "imc-sim-webapi"));
            }
            // This filter is built from the org code even when that code is blank, but it is used
            // only in the first branch; the other branches replace it.
            QFilter filter = new QFilter("number", "=", billMatchVo.getOrgCode());
            long orgId;
            // The org is resolved by org code first, then seller tax number, then seller name. The
            // org code path checks any given seller tax number against the org's enterprise number
            // and then overwrites the seller tax number with that enterprise number.
            if (!isOrgEmpty) {
                DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "epinfo"), filter.toArray());
                if (orgObject == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("组织编号填写错误或未录入", "BillMatchServiceImpl_2", "imc-sim-webapi"));
                }
                if (!isSallerTaxEmpty && !billMatchVo.getSalerTaxNo().equals(orgObject.getDynamicObject("epinfo").getString("number"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("组织编号与销方税号不匹配", "BillMatchServiceImpl_3", "imc-sim-webapi"));
                }
                billMatchVo.setSalerTaxNo(orgObject.getDynamicObject("epinfo").getString("number"));
                orgId = (Long)orgObject.getPkValue();
            } else if (!isSallerTaxEmpty) {
                filter = new QFilter("number", "=", billMatchVo.getSalerTaxNo());
                DynamicObject dynamicObject =
                    BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "name"), filter.toArray());
                if (dynamicObject == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("销方税号填写错误", "BillMatchServiceImpl_4", "imc-sim-webapi"));
                }
                DynamicObject[] orgObjects = BusinessDataServiceHelper.load("bdm_org", String.join(",", "epinfo"),
                    new QFilter("epinfo", "=", dynamicObject.getLong("id")).toArray());
                if (orgObjects.length == 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("销方税号填写错误", "BillMatchServiceImpl_4", "imc-sim-webapi"));
                }
                if (orgObjects.length > 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("此税号分配给多个组织使用，必须填写组织编码", "BillMatchServiceImpl_9", "imc-sim-webapi"));
                }
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObjects[0]);
            } else {
                // The name path takes the tax number and org from the enterprise record found by
                // that name.
                filter = new QFilter("name", "=", billMatchVo.getSellerName());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "org", "number"), filter.toArray());
                if (dynamicObject == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("销方名称填写错误", "BillMatchServiceImpl_5", "imc-sim-webapi"));
                }
                billMatchVo.setSalerTaxNo(dynamicObject.getString("number"));
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("org"));
            }
            // When no buyer tax number is known yet, it is looked up by buyer name. The flag is
            // recomputed because the found record's `taxno` may itself be blank; if no record is
            // found, the flag stays set.
            if (isBuyerTaxEmpty) {
                QFilter buyerFilter = new QFilter("name", "=", billMatchVo.getBuyerName());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", "taxno", buyerFilter.toArray());
                if (dynamicObject != null) {
                    billMatchVo.setBuyerTaxNo(dynamicObject.getString("taxno"));
                    isBuyerTaxEmpty = StringUtils.isBlank(billMatchVo.getBuyerTaxNo());
                }
            }
            // Only special invoice types need a buyer tax number; other types may go on with the
            // buyer name alone.
            if ((InvoiceUtils.isSpecialInvoice(billMatchVo.getInvoiceType()) || InvoiceUtils.isAllESpecialInvoice(billMatchVo.getInvoiceType())) && isBuyerTaxEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("专票购方税号不能为空", "BillMatchServiceImpl_8", "imc-sim-webapi"));
            }

            DynamicObject matchConfig = getMatchConfig(billMatchVo, orgId);
            if (matchConfig == null) {
                return ResponseVo
                    .fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("请先创建或完善-负数匹配原蓝票配置", "BillMatchServiceImpl_7", "imc-sim-webapi"));
            }
            // Per the messages below, standard "1" matches by amount and requires item amounts,
            // while "2" matches by quantity and requires item numbers.
            String matchStandard = matchConfig.getString("matchstandard");
            if (StringUtils.isEmpty(matchStandard)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                    ResManager.loadKDString("匹配基准为空，请先完善-负数匹配原蓝票配置", "BillMatchServiceImpl_15", "imc-sim-webapi"));
            }

            // The configuration is converted once here; it drives the configured ext JSON fields
            // and is attached to the DTO for the matching job.
            MinusBillMatchConfig minusBillMatchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchConfig);

            // Collects detail IDs so the size comparison after the loop can detect duplicates. For
            // example, items with IDs a, a, b give a set of 2 against 3 items, and the request
            // fails.
            Set<String> detailId = Sets.newHashSetWithExpectedSize(0);
            for (MatchBillDetailVo item : billMatchVo.getItems()) {
                if (StringUtils.isEmpty(item.getDetailId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细ID必传", "BillMatchServiceImpl_16", "imc-sim-webapi"));
                }
                detailId.add(item.getDetailId());
                if (StringUtils.isEmpty(item.getGoodsCode()) && StringUtils.isEmpty(item.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        ResManager.loadKDString("明细商品名称与商品编码不能同时为空", "BillMatchServiceImpl_10", "imc-sim-webapi"));
                }
                if (StringUtils.equals("2", matchStandard) && StringUtils.isEmpty(item.getNum())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("按数量匹配时，明细数量必填", "BillMatchServiceImpl_11", "imc-sim-webapi"));
                }
                if (StringUtils.equals("1", matchStandard) && StringUtils.isEmpty(item.getAmount())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("按金额匹配时，明细金额必填", "BillMatchServiceImpl_12", "imc-sim-webapi"));
                }
                // When this system config value is "1", goods are resolved directly from
                // `bdm_goods_info`; otherwise the item goes through the bill push goods mapping.
                if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.BILL_MATCH_GOODS_MAPPING_CLOSE.getConfigType(), CacheKeyEnum.BILL_MATCH_GOODS_MAPPING_CLOSE.getConfigKey()))) {
                    if (StringUtils.isEmpty(item.getGoodsCode())) {
                        // Lookup by name must find exactly one product. The item's goods code
                        // becomes the tax class merge code, `spbm` becomes the product number, and
                        // the name is prefixed with the tax class short name.
                        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("name", "=", item.getGoodsName()).toArray());
                        if (goods.length == 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整", "BillMatchServiceImpl_13", "imc-sim-webapi"));
                        } else if (goods.length > 1) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细中商品名称对应多个商品，请填写商品编码", "BillMatchServiceImpl_14", "imc-sim-webapi"));
                        }
                        item.setGoodsCode(goods[0].getDynamicObject("taxcode").getString("mergecode"));
                        item.setSpbm(goods[0].getString("number"));
                        item.setGoodsName(formatGoodsName(goods[0].getString("name"), goods[0].getDynamicObject("taxcode").getString("simplename")));
                    } else {
                        // Lookup by code fails only when nothing is found; if several products
                        // share the number, the first one returned is used.
                        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("number", "=", item.getGoodsCode()).toArray());
                        if (goods.length == 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整", "BillMatchServiceImpl_13", "imc-sim-webapi"));
                        }
                        item.setGoodsName(formatGoodsName(goods[0].getString("name"), goods[0].getDynamicObject("taxcode").getString("simplename")));
                        item.setSpbm(goods[0].getString("number"));
                        item.setGoodsCode(goods[0].getDynamicObject("taxcode").getString("mergecode"));
                    }
                } else {
                    //商品编码匹配
                    billMatchGoodsMapping(item, orgId, billMatchVo.getFillValueRule(), billMatchVo.getPushMatchRules());
                }
                // Either mapping path can leave the tax classification code empty, so this single
                // check after both paths catches every such item.
                if (StringUtils.isEmpty(item.getGoodsCode())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                        String.format(ResManager.loadKDString("明细ID[%s]，未匹配到税收分类编码，请填写", "BillMatchServiceImpl_21", "imc-sim-webapi"), item.getDetailId()));
                }

                // Configured fields are written first and the caller's `extJson` is merged over
                // them, so caller values win on any key they share.
                JSONObject itemExtJson = new JSONObject();
                setItemExtJsonByConfig(minusBillMatchConfig, item, itemExtJson);
                if (item.getExtJson() != null) {
                    itemExtJson.putAll(item.getExtJson());
                }
                item.setItemExtJson(itemExtJson);

                // For amount matching, tax is amount times rate, rounded to 2 places HALF_UP. For
                // example, amount "123.45" with rate "0.13" gives 16.0485, stored as "16.05". The
                // rate is used as given, so "13" would give 1604.85.
                if (StringUtils.equals("1", matchStandard)) {
                    if (StringUtils.isNotBlank(item.getAmount()) && StringUtils.isNotBlank(item.getTaxRate())) {
                        BigDecimal amount = BigDecimal.ZERO;
                        BigDecimal taxRate = BigDecimal.ZERO;
                        try {
                            amount = new BigDecimal(item.getAmount());
                            taxRate = new BigDecimal(item.getTaxRate());
                        } catch (Exception e) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),
                                String.format(ResManager.loadKDString("明细ID[%s]，金额或税率格式有误", "BillMatchServiceImpl_24", "imc-sim-webapi"), item.getDetailId()));
                        }
                        item.setTax(amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP).toPlainString());
                    } else {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), String.format(ResManager.loadKDString("明细ID[%s]，税率必填", "BillMatchServiceImpl_23", "imc-sim-webapi"), item.getDetailId()));
                    }
                }
            }

            // Head ext JSON is built the same way as the item ext JSON: fixed and configured
            // fields first, then the caller's `extJson` overrides them.
            JSONObject headExtJson = new JSONObject();
            setHeadExtJsonByConfig(minusBillMatchConfig, billMatchVo, headExtJson);
            if (billMatchVo.getExtJson() != null) {
                headExtJson.putAll(billMatchVo.getExtJson());
            }
            billMatchVo.setHeadExtJson(headExtJson);

            // This runs after every item is processed, so an earlier per-item error is reported
            // before a duplicate detail ID.
            if (detailId.size() != billMatchVo.getItems().size()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细ID必传且唯一", "BillMatchServiceImpl_17", "imc-sim-webapi"));
            }
            // The DTO is copied through a JSON round trip, so only fields whose names match carry
            // over. The org ID, config and callback URL are set explicitly afterwards.
            MinusBillDTO minusBillDTO = JSON.parseObject(SerializationUtils.toJsonString(billMatchVo), MinusBillDTO.class);
            minusBillDTO.setOrgId(orgId);
            minusBillDTO.setConfig(minusBillMatchConfig);
            minusBillDTO.setCallbackUrl(billMatchVo.getCallbackUrl());
            // When a blue invoice was given, its ID becomes the only allowed invoice for matching
            // this bill.
            if (blueInvoice != null) {
                Set<Long> invoiceIdSet = Sets.newHashSet();
                invoiceIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(blueInvoice.getPkValue()));
                minusBillDTO.setLimitInvoiceIds(invoiceIdSet);
            }
            minusBillDTOs.add(minusBillDTO);
        }
        // A single batch number is shared by every record saved in this call and is returned to
        // the caller.
        String batchNo = NumberGenerateUtil.generateByPrefixWithRandom("BM", "_", 4);
        for (MinusBillDTO minusBillDTO : minusBillDTOs) {
            // Each record starts with match status "0", a stored request payload, an initial
            // response with status "0" and a callback retry count of 0. Each record is saved by
            // its own call.
            DynamicObject matchBillObject = BusinessDataServiceHelper.newDynamicObject("sim_billmatch_data");
            matchBillObject.set("batchno", batchNo);
            matchBillObject.set("billno", minusBillDTO.getBillNo());
            matchBillObject.set("matchstatus", "0");
            matchBillObject.set("requestdata_tag", SerializationUtils.toJsonString(minusBillDTO));
            BillMatchResultResponseVo billMatchResultResponseVo = new BillMatchResultResponseVo();
            billMatchResultResponseVo.setBillNo(minusBillDTO.getBillNo());
            billMatchResultResponseVo.setMatchStatus("0");
            matchBillObject.set("responsedata_tag", SerializationUtils.toJsonString(billMatchResultResponseVo));
            matchBillObject.set("callbackretry", 0);
            matchBillObject.set("callbackurl", minusBillDTO.getCallbackUrl());
            ImcSaveServiceHelper.save(matchBillObject);
        }
        // A single realtime job is dispatched per call, after all records are saved, and it runs
        // as the requesting user.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("sim");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("BillMatchServiceImpl");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(MatchBillAsyncTask.class.getName());
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        JobDispatcherImpl jobDispatcher = new JobDispatcherImpl();
        jobDispatcher.dispatch(jobInfo);
        // The returned batch number equals the `batchno` field of every record saved above.
        return ResponseVo.success(batchNo);
    }

    /**
     * Writes the fixed `EXTRAFIELD` values first, then each comma-separated item field from the
     * config. Empty tokens such as those in "a,,b" or from a trailing comma are skipped.
     */
    private void setItemExtJsonByConfig(MinusBillMatchConfig minusBillMatchConfig, MatchBillDetailVo item, JSONObject itemExtJson) {
        for (String extraField : MatchBillDetailVo.EXTRAFIELD) {
            itemExtJson.put(extraField, MatchBillDetailVo.getPropertyValue(item, extraField));
        }
        for (String itemFiled : minusBillMatchConfig.getItemField().split(",")) {
            if (StringUtils.isNotEmpty(itemFiled)) {
                itemExtJson.put(itemFiled, MatchBillDetailVo.getPropertyValue(item, itemFiled));
            }
        }
    }

    /**
     * Mirrors the item version for the bill head, using the fixed `TEXTFIELD` list and the
     * configured head fields.
     */
    private void setHeadExtJsonByConfig(MinusBillMatchConfig minusBillMatchConfig, BillMatchVo billMatchVo, JSONObject headExtJson) {
        for (String textField : BillMatchVo.TEXTFIELD) {
            headExtJson.put(textField, MatchBillDetailVo.getPropertyValue(billMatchVo, textField));
        }
        for (String itemFiled : minusBillMatchConfig.getHeadField().split(",")) {
            if (StringUtils.isNotEmpty(itemFiled)) {
                headExtJson.put(itemFiled, MatchBillDetailVo.getPropertyValue(billMatchVo, itemFiled));
            }
        }
    }

    /**
     * Wraps the single item in a one-bill, one-detail `BillVo` and runs the shared push goods
     * mapping on it under the bill number "BillMatch". It then copies the tax code, product
     * number, unit and specification back onto the item.
     */
    private void billMatchGoodsMapping(MatchBillDetailVo item, long orgId, String fillValueRule, String pushMatchRules) {
        Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(orgId);
        List<BillVo> bills = Lists.newArrayListWithCapacity(1);
        Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(1);
        Set<String> billNos = new HashSet<>(1);
        // Must run before `goodsMapping`, because the `get(0)` calls below rely on the one bill
        // and one detail it adds.
        dataSwitch(bills, item, fillValueRule, pushMatchRules);
        billNos.add("BillMatch");
        BillPushServiceImpl.goodsMapping(bills, billNos, pushGoodsInfoData, false, orgId, invItemConfig);
        BillDetailVo billDetailVo = bills.get(0).getBillDetail().get(0);
        String revenueCode = billDetailVo.getRevenueCode();
        String goodsName = billDetailVo.getGoodsName();
        // The goods name is prefixed only when both the code and the name are present and the tax
        // class is found; otherwise the item keeps its submitted name.
        if (StringUtils.isNotEmpty(revenueCode) && StringUtils.isNotEmpty(goodsName)) {
            DynamicObject object =
                BusinessDataServiceHelper.loadSingle("er_taxclasscode", "simplename", new QFilter("mergecode", "=", revenueCode).toArray());
            if (object != null) {
                item.setGoodsName(formatGoodsName(goodsName, object.getString("simplename")));
            }
        }
        // Copied even when empty; the caller then rejects the item for having no tax
        // classification code.
        item.setGoodsCode(billDetailVo.getRevenueCode());
        item.setSpbm(billDetailVo.getGoodsCode());
        item.setUnit(billDetailVo.getUnits());
        item.setSpecification(billDetailVo.getSpecification());
    }

    /**
     * Copies the item into a `BillDetailVo` through a JSON round trip. The unit is set explicitly
     * because the item's `unit` and the detail's `units` have different names, so the copy would
     * not carry it.
     */
    private void dataSwitch(List<BillVo> bills, MatchBillDetailVo item, String fillValueRule, String pushMatchRules) {
        BillVo billVo = new BillVo();
        BillDetailVo billDetailVo = JSON.parseObject(SerializationUtils.toJsonString(item), BillDetailVo.class);
        billDetailVo.setRevenueCode(item.getRevenueCode());
        billDetailVo.setUnits(item.getUnit());
        billDetailVo.setLineProperty(2);
        billVo.setFillValueRule(fillValueRule);
        billVo.setPushMatchRules(pushMatchRules);
        List<BillDetailVo> billDetails = Lists.newArrayListWithCapacity(1);
        billDetails.add(billDetailVo);
        billVo.setBillDetail(billDetails);
        bills.add(billVo);
    }

    /**
     * Produces "*short name*name"; for example, short name "Food" and name "Apple" give
     * "*Food*Apple".
     */
    private String formatGoodsName(String name, String simpleName) {
        return "*" + simpleName + "*" + name;
    }

    /**
     * Builds an unsaved `sim_original_bill` from the request's properties, the resolved org ID and
     * the ext JSON fields, then asks `BillMatchHelper` for configs keyed by bill number. Returns
     * null when none matches this bill number.
     */
    private DynamicObject getMatchConfig(BillMatchVo billMatchVo, long orgId) {
        DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(billMatchVo, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
        originalBill.set("orgid", orgId);
        setExtJsonData(billMatchVo.getExtJson(), originalBill);
        List<DynamicObject> bills = new ArrayList<>(1);
        bills.add(originalBill);
        Map<Object, DynamicObject> matchMap = BillMatchHelper.getMatchOriInvSettingConfig(bills, true);
        return matchMap.get(billMatchVo.getBillNo());
    }

    /**
     * Copies only keys that are fields of the entity; other keys are ignored. Decimal and
     * date-time fields are converted with the fastjson getters, other values are set as parsed,
     * and a null or empty `extJson` changes nothing.
     */
    private void setExtJsonData(JSONObject extJson, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson != null && !extJson.isEmpty()) {
            for (String key : extJson.keySet()) {
                if (!DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                    continue;
                }
                IDataEntityProperty property = (IDataEntityProperty)properties.get(key);
                if (property instanceof DecimalProp) {
                    dynamicObject.set(key, extJson.getBigDecimal(key));
                } else if (property instanceof DateTimeProp) {
                    dynamicObject.set(key, extJson.getTimestamp(key));
                } else {
                    dynamicObject.set(key, extJson.get(key));
                }
            }
        }
    }
}
