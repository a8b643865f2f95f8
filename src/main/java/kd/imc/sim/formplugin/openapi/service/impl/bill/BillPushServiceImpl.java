package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.ExtHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.helper.SimOpenApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 开票申请单推送
 */
public class BillPushServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillPushServiceImpl.class);
    /**
     * Fields read from sim_vatinvoice when a new bill names an original blue invoice; they only
     * fill blue invoice type, original issue time, buyer address and buyer bank where the bill
     * left them blank.
     */
    protected static final String TYPE_TIME_SELECT_PROPERTIES = "invoicetype,issuetime,buyeraddr,buyerbank";


    @Override
    public ApiResult processer(RequestVo requestVo) {
        List<BillVo> bills = null;
        try {
            // The inner method rejects a null or empty list with its own error code, so no
            // emptiness check is needed here; only a parse exception ends the call early.
            bills = JSON.parseArray(requestVo.getData(), BillVo.class);
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        // Both a successful and a failed inner result go through resultWithBillStatus, which adds
        // status data only when the result carries no data yet and stored bills with these numbers
        // exist.
        ApiResult apiResult = processer(requestVo, bills);
        return resultWithBillStatus(apiResult, bills);
    }

    /**
     * 开票申请单推送
     */
    public ApiResult processer(RequestVo requestVo, List<BillVo> bills) {
        // Declared outside the try so the finally block can release it on every return path and
        // after every exception.
        DLock lock = null;
        // Start time in milliseconds; goodsMatchTime is logged as the time elapsed from here
        // through the matching block.
        long t = System.currentTimeMillis();
        // Set only by the KDBizException and generic Exception handlers and read by the failure
        // return after the finally block; every other path returns from inside the try.
        String errorMsg;
        try {
            if (CollectionUtils.isEmpty(bills)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0", "imc-sim-webapi"));
            }
            // A non-blank message from the batch-level field check is returned as the error text
            // with the generic error code, before the batch-size limit is checked.
            String errorMsg1 = OriginalBillValidateHelper.dealCheckBillVoMethod(bills);//开票申请单数据传入校验
            if (StringUtils.isNotBlank(errorMsg1)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg1);
            }
            // The batch-size limit comes from ApiConfig, and its current value is put into the
            // error message so the caller can see the ceiling.
            if (!ApiConfig.checkDisposeLimit(bills.size())) {
                //如需调整请前往发票云开票设置页面进行配置
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(),
                        String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值：%s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_1", "imc-sim-webapi"), ApiConfig.getDisposeLimit()));
            }
            // The first bill's merge rule applies to the whole batch at issuing time:
            // dealGetMergeRuleMethod turns 1 into detail-only merging, 2 into bill-only merging, 3
            // into both, and any other value into no merging.
            int mergeRule = bills.get(0).getAutoMerge();//合并规则
            //region #定义变量部分
            DynamicObject sellerInvoiceSetting = null;//销售方开票设置
            // Primary keys of bills to issue one at a time (autoInvoice) and of bills to issue
            // with merging (autoMerge); warpDataByAutoInvoice fills them, and nulls and
            // risk-blocked keys are removed before issuing.
            Set<Object> autoInvoice = new HashSet<>(bills.size());//自动开票主键集合
            Set<Object> autoMerge = new HashSet<>(bills.size());//自动合并主键集合
            // Bill numbers queued for saving in this batch; each new bill's number is added only
            // after it is queued, and the set goes to validBillCommon and to goodsMapping's log
            // message.
            Set<String> billNos = new HashSet<>(bills.size());//单据编号集合
            // Stored bills found by handleValidResult whose validstate is not "2"; they skip the
            // conversion steps, get only the auto-invoice handling in the second pass, and are
            // written back with update.
            List<DynamicObject> updateList = Lists.newArrayList();//要更新的单据集合
            ArrayList<DynamicObject> saveList = Lists.newArrayList();//要保存的单据集合
            List<String> updateNo = Lists.newArrayList();//要更新的单据编号
            // Replaced by loadPushGoodsInfoData only when the condition flag is false and
            // default-material pushing is on; otherwise goodsMapping receives this empty map.
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());//推送默认物料数据
            // Numbers of bills the second pass must skip; if it grows as large as the batch, the
            // method returns success without saving or issuing anything.
            List<String> alreadyPushNo = Lists.newArrayList();//已经推送过了的单据编号
            // The first bill stands for the batch: its seller tax number and bill number form the
            // lock key, and its org, condition flag and batch number drive settings for every
            // bill.
            BillVo billVo = bills.get(0);
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            // Organisations whose push permission was already handled, so PermissionHelper runs at
            // most once per organisation in a batch.
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // The lock key joins the seller tax number and the first bill number, so two
            // concurrent pushes whose batches start with the same bill from the same seller
            // exclude each other; the second waits up to 1000 ms and then gets the "being handled"
            // error.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            if (!lock.tryLock(1000L)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
            //endregion

            HashMap<Long, DynamicObject> issueConfigMap = new HashMap<>();
            //第一次循环：必填项校验和基本信息组装
            for (BillVo bill : bills) {
                //校验购方识别号是否超长
                bill.setBuyerTaxpayerId(bill.getBuyerTaxpayerId().replaceAll(" ", "").toUpperCase()); //去除空格
                // The id is stripped of spaces and upper-cased before the length test, so only
                // non-space characters count; anything over 20 fails the whole batch.
                if (bill.getBuyerTaxpayerId().length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }
    
                // 校验购方和销方信息是否一致
                ApiResult errorResult = OriginalBillValidateHelper.dealValidateBuyerSellerInfo(bill);
                // A non-null result is already a complete failure response and is returned
                // unchanged.
                if (errorResult != null) {
                    return errorResult;
                }
    
                // A null detail list fails here; an empty list passes and reaches the per-bill
                // detail limit check.
                if (bill.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi"));
                }
    
                //校验明细数量
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size())) {
                    // The detail limit applies per bill, and the message names the offending bill
                    // number and the current limit.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_3",
                                    "imc-sim-webapi"), bill.getBillNo(), ApiConfig.getDetailLimit()));
                }
    
                // Sets orgId and may fill the seller tax number, seller name and device number; it
                // must come before the permission check and the electronic-paper check, which read
                // these values, and its MsgException is turned into a failure by the outer
                // handler.
                warpOrgId(bill, requestVo.getBusinessSystemCode());
                try {
                    // The check runs only for an organisation not yet seen and only when its
                    // billpush_check_perm parameter is on; a denial surfaces as a KDBizException
                    // and is returned with code "19999" and its message.
                    if (!hasPermOrgs.contains(bill.getOrgId())) {
                        if (SystemParameterHelper.getSimParameterBoolean(bill.getOrgId(), "billpush_check_perm")) {
                            PermissionHelper
                                    .checkPermission("sim", "sim_original_bill", bill.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                        }
                    }
                } catch (KDBizException e) {
                    return ResponseVo.fail("19999", e.getMessage());
                }
                // The organisation is recorded even when the parameter is off, so its parameter is
                // not read again for later bills of the same organisation.
                hasPermOrgs.add(bill.getOrgId());

                //设置电票标识
                String sellerTaxNo = bill.getSellerTaxpayerId();
                String invoiceType = bill.getInvoiceType();
                // Marking the bill as electronic paper here changes later behaviour: price
                // splitting, the drawer account path and the red remark length limit all treat
                // such bills like all-electronic invoices.
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }
                // Three outcomes matter: a failure stops the whole batch, the localized "push
                // succeeded" message marks the bill as already pushed, and non-null data carries
                // the stored bill for the update path.
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }
                // 取出本次校验已经通过的单据编号
                String msg = ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3",
                        "imc-sim-service");
                // Both sides load the same localized success text, so this string comparison is
                // how an already-pushed bill is recognised.
                if (msg.equals(apiResult.getMessage())) {
                    alreadyPushNo.add(bill.getBillNo());
                }
    
                //对已存在的数据进行更新
                if (apiResult.getData() != null && StringUtils.isNotBlank(apiResult.getData())) {
                    // The data object holds the stored DynamicObject for this bill number.
                    DynamicObject billDB = (DynamicObject) apiResult.getData();
                    // A stored bill whose validstate is "2" is treated as already pushed and
                    // skipped; any other value sends it to the update path.
                    if (!"2".equals(billDB.getString("validstate"))) {
                        updateList.add(billDB);
                        updateNo.add(bill.getBillNo());
                    } else {
                        alreadyPushNo.add(bill.getBillNo());
                    }
                }
                
                //填充国家信息
                fillNation(bill);
    
                //处理是否价税分离字段值
                checkInputItemPrice(issueConfigMap, bill);
            }

        //region #校验和开票项映射部分
            try {
                //判断是否全部已推送 若全部已推送则不进行数据保存和自动开票
                if (alreadyPushNo.size() == bills.size()) {
                    // Every bill was already pushed or already stored with validstate "2", so
                    // nothing is saved or issued; the finally block below still clears the
                    // material helper state.
                    return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8",
                            "imc-sim-webapi"), null);
                }
                //获取发票抬头设置
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                // Title mapping is on only when the first bill's organisation has a title setting
                // and its bill-push mapping flag is true; both helpers below get the same flag and
                // setting.
                boolean isOpenTitleMapping = invTitleSetting != null && invTitleSetting
                        .getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                // Runs for every bill in the batch, including bills the second pass will skip.
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping, invTitleSetting);
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping, invTitleSetting);
                // 根据税号匹配销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);
                // 从红字确认单中填充信息
                fillInfoFromRedConfirm(bills);
                //开票项与商品编码映射
                if (billVo.getCondition()) {
                    //开票项选择（物料编码）
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    //判断推送默认物料是否启用
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    // The default-material data is loaded only when the bills ask for it, and is
                    // then used by goodsMapping for bills matched by push rules.
                    if (isLoad) {
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }
                // The first bill's organisation decides for the whole batch whether goodsMapping
                // uses the per-detail matching mode (the ORGINAL_BILL_NEW flag).
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                //映射商品信息
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);
                //明细优惠政策标识为空时赋值为0
                bills.stream().flatMap(bill -> bill.getBillDetail().stream())
                        .forEach(detailVo -> {
                            // Every detail of every bill gets flag 0 when its privilege flag is
                            // blank, after mapping has had the chance to set one.
                            if (StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                                detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                            }
                        });
            } finally {
                // Runs on every exit from this block, including the early all-pushed return and
                // exceptions from matching, so state loaded through the material helpers does not
                // carry over to the next request.
                MaterialInfoUtil.clear();
            }
        //endregion

        //region #数据转换和保存部分
            long goodsMatchTime = System.currentTimeMillis();
            // Logs milliseconds spent from the start of the call through goods matching.
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - t));
            // Incremented only for bills queued for saving, so the bills saved by one call get
            // originbillseq values ending in 1000, 1001, 1002 and so on after the shared
            // batchNumber prefix.
            int serialNo = 1000;//用于组装原始单据序号
            // Set to true if any bill in the batch has source 5 or 7, which then sends the whole
            // batch down the scan-link path instead of issuing.
            boolean billFromScan = false;//是否来自扫描单据
            //组装批次号
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Invoice type rules for the first bill's organisation with sourcetype "0", sorted by
            // priority ascending and then ctrlstrategy descending; matchInvoiceType gets this
            // ordered array for every bill.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId()).and("sourcetype", "=", "0");
            //发票类型匹配规则
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"), qFilter.toArray(),
                    String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            //开票人匹配规则
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            //未获取到开票人匹配规则时的默认开票人匹配规则
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            // Passed to matchDrawer together with the organisation's own rules; "1,1,1" is set
            // only on this in-memory object, which is never saved.
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
    
            // Shared by RedInfoHelper.checkInfoCode across all bills of the batch, so the same red
            // info number is not resolved twice.
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());//红字信息表缓存
            //第二次循环：数据转换和保存
            for (BillVo bill : bills) {
                //已推送过的单据不再处理
                if (alreadyPushNo.contains(bill.getBillNo())) {
                    continue;
                }
                // Buyer name, address and bank as they stand after title matching, kept in
                // separate fields next to the values later steps may change.
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                // The business system code becomes the bill's system source; setMatchStatus later
                // compares it with "KINGDEE_FI".
                bill.setSystemSource(requestVo.getBusinessSystemCode());//系统来源
                //来源接口，用于 BillCheckProcessDto 放过部分校验
                bill.setFromBillPush(true);
                //单据来源为空时默认为2
                if (StringUtils.isBlank(bill.getBillSource())) {
                    // A blank source defaults to "2", so only explicitly passed sources 5 or 7
                    // reach the scan branch.
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    //扫码 ，智能识别 来源的单据，不自动开票
                    bill.setAutoInvoice(0);
                    //未传发票类型时默认全电普票
                    if (StringUtils.isEmpty(bill.getInvoiceType()) && InvoiceSpecialType.allEleSpecialType(bill.getSpecialType())) {
                        // Only when no invoice type was passed and the special type counts as
                        // all-electronic does the bill default to the all-electronic normal
                        // invoice type.
                        bill.setInvoiceType(InvoiceType.ALL_E_NORMAL.getTypeCode());
                    }
                    // One scan bill is enough to make the batch return a scan link instead of
                    // issuing.
                    billFromScan = true;
                }
                //保存原始单据明细数据
                saveOriginalItemData(bill);
                // Stored bills only need their auto-invoice flags applied to the stored object;
                // none of the validation or conversion below runs for them, though
                // saveOriginalItemData above already normalised their details.
                if (updateNo.contains(bill.getBillNo())) {
                    for (DynamicObject dynamicObject : updateList) {//对已存在的单据处理自动开票
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            // The stored object's primary key goes into the issue sets, and a
                            // failure from the auto-invoice rules stops the batch.
                            ApiResult updateErrorResult = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                            if (updateErrorResult != null) {
                                return updateErrorResult;
                            }
                        }
                    }
                } else {
                    // The seller must exist as an enterprise base record under its tax number; a
                    // missing record fails the batch with the bill and tax number in the message.
                    DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                            new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                    if (null == enterpriseBaseInfoDynamicObject) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4", "imc-sim-webapi"), bill.getBillNo(), bill.getSellerTaxpayerId()));
                    }
                    
                    //匹配开票人
                    String originalDrawer = bill.getDrawer();//接口传入的开票人
                    // A throwaway conversion used only for drawer matching; payee and reviewer are
                    // also read from it, whichever drawer path is taken.
                    DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                    // Electronic-paper bills count here like all-electronic ones, which decides
                    // whether a passed account may pick the drawer.
                    boolean isEtaxInvoice = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
                    //全电/电票传入账号且非lqpt渠道时，按账号取开票人，否则按开票人匹配规则匹配
                    if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice
                            && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                        // With an account, an all-electronic or electronic-paper invoice and a
                        // seller not on the lqpt channel, the drawer comes from the account;
                        // otherwise the organisation's drawer rules decide.
                        bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                    } else {
                        // matchDrawer writes its result onto the throwaway object, which is read
                        // back just below.
                        billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                        bill.setDrawer(originalBill.getString("drawer"));
                    }
                    bill.setPayee(originalBill.getString("payee"));
                    bill.setReviewer(originalBill.getString("reviewer"));
                    // When neither path yields a drawer, the drawer originally passed in is
                    // restored.
                    if (StringUtils.isBlank(bill.getDrawer())) {
                        LOGGER.info("drawerMatchNobody未匹配到开票人用接口推入的开票人");
                        bill.setDrawer(originalDrawer);
                    }
    
                    //匹配开票类型
                    billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);
    
                    // Merge codes 1, 2 and 3 mean merging, the same codes warpDataByAutoInvoice
                    // and dealGetMergeRuleMethod recognise; any other value means no merge.
                    boolean autoMergeFlag = bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2
                            || bill.getAutoMerge() == 3;
                    boolean autoMergeOrAutoIssue = autoMergeFlag || bill.getAutoInvoice() == 1;
                    // Both flags of the check process get the same value: true when the bill will
                    // be merged or auto-issued, so the stricter checks apply only to bills that go
                    // straight to issuing.
                    BillCheckProcessDto process = new BillCheckProcessDto(autoMergeOrAutoIssue, autoMergeOrAutoIssue);
                    //校验单据基础数据
                    ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                    // Each validation step below returns its own failure for the whole batch, so
                    // the first failing bill decides the response and later bills are not
                    // examined.
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //校验全电扣除额信息是否正确
                    validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //校验特殊票种
                    BillValidaterHelper.validSpecialType(bill);
                    //校验减税类型
                    BillValidaterHelper.checkReductionTaxType(bill);
                    //校验单据购方信息
                    validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //校验销方信息
                    validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //校验明细（校验数量）
                    validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //整单扣除额不为0时校验
                    if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                        // Compared as absolute values, so a bill totalling 100 with a deduction of
                        // 120 fails, while 100 with 80 passes, whatever the signs.
                        if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        // 多行明细填写扣除额时，判断是否只填写了部分扣除额（有的填写有的未填写）
                        List<BillDetailVo> details = bill.getBillDetail().stream()
                                .filter(detail -> Integer.parseInt("1") != detail.getLineProperty())
                                .collect(Collectors.toList());
                        // Among non-discount lines (lineProperty other than 1), a mix of zero or
                        // null and non-zero deductions fails; all zero or all non-zero passes.
                        if (details.stream().anyMatch(detail -> MathUtils.isNullOrZero(detail.getDeduction()))
                                && details.stream().anyMatch(detail -> !MathUtils.isNullOrZero(detail.getDeduction()))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额",
                                            "BillPushServiceImpl_6", "imc-sim-webapi"), bill.getBillNo()));
                        }
                    }

                    // A zero total counts as a positive bill (1); only a negative total gives -1,
                    // which the discount, red-confirm and auto-invoice steps read.
                    if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                        bill.setBillProperty(1);
                    } else {
                        bill.setBillProperty(-1);
                    }
                    //处理整单折扣行
                    processBillAllDiscount(bill);
                    //取首行明细税率
                    bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());
                    //特殊票种默认00
                    if (StringUtils.isBlank(bill.getSpecialType())) {
                        // The default "00" is set before validAllESpecial and before conversion,
                        // so the switch on specialtype below always sees a non-blank value.
                        bill.setSpecialType("00");
                    }
                    //校验全电特殊票种
                    validResult = BillValidaterHelper.validAllESpecial(bill,autoMergeOrAutoIssue);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    //校验煤炭类型和质量
                    validResult = BillValidaterHelper.checkCoalTypeCodeAndQuality(bill,autoMergeOrAutoIssue);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    
                    // The label used in red-number error messages: "red confirm bill" for invoices
                    // isEtcInvoice accepts or for electronic paper, "red info table" otherwise.
                    String billName = InvoiceUtils.isEtcInvoice(bill.getInvoiceType())
                            || AllEleAuthHelper.isElePaper(bill.getIsElePaper())?
                            ResManager.loadKDString("红字确认单", "BillPushServiceImpl_56", "imc-sim-webapi"):
                            ResManager.loadKDString("红字信息表", "BillPushServiceImpl_57", "imc-sim-webapi");

                    // Must run before conversion: an infoCode it finds is copied into dynamicBill
                    // and then checked by RedInfoHelper.checkInfoCode below.
                    setRedConfirmBillNumber(bill);
                    //将bill参数转化为dynamicObject对象
                    DynamicObject dynamicBill = DynamicObjectUtil
                            .bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                    // Counts entries after conversion, so discount lines inserted by
                    // processBillAllDiscount are included.
                    dynamicBill.set("itemcount", dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());
                    // 这里直接生成id
                    dynamicBill.set("id", DBServiceHelper.genGlobalLongId());

                    //扩展字段
                    setExtJsonData(bill, dynamicBill);

                    // Special types E06, E03, E05 and E07 need extra data; every other value,
                    // including the default "00", adds nothing.
                    switch (dynamicBill.getString("specialtype")) {
                        case "E06":
                            DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                            //赋值分录seq字段
                            DynamicObjectCollection leases = dynamicBill.getDynamicObjectCollection("estatesales");
                            // Each lease entry gets a 1-based seq and takes its start and end
                            // dates from the lease item at the same index, so entry 0 pairs with
                            // item 0.
                            for (int i = 0; i < leases.size(); i++) {
                                ((DynamicObject) leases.get(i)).set("seq", i + 1);
                                ((DynamicObject) leases.get(i)).set("leasestartdate", DateUtils.handleDate(bill.getEstateLeaseItems().get(i).getStartLeaseDate()));
                                ((DynamicObject) leases.get(i)).set("leaseenddate", DateUtils.handleDate(bill.getEstateLeaseItems().get(i).getEndLeaseDate()));
                            }
                            break;
                        case "E03":
                            DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                            break;
                        case "E05":
                            // When no co-buyer flag was passed, co-buyer entries are dropped and
                            // the flag is stored as "0".
                            if (StringUtils.isEmpty(dynamicBill.getString("cobuyerflag"))) {
                                dynamicBill.getDynamicObjectCollection("cobuyers").clear();
                                dynamicBill.set("cobuyerflag", "0");
                            }
                            break;
                        case "E07":
                            //校验航运期间
                            BillValidaterHelper
                                    .dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                            //设置期间日期
                            BillValidaterHelper
                                    .dealSetPeriodDateMethod(dynamicBill);
                            break;
                        default:
                            break;
                    }
                    
                    //设置特殊要素序号并清理
                    new SimOpenApiHelper().setSpecialItemsSeqAndClearSpecialItems(dynamicBill);
    
                    //煤炭质量信息
                    if (null != bill.getCoalQuality()) {
                        // Coal quality fields are copied onto the bill only when the request
                        // carries them.
                        DynamicObjectUtil.bean2DynamicObject(bill.getCoalQuality(), dynamicBill);
                    }
                    //校验开票申请单日期
                    ApiResult errorResult = checkBillDate(bill, dynamicBill);
                    // The first date that cannot be parsed fails the batch; otherwise
                    // checkBillDate also sets the parsed dates on dynamicBill.
                    if (errorResult != null) {
                        return errorResult;
                    }
                    
                    // 信息表编号判断是否正确 全电获取到的的为红字确认单 专票发票取到的为信息表编号
                    DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);
                    //有效的信息表编号不为空时
                    if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        // For an all-electronic bill with a valid red confirm record, the issuing
                        // party, blue invoice data, red reason, infocode and extension fields are
                        // all taken from that record.
                        dynamicBill.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                        //原蓝发票号 取红字确认单
                        String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                        // A blue invoice number passed by the caller must equal the record's; the
                        // KDBizException ends in the generic failure with its message.
                        if (StringUtils.isNotBlank(bill.getBlueinvoiceNo()) && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致", "BillPushServiceImpl_7",
                                            "imc-sim-webapi"), bill.getBillNo(), bill.getInfoCode()));
                        }
                        // This overwrites whatever blue number the bill carried, and the record's
                        // original issue time replaces any value checkBillDate set.
                        dynamicBill.set("blueinvoiceno", originalinvoiceno);//待红冲发票号码
                        dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));//待冲蓝开票日期
                        //待红冲发票类型 取红字确认单
                        dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                        // The record's red reason code is translated to the bill's code before
                        // being stored.
                        String redReason = redInfoOrRedConfirmBill.getString("redreason");//红字发票原因
                        //设置红字原因翻译后的单据code
                        dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                        dynamicBill.set("infocode", bill.getInfoCode());
                        //扩展字段数据从红字确认单映射到对应的开票申请单
                        ExtHelper.addExtFieldBillToRedConfirm(dynamicBill, redInfoOrRedConfirmBill, true);
                    } else if (bill.getBillProperty() == -1) {
                        // Negative bills without a usable red record keep the blue code and number
                        // passed in.
                        dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());//原蓝发票代码
                        dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());//原蓝发票号码
                        //全电负数单据传入原蓝发票号码时，补充默认的开票方和红冲原因
                        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && StringUtils.isNotBlank(bill.getBlueinvoiceNo())) {
                            // An all-electronic negative bill with a blue number but no red record
                            // defaults to issuing party "0" and red reason INVOICE_ERR when those
                            // are blank.
                            if (StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))) {
                                dynamicBill.set("salerorbuyer", "0");
                            }
                            if (StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                                dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                            }
                        }
                    }
                    // Trimmed so a number made only of spaces counts as absent and skips the
                    // lookup below.
                    String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));//原蓝发票代码
                    String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));//原蓝发票号码
                    // Only a non-empty blue number triggers the lookup; the code may be empty.
                    if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                        QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", TYPE_TIME_SELECT_PROPERTIES, blueInvoiceFilter.toArray());
                        // A blue invoice not stored locally leaves the bill as it is; a found one
                        // fills only blank fields, so values from the red record or the caller
                        // win.
                        if (invoice != null) {
                            if (StringUtils.isBlank((Object) dynamicBill.get("blueinvoicetype"))) {
                                dynamicBill.set("blueinvoicetype", invoice.get("invoicetype"));//原蓝发票类型
                            }
                            if (StringUtils.isBlank((Object) dynamicBill.get("originalissuetime"))) {
                                dynamicBill.set("originalissuetime", invoice.get("issuetime"));//原蓝发票开票日期
                            }
                            if (StringUtils.isBlank((Object) dynamicBill.get("buyeraddr"))) {
                                dynamicBill.set("buyeraddr", invoice.get("buyeraddr"));//原蓝发票购方地址电话
                            }
                            if (StringUtils.isBlank((Object) dynamicBill.get("buyerbank"))) {
                                dynamicBill.set("buyerbank", invoice.get("buyerbank"));//原蓝发票购方银行账号
                            }
                        }
                    }
                    // 单据推送成功，移出推送缓存
                    CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                    // Prepares primary-key data on the new bill before it joins the issue sets
                    // below.
                    BillValidResultController.setOldPk(dynamicBill);
    
                    //设置业务管控
                    IssuePolicyHelper.setBizControl(bill.getIssueBizType(), dynamicBill);
                    //如果为自动开票
                    ApiResult errorResult1 = warpDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicBill);
                    // The new bill's generated id is what enters the issue sets, which is why the
                    // id is assigned before this call.
                    if (errorResult1 != null) {
                        return errorResult1;
                    }
                    // Remaining amount and tax start equal to the full invoice amount and tax,
                    // i.e. nothing has been invoiced yet.
                    dynamicBill.set("createdate", new Date());//单据创建时间
                    dynamicBill.set("originbillseq", batchNumber + serialNo);//原始单据序号
                    dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));//剩余可开金额
                    dynamicBill.set("surplustax", dynamicBill.get("totaltax"));//剩余可开税额
                    // Bill status is looked up for sim_original_bill with code "2", and the
                    // comprehensive status is derived from that result.
                    dynamicBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2"));
                    dynamicBill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(dynamicBill.getString("billstatus")));
                    // Marks the bill source type as "A" for bills created through this push.
                    dynamicBill.set("billsourcetype", "A");//单据类型
    
                    //是否显示银行、地址电话
                    dynamicBill.set("showbuyerbank", getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                    dynamicBill.set("showsalerbank", getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                    dynamicBill.set("showbuyeraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowBuyerAddressTel(), "showbuyeraddresstel"));
                    dynamicBill.set("showsaleraddresstel", getShowAddrTel(bill.getOrgId(), bill.getShowSalerAddressTel(), "showsaleraddresstel"));
    
                    // 单据推送默认为商品
                    String productType = dynamicBill.getString("producttype");
                    // Product type "1" is the default when the request leaves it blank.
                    if (StringUtils.isBlank(productType)) {
                        dynamicBill.set("producttype", "1");
                    }

                    // Reads billproperties, blue code and number, infocode and systemsource from
                    // dynamicBill, so it must run after those fields are set above.
                    setMatchStatus(dynamicBill);
                    // A named creator must exist as a user, or the batch fails; without a name the
                    // current user is used.
                    setCreator(bill, dynamicBill);
                    IssueInvoiceService.updateTaxOrg(dynamicBill);

                    //批次号
                    if (StringUtils.isNotBlank(billVo.getBatchNo())) {
                        // The first bill's batch number applies to every bill saved in this call;
                        // dealCountBillBatchQuantity later counts stored bills by this value.
                        dynamicBill.set("batchbelong", billVo.getBatchNo());
                    }

                    // serialNo and billNos advance only for bills queued here, never for skipped
                    // or updated ones.
                    saveList.add(dynamicBill);
                    serialNo++;
                    billNos.add(bill.getBillNo());
                }
            }
        //endregion

        //region #保存和自动开票
            // 移除null值
            autoInvoice.removeIf(Objects::isNull);
            // Null keys are dropped from both sets before they are used to load bills for issuing.
            autoMerge.removeIf(Objects::isNull);
            // Runs on the array even when nothing is queued for saving.
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));

            if (CollectionUtils.isNotEmpty(saveList)) {
                // The negative-difference check runs before matching and saving, so a failure here
                // stops the batch with nothing saved.
                BillHelper.getNegativeBillDiffError(saveList.toArray(new DynamicObject[0]));// 负数差额校验
                // Matching runs on the in-memory list, so its results are stored by the save call
                // that follows.
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }

            if (CollectionUtils.isNotEmpty(updateList)) {
                // Stored bills are written back after new bills are saved.
                ImcSaveServiceHelper.update(updateList);
            }

            // 风控校验
            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            // Risk control sees new and updated bills together; any exception is only logged,
            // leaving both results null so no bill is held back and no risk result is returned.
            try {
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList, "sim_original_bill",
                        RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                // The returned key set holds primary keys of bills risk control stopped; they are
                // removed from both issue sets below.
                dataBizKeySet = (Set) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("riskControlException", e);
            }

            // 移除风控拦截的单据，其余的单据继续开票处理
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                // Keys blocked by risk control are dropped, so only the remaining bills are
                // issued.
                autoInvoice.removeAll(dataBizKeySet);
                autoMerge.removeAll(dataBizKeySet);
            }

            LOGGER.info("autoInvoiceSize:" + autoInvoice.size());
            // Scan-sourced requests never auto-issue. On a successful scan response, version "2"
            // returns the whole JSON and other versions return only url_link. A failed scan
            // response is a failure.
            if (billFromScan) {
                // Only newly saved bills are passed for the scan link, and this path returns
                // before the risk-control result is checked.
                MsgResponse msgResponse =  ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo);
                // The success code is compared without regard to case.
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(
                            ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8",
                                "imc-sim-webapi"), jsonObject.toJSONString());
                    } else {
                        return ResponseVo.success(
                            ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8",
                                "imc-sim-webapi"), jsonObject.getString("url_link"));
                    }
                }
                return ResponseVo.fail(msgResponse.getErrorCode(), ResManager.loadKDString("获取扫码开票链接失败", "BillPushNewServiceImpl_3", "imc-sim-webapi"));

            } else {
                // Issuing proceeds only when the batch is complete; a partial batch is saved but
                // not issued.
                boolean canIssueFlag = dealCountBillBatchQuantity(bills);
                // A null batch number makes executeAutoIssueInvoice load bills by the collected
                // primary keys.
                ApiResult issueApiResult = executeAutoIssueInvoice(autoInvoice, autoMerge, mergeRule, canIssueFlag, null);
                if (null != issueApiResult) {
                    return issueApiResult;
                }
            }
            // A risk-control result, when present, replaces the success response after issuing has
            // run.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
        //endregion

            LOGGER.info("开票申请单推送成功");
            return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), null);
        } catch (MsgException msgException) {
            // MsgException 输出取 getErrorMsg
            String errorMsg1 = msgException.getErrorMsg();
            // A MsgException without a code is reported with the generic error code and its own
            // error text.
            return ResponseVo.fail(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : msgException.getErrorCode(), errorMsg1);
        } catch (KDBizException e) {
            // Only the message is kept; the generic error code is applied at the final return.
            errorMsg = e.getMessage();
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            errorMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi"), e.getMessage());
            // JSON and number-format problems replace the "retry later" text with the
            // data-conversion message.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            } else if (e instanceof NumberFormatException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            }
        } finally {
            if (lock != null) {
                // The lock is released on every path, including early returns and handled
                // exceptions.
                lock.unlock();
            }
        }
        // Reached only from the KDBizException and generic Exception handlers, which set errorMsg.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }

    /**
     * 全电旅客单据填充国家信息
     *
     * @param bill
     */
    private void fillNation(BillVo bill) {
        String specialType = bill.getSpecialType();
        // Only passenger bills (special type "02") on all-electronic invoices get a nation; all
        // other bills return unchanged.
        if ("02".equals(specialType) && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            //传了国家编码
            String nationCode = bill.getNationCode();
            if (StringUtils.isNotBlank(nationCode)) {
                //旅客优先按国家编码匹配
                DynamicObject[] nations = InvoiceUtils.queryNations(nationCode);
                // A passed nation code is resolved and the first match replaces the bill's nation,
                // code and primary key, so the stored code is the matched record's number.
                bill.setNation(nations[0]);
                bill.setNationCode(nations[0].getString("number"));
                bill.setNationPk(nations[0].getLong("id"));
            } else {
                // Without a nation code, both the buyer id and the card type are needed to look a
                // nation up; if either is blank the bill is left as is.
                if (StringUtils.isBlank(bill.getBuyerTaxpayerId()) || StringUtils.isBlank(bill.getCardType())) {
                    return;
                }
                //旅客按证件匹配国家
                DynamicObject nation = InvoiceUtils.getNation(bill.getCardType(), bill.getBuyerTaxpayerId());
                // No match leaves the nation fields untouched.
                if (null != nation) {
                    bill.setNation(nation);
                    bill.setNationCode(nation.getString("number"));
                    bill.setNationPk(nation.getLong("id"));
                }
            }
        }
    }

    /**
     * 判断当前批次号开票数量是否等于开票总数量；若是则返回true，若不是返回false
     *
     * @param bills
     * @return
     */
    protected boolean dealCountBillBatchQuantity(List<BillVo> bills) {
        // Returns true when no bill carries a batch number, when the first bill's batch quantity
        // is null, or when it equals the number of bills in this call; otherwise stored bills of
        // the first bill's batch with comprehensivestatus "01" are counted and compared with the
        // quantity.
        Set<String> batchNoSet = new HashSet<>(8);
        Integer batchQuantity = bills.get(0).getBatchQuantity();
        for (BillVo billVo : bills) {
            String batchNo = billVo.getBatchNo();
            if (StringUtils.isNotBlank(batchNo)) {
                batchNoSet.add(batchNo);
            }
        }
        // Without any batch number there is nothing to wait for, so issuing may proceed.
        if (batchNoSet.isEmpty()) {
            return true;
        }
        if (batchQuantity == null) {
            return true;
        }
        if (batchQuantity.intValue() == bills.size()) {
            return true;
        }

        // Only the first bill's batch number is used for the count, even if bills carry other
        // batch numbers.
        String batchNo = bills.get(0).getBatchNo();
        QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("comprehensivestatus", "=", "01");
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "id",
                qFilter.toArray());
        // Example: quantity 5 and this call pushes 2 bills; with 5 such stored bills the result is
        // true, with 3 it is false and the batch is saved but not issued.
        return (batchQuantity == originalBills.length);

    }

    /**
     * 开票项价税金额分离处理/未分离处理
     *
     * @param issueConfigMap
     * @param bill
     */
    private void checkInputItemPrice(HashMap<Long, DynamicObject> issueConfigMap,BillVo bill) {
        Long orgid = bill.getOrgId();
        // Settings are cached per organisation in the map shared by the first loop, so each
        // organisation's setting is loaded once per batch; an organisation without settings
        // returns immediately.
        DynamicObject issueInvSetting = issueConfigMap.get(orgid);
        if(null == issueInvSetting) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgid);
            issueConfigMap.put(orgid,issueInvSetting);
        }
        if (null != issueInvSetting) {
            // Exactly one branch applies to a non-zero price: split mode rewrites the price
            // through PriceHelper.getValue, otherwise checkPriceLegal validates it.
            boolean isSplit = InvoiceUtils.isPriceTip(issueInvSetting);
            boolean isHint = !isSplit;
            List<BillDetailVo> billDetails = bill.getBillDetail();
            if (null == billDetails || billDetails.size() <0) {
                return;
            }
            // Electronic-paper bills are priced like all-electronic ones.
            boolean isEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())||"1".equals(bill.getIsElePaper());
            for (BillDetailVo billDetail : billDetails) {
                String price = billDetail.getPrice();
                BigDecimal priceValue = BigDecimal.ZERO;
                try {
                    // A null or unparsable price becomes zero, which neither branch below touches,
                    // so such details keep their original text.
                    priceValue = new BigDecimal(price);
                } catch (Exception e){
                    // 单价无法解析时按0处理
                }
                // The rewritten price is stored as plain text without exponent, e.g. 1E+2 becomes
                // "100".
                if(isSplit && !BigDecimalUtil.compareZero(priceValue)) {
                    BigDecimal newPriceValue = PriceHelper.getValue(priceValue,isEle);
                    billDetail.setPrice(newPriceValue.toPlainString());
                }
                if(isHint && !BigDecimalUtil.compareZero(priceValue)){
                    PriceHelper.checkPriceLegal(priceValue,"单价",isEle);
                }
            }
        }
    }


    /**
     * 校验，从红字确认单中拿去信息填充
     *
     * @param bills
     */
    private void fillInfoFromRedConfirm(List<BillVo> bills) {

        //非全电不需要校验
        if (!InvoiceUtils.isAllEInvoice(bills.get(0).getInvoiceType())) {
            return;
        }

        // The first bill's invoice type decides for the whole batch whether red confirm data is
        // used; only non-blank info codes count.
        Set<String> redConfirmNumbers = bills.stream().map(o -> o.getInfoCode()).filter(o -> StringUtils.isNotBlank(o)).collect(Collectors.toSet());
        if (redConfirmNumbers.size() == 0) {
            return;
        }

        //按编号分组
        HashMap<String, List<BillVo>> redConfirmBillNoBillVos = new HashMap<>();
        // Bills are grouped by info code, so bills sharing a number can be recognised and left out
        // of filling below.
        for (BillVo bill : bills) {
            String infoCode = bill.getInfoCode();
            if (StringUtils.isNotBlank(infoCode)) {
                List<BillVo> billVos = redConfirmBillNoBillVos.computeIfAbsent(infoCode, k -> new ArrayList<>());
                billVos.add(bill);
            }
        }

        //农产品收购时按购方税号查询
        String sellerTaxpayerId = bills.get(0).getSellerTaxpayerId();
        // For special type E12 the seller's tax number is matched against the record's buyer tax
        // number instead of its seller tax number.
        boolean isFarmSale = "E12".equals(bills.get(0).getSpecialType());

        QFilter baseFilter = new QFilter("salertaxno", "=", sellerTaxpayerId);
        if (isFarmSale) {
            baseFilter = new QFilter("buyertaxno", "=", sellerTaxpayerId);
        }
        // All referenced records are loaded in one query, restricted to the chosen tax number.
        QFilter redConfirmFilter = new QFilter("number", "in", redConfirmNumbers).and(baseFilter);
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), redConfirmFilter.toArray());

        // Keyed by record number; Collectors.toMap throws if two loaded records share a number.
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirms).collect(Collectors.toMap(o -> o.getString("number"), o -> o));

        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> billVos = entry.getValue();
            // Every info code passed must exist; the first bill of the group and the number are
            // named in the error.
            if (null == redConfirmBillNoMap.get(redConfirmBillNo)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%1$s传入的红字确认单%2$s在发票云不存在，请先下载至发票云", "BillPushServiceImpl_75", "imc-sim-webapi"), billVos.get(0).getBillNo(), redConfirmBillNo));
            }
        }

        if (redConfirms.length == 0) {
            return;
        }
        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> value = entry.getValue();
            // A red confirm number shared by more than one bill in the batch is only checked for
            // existence; none of those bills is filled from it.
            if (value.size() > 1) {
                continue;
            }
            BillVo billVo = value.get(0);
            DynamicObject redConfirm = redConfirmBillNoMap.get(redConfirmBillNo);
            BigDecimal totalAmount = billVo.getTotalAmount();
            BigDecimal totalTaxAmount = billVo.getTotalTaxAmount();//税额
            int isIncludeTax = billVo.getIncludeTaxFlag();

            List<BillDetailVo> billDetails = billVo.getBillDetail();
            BigDecimal totalItemAmount = BigDecimal.ZERO;
            BigDecimal totalItemTax = BigDecimal.ZERO;
            // Detail amounts and taxes are summed with null treated as zero.
            if (null != billDetails && billDetails.size() > 0) {
                for (BillDetailVo billDetail : billDetails) {
                    BigDecimal billDetailAmount = billDetail.getAmount();
                    if (null == billDetailAmount) {
                        billDetailAmount = BigDecimal.ZERO;
                    }
                    totalItemAmount = totalItemAmount.add(billDetailAmount);
                    BigDecimal taxAmount = billDetail.getTaxAmount();
                    if (null == taxAmount) {
                        taxAmount = BigDecimal.ZERO;
                    }
                    totalItemTax = totalItemTax.add(taxAmount);
                }
            }

            // Blue code and number are checked only when the caller passed them; blank values skip
            // the check and are filled from the record below.
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceCode()) && !Objects.equals(billVo.getBlueinvoiceCode(), redConfirm.getString("originalinvoicecode"))){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%1$s传入的原蓝票代码号码信息和红字确认单%2$s的原蓝票代码号码信息不一致，请检查", "BillPushServiceImpl_74", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceNo()) && !Objects.equals(billVo.getBlueinvoiceNo(), redConfirm.getString("originalinvoiceno"))){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("单据：%1$s传入的原蓝票代码号码信息和红字确认单%2$s的原蓝票代码号码信息不一致，请检查", "BillPushServiceImpl_74", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }

            // The organisation's negativebilldiff parameter decides whether totals must match the
            // record exactly.
            BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(
                    DynamicObjectUtil.getDynamicObjectLongValue(billVo.getOrgId()), "negativebilldiff");
            // Only a zero tolerance triggers the exact total and tax comparison in
            // setTotalAmountInfo.
            if (MathUtils.isZero(negativeBillDiff)) {
                setTotalAmountInfo(billVo, redConfirm, totalAmount, totalTaxAmount, isIncludeTax, totalItemAmount,
                        totalItemTax);
            }

            //填充红字确认单明细
            addItemFromRedConfirm(billVo, redConfirm);

            // Buyer name, buyer tax number, original issue time, phone and email are filled only
            // when blank.
            if (StringUtils.isBlank(billVo.getBuyerName())) {
                billVo.setBuyerName(redConfirm.getString("buyername"));
            }

            if (StringUtils.isBlank(billVo.getBuyerTaxpayerId())) {
                billVo.setBuyerTaxpayerId(redConfirm.getString("buyertaxno"));
            }

            // A non-blank blue number, code or type on the record overwrites whatever the bill
            // carried.
            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                billVo.setBlueinvoiceNo(redConfirm.getString("originalinvoiceno"));
            }

            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                billVo.setBlueinvoiceCode(redConfirm.getString("originalinvoicecode"));
            }


            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicetype"))) {
                billVo.setBlueInvoiceType(redConfirm.getString("originalinvoicetype"));
            }

            // The time is formatted with seconds; checkBillDate later parses it with a date-only
            // pattern, which reads the leading date and ignores the rest.
            if (StringUtils.isBlank(billVo.getOriginalIssueTime())) {
                String dateStr = DateUtils.format(redConfirm.getDate("originalissuetime"), "yyyy-MM-dd HH:mm:ss");
                billVo.setOriginalIssueTime(dateStr);
            }

            if (StringUtils.isBlank(billVo.getBuyerRecipientPhone())) {
                billVo.setBuyerRecipientPhone(redConfirm.getString("buyerphone"));
            }

            if (StringUtils.isBlank(billVo.getBuyerRecipientMail())) {
                billVo.setBuyerRecipientMail(redConfirm.getString("buyeremail"));
            }
            billVo.setApplicant(redConfirm.getString("applicant"));
            // The seller-applicant code maps to issuing party "0" and any other applicant to "1";
            // the applicant itself is copied as is.
            if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirm.getString("applicant"))) {
                billVo.setSalerOrBuyer("0");
            } else {
                billVo.setSalerOrBuyer("1");
            }
        }
    }

    /**
     * 填充明细
     *
     * @param billVo
     * @param redConfirm
     */
    private void addItemFromRedConfirm(BillVo billVo, DynamicObject redConfirm) {
        List<BillDetailVo> billDetails = billVo.getBillDetail();
        // Items are built only when the bill has no details; passed details always take
        // precedence.
        if (null != billDetails && billDetails.size() > 0) {
            return;
        }

        int includeTaxFlag = billVo.getIncludeTaxFlag();
        // Tax-inclusive bills take unit price and amount from the tax-inclusive fields; all other
        // flags use the tax-exclusive ones.
        boolean isIncludeTax = 1 == includeTaxFlag;

        ArrayList<BillDetailVo> billDetailVos = new ArrayList<>();
        // The new list is attached before filling, so the bill sees every item added below.
        billVo.setBillDetail(billDetailVos);

        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");

        // One detail per record item, in the record's order.
        for (DynamicObject redConfirmItem : redConfirmItems) {
            BillDetailVo billDetailVo = new BillDetailVo();
            billDetailVos.add(billDetailVo);

            billDetailVo.setRevenueCode(redConfirmItem.getString("goodscode"));//税收分类编码
            String goodsName = redConfirmItem.getString("goodsname");
            //去掉商品名称前的*分类*前缀
            if (goodsName.charAt(0) == '*') {
                // Strips a leading "*category*" prefix: for "*food*rice", subValue is "food*ric",
                // the inner star is at 4, so i is 6 and the name becomes "rice".
                String subValue = goodsName.substring(1, goodsName.length() - 1);
                int i = subValue.indexOf('*') + 2;
                goodsName = goodsName.substring(i, goodsName.length());
            }
            billDetailVo.setGoodsName(goodsName);
            billDetailVo.setTaxRate(redConfirmItem.getString("taxrate"));
            billDetailVo.setQuantity(redConfirmItem.getBigDecimal("num").toPlainString());
            // Example: with tax included, a record item with taxunitprice 113 and taxamount 113
            // gives price "113" and amount 113; without tax, unitprice and amount are used
            // instead.
            if (isIncludeTax) {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("taxunitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("taxamount"));
            } else {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("unitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("amount"));
            }
            // Line property 2 marks a normal line; processBillAllDiscount treats 1 as a discount
            // line, so these lines can receive discount lines.
            billDetailVo.setLineProperty(2);
            billDetailVo.setUnits(redConfirmItem.getString("unit"));//单位
            billDetailVo.setSpecification(redConfirmItem.getString("specification"));//规格型号
            billDetailVo.setPrivilegeContent(redConfirmItem.getString("zzstsgl"));//增值税特殊管理
            // A non-blank tax-preference mark becomes the numeric privilege flag; blank leaves it
            // for the default set after goods mapping.
            if (StringUtils.isNotBlank(redConfirmItem.getString("taxpremark"))) {
                //处理明细中优惠政策字段
                billDetailVo.setPrivilegeFlag(Integer.parseInt(redConfirmItem.getString("taxpremark")));
            }
            // Keeps the record's original line number as the detail's original sequence.
            billDetailVo.setOriginalSeq(redConfirmItem.getInt("originseq"));
        }
    }

    /**
     * 设置总数
     *
     * @param billVo
     * @param redConfirm
     * @param totalAmount
     * @param totalTaxAmount
     * @param isIncludeTax
     * @param totalItemAmount
     * @param totalItemTax
     */
    private void setTotalAmountInfo(BillVo billVo, DynamicObject redConfirm, BigDecimal totalAmount,
                                    BigDecimal totalTaxAmount, int isIncludeTax, BigDecimal totalItemAmount, BigDecimal totalItemTax) {
        // Flag 0 compares against the record's invoiceamount and any other value against its
        // totalamount; totals for which compareZero holds are first filled from the record.
        if (0 == isIncludeTax) {
            //未含税
            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("invoiceamount"));
            }

            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }

            // Example: flag 0, bill total -100, record invoiceamount -100 passes; a bill total of
            // -90 throws.
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的金额和红字确认单%2$s的金额不一致，请检查", "BillPushServiceImpl_71", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
        } else {
            //含税
            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("totalamount"));
            }
            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }

            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的金额和红字确认单%2$s的价税合计不一致，请检查", "BillPushServiceImpl_72", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
        }
        // Tax is always compared with the record's totaltax after the fill above; example: bill
        // tax 0 is filled from the record, so it always passes.
        if (billVo.getTotalTaxAmount().compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的税额和红字确认单%2$s的税额不一致，请检查", "BillPushServiceImpl_73", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
        }
    }

    /**
     * 负数单据未关联蓝票及红字信息且来源为KINGDEE_FI时，匹配状态置为未处理
     *
     * @param dynamicBill
     */
    protected void setMatchStatus(DynamicObject dynamicBill) {
        // Only negative bills are considered, and all four conditions must hold before the match
        // status is set to unprocessed.
        if ("-1".equals(dynamicBill.getString("billproperties"))) {
            String blueInvoiceCode = dynamicBill.getString("blueinvoicecode");
            String blueInvoiceNo = dynamicBill.getString("blueinvoiceno");
            String infoCode = dynamicBill.getString("infocode");
            String systemSource = dynamicBill.getString("systemsource");
            if (StringUtils.isBlank(blueInvoiceCode) && StringUtils.isBlank(blueInvoiceNo)
                    && StringUtils.isBlank(infoCode) && "KINGDEE_FI".equals(systemSource)) {
                dynamicBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            }
        }
    }

    /**
     * 全电负数自动开票单据设置红字确认单编号
     *
     * @param billVo
     */
    protected void setRedConfirmBillNumber(BillVo billVo) {
        // Applies only to negative, all-electronic bills without an info code; the rest of the
        // method either finds one or throws.
        if (billVo.getBillProperty() != -1) {
            return;
        }

        //非全电不需要校验
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            // Non-all-electronic invoices keep red info handling elsewhere.
            return;
        }

        //已传入红字确认单编号
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            return;
        }

        //负数单据
        if (billVo.getTotalAmount().compareTo(BigDecimal.ZERO) < 0) {
            // For negative totals the passed original detail row numbers that are 1 or higher
            // become original sequences, even when the bill is not auto-issued.
            List<BillDetailVo> billDetailVos = billVo.getBillDetail();
            for (BillDetailVo billDetailVo : billDetailVos) {
                // Null or row numbers below 1 leave the existing original sequence in place.
                if (billDetailVo.getOriginaldetailRowNo() != null && billDetailVo.getOriginaldetailRowNo().intValue() >= 1) {
                    billDetailVo.setOriginalSeq(billDetailVo.getOriginaldetailRowNo());
                }
            }
        }

        //非自动开票 退出
        if (billVo.getAutoInvoice() != 1) {
            // Only auto-issued bills look up or require a red confirm record.
            return;
        }

        // An auto-issued negative bill must name its blue invoice number.
        if (StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,原蓝票信息必填，否则无法开票", "BillPushServiceImpl_11", "imc-sim-webapi"), billVo.getBillNo()));
        }

        //查询原蓝
        String blueInvoiceCode = StringUtils.trimToEmpty(billVo.getBlueinvoiceCode());
        String blueInvoiceNo = StringUtils.trimToEmpty(billVo.getBlueinvoiceNo());
        QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
        // A 20-character blue number is matched by invoice number alone, ignoring the code.
        if (StringUtils.isNotBlank(blueInvoiceNo) && blueInvoiceNo.length() == 20) {
            blueFilter = new QFilter("invoiceno", "=", blueInvoiceNo);
        }
        DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), blueFilter.toArray());
        // The blue invoice must already be stored locally, otherwise the bill fails.
        if (null == blueInvoiceObj) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,原蓝票在发票云不存在，请先将原蓝票下载至发票云", "BillPushServiceImpl_47", "imc-sim-webapi"), billVo.getBillNo()));
        }
        // A blue invoice of special type "02" cannot be reversed with applicant "2".
        if ("02".equals(blueInvoiceObj.getString("specialtype")) && "2".equals(billVo.getApplicant())) {
            throw new KDBizException(ResManager.loadKDString("农产品收购票购销身份不能是销方",
                    "RedConfirmBillApplyServiceImpl_10", "imc-sim-webapi"));
        }
        //部分红字 设置红字确认单
        DynamicObject redConfirmObj = null;
        // Compares absolute bill total with the blue invoice amount: blue 1000 and bill -300 takes
        // the partial path, bill -1000 the full path.
        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) {
            redConfirmObj = doPartRed(billVo);
        } else {
            // Full reversal looks up red confirm records by the blue code and number.
            QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceCode()));
            redConfirmFilter.and("originalinvoiceno", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceNo()));
            //全红，查找对应的红字确认单
            DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    String.join(",", "issuestatus", "source", "number", "confirmstatus", "invoiceno"),
                    redConfirmFilter.toArray());
            // An issued record (issuestatus "0") stops the bill, naming the invoice number.
            for (DynamicObject redConfirm : redConfirms) {
                if ("0".equals(redConfirm.getString("issuestatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,已开具发票，发票号码：%2$s", "BillPushServiceImpl_54", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("invoiceno")));
                }
                // The last loaded record wins when several exist.
                redConfirmObj = redConfirm;
            }
        }
        if (redConfirmObj != null) {
            String source = redConfirmObj.getString("source");
            // A record whose issue status is not none, or whose source is 5 or 10, must be named
            // by the caller; otherwise its number becomes the bill's info code.
            if (!IssueStatusEnum.none.getCode().equals(redConfirmObj.getString("issuestatus")) || "5".equals(source) || "10".equals(source)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("开票申请单：%1$s,原蓝票发票代码号码：%2$s，已经生成了红字确认单，请填写确认单编号", "BillPushServiceImpl_12", "imc-sim-webapi"), billVo.getBillNo(), billVo.getBlueinvoiceNo()));
            }
            // The found number is used by RedInfoHelper.checkInfoCode in the second pass to fill
            // red data.
            billVo.setInfoCode(redConfirmObj.getString("number"));
        }
    }

    private void setDefaultTerminalNo(BillVo billVo, SaleInfo saleInfo, DynamicObject equipmentDynamicObject) {
        // Only equipment type "8" gets a default terminal.
        if (!"8".equals(equipmentDynamicObject.getString("equipmenttype"))) {
            return;
        }
        String terminalNo = billVo.getTerminalNo();
        // A blank terminal is filled only when the bill's device is the seller's default device.
        if (StringUtils.isBlank(terminalNo) && saleInfo.getDefaultDev().equals(billVo.getDeviceNo())) {
            billVo.setTerminalNo(saleInfo.getDefaultTerminal());
        }
    }

    /**
     * 计算全单折扣
     *
     * @param bill
     */
    public void processBillAllDiscount(BillVo bill) {
        // A zero whole-bill discount leaves the bill unchanged.
        if (MathUtils.isZero(bill.getBillDiscountAmount())) {
            return;
        }

        // Negative bills cannot carry a whole-bill discount.
        if (bill.getBillProperty() == -1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("负数单据不能有整单折扣行", "BillPushServiceImpl_13", "imc-sim-webapi"));
        }

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;
        BigDecimal billTotalAmount = BigDecimal.ZERO;
        BigDecimal billIncludeTaxAmount = BigDecimal.ZERO;

        // The discount is stored negative whatever sign was passed: 10 becomes -10.
        if (!MathUtils.bigDecimalIsNegativeValue(bill.getBillDiscountAmount())) {
            bill.setBillDiscountAmount(bill.getBillDiscountAmount().negate());
        }
        // Tracks the part of the discount not yet spread over lines; starts at the full negative
        // discount and moves toward zero.
        BigDecimal surplusAllDiscountAmount = bill.getBillDiscountAmount();
        // First pass: sums amount and tax-inclusive amount of lines that can still take a
        // discount, i.e. not discount lines (1) and not normal lines (2) already followed by a
        // discount line.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            boolean hasZKItem = false;
            // A line has a discount line when the next line's property is 1.
            if (i < bill.getBillDetail().size() - 1) {
                if (bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                    hasZKItem = true;
                }
            }
            if (detail.getLineProperty() == 1 || (detail.getLineProperty() == 2 && hasZKItem)) {
                continue;
            }
            billTotalAmount = detail.getAmount().add(billTotalAmount);
            billIncludeTaxAmount = detail.getIncludeTaxAmount().add(billIncludeTaxAmount);
        }
        // A zero base means every line already has a discount, so a whole-bill discount cannot be
        // spread.
        if (MathUtils.isZero(billTotalAmount)) {
            throw new MsgException(
                    ResManager.loadKDString("整单折扣金额填写有误，明细已有折扣行，无法整单折扣", "BillPushServiceImpl_14", "imc-sim-webapi"));
        }

        // Flag 0 uses the tax-exclusive base, any other flag the tax-inclusive base; a whole-bill
        // deduction is subtracted from the base first.
        if (bill.getIncludeTaxFlag() == 0) {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billTotalAmount = billTotalAmount.subtract(bill.getDeduction());
            }
            // The discount must be strictly smaller than the base: base 100 with discount 100
            // fails, with discount 99.99 passes.
            if (bill.getBillDiscountAmount().negate().compareTo(billTotalAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi"), bill.getBillNo(),
                                billTotalAmount));
            }
        } else {
            if (!MathUtils.isZero(bill.getDeduction())) {
                billIncludeTaxAmount = billIncludeTaxAmount.subtract(bill.getDeduction());
            }
            // Same rule on the tax-inclusive base.
            if (bill.getBillDiscountAmount().negate().compareTo(billIncludeTaxAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi"), bill.getBillNo(),
                                billIncludeTaxAmount));
            }
        }
        //按明细金额比例分摊整单折扣，生成折扣行
        Map<Integer, BillDetailVo> discountItems = new HashMap<>();
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            // Row numbers are the list index at this point; inserted discount lines get the next
            // index below.
            detail.setDetailRowNo(i);

            boolean hasZKItem = false;
            if (i < bill.getBillDetail().size() - 1) {
                if (bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty()) {
                    hasZKItem = true;
                }
            }

            // Running totals include every line, each rounded to two decimals HALF_UP, before
            // discount lines are added.
            totalAmount = totalAmount.add(detail.getAmount().setScale(2, RoundingMode.HALF_UP));
            totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2, RoundingMode.HALF_UP));
            includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2, RoundingMode.HALF_UP));
            // Only normal lines without a discount line get one; existing discount lines and their
            // lines are carried over unchanged.
            if (detail.getLineProperty() == 2 && !hasZKItem) {
                String itemTaxRate = detail.getTaxRate();
                BillDetailVo discountLine;
                if (bill.getIncludeTaxFlag() == 1) {
                    // Tax-inclusive base for this line, reduced by the tax-inclusive value of its
                    // deduction.
                    BigDecimal includeBigDecimal = detail.getIncludeTaxAmount();
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        BigDecimal bigDecimal = MathUtils.notIncludeTaxConvertToHs(detail.getAmount().subtract(detail.getDeduction())
                                , new BigDecimal(detail.getTaxRate()));
                        includeBigDecimal = includeBigDecimal.subtract(bigDecimal);
                    }
                    // Share is line base over bill base times the discount, rounded to two
                    // decimals toward zero; example: three lines of 10 with discount -10 give
                    // -3.33 each.
                    BigDecimal discountTaxAmount = includeBigDecimal.divide(billIncludeTaxAmount, 100, 4)
                            .multiply(bill.getBillDiscountAmount()).setScale(2, RoundingMode.DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
                    // The discount's tax-exclusive part divides by one plus the rate: -11.30 at
                    // 0.13 gives -10.00, and the tax is -1.30.
                    BigDecimal discountAmount = discountTaxAmount
                            .divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, 4);
                    BigDecimal discountTax = discountTaxAmount.subtract(discountAmount);

                    discountLine = new BillDetailVo(detail.getGoodsName(), discountTaxAmount,
                            detail.getTaxRate(), discountTax, detail.getRevenueCode(), detail.getRevenueName(),
                            detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                } else {
                    // Tax-exclusive base for this line, after its own deduction.
                    BigDecimal amount = detail.getAmount();
                    if (!MathUtils.isZero(detail.getDeduction())) {
                        amount = amount.subtract(detail.getDeduction());
                    }
                    BigDecimal discountAmount = amount.divide(
                            billTotalAmount, 100, 4).multiply(bill.getBillDiscountAmount())
                            .setScale(2, RoundingMode.DOWN);
                    surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
                    // Tax is the discount times the rate, HALF_UP: -6.00 at 0.13 gives -0.78.
                    BigDecimal discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    discountLine = new BillDetailVo(detail.getGoodsName(), discountAmount, detail.getTaxRate(),
                            discountTax, detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(),
                            detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
                }
                // The key is the list position of the new line; later insertions only shift lines
                // after it, so earlier keys stay valid.
                discountItems.put(i + 1, discountLine);
                discountLine.setDetailRowNo(i + 1);
                // The discount line follows its normal line directly, and the index skips it so it
                // is not processed as a normal line.
                bill.getBillDetail().add(i + 1, discountLine);
                i++;

                // Totals grow by the discount line's values as the constructor set them.
                totalAmount = totalAmount.add(discountLine.getAmount());
                totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
                includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
            }
        }
        //分摊后的尾差按0.01逐行摊到折扣行上
        while (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {
            List<BillDetailVo> billDetails = bill.getBillDetail();
            Set<Map.Entry<Integer, BillDetailVo>> entries = discountItems.entrySet();
            for (Map.Entry<Integer, BillDetailVo> entry : entries) {
                BillDetailVo billDetailVo = billDetails.get(entry.getKey());
                // Only amount, tax-inclusive amount and remaining amount change; the line's tax
                // stays as computed.
                billDetailVo.setIncludeTaxAmount(billDetailVo.getIncludeTaxAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setAmount(billDetailVo.getAmount().subtract(InvoiceConstant.DIFF_01));
                // The remaining amount follows the tax-inclusive amount when tax is included,
                // otherwise the amount.
                billDetailVo.setRemainAmount(
                        bill.getIncludeTaxFlag() == 1 ? billDetailVo.getIncludeTaxAmount() : billDetailVo.getAmount());
                includeTaxAmount = includeTaxAmount.subtract(InvoiceConstant.DIFF_01);
                totalAmount = totalAmount.subtract(InvoiceConstant.DIFF_01);
                surplusAllDiscountAmount = surplusAllDiscountAmount.add(InvoiceConstant.DIFF_01);
                // Example: three lines of -3.33 leave -0.01, so one line becomes -3.34 and the
                // loop ends.
                if (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }

        // Bill totals are replaced by the recomputed sums, which now include discount lines.
        bill.setIncludeTaxAmount(includeTaxAmount);
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTaxAmount);
        //保存整单折扣后的含税金额
        bill.setOriginalIncludeTaxAmount(includeTaxAmount);
    }

    protected void setCreator(BillVo billVo, DynamicObject dynamicBill) {
        // A named creator is matched by exact user name; no such user fails the push.
        if (!StringUtils.isEmpty(billVo.getCreator())) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id",
                    new QFilter("name", "=", billVo.getCreator()).toArray()
            );
            if (user == null) {
                throw new MsgException(String.format(
                        ResManager.loadKDString("创建人(制单人) %s 不存在，请前往'基础服务'-'人员管理'中新增", "BillPushServiceImpl_16", "imc-sim-webapi"), billVo.getCreator()));
            }
            dynamicBill.set("creator", user.getPkValue());
        } else {
            // Without a name, the current request user becomes the creator.
            dynamicBill.set("creator", RequestContext.get().getUserId());
        }
    }

    /**
     * 执行自动开票逻辑
     *
     * @param autoInvoiceSet
     * @param autoMergeSet
     * @param mergeRule
     * @param canIssueFlag
     * @param batchNo
     * @return
     */
    public ApiResult executeAutoIssueInvoice(Set<Object> autoInvoiceSet, Set<Object> autoMergeSet, int mergeRule,
                                             boolean canIssueFlag, String batchNo) {
        // Used only for failures; success returns null so callers can tell the two apart.
        ApiResult apiResult = ApiResult.success(null);
        try {
            DynamicObject[] bills;
            // With a batch number, bills of that batch with confirmstate "0" are loaded; processer
            // passes null, so it uses the key path.
            if (StringUtils.isNotBlank(batchNo)) {
                QFilter qFilter = new QFilter("batchbelong", "=", batchNo).and("confirmstate",
                        "=", "0");
                String selectProperties = PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill",
                        true);
                bills = BusinessDataServiceHelper.load("sim_original_bill", selectProperties,
                        qFilter.toArray());

            } else {
                // Keys from both sets are loaded together, so both issuing calls below get the
                // same array.
                List<Object> pkValueList = new ArrayList<>(autoInvoiceSet);
                pkValueList.addAll(autoMergeSet);
                bills = BusinessDataServiceHelper.load(pkValueList.toArray(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("sim_original_bill_item");
                    for (DynamicObject billItem : dynamicObjectCollection) {
                        // Any item without a tax classification code fails issuing for all bills.
                        if (StringUtils.isBlank(billItem.getString("goodscode"))) {
                            throw new MsgException(
                                ResManager.loadKDString("税收分类编码不能为空，或开票名称未能匹配到开票项", "BillPushServiceImpl_17",
                                    "imc-sim-webapi"));
                        }
                    }
                    //更新明细行数
                    bill.set("itemcount", dynamicObjectCollection.size());
                }
            }
            // Turns the merge rule into the merge-bill and merge-detail flags.
            boolean[] mergeRuleArray = dealGetMergeRuleMethod(mergeRule);
            LOGGER.info("BillPush bills length:{}, mergeRuleArray:{}, canIssueFlag:{}", bills.length, mergeRuleArray,
                    canIssueFlag);
            // When the auto-invoice set is non-empty and the batch is complete, every loaded bill
            // goes through the approval switch.
            if (autoInvoiceSet.size() > 0 && canIssueFlag) {
                //集合不为空 且可以开票
                dealOpenApprovalWorkFlowMethod(bills);
            }
            // When the merge set is non-empty, every loaded bill is issued with the merge flags; a
            // batch with both kinds makes both calls on the same array.
            if (autoMergeSet.size() > 0 && canIssueFlag) {//集合不为空 且可以开票
                boolean isMergeBill = mergeRuleArray[0];
                boolean isMergeBillDetail = mergeRuleArray[1];
                IssueInvoiceControlHelper.issueInvoice(bills, 1, isMergeBill, isMergeBillDetail);
            }
        } catch (MsgException msgException) {
            LOGGER.error("开票申请单推送异常MsgException ", msgException);
            String errorMsg;
            // The tax-control tail error gets a prefixed message naming the bills.
            if ("singleMoreThanTaxControl".equals(msgException.getErrorCode())) {
                errorMsg = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后开票。",
                        "BillPushServiceImpl_9", "imc-sim-webapi"), msgException.getErrorMsg());
            } else {
                errorMsg = msgException.getErrorMsg();
            }
            apiResult.setErrorCode(
                    StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : msgException
                            .getErrorCode());
            apiResult.setMessage(errorMsg);
            apiResult.setSuccess(false);
            return apiResult;
        } catch (KDBizException e) {
            // A KDBizException without an error code gets the generic code.
            apiResult.setErrorCode(StringUtils.isEmpty(e.getErrorCode().getCode()) ? ApiErrCodeEnum.ERROR.getCode()
                    : e.getErrorCode().getCode());
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            return apiResult;
        } catch (Exception e) {
            apiResult.setErrorCode(ApiErrCodeEnum.ERROR.getCode());
            apiResult.setMessage(e.getMessage());
            apiResult.setSuccess(false);
            return apiResult;
        }
        // Null means issuing finished without error.
        return null;
    }

    /**
     * 获取合并规则
     *
     * @param mergeRule
     * @return
     */
    private boolean[] dealGetMergeRuleMethod(int mergeRule) {
        // Rule 1 merges details only, 2 bills only, 3 both, any other value neither.
        boolean[] mergeRuleArray = new boolean[2];
        boolean isMergeBill;
        boolean isMergeBillDetail;
        if (1 == mergeRule) {
            isMergeBill = false;
            isMergeBillDetail = true;
        } else if (2 == mergeRule) {
            isMergeBill = true;
            isMergeBillDetail = false;
        } else if (3 == mergeRule) {
            isMergeBill = true;
            isMergeBillDetail = true;
        } else {
            isMergeBill = false;
            isMergeBillDetail = false;
        }
        mergeRuleArray[0] = isMergeBill;
        mergeRuleArray[1] = isMergeBillDetail;
        return mergeRuleArray;
    }

    /**
     * 按配置开启审批工作流，未开启时直接开票
     *
     * @param originalBillList
     */
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {
        // A blank switch, or any value other than "Y", issues directly. With "Y", every bill gets
        // validstate "0" stored before the bills go to the configured ExternalApprovalService
        // class, and its old state back if that class cannot be loaded or fails.
        String approval_switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
        // A blank switch issues directly without merging.
        if (org.apache.commons.lang3.StringUtils.isBlank(approval_switch_cfg)) {
            //开关未配置，直接调用开票；
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
        } else if ("Y".equals(approval_switch_cfg)) {
            // Old states are kept in array order so they can be restored by index.
            List<String> oldStates = new ArrayList<>(originalBillList.length);
            for (DynamicObject originalBillObject : originalBillList) {
                oldStates.add(originalBillObject.getString("validstate"));
                originalBillObject.set("validstate", "0");
            }
            //开关为Y时，更新单据校验状态
            ImcSaveServiceHelper.update(originalBillList);
            //获取工作流实现类
            String sub_work_flow_class = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(), CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());
            if (org.apache.commons.lang3.StringUtils.isBlank(sub_work_flow_class)) {
                String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未配置相关的实现子类！",
                        "BillCreateServiceImpl_11", "imc-sim-webapi");
                throw new KDBizException(errorMsg);
            }
            // A failure to load or instantiate the class is reported as the missing-implementation
            // error; an exception from its call reports its own message.
            try {
                // The implementation class name comes from configuration and is loaded and created
                // by reflection.
                Class<ExternalApprovalService> clazz = (Class<ExternalApprovalService>) Class.forName(sub_work_flow_class);
                ExternalApprovalService externalApprovalService = clazz.newInstance();
                externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
            } catch (Exception e) {
                LOGGER.error("dealOpenApprovalWorkFlowMethod error", e);
                // Each bill gets its previous validstate back and the array is stored again before
                // the error is thrown.
                for (int i = 0; i < originalBillList.length; i++) {
                    originalBillList[i].set("validstate", oldStates.get(i));
                }
                ImcSaveServiceHelper.update(originalBillList);
                // Class loading, creation or cast errors report the missing implementation; any
                // other exception reports its own message.
                if (!(e instanceof ReflectiveOperationException) && !(e instanceof ClassCastException)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("开启工作流失败，原因是：%1$s",
                            "BillCreateServiceImpl_17", "imc-sim-webapi"), e.getMessage()));
                }
                String errorMsg = ResManager.loadKDString("开启工作流失败，原因是：未匹配到相关的实现子类！",
                        "BillCreateServiceImpl_12", "imc-sim-webapi");
                throw new KDBizException(errorMsg);
            }
        } else {
            //校验开关关闭，直接调用开票；
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
        }
    }

    /**
     * 校验开票申请单日期
     *
     * @param bill
     * @param dynamicBill
     * @return
     */
    protected ApiResult checkBillDate(BillVo bill, DynamicObject dynamicBill) {
        // The format is lenient by default and parse reads only the leading date, so text such as
        // a full date-time passes; only text without a readable date fails.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            try {
                dynamicBill.set("billdate", simpleDateFormat.parse(bill.getBillDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_18", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getBillDate()));
            }
        } else {
            // A blank bill date becomes the current time.
            dynamicBill.set("billdate", new Date());
        }
        if (StringUtils.isNotBlank(bill.getContractDate())) {
            try {
                dynamicBill.set("contractdate", simpleDateFormat.parse(bill.getContractDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_19", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getContractDate()));
            }
        }
        if (StringUtils.isNotBlank(bill.getExchangeDate())) {
            try {
                dynamicBill.set("exchangedate", simpleDateFormat.parse(bill.getExchangeDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应汇率日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_20", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getExchangeDate()));
            }
        }
        // The value set here may be replaced later by the red confirm data.
        if (StringUtils.isNotBlank(bill.getOriginalIssueTime())) {
            try {
                dynamicBill.set("originalissuetime", simpleDateFormat.parse(bill.getOriginalIssueTime()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]对应待冲蓝票日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_21", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getOriginalIssueTime()));
            }
        }
        // 不动产租赁期日期字段的校验
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getStartLeaseDate())) {
            try {
                dynamicBill.set("startleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getStartLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]租赁期起日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_22", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getEstateLeaseInfo().getStartLeaseDate()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getEndLeaseDate())) {
            try {
                dynamicBill.set("endleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getEndLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                        String.format(ResManager.loadKDString("单据编号[%1$s]租赁期止日期[%2$s]格式不正确(yyyy-MM-dd)",
                                "BillPushServiceImpl_23", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getEstateLeaseInfo().getEndLeaseDate()));
            }
        }

        //旅客运输服务分录中，出行日期字段（traveldate）的校验
        DynamicObjectCollection travelerCollection = dynamicBill.getDynamicObjectCollection("travelers");
        // Formatting and parsing again drops the time of day from each travel date.
        for (DynamicObject travelerItem : travelerCollection) {
            Date travelerDate = travelerItem.getDate("traveldate");
            if (travelerDate != null) {
                String traveler_date = simpleDateFormat.format(travelerDate);
                try {
                    travelerItem.set("traveldate", simpleDateFormat.parse(traveler_date));
                } catch (ParseException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]对应旅客运输分录中出行日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_45", "imc-sim-webapi"), bill.getBillNo(), traveler_date));
                }
            }
        }

        return null;
    }

    /**
     * 自动开票处理
     *
     * @param autoInvoice
     * @param autoMerge
     * @param bill
     * @param dynamicBill
     * @return
     */
    protected ApiResult warpDataByAutoInvoice(Set<Object> autoInvoice, Set<Object> autoMerge, BillVo bill, DynamicObject dynamicBill) {
        // 不允许推送时，自动合并的单据必须自动开票
        boolean allowPush = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH));
        boolean autoMergeFlag = bill.getAutoMerge() == 1 || bill.getAutoMerge() == 2 || bill.getAutoMerge() == 3;
        // Merge codes 1 to 3 without auto-invoice 1 fail in this case.
        if (!allowPush && autoMergeFlag && bill.getAutoInvoice() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%s]的自动合并标志为合并时，自动开票标记需标记为自动开票状态", "BillPushServiceImpl_24", "imc-sim-webapi"), bill.getBillNo()));
        }
        //自动开票处理
        if (bill.getAutoInvoice() == 1 && !"5".equals(bill.getBillSource())) {
            // Negative auto-issued bills need blue invoice references before issuing.
            if (bill.getAutoInvoice() == 1 && bill.getBillProperty() == -1) {
                if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
                    // For special invoices only a non-seller applicant needs the info code, blue
                    // code and blue number.
                    if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getApplicant())) {
                        if (StringUtils.isBlank(bill.getInfoCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票红字信息表为空，不能自动开票", "BillPushServiceImpl_25", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceCode())) {
                            return ResponseVo.fail(
                                    ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票代码为空，不能自动开票",
                                            "BillPushServiceImpl_26", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                            return ResponseVo.fail(
                                    ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票号码为空，不能自动开票",
                                            "BillPushServiceImpl_27", "imc-sim-webapi"), bill.getBillNo()));
                        }
                    }

                } else {
                    // Other invoice types need blue code and number unless they are
                    // all-electronic.
                    if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(
                                ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票代码为空",
                                        "BillPushServiceImpl_28", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    if (StringUtils.isBlank(bill.getBlueinvoiceNo()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(
                                ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票号码为空",
                                        "BillPushServiceImpl_29", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }
                // The blue invoice is looked up by code and number; a missing one skips the amount
                // checks.
                QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode())
                        .and("invoiceno", "=", bill.getBlueinvoiceNo());
                String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
                if (null != vatObj) {
                    // Absolute amount and tax must not exceed the invoice's remaining reversible
                    // amount and tax.
                    if (bill.getTotalAmount().abs().compareTo(vatObj.getBigDecimal("remainredamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]金额大于发票可红冲金额",
                                        "BillPushServiceImpl_30", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    if (bill.getTotalTaxAmount().abs().compareTo(vatObj.getBigDecimal("canredtaxamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(),
                                String.format(ResManager.loadKDString("单据编号[%s]税额大于发票可冲红税额",
                                        "BillPushServiceImpl_31", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }
                // A remark naming the blue invoice is put in front of any caller remark.
                String firstRemark = String.format(
                        ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "BillPushServiceImpl_32", "imc-sim-webapi"),
                        bill.getBlueinvoiceCode(), bill.getBlueinvoiceNo());
                // With no caller remark, only the prefix is used and no length check runs.
                if (StringUtils.isBlank(bill.getRemark())) {
                    bill.setRemark(firstRemark);
                } else {
                    String inRemarkStr = bill.getRemark();
                    bill.setRemark(firstRemark.concat(inRemarkStr));
                    // 全电发票/电票
                    boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                            || AllEleAuthHelper.isElePaper(bill.getIsElePaper());
                    if (isAllEle) {
                        // All-electronic and electronic-paper remarks are limited to 450
                        // characters; the organisation decides whether to cut or fail.
                        if (String.valueOf(bill.getRemark()).length() > 450) {
                            if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                        String.format(
                                                ResManager.loadKDString("单据编号[%1$s]红字发票备注[%3$s]长度超限,最大长度为%2$s",
                                                        "BillPushServiceImpl_33", "imc-sim-webapi"),
                                                bill.getBillNo(), 450, bill.getRemark()));
                            } else {
                                String billRemark = InvoiceUtils.cutRemarkChar(bill.getRemark(), 450);
                                bill.setRemark(billRemark);
                            }
                        }
                    } else {
                        // 非全电发票/电票
                        if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                            // Other invoices are limited to 230 GBK bytes, and the error reports
                            // the room left after the prefix.
                            if (!InvoiceUtils.isCutRemark(bill.getOrgId())) {
                                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(),
                                        String.format(
                                                ResManager.loadKDString("单据编号[%1$s]红字发票备注[%3$s]长度超限,最大长度为%2$s",
                                                        "BillPushServiceImpl_33", "imc-sim-webapi"),
                                                bill.getBillNo(), 230 - GBKUtils.getGBKLength(firstRemark),
                                                bill.getRemark()));
                            } else {
                                // Cut to 230 GBK bytes when the organisation allows it.
                                String billRemark = GBKUtils.cutGBKString(bill.getRemark(), 230);
                                bill.setRemark(billRemark);
                            }
                        }
                    }
                }
            }
            //自动合并处理
            if (1 == bill.getAutoMerge() || 2 == bill.getAutoMerge() || 3 == bill.getAutoMerge()) {
                // Merge codes go to the merge set, all others to the single-issue set.
                autoMerge.add(dynamicBill.getPkValue());
            } else {
                autoInvoice.add(dynamicBill.getPkValue());
            }
        } else {
            // Bills not auto-issued, or with source 5, get an empty split rule.
            dynamicBill.set("splitrule", "");
        }
        return null;
    }

    /**
     * 根据组织编码或销方税号设置组织，并匹配设备
     *
     * @param billVo
     * @param businessSystemCode
     */
    protected void warpOrgId(BillVo billVo, String businessSystemCode) {
        DynamicObject orgDynamicObject;
        SaleInfo saleInfo;
        //orgCode优先
        if (StringUtils.isNotBlank(billVo.getOrgCode())) {
            // For this business system, the passed org code is translated first.
            if ("KINGDEECLOUD".equals(businessSystemCode)) {
                // 第三方组织编码转换
                billVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(billVo.getOrgCode()));
            }
            // An org code takes precedence over the seller tax number for finding the
            // organisation.
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(billVo.getOrgCode());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
            //传入的是组织编码，销方信息必须一致
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                // A blank seller tax number or name is filled from the organisation; a different
                // one fails.
                billVo.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
            } else if (!saleInfo.getSaleTaxNo().equals(billVo.getSellerTaxpayerId())) {
                throw new MsgException(String.format(
                        ResManager.loadKDString("组织编号%s与传入的销方税号不匹配", "BillPushServiceImpl_34", "imc-sim-webapi"),
                        billVo.getOrgCode()));
            }
            if (StringUtils.isEmpty(billVo.getSellerName())) {
                billVo.setSellerName(saleInfo.getSaleName());
            } else if (!saleInfo.getSaleName().equals(billVo.getSellerName())) {
                throw new MsgException(String.format(
                        ResManager.loadKDString("组织编号%s与传入的销方名称不匹配", "BillPushServiceImpl_44", "imc-sim-webapi"),
                        billVo.getOrgCode()));
            }
        } else {
            //必须要传入销方信息
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                // Without an org code, the seller tax number is required.
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(),
                        ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(billVo.getSellerTaxpayerId());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
        }
        LOGGER.info(String.format("BillPush 传入的税号是：%s,orgCode是：%s,设备编号是：%s",
                billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo()));
        // The org id is set before the all-electronic return, so such bills get an organisation
        // but no device.
        billVo.setOrgId(orgDynamicObject.getLong("id"));
        //全电不需要校验设备
        if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            return;
        }

        DynamicObject equipmentDynamicObject = null;
        if (StringUtils.isNotBlank(billVo.getDeviceNo())) {
            // A passed device must exist for this seller.
            equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(billVo.getDeviceNo(),
                    billVo.getSellerTaxpayerId());
            if (equipmentDynamicObject == null) {
                throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(),
                        ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
            }
            //自动开票时必须验证设备有效性
            if (billVo.getAutoInvoice() == 1 && "0".equalsIgnoreCase(equipmentDynamicObject.getString("disen"))) {
                // Auto-issued bills cannot use a device whose disen is "0".
                throw new MsgException(String.format(
                        ResManager.loadKDString("单据%1$s对应的设备%2$s已经被禁用", "BillPushServiceImpl_35", "imc-sim-webapi"),
                        billVo.getBillNo(), billVo.getDeviceNo()));
            }
        } else {
            //按随机设备配置获取设备，配置可为ALL或按业务系统编码配置的JSON
            String eqType = null;
            String randomEq = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT);
            // Random devices are used only when the config differs from its default.
            if (!CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT.getDefaultValue().equals(randomEq)) {
                // "ALL" picks from all device types; otherwise the config is JSON keyed by
                // business system code.
                if ("ALL".equalsIgnoreCase(randomEq)) {
                    eqType = "ALL";
                } else {
                    try {
                        // Unparsable JSON or a missing key leaves no type, so the default device
                        // is used.
                        JSONObject json = JSONObject.parseObject(randomEq);
                        eqType = json.getString(businessSystemCode);
                    } catch (Exception ignored) {
                        // 配置无法解析时不取随机设备
                    }
                }
                // With a type chosen, a random active device of that type is picked.
                if (eqType != null) {
                    equipmentDynamicObject = EquipmentUtil
                            .getRandomActiveEquipmentByOrgDynamicObject(orgDynamicObject, eqType, billVo.getInvoiceType());
                }
            }
            // The default device is used only when no random type was chosen.
            if (eqType == null && equipmentDynamicObject == null) {
                //根据默认设备校验设备信息
                equipmentDynamicObject = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(orgDynamicObject);
            }

            //自动开票的单据如果没有设备 抛出提示
            if (equipmentDynamicObject == null && billVo.getAutoInvoice() == 1) {
                // Auto-issued bills need a device.
                throw new MsgException(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode(),
                        ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            }
            if (equipmentDynamicObject != null) {
                //获取了设备后回填设备编号
                billVo.setDeviceNo(equipmentDynamicObject.getString("equipmentno"));
                // The chosen device number is written back, and a default terminal may follow.
                setDefaultTerminalNo(billVo, saleInfo, equipmentDynamicObject);
            }
        }
    }

    /**
     * 开票项开票项与商品编码映射
     *
     * @param bills
     */
    protected static void goodsMapping(List<BillVo> bills, Set<String> billNos,
                                       Map<String, DynamicObject> pushGoodsInfoData, boolean isCondition, long orgId,
                                       Map<String, Object> invItemConfig) {
        boolean completion = MaterialToGoodsInfoHelp.getCompletion(orgId);
        // When the organisation's ORGINAL_BILL_NEW flag is true, details are matched one by one
        // and the method returns.
        if(null != invItemConfig && Boolean.parseBoolean(
            String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORGINAL_BILL_NEW.getValue())))){

            // Goods are loaded by the names and codes used in all bills.
            Pair<Map<String,DynamicObject>,Map<String,DynamicObject>>  goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            // 单位换算
            UnitConversionHelp unitConversionHelp = new UnitConversionHelp();
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    // A blank material type becomes null.
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    // Under the goods-info rule or the condition flag, details are first matched
                    // by name and code.
                    if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(bill.getPushMatchRules())
                            || isCondition) {
                        //先按开票项名称、编码匹配
                        MaterialToGoodsInfoHelp.fillInGoodsInfo(detail,goodsNameAndCodeMap.getKey(),
                            goodsNameAndCodeMap.getValue(),false,false);
                        // A detail found by code or name is done; others try material matching.
                        if(goodsNameAndCodeMap.getValue().containsKey(detail.getGoodsCode())
                            || goodsNameAndCodeMap.getKey().containsKey(detail.getGoodsName())){
                            LOGGER.info(String.format("编号：%s，名称：%s 作为开票项映射成功", detail.getGoodsCode(),
                                detail.getGoodsName()));
                            continue;
                        }
                    }
                    DynamicObject goodByMaterial;
                    // With the condition flag, goods are found by material; otherwise by push
                    // rules and default-material data.
                    if (isCondition) {
                        goodByMaterial = MaterialToGoodsInfoHelp
                                .getGoodInfoByMaterial(bill, detail.getGoodsCode(), detail.getGoodsName(), orgId);
                    } else {
                        goodByMaterial = MaterialToGoodsInfoHelp
                                .getMappingGoodsInfo(detail, bill.getPushMatchRules(), pushGoodsInfoData);
                    }

                    if (null != goodByMaterial) {
                        MaterialToGoodsInfoHelp.setDetail(detail, goodByMaterial, bill.getFillValueRule());

                        // Default-material matches also convert units.
                        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode()
                                .equals(bill.getPushMatchRules())) {
                            //默认物料时进行单位换算
                            boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType())
                                    || "1".equals(bill.getIsElePaper());
                            unitConversionHelp.setUnitConversion(goodByMaterial, detail, isAllEle);
                        }

                    }
                }
            }
            return;
        }
        // Without the new flag, the completion setting decides whether details are filled.
        if (completion) {
            Pair<Map<String,DynamicObject>,Map<String,DynamicObject>>  goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameAndCodeMap.getKey(),
                        goodsNameAndCodeMap.getValue(), true, isCompletionPolicylogo);
                }
            }
        } else {
            // With completion off, no mapping happens and the bill numbers are logged.
            LOGGER.info(String.format("API推单开关未打开,billNo：%s未进行开票项映射", JSON.toJSONString(billNos)));
        }
    }

    private static Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> getGoodsNameAndCodeMap(List<BillVo> bills, long orgId) {
        // Names and codes of every detail in the batch are collected, including nulls.
        Set<String> goodsNameSet = new HashSet<>(bills.size());
        Set<String> goodsCodeSet = new HashSet<>(bills.size());
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (BillDetailVo billDetailVo : billDetail) {
                goodsNameSet.add(billDetailVo.getGoodsName());
                goodsCodeSet.add(billDetailVo.getGoodsCode());
            }
        }
        Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId,
                goodsNameSet);
        Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number",
                orgId, goodsCodeSet);
        // The pair holds the name map first and the code map second.
        return Pair.of(goodsNameMap, goodsCodeMap);
    }

    /**
     * 处理原始明细数据，并校验字段长度
     *
     * @param bill
     */
    protected void saveOriginalItemData(BillVo bill) {
        // 主实体校验
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        // Text fields 1 to 5 are checked against the entity's field lengths.
        DataEntityPropertyCollection properties = entityType.getProperties();
        BillValidaterHelper.checkLength(properties, "textfield1", bill, bill.getTextField1());
        BillValidaterHelper.checkLength(properties, "textfield2", bill, bill.getTextField2());
        BillValidaterHelper.checkLength(properties, "textfield3", bill, bill.getTextField3());
        BillValidaterHelper.checkLength(properties, "textfield4", bill, bill.getTextField4());
        BillValidaterHelper.checkLength(properties, "textfield5", bill, bill.getTextField5());

        // 分录校验
        EntryProp itemsProp = (EntryProp) entityType.getProperty("sim_original_bill_item");
        DataEntityPropertyCollection itemProperties = itemsProp.getDynamicCollectionItemPropertyType().getProperties();
        List<BillDetailVo> billDetail = bill.getBillDetail();
        // The special characters come from configuration as a comma-separated list.
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(),
                CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isRepalce = StringUtils.isNotBlank(specialChars);

        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        for (BillDetailVo billDetailVo : billDetail) {
            // A passed detail id becomes the bill source id.
            if (!StringUtils.isEmpty(billDetailVo.getDetailId())) {
                billDetailVo.setBillSourceId(billDetailVo.getDetailId());
            }

            // 保存原始商品名称，并替换特殊字符
            billDetailVo.setOriGoodsName(billDetailVo.getGoodsName());
            if (isRepalce) {
                replaceSpecialChar(specialChars, billDetailVo);
            }
            // 明细单价小数 判断
            billDetailVo.setPrice(PriceHelper.getStrValue(billDetailVo.getPrice(),"单价",isAllEle));
            // 明细数量小数 判断
            billDetailVo.setQuantity(UnitPriceHelper.getNumStrValue(billDetailVo.getQuantity(),"数量"));
            // Original quantity, unit and price are kept after normalisation.
            billDetailVo.setOriNum(billDetailVo.getQuantity());
            billDetailVo.setOriUnit(billDetailVo.getUnits());
            billDetailVo.setOriUnitPrice(billDetailVo.getPrice());
            //校验长度
            BillValidaterHelper.checkLength(itemProperties, "extrafield", bill, billDetailVo.getExtraField());
            // Extra fields are checked against the detail entry's field lengths.
            BillValidaterHelper.checkLength(itemProperties, "extrafield2", bill, billDetailVo.getExtraField2());
            BillValidaterHelper.checkLength(itemProperties, "extrafield3", bill, billDetailVo.getExtraField3());
            BillValidaterHelper.checkLength(itemProperties, "extrafield4", bill, billDetailVo.getExtraField4());
            BillValidaterHelper.checkLength(itemProperties, "extrafield5", bill, billDetailVo.getExtraField5());

        }
    }

    private void replaceSpecialChar(String specialChars, BillDetailVo billDetailVo) {
        // Example: config "#,&" removes every "#" and "&" from name and specification.
        String[] charArray = specialChars.split(",");
        String goodsName = billDetailVo.getGoodsName();
        for (String c : charArray) {
            goodsName = getReplacedChar(goodsName, c);
        }
        billDetailVo.setGoodsName(goodsName);
        String specification = billDetailVo.getSpecification();
        for (String c : charArray) {
            specification = getReplacedChar(specification, c);
        }
        billDetailVo.setSpecification(specification);
    }

    private String getReplacedChar(String goodsName, String c) {
        // Blank text is returned as is.
        if (StringUtils.isBlank(goodsName)) {
            return goodsName;
        }
        String result = goodsName.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        // Removing can create a new occurrence, so it repeats: "aabb" with "ab" becomes "ab" and
        // then "".
        return getReplacedChar(result, c);
    }

    /**
     * 获取开票方，申请方为2时按0处理
     *
     * @param redInfo
     * @return
     */
    protected String getSalerOrBuyer(DynamicObject redInfo) {
        // Applicant "2" becomes issuing party "0"; any other value is returned unchanged.
        if ("2".equals(redInfo.getString("applicant"))) {
            return "0";
        }
        return redInfo.getString("applicant");

    }

    /**
     * 开票申请单扩展字段保存
     *
     * @param billVo
     * @param dynamicBill
     */
    protected void setExtJsonData(BillVo billVo, DynamicObject dynamicBill) {
        // 扩展字段处理
        JSONObject extJson = billVo.getExtJson();
        // Bill-level extension fields are set first.
        setExtJsonData(extJson, dynamicBill);
        // 明细扩展字段处理
        DynamicObjectCollection itemCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        List<BillDetailVo> billDetailList = billVo.getBillDetail();

        if (CollectionUtils.isNotEmpty(billDetailList)) {
            for (int i = 0; i < billDetailList.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                JSONObject detailExtJson = billDetailVo.getExtJson();
                // Detail i's extension fields go to entry i.
                setExtJsonData(detailExtJson, (DynamicObject) itemCollection.get(i));
            }
        }
    }

    /**
     * 扩展字段处理
     *
     * @param extJson
     * @param dynamicObject
     */
    private void setExtJsonData(JSONObject extJson, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson != null && !extJson.isEmpty()) {
            for (String key : extJson.keySet()) {
                // Only keys that are fields on the object are set.
                if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                    IDataEntityProperty property = properties.get(key);
                    // Decimal fields take decimals, date-time fields timestamps, others raw
                    // values.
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

    /**
     * 通过入参获取当前是否显示银行信息
     *
     * @param showBank 入参
     * @return boolean
     */
    public static boolean getShowBank(Long orgId, String showBank, String param) {
        // A blank value falls back to the organisation's parameter for the buyer or seller bank.
        if (StringUtils.isEmpty(showBank)) {
            if ("showbuyerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank");
            } else if ("showsalerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank");
            }
        }
        // Passed values are decided by checkShowBank.
        return AllEleIssueInvoiceImpl.checkShowBank(showBank);
    }

    /**
     * 通过入参获取当前是否显示地址电话信息
     *
     * @param showAddrTel 入参
     * @return boolean
     */
    public static boolean getShowAddrTel(Long orgId, String showAddrTel, String param) {
        // Same rule as getShowBank for address and phone, and also decided by checkShowBank.
        if (StringUtils.isEmpty(showAddrTel)) {
            if ("showbuyeraddresstel".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyeraddresstel");
            } else if ("showsaleraddresstel".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsaleraddresstel");
            }
        }
        return AllEleIssueInvoiceImpl.checkShowBank(showAddrTel);
    }

    private DynamicObject doPartRed(BillVo billVo) {
        // Partial reversal needs a red reason that is not INVOICE_ERR.
        if (StringUtils.isEmpty(billVo.getRedReason())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,部分红冲时红冲原因不能为空", "BillPushServiceImpl_51", "imc-sim-webapi"), billVo.getBillNo()));
        }
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(billVo.getRedReason())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,红冲原因为开票有误时，不能部分红冲", "BillPushServiceImpl_52", "imc-sim-webapi"), billVo.getBillNo()));
        }

        //检查部分红冲
        List<BillDetailVo> billDetailVos = billVo.getBillDetail();
        Set<Integer> originalSeqSet = new HashSet<>(billDetailVos.size());
        for (int i = 0; i < billDetailVos.size(); i++) {
            // The original detail row number is preferred and copied into the original sequence;
            // without it, the sequence must be passed.
            if (billDetailVos.get(i).getOriginaldetailRowNo() == null) {
                if (billDetailVos.get(i).getOriginalSeq() == null) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,部分红冲时，请传输原蓝票序号", "BillPushServiceImpl_48", "imc-sim-webapi"), billVo.getBillNo()));
                }
                // Sequences start at 1.
                if (billDetailVos.get(i).getOriginalSeq() < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,原蓝票序号从1开始", "BillPushServiceImpl_49", "imc-sim-webapi"), billVo.getBillNo()));
                }
                originalSeqSet.add(billDetailVos.get(i).getOriginalSeq());
            } else {
                if (billDetailVos.get(i).getOriginaldetailRowNo() < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,原蓝票序号从1开始", "BillPushServiceImpl_49", "imc-sim-webapi"), billVo.getBillNo()));
                }
                billDetailVos.get(i).setOriginalSeq(billDetailVos.get(i).getOriginaldetailRowNo());
                originalSeqSet.add(billDetailVos.get(i).getOriginaldetailRowNo());
            }
        }
        // Duplicates show as a smaller set: 1, 2, 2 gives 2 entries for 3 lines.
        if (originalSeqSet.size() < billDetailVos.size()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,原蓝票序号存在重复", "BillPushServiceImpl_50", "imc-sim-webapi"), billVo.getBillNo()));
        }

        DynamicObject redConfirmBill = null;
        // Red confirm records are found through relations by bill number, or by bill number
        // directly.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "tbillid", "ttable", "tbillno"), new QFilter("sbillno", "=", billVo.getBillNo()).toArray());
        List<Long> tbillIds = new ArrayList<>(billDetailVos.size());
        for (DynamicObject billRelation : billRelations) {
            tbillIds.add(billRelation.getLong("tbillid"));
        }
        DynamicObject[] redConfirms;
        if (CollectionUtils.isNotEmpty(tbillIds)) {
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    String.join(",", "number", "govuuid", "salertaxno", "source", "uploaddate", "uploadstatus", "issuestatus", "invoiceno", "invoiceamount", "totalamount", "confirmstatus"),
                    new QFilter("id", "in", tbillIds).toArray());
        } else {
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false), new QFilter("billno", "=", billVo.getBillNo()).toArray());
        }
        //判断是否已存在可用的红字确认单
        for (DynamicObject redConfirm : redConfirms) {
            // Only uploaded red confirm bills count. An issued one ends the push, and one whose
            // invoiceamount differs from the bill total is an error. Among the rest, the last
            // whose confirmstatus is not in voidedConfirmStatus is returned.
            if ("1".equals(redConfirm.getString("uploadstatus"))) {
                if ("0".equals(redConfirm.getString("issuestatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,已开具发票，发票号码：%2$s", "BillPushServiceImpl_54", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("invoiceno")));
                }
                //开票申请单金额必须等于红字确认单金额
                if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,已存在红字确认单，红字确认单编号：%2$s，价税合计：%3$s", "BillPushServiceImpl_55", "imc-sim-webapi"),
                            billVo.getBillNo(), redConfirm.getString("number"), redConfirm.getString("totalamount")));
                }
                // Records with a voided confirm status are not returned.
                if (!RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                    redConfirmBill = redConfirm;
                }
            }
        }
        // Null means no record was found, so setRedConfirmBillNumber leaves the info code blank.
        return redConfirmBill;
    }

    /**
     * 在返回结果中补充开票申请单状态
     *
     * @param apiResult
     * @param bills
     * @return ApiResult
     */
    private ApiResult resultWithBillStatus(ApiResult apiResult, List<BillVo> bills) {
        // An empty batch returns the result unchanged.
        if (CollectionUtils.isEmpty(bills)) {
            return apiResult;
        }
        try {
            Set<String> billNos = new HashSet<>(1);//单据编号集合
            for (BillVo billVo : bills) {
                billNos.add(billVo.getBillNo());
            }
            QFilter qFilter = new QFilter("billno", "in", billNos);
            // Stored bills are found by the batch's bill numbers and the first bill's
            // organisation.
            qFilter.and("orgid", "=", bills.get(0).getOrgId());
            DynamicObject[] billDBs = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "billno", "comprehensivestatus"), qFilter.toArray());
            // With no stored bills, the result stays as it is.
            if (null == billDBs || billDBs.length == 0) {
                return apiResult;
            }
            // The push's own success or failure stays. Status data is added only when no data is
            // set yet.
            if (null != apiResult.getData()) {
                return apiResult;
            }
            // Data becomes {"billStatusInfo":[{"billNo":…,"billStatus":…}]} as a JSON string.
            JSONArray data = new JSONArray();
            for (int i = 0; i < billDBs.length; i++) {
                JSONObject bill = new JSONObject();
                bill.put("billNo", billDBs[i].get("billno"));
                bill.put("billStatus", billDBs[i].get("comprehensivestatus"));
                data.add(bill);
            }
            JSONObject billStatusInfo = new JSONObject();
            billStatusInfo.put("billStatusInfo", data);
            apiResult.setData(billStatusInfo.toJSONString());
        } catch (Exception e) {
            // 出现异常时，返回的apiResult信息不变
            return apiResult;
        }
        // Errors while reading status also leave the result unchanged.
        return apiResult;
    }
}
