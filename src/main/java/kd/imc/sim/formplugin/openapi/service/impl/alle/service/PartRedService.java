/*
 * Builds a red confirmation bill for a partial red-off of a blue invoice from an open-API
 * quick-red request, saves it, and, when the login state and confirmation status allow, creates
 * and queues the red invoice. doPartRed validates the request and either reuses the bill found by
 * serial number and org or builds a new one. A new bill gets its header and its traveler and
 * vessel lines from the blue invoice, and buildRedConfirmItem then matches each request line to
 * one blue line. A map of remaining amounts per blue line id is shared across request lines during
 * matching, so later lines see what earlier lines consumed. commitRedConfirmAndIssueInvoice then
 * saves, submits and issues in that order.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.PartRedBlueItem;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

public class PartRedService {
    private final Log log = LogFactory.getLog(PartRedService.class);

    /**
     * Each pair (buyer address and phone, buyer bank and account, and the same for the seller) is
     * joined with no separator, with null parts treated as empty. For example, address "A" with a
     * null phone gives "A". When both parts of a pair are blank, the bill field is left as it was,
     * so an existing bill keeps its stored value. The method is used both for new bills and for
     * bills being reused.
     */
    public static void setAddrBankInfo(DynamicObject redConfirm, AllEQuickRedRequestDTO quickRequest) {
        String bueyerAddr = quickRequest.getBuyerAddress();
        String bueryTel = quickRequest.getBuyerTel();
        String buyerBank = quickRequest.getBuyerBank();
        String account = quickRequest.getBuyerBankAccount();
        String sellerAddress = quickRequest.getSellerAddress();
        String sellerTel = quickRequest.getSellerTel();
        String sellerBank = quickRequest.getSellerBank();
        String sellerAccount = quickRequest.getSellerBankAccount();
        if (StringUtils.isNotBlank(bueyerAddr) || StringUtils.isNotBlank(bueryTel)) {
            redConfirm.set("buyeraddr", (null == bueyerAddr ? "" : bueyerAddr) + (null == bueryTel ? "" : bueryTel));
        }
        if (StringUtils.isNotBlank(buyerBank) || StringUtils.isNotBlank(account)) {
            redConfirm.set("buyerbank", (null == buyerBank ? "" : buyerBank) + (null == account ? "" : account));
        }

        if (StringUtils.isNotBlank(sellerAddress) || StringUtils.isNotBlank(sellerTel)) {
            redConfirm.set("saleraddr", (null == sellerAddress ? "" : sellerAddress) + (null == sellerTel ? "" : sellerTel));
        }
        if (StringUtils.isNotBlank(sellerBank) || StringUtils.isNotBlank(sellerAccount)) {
            redConfirm.set("salerbank", (null == sellerBank ? "" : sellerBank) + (null == sellerAccount ? "" : sellerAccount));
        }
    }

    /**
     * Returns an ApiResult for validation failures found here. The builders and the commit step
     * may instead throw MsgException. Both the new-bill path and the reuse path end in
     * commitRedConfirmAndIssueInvoice, which receives isLogin.
     */
    public ApiResult doPartRed(DynamicObject blueInvoiceDO, String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo, boolean isLogin) {
        // Red reason code "01" is rejected before any lookup or building takes place.
        if ("01".equals(quickRequest.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("红冲原因为开票有误时，不能部分红冲","PartRedService_0","imc-sim-webapi",new Object[0]));
        }
        // Returns a message only for the vehicle-and-vessel unit rule. A blank result means the
        // request passed that check.
        String errorMsg = dealCheckVessuelShipItemMethod(quickRequest, blueInvoiceDO);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }
        // Looks up bills whose billno equals the request serial number within the seller's org.
        // More than one match is reported as an error rather than guessed between.
        QFilter redConfirmFilter = new QFilter("billno", "=", quickRequest.getSerialNo()).and("org", "=", saleInfo.getOrgId());
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "", redConfirmFilter.toArray());
        if (redConfirms != null && redConfirms.length > 1) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), quickRequest.getSerialNo()));
        }
        DynamicObject redConfirm;
        // No match (or a null result) builds a new bill. The blue invoice's issue time and amounts
        // are first written into the request, so that bean2DynamicObject carries them onto the
        // bill. buildRedConfirmMain later requires the issue time to be non-empty and parseable.
        if (redConfirms == null || redConfirms.length != 1) {
            quickRequest.setOriginalIssueTime(blueInvoiceDO.getString("issuetime"));
            quickRequest.setOriginalInvoiceAmount(blueInvoiceDO.getBigDecimal("invoiceamount"));
            quickRequest.setOriginalTotalTaxAmount(blueInvoiceDO.getBigDecimal("totaltax"));
            redConfirm = DynamicObjectUtil.bean2DynamicObject(quickRequest, BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill"));
            redConfirm.set("billno", quickRequest.getSerialNo());

            // For each mapped item with a privilege code, the code is replaced by its description
            // and taxpremark is set to "1". A description containing the marker text "有误" fails
            // the call and reports the row as i+1. buildRedConfirmItem later clears and rebuilds
            // this collection from the matched blue lines, so this pass mainly rejects bad codes
            // early.
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = (DynamicObject) items.get(i);
                String privilegeType = item.getString("zzstsgl");
                if (StringUtils.isEmpty(privilegeType)) {
                    continue;
                } else {
                    item.set("taxpremark", "1");
                }
                String descriptionByCode = ZzstsglEnum.getDescriptionByCode(privilegeType);
                if (descriptionByCode.contains("有误")) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s","PartRedService_6","imc-sim-webapi",new Object[0]), (i + 1), descriptionByCode));
                } else {
                    item.set("zzstsgl", descriptionByCode);
                }
            }
            // Header fields are filled in a fixed order: request address and bank data first, then
            // fixed values, then traveler and vessel lines. Drawer, buyer name and buyer tax
            // number fall back to the blue invoice only when blank. Buyer property is always taken
            // from the blue invoice.
            setAddrBankInfo(redConfirm, quickRequest);
            DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
            buildRedConfirmMain(systemCode, quickRequest, saleInfo, redConfirm, org, blueInvoiceDO);
            buildRedConfirmTravelerItem(redConfirm, blueInvoiceDO);
            buildRedConfirmVesselShipItem(redConfirm, blueInvoiceDO);
            if (StringUtils.isBlank(redConfirm.getString("drawer"))) {
                redConfirm.set("drawer", blueInvoiceDO.getString("drawer"));
            }
            if (StringUtils.isBlank(redConfirm.getString("buyername"))) {
                redConfirm.set("buyername", blueInvoiceDO.getString("buyername"));
            }
            if (StringUtils.isBlank(redConfirm.getString("buyertaxno"))) {
                redConfirm.set("buyertaxno", blueInvoiceDO.getString("buyertaxno"));
            }
            redConfirm.set("buyerproperty", blueInvoiceDO.getString("buyerproperty"));

            // Item matching throws MsgException carrying the 1-based request row on any mismatch.
            // It also sets the header totals and the original-invoice fields.
            buildRedConfirmItem(blueInvoiceDO, quickRequest.getInvoiceDetail(), quickRequest.getRedReason(), redConfirm);

        } else {
            // An existing bill is reloaded by primary key with loadSingle before it is edited.
            // Only non-blank account, remark and address or bank values from the request overwrite
            // stored ones. Items and totals are left as stored.
            redConfirm = redConfirms[0];
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            if (StringUtils.isNotBlank(quickRequest.getAccount())) {
                redConfirm.set("account", quickRequest.getAccount());
            }
            String totalRemark = quickRequest.getRemark();
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }
            setAddrBankInfo(redConfirm, quickRequest);
            // An empty billno is filled from the serial number. A differing billno is rejected
            // unless the bill's source is "4", the value buildRedConfirmMain assigns to bills
            // created here.
            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", quickRequest.getSerialNo());
            } else if (!redConfirmBillNo.equals(quickRequest.getSerialNo()) && !"4".equals(redConfirm.getString("source"))) {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
            }
        }
        return commitRedConfirmAndIssueInvoice(quickRequest, redConfirm, isLogin, systemCode);
    }

    /**
     * Takes the special type from the request when it is non-blank and compares it with the
     * vehicle-and-vessel lq code. Otherwise it reads the blue invoice's specialtype and compares
     * it with "E07". On a match, the first request line with lineProperty 0 or 2 whose unit is not
     * exactly "辆" produces the error message. Lines with other line properties are not checked.
     * The result is null when the type does not match or every checked line passes. Matching
     * requires a non-null detail list.
     */
    private String dealCheckVessuelShipItemMethod(AllEQuickRedRequestDTO quickRequest, DynamicObject blueInvoiceDO) {
        String specialType = quickRequest.getSpecialType();
        if (log.isInfoEnabled()) {
            log.info("dealCheckVessuelShipItemMethod, specialType:{}", specialType);
        }
        boolean isMatch = false;
        if (StringUtils.isBlank(specialType)) {
            specialType = blueInvoiceDO.getString("specialtype");
            if ("E07".equals(specialType)) {
                isMatch = true;
            }
        } else {
            if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getLqCode().equals(specialType)) {
                isMatch = true;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("dealCheckVessuelShipItemMethod, isMatch:{}, specialType:{}", isMatch, specialType);
        }
        if (isMatch) {
            boolean flag = false;
            List<AllEQuickRedRequestItemsDTO> invoiceDetailList = quickRequest.getInvoiceDetail();
            for (AllEQuickRedRequestItemsDTO redRequestItemsDTO : invoiceDetailList) {
                String unit = redRequestItemsDTO.getUnits();
                int lineProperty = redRequestItemsDTO.getLineProperty();
                log.info("dealCheckVessuelShipItemMethod, unit:{}, lineProperty:{}", unit, lineProperty);
                if (0 == lineProperty || 2 == lineProperty) {
                    if (!"辆".equals(unit)) {
                        flag = true;
                        break;
                    }
                }
            }
            if (flag) {
                String errorMsg = String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆","PartRedService_5","imc-sim-webapi",new Object[0]), quickRequest.getSerialNo());
                return errorMsg;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 构建红字确认单的旅客运输明细
     *
     * @param redConfirm   红字确认单
     * @param blueInvoiceDo 蓝字发票
     */
    private void buildRedConfirmTravelerItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        // Reloads the blue invoice by id to read its travelers entry. When the invoice has no
        // travelers, the bill's traveler lines are left untouched. Otherwise they are cleared and
        // each traveler is copied field by field, keeping the blue invoice's order.
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        DynamicObjectCollection travelerCollection = dynamicObject.getDynamicObjectCollection("travelers");
        if (travelerCollection == null || travelerCollection.isEmpty()) {
            return;
        }
        DynamicObjectCollection redConfirmTravelerCollection = redConfirm.getDynamicObjectCollection("travelers");
        redConfirmTravelerCollection.clear();
        for (DynamicObject travelerObject : travelerCollection) {
            DynamicObject travelerItem = redConfirmTravelerCollection.addNew();
            travelerItem.set("traveler", travelerObject.getString("traveler"));
            travelerItem.set("travelercardtype", travelerObject.getString("travelercardtype"));
            travelerItem.set("travelercardno", travelerObject.getString("travelercardno"));
            travelerItem.set("traveldate", travelerObject.getDate("traveldate"));
            travelerItem.set("travelerstartplace", travelerObject.getString("travelerstartplace"));
            travelerItem.set("travelerendplace", travelerObject.getString("travelerendplace"));
            travelerItem.set("travelertransporttype", travelerObject.getString("travelertransporttype"));
            travelerItem.set("travelerseatclass", travelerObject.getString("travelerseatclass"));
        }
    }

    /**
     * 构建红字确认单的运输工具明细
     */
    private void buildRedConfirmVesselShipItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        // Works like the traveler copy. It reloads the blue invoice separately and leaves the
        // bill's vehicle and vessel lines unchanged when the invoice has none. Otherwise it
        // replaces them with copies of the invoice's nine fields per line.
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "sim_vatinvoice");
        DynamicObjectCollection vesselShipCollection = dynamicObject.getDynamicObjectCollection("vehichevesselships");
        if (vesselShipCollection == null || vesselShipCollection.isEmpty()) {
            return;
        }
        DynamicObjectCollection redConfirmVesselShipCollection = redConfirm.getDynamicObjectCollection("vehichevesselships");
        redConfirmVesselShipCollection.clear();
        for (DynamicObject vesselShipObject : vesselShipCollection) {
            DynamicObject vesselShipItem = redConfirmVesselShipCollection.addNew();
            vesselShipItem.set("policyno", vesselShipObject.getString("policyno"));
            vesselShipItem.set("shipsno", vesselShipObject.getString("shipsno"));
            vesselShipItem.set("vehiclecode", vesselShipObject.getString("vehiclecode"));
            vesselShipItem.set("perioddate", vesselShipObject.getString("perioddate"));
            vesselShipItem.set("periodstartdate", vesselShipObject.getDate("periodstartdate"));
            vesselShipItem.set("periodenddate", vesselShipObject.getDate("periodenddate"));
            vesselShipItem.set("vehiclevesselamount", vesselShipObject.getBigDecimal("vehiclevesselamount"));
            vesselShipItem.set("vehiclelateamount", vesselShipObject.getBigDecimal("vehiclelateamount"));
            vesselShipItem.set("vehicletotalamount", vesselShipObject.getBigDecimal("vehicletotalamount"));
        }
    }

    /**
     * 构建红字确认单明细
     */
    public void buildRedConfirmItem(DynamicObject blueInvoiceDO, List<AllEQuickRedRequestItemsDTO> requestItemsDTOS,
                                    String redReason, DynamicObject redConfirm) {
        // For each request line j, the method computes the tax and collects candidate blue lines.
        // It then picks one candidate, builds a red line from it, and reduces that blue line's
        // running balance. After the loop it merges red lines that share a blue line and writes
        // the header totals and original-invoice fields. Every failure throws MsgException whose
        // text carries j+1.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        DynamicObjectCollection blueInvoiceItems = blueInvoiceDO.getDynamicObjectCollection("items");
        DynamicObjectCollection redConfirmBillItems = redConfirm.getDynamicObjectCollection("items");
        redConfirmBillItems.clear();
        // When any blue line has seq 0, blue sequence numbers are treated as 0-based. They are
        // then shifted by one wherever they are compared with 1-based numbers.
        boolean blueItemStartZero = blueInvoiceItems.stream().anyMatch(item -> {
            return 0 == item.getInt("seq");
        });

        // Maps a blue line id to its balance after all red lines handled so far. Each entry is
        // seeded from itemremainredamount the first time that line is examined. Red amounts are
        // added to it, so a negative amount lowers it: a remaining 100 with a red -30 leaves 70.
        HashMap<Object, BigDecimal> remainAmountMap = new HashMap<>();
        boolean redItemStartZero = checkRedRequestStartZero();
        for (int j = 0; j < requestItemsDTOS.size(); j++) {
            AllEQuickRedRequestItemsDTO redItemDto = requestItemsDTOS.get(j);
            String redTaxRate = redItemDto.getTaxRate();
            String redGoodsName = redItemDto.getGoodsName();
            String redRevenueCode = redItemDto.getRevenueCode();
            String redGGXH = StringUtils.trimToEmpty(redItemDto.getSpecification());
            String redUnit = StringUtils.trimToEmpty(redItemDto.getUnits());
            BigDecimal redAmount = redItemDto.getAmount();
            BigDecimal redTax = redItemDto.getTaxAmount();
            BigDecimal redPrice = BigDecimal.ZERO;
            BigDecimal redNum = BigDecimal.ZERO;
            boolean isSellerReason = false;
            // Reason "04" turns on the looser matching mode. In that mode a unit-price mismatch is
            // allowed as a fallback, and the request's price and quantity are cleared after
            // matching.
            if ("04".equals(redReason)) {
                isSellerReason = true;
            }
            // Empty price or quantity strings leave the value at zero. Any other text is parsed as
            // a BigDecimal and throws if it is not numeric.
            if (!StringUtils.isEmpty(redItemDto.getPrice())) {
                redPrice = new BigDecimal(redItemDto.getPrice());
            }
            if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
                redNum = new BigDecimal(redItemDto.getQuantity());
            }

            ApiRedService.checkRedItem(j, redItemDto);

            // A zero tax is derived from amount × rate, rounded half-up to two places. For
            // example, -100.00 × 0.13 gives -13.00. A given tax is only rounded to two places.
            if (MathUtils.isZero(redTax)) {
                redTax = redAmount.multiply(new BigDecimal(redTaxRate)).setScale(2, RoundingMode.HALF_UP);
            } else {
                redTax = redTax.setScale(2, RoundingMode.HALF_UP);
            }
            // The first list holds full matches. The second holds, for reason "04" with a given
            // price, lines that match on name, rate and code but differ in unit price. The second
            // list is used only when the first stays empty.
            ArrayList<PartRedBlueItem> partRedBlueItemList = new ArrayList<>();
            ArrayList<PartRedBlueItem> partRedBlueItemListSellerReason = new ArrayList<>();

            for (int i = 0; i < blueInvoiceItems.size(); i++) {
                DynamicObject blueInvoiceItem = (DynamicObject) blueInvoiceItems.get(i);
                // A blue line is skipped when its stored balance is zero or smaller than the red
                // line's absolute amount. For example, a stored balance of 50 against a red -80 is
                // skipped. This test reads the stored field, not the running map.
                BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
                if (MathUtils.isZero(itemRemainRedAmount) || redAmount.abs()
                        .compareTo(blueInvoiceItem.getBigDecimal("itemremainredamount")) > 0) {
                    continue;
                }
                // Lines already brought to zero by earlier request lines are skipped. On first
                // sight a line's entry is seeded in the map, so every candidate added below
                // already has an entry there.
                if (remainAmountMap.containsKey(blueInvoiceItem.get("id"))) {
                    if (MathUtils.isZero(remainAmountMap.get(blueInvoiceItem.get("id")))) {
                        continue;
                    }
                } else {
                    remainAmountMap.put(blueInvoiceItem.get("id"), itemRemainRedAmount);
                }

                //蓝票单价
                BigDecimal blueItemNum = blueInvoiceItem.getBigDecimal("num");
                String blueItemGoodsName = blueInvoiceItem.getString("goodsname");
                // Takes the text after the first '*' found from index 2 onward. For example,
                // "*ab*name" yields "name". A name with no such '*' gets indexOf -1, so the whole
                // name is kept.
                String blueItemGoodsNameRight = blueItemGoodsName.substring(blueItemGoodsName.indexOf('*', 2) + 1);
                String blueItemTaxRate = blueInvoiceItem.getString("taxrate");
                String blueItemGoodsCode = blueInvoiceItem.getString("goodscode");
                BigDecimal blueItemUnitPrice = blueInvoiceItem.getBigDecimal("unitprice");
                String blueItemGGXH = StringUtils.trimToEmpty(blueInvoiceItem.getString("specification"));
                String blueItemUnit = StringUtils.trimToEmpty(blueInvoiceItem.getString("unit"));
                // A rowtype "2" line with a non-zero price is read together with the line after
                // it, treated as its discount line. Its unit price is recomputed from the two
                // amounts combined: 100 and -10 give 90, spread over the blue quantity by
                // PriceHelper.
                if ("2".equals(blueInvoiceItem.getString("rowtype")) && !MathUtils.isZero(blueItemUnitPrice)) {
                    DynamicObject zkItem = (DynamicObject) blueInvoiceItems.get(i + 1);
                    BigDecimal amount = blueInvoiceItem.getBigDecimal("amount").add(zkItem.getBigDecimal("amount"));
                    blueItemUnitPrice = PriceHelper.calcPriceOrNum(amount, blueItemNum, Boolean.TRUE);
                }
                // With neither an original seq nor an original row number, matching is by
                // attributes. The right part of the goods name, the tax rate and the revenue code
                // must always match. Whether the unit price must also match depends on the reason
                // and on whether a price was given.
                if (!StringUtils.isNotEmpty(redItemDto.getOriginalSeq()) && !StringUtils.isNotEmpty(redItemDto.getOriginaldetailRowNo())) {
                    if (isSellerReason) {
                        // With reason "04" and a given price, an exact price match goes to the
                        // main list. A line matching only on name, rate and code goes to the
                        // fallback list.
                        if (!MathUtils.isZero(redPrice)) {
                            if (blueItemGoodsNameRight.equals(redGoodsName)
                                    && blueItemTaxRate.equals(redTaxRate)
                                    && blueItemGoodsCode.equals(redRevenueCode)
                                    && blueItemUnitPrice.compareTo(redPrice) == 0) {
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                            } else {
                                if (blueItemGoodsNameRight.equals(redGoodsName)
                                        && blueItemTaxRate.equals(redTaxRate)
                                        && blueItemGoodsCode.equals(redRevenueCode)) {
                                    addMatchBlueItem(redAmount, partRedBlueItemListSellerReason, blueInvoiceItem, blueItemUnitPrice);
                                }
                            }
                        } else {
                            // With reason "04" and no price, the candidate records a unit price of
                            // zero. updateBlueItemRemainAmount then skips its price adjustment for
                            // the resulting red line.
                            if (blueItemGoodsNameRight.equals(redGoodsName)
                                    && blueItemTaxRate.equals(redTaxRate)
                                    && blueItemGoodsCode.equals(redRevenueCode)) {
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, BigDecimal.ZERO);
                            }
                        }
                    } else {
                        // For other reasons the price must also match. When no price was given,
                        // redPrice is zero, so only blue lines whose unit price is zero qualify.
                        if (blueItemGoodsNameRight.equals(redGoodsName)
                                && blueItemTaxRate.equals(redTaxRate)
                                && blueItemGoodsCode.equals(redRevenueCode)
                                && blueItemUnitPrice.compareTo(redPrice) == 0) {
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                        }
                    }
                } else {
                    // Positional matching uses originaldetailRowNo when it is present, and only
                    // then originalSeq. The row number is always compared as 1-based.
                    int blueItemSeq = blueInvoiceItem.getInt("seq");
                    boolean match = false;
                    if (StringUtils.isNotEmpty(redItemDto.getOriginaldetailRowNo())) {
                        if (blueItemStartZero) {
                            blueItemSeq += 1;
                        }
                        if (blueItemSeq == Integer.parseInt(redItemDto.getOriginaldetailRowNo())) {
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                            match = true;
                        }
                    } else {
                        // originalSeq follows the configured request base. The blue seq is
                        // shifted to that base when the two bases differ.
                        if (blueItemStartZero && !redItemStartZero) {
                            // For example, with 0-based blue lines and a 1-based request, blue seq
                            // 2 becomes 3 and is compared with originalSeq 3.
                            blueItemSeq += 1;
                        } else if (!blueItemStartZero && redItemStartZero) {
                            blueItemSeq -= 1;
                        }
                        if (blueItemSeq == Integer.parseInt(redItemDto.getOriginalSeq())) {
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                            match = true;
                        }
                    }
                    // A positional match must not be a rowtype "1" line. Specification, unit and
                    // goods name must agree when the request gives them, and the tax rate must
                    // always agree. The break means at most one positional candidate is collected
                    // for each request line.
                    if (match) {
                        if ("1".equals(blueInvoiceItem.getString("rowtype"))) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20040.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20040.getMsg()));
                        }
                        if (StringUtils.isNotEmpty(redGGXH) && !blueItemGGXH.equals(redGGXH)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20043.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20043.getMsg()));
                        }
                        if (StringUtils.isNotEmpty(redUnit) && !blueItemUnit.equals(redUnit)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20044.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20044.getMsg()));
                        }
                        if (StringUtils.isNotEmpty(redGoodsName) && !blueItemGoodsNameRight.equals(redGoodsName)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20045.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20045.getMsg()));
                        }
                        if (!blueItemTaxRate.equals(redTaxRate)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20038.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20038.getMsg()));
                        }
                        break;
                    }
                }
            }

            // In reason "04" mode the fallback list is used only if no full match was found. Price
            // and quantity are cleared on the caller's DTO as well as locally, so the red line is
            // written with zero unit price and zero quantity.
            if (isSellerReason) {
                if (partRedBlueItemList.isEmpty()) {
                    partRedBlueItemList.addAll(partRedBlueItemListSellerReason);
                }
                redItemDto.setPrice("");
                redItemDto.setQuantity("");

                redPrice = BigDecimal.ZERO;
                redNum = BigDecimal.ZERO;
            }

            // No candidate at all means no blue line passed the balance filter and the match rules
            // for this request line.
            if (partRedBlueItemList.isEmpty()) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20023.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                        j + 1, EInvoiceErrCodeEnum.AllE_RED_20023.getMsg()));
            }
            //找到最大金额的蓝票行进行匹配
            PartRedBlueItem matchBlueItem = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);

            // This repeats the balance test against the chosen line's stored balance, not its
            // running map value.
            if (redAmount.abs().compareTo(matchBlueItem.getBlueItem().getBigDecimal("itemremainredamount")) > 0) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20027.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                        j + 1, EInvoiceErrCodeEnum.AllE_RED_20027.getMsg()));
            }
            // 根据原蓝字行号取值的 获取最大金额行对应的单价数量
            if (StringUtils.isNotEmpty(redItemDto.getOriginalSeq()) && MathUtils.isZero(redPrice) && !MathUtils.isZero(redNum)) {
                redPrice = matchBlueItem.getBlueItemUnitPrice();
            }
            //保存红票数据
            buildRedItem(blueInvoiceDO, redConfirmBillItems.addNew(), redItemDto, matchBlueItem.getBlueItemUnitPrice(), redAmount, redPrice, redNum, redTax, matchBlueItem.getBlueItem());
            // Charges the red amount to the chosen line's running balance. For example, 70 with a
            // red -20 leaves 50. This is what lets a later request line move on to another
            // candidate.
            Object minBlueId = matchBlueItem.getBlueItem().get("id");
            remainAmountMap.put(minBlueId, remainAmountMap.get(minBlueId).add(redAmount));
            // Totals add up every red line before merging. Merging only sums lines, so the totals
            // stay valid afterwards.
            totalAmount = totalAmount.add(redAmount);
            totalTax = totalTax.add(redTax);
        }

        //合并相同蓝字行的红字行
        mergeRedItem(redConfirmBillItems);
        // These values replace the original issue time parsed from the request in
        // buildRedConfirmMain with the blue invoice's own stored value. The header total is amount
        // plus tax: -100 and -13 give -113.
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        redConfirm.set("originalinvoicetype", blueInvoiceDO.getString("invoicetype"));
        redConfirm.set("originalinvoiceamount", blueInvoiceDO.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoiceDO.get("totaltax"));
        redConfirm.set("invoiceamount", totalAmount);
        redConfirm.set("totalamount", totalAmount.add(totalTax));
        redConfirm.set("totaltax", totalTax);
    }

    /**
     * 获取配置的红字明细传参是否从0开始
     */
    private boolean checkRedRequestStartZero() {
        // A config value of "1" means request sequence numbers are 1-based. Any other value, or no
        // value, means they are 0-based.
        if ("1".equals(ImcConfigUtil.getValue("red_item_seq", "start"))) {
            /** 1 起始 */
            return false;
        } else {
            /** 默认 0开始 */
            return true;
        }
    }

    /**
     * Chooses the candidate with the largest balance as snapshotted in addMatchBlueItem. If that
     * line's running balance plus the red amount falls below zero, the line is removed from the
     * caller's list and the search repeats. For example, with A (snapshot 100, running 20), B
     * (running 60) and a red -30: A fails at -10 and is dropped, and B is chosen at 30. An emptied
     * list throws.
     */
    private PartRedBlueItem getMatchBlueItem(HashMap<Object, BigDecimal> remainAmountMap, BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, int j) {
        if (partRedBlueItemList.isEmpty()) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20042.getCode(), String.format(ResManager.loadKDString("第%1$s行明细，%2$s","PartRedService_1","imc-sim-webapi",new Object[0]),
                    j + 1, EInvoiceErrCodeEnum.AllE_RED_20042.getMsg()));
        }
        PartRedBlueItem max = Collections.max(partRedBlueItemList, Comparator.comparing(PartRedBlueItem::getItemRemainAmount));
        BigDecimal realBlueItemRemainAmount = remainAmountMap.get(max.getBlueItem().get("id"));
        if (realBlueItemRemainAmount.add(redAmount).compareTo(BigDecimal.ZERO) < 0) {
            // 冲完小于0 移除该候选项 继续按最大金额匹配
            partRedBlueItemList.remove(max);
            max = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);
        }
        return max;
    }

    /**
     * Records the blue line together with its stored balance and quantity at the time of matching.
     * getMatchBlueItem ranks candidates by this snapshot rather than by the running map.
     */
    public void addMatchBlueItem(BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, DynamicObject blueInvoiceItem, BigDecimal blueItemUnitPrice) {
        PartRedBlueItem partRedBlueItem = new PartRedBlueItem();
        partRedBlueItem.setRedAmount(redAmount);
        partRedBlueItem.setBlueItem(blueInvoiceItem);
        partRedBlueItem.setBlueItemUnitPrice(blueItemUnitPrice);
        partRedBlueItem.setItemRemainAmount(blueInvoiceItem.getBigDecimal("itemremainredamount"));
        partRedBlueItem.setBlueItemNum(blueInvoiceItem.getBigDecimal("num"));
        partRedBlueItemList.add(partRedBlueItem);
    }

    /**
     * @param blueInvoice        　蓝字发票
     * @param redConfirmBillItem 　红字确认单明细
     * @param redItemDto         　请求的红字明细
     * @param redAmount          　冲抵金额
     * @param redPrice           　冲抵单价
     * @param redNum             　冲抵数量
     */
    private void buildRedItem(DynamicObject blueInvoice, DynamicObject redConfirmBillItem, AllEQuickRedRequestItemsDTO redItemDto,
                              BigDecimal blueUnitPrice, BigDecimal redAmount, BigDecimal redPrice,
                              BigDecimal redNum, BigDecimal redTax, DynamicObject blueInvoiceItem) {

        // The origin sequence is written 1-based, shifting a 0-based blue seq by one. The red line
        // is always rowtype "0", copies its goods fields from the blue line, and takes the tax
        // rate from the request. The all-electronic flag, set by invoice type or by iselepaper
        // "1", controls how the price is recomputed.
        boolean startZero = blueInvoice.getDynamicObjectCollection("items").stream().anyMatch(item -> {
            return 0 == item.getInt("seq");
        });

        redConfirmBillItem.set("originseq", startZero ? blueInvoiceItem.getInt("seq") + 1 : blueInvoiceItem.getInt("seq"));
        redConfirmBillItem.set("originalinvoiceitemid", blueInvoiceItem.getPkValue());
        redConfirmBillItem.set("rowtype", "0");
        redConfirmBillItem.set("goodscode", blueInvoiceItem.getString("goodscode"));
        redConfirmBillItem.set("goodsname", blueInvoiceItem.getString("goodsname"));
        redConfirmBillItem.set("specification", blueInvoiceItem.getString("specification"));
        redConfirmBillItem.set("unit", blueInvoiceItem.getString("unit"));
        redConfirmBillItem.set("taxpremark", blueInvoiceItem.getString("taxpremark"));
        redConfirmBillItem.set("zzstsgl", blueInvoiceItem.getString("zzstsgl"));
        redConfirmBillItem.set("amount", redAmount.setScale(2, RoundingMode.HALF_UP));
        redConfirmBillItem.set("tax", redTax);
        redConfirmBillItem.set("taxrate", redItemDto.getTaxRate());
        boolean isAllEle = InvoiceUtils.isAllEInvoice(blueInvoice.getString("invoicetype")) || "1".equals(blueInvoice.getString("iselepaper"));
        updateBlueItemRemainAmount(blueInvoiceItem, blueUnitPrice, redPrice, redAmount, redNum, redTax, redConfirmBillItem, isAllEle);
    }

    private void updateBlueItemRemainAmount(DynamicObject blueInvoiceItem, BigDecimal blueUnitPrice,
                                            BigDecimal redPrice, BigDecimal redAmount,
                                            BigDecimal redNum, BigDecimal redTax, DynamicObject redConfirmBillItem, boolean isAllEle) {
        // Runs only when both the blue and the red unit price are non-zero. If the blue price ×
        // remaining quantity differs from the remaining amount by more than DIFF_01, the price is
        // re-derived from remaining amount ÷ remaining quantity, and the quantity from the red
        // amount and that new price. For example, price 10 with 5 remaining gives 50.00 against a
        // remaining 45.00, so both values are recomputed.
        if (!MathUtils.isZero(blueUnitPrice) && !MathUtils.isZero(redPrice)) {
            BigDecimal itemRemainRedNum = blueInvoiceItem.getBigDecimal("itemremainrednum");
            BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount"); //本行剩余可红冲金额
            BigDecimal blueRemainAmount = blueUnitPrice.multiply(itemRemainRedNum).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amountDiffer = blueRemainAmount.subtract(itemRemainRedAmount).abs();
            if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                redPrice = PriceHelper.calcPriceOrNum(itemRemainRedAmount, itemRemainRedNum, isAllEle);
                redNum = UnitPriceHelper.calcNum(redAmount, redPrice);
            }
        }

        // The tax-inclusive amount is amount plus tax: -100 and -13 give -113. These writes happen
        // even when the price or quantity is zero.
        BigDecimal redIncludeTaxAmount = redAmount.add(redTax);
        redConfirmBillItem.set("taxamount", redIncludeTaxAmount);
        redConfirmBillItem.set("unitprice", redPrice);
        redConfirmBillItem.set("num", redNum);

        // Tax-inclusive unit price = price × (1 + rate), rounded half-up to eight places. For
        // example, 10 at 0.13 gives 11.30000000. It is set only when both the price and the
        // quantity are non-zero.
        if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
            BigDecimal taxUnitPrice = redPrice.multiply(BigDecimal.ONE.add(new BigDecimal(redConfirmBillItem.getString("taxrate"))))
                    .setScale(8, BigDecimal.ROUND_HALF_UP);
            redConfirmBillItem.set("taxunitprice", taxUnitPrice);
        }
    }

    /**
     * Sets fixed header values, including source "4" and a new random orderno. The seller name and
     * tax number come from saleInfo when the request has no taxpayer id, and only the name when
     * the id is present but the name is empty. The invoice type is mapped only for the two
     * all-electronic lq codes.
     */
    private void buildRedConfirmMain(String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo, DynamicObject redConfirm, DynamicObject org, DynamicObject blueInvoiceDO) {
        redConfirm.set("orderno", UUID.randomUUID());                                           //第三方单据号
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());             //申请人(销售方申请)
        redConfirm.set("systemsource", systemCode);                                             //系统来源
        redConfirm.set("source", "4");                                                          //单据来源（开放平台接入）
        redConfirm.set("enteridentity", "0");                                                   //录入身份(销售方)
        redConfirm.set("applicant", "2");

        if (StringUtils.isNotBlank(quickRequest.getRemark())) {
            redConfirm.set("remark", quickRequest.getRemark());
        }

        if (StringUtils.isEmpty(quickRequest.getSellerTaxpayerId())) {
            redConfirm.set("salername", saleInfo.getSaleName());
            redConfirm.set("salertaxno", saleInfo.getSaleTaxNo());
        } else if (StringUtils.isEmpty(quickRequest.getSellerName())) {
            redConfirm.set("salername", saleInfo.getSaleName());
        }
        // When either the phone or the email is non-blank, both are written, so the other may be
        // stored as null.
        if (StringUtils.isNotBlank(quickRequest.getBuyerRecipientPhone()) || StringUtils.isNotBlank(quickRequest.getBuyerRecipientMail())) {
            redConfirm.set("buyerphone", quickRequest.getBuyerRecipientPhone());
            redConfirm.set("buyeremail", quickRequest.getBuyerRecipientMail());
        }
        redConfirm.set("enable", "1");                         //状态
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "4"));
        redConfirm.set("creator", RequestContext.get().getUserId());

        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");

        redConfirm.set("originalinvoicecode", quickRequest.getInvoiceCode());      //原蓝字发票信息
        redConfirm.set("originalinvoiceno", quickRequest.getInvoiceNo());
        redConfirm.set("invoiceno", "");

        redConfirm.set("hsbz", "0");
        redConfirm.set("issuestatus", "2");                        //开票状态(未开票)
        redConfirm.set("uploadstatus", "0");                       //上传非平台状态(未上传)
        redConfirm.set("redreason", RedConfirmBillRedReasonEnum.getCodeByBillCode(quickRequest.getRedReason()));
        if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_NORMAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }
        // specialtype comes from the blue invoice. originalspecialtype records the request's
        // value, with "00" when it is empty.
        String specialType = StringUtils.isEmpty(quickRequest.getSpecialType()) ? "00" : quickRequest.getSpecialType();
        redConfirm.set("specialtype", blueInvoiceDO.getString("specialtype"));
        log.info("buildRedConfirmMain, quickRequest-specialType:{}, lqCode:{}", quickRequest.getSpecialType(), InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(quickRequest.getSpecialType()));
        redConfirm.set("originalspecialtype", StringUtils.isEmpty(specialType) ? "00" : specialType);

        // doPartRed fills this value from the blue invoice's issuetime string, so that string must
        // also match the pattern, or the call fails with ILLEGAL_PARAM.
        if (StringUtils.isEmpty(quickRequest.getOriginalIssueTime())) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期不能为空","PartRedService_2","imc-sim-webapi",new Object[0]));
        }
        try {
            Date originalIssueTime = DateUtils.stringToDate(quickRequest.getOriginalIssueTime(), "yyyy-MM-dd HH:mm:ss");
            redConfirm.set("originalissuetime", originalIssueTime);
        } catch (Exception e) {
            log.error("数电部分红冲，时间格式转换异常", e);
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”","PartRedService_3","imc-sim-webapi",new Object[0]));
        }

        // Every specialType, listed or not, sets the same interface code.
        switch (specialType) {
            case "03":
            case "05":
            case "06":
            default:
                redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
                break;
        }
    }

    /**
     * The save must succeed before anything else happens, and a failed save throws MsgException.
     * Without login the call stops there and returns success with the bill saved but not
     * submitted. Submission runs when uploadstatus is not "1" or the confirmation status is in the
     * voided set. Match write-back follows it, and a non-null submit result is returned right
     * away.
     */
    public ApiResult commitRedConfirmAndIssueInvoice(AllEQuickRedRequestDTO quickRequest, DynamicObject redConfirm, boolean isLogin, String systemCode) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill", new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        if (!isLogin) {
            return ResponseVo.success(ResManager.loadKDString("电子税局账号未登录，已保存录入状态为未录入的红字确认单","AllEQuickRedInvoiceServiceImpl_20","imc-sim-webapi",new Object[0]), "");
        }
        if (!"1".equals(redConfirm.getString("uploadstatus"))
                || RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
            try {
                // 提交红字确认单
                ApiResult result = RedConfirmBillHelper.submit(redConfirm);
                new MinusBillMatchHelper().writebackMatchBillAndSetBillComprehensive(Collections.singletonList(redConfirm));
                if (result != null) {
                    log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                    return result;
                }
            } catch (MsgException e) {
                log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                throw e;
            }
        }
        // Only the not-confirmed and all-confirmed codes continue to issuing. Any other status
        // returns the failure built from the bill.
        String confirmStatus = redConfirm.getString("confirmstatus");
        if (!RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(confirmStatus)
                && !RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(confirmStatus)) {
            return ApiRedService.createReturnFail(redConfirm);
        }
        log.info("生成红字确认单，并且税局返回无需确认：{}",redConfirm.getString("number"));
        // 用红字确认单生成待开具红票，并且提交开票
        DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        warpRedInvoiceByRedConfirm(systemCode, redConfirm, quickRequest, redDynamicObject);
        ImcSaveServiceHelper.save(redDynamicObject);
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功","PartRedService_4","imc-sim-webapi",new Object[0]));
    }

    /**
     * Copies address and bank data from the confirm bill and takes billno from the request serial
     * number. Contact fields are written trimmed when either one is present. Buyer property
     * defaults to "0", and buyertype is always "3".
     */
    public void warpRedInvoiceByRedConfirm(String systemCode, DynamicObject redConfirm, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject redDynamicObject) {
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getRemark())) {
            redDynamicObject.set("remark", allEQuickRedRequestDTO.getRemark());
        }
        redDynamicObject.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redDynamicObject.set("saleraddr", redConfirm.getString("saleraddr"));
        redDynamicObject.set("salerbank", redConfirm.getString("salerbank"));
        redDynamicObject.set("buyeraddr", redConfirm.getString("buyeraddr"));
        redDynamicObject.set("buyerbank", redConfirm.getString("buyerbank"));
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientMail()) || org.apache.commons.lang3.StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientPhone())) {
            redDynamicObject.set("buyerphone", org.apache.commons.lang3.StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientPhone()));
            redDynamicObject.set("buyeremail", org.apache.commons.lang3.StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientMail()));
        }

        // The tax number checked for permission and login is the seller's. When the invoice's
        // specialtype is "02", the buyer's number is used instead.
        String sellerTaxNo = redDynamicObject.getString("salertaxno");
        if ("02".equals(redDynamicObject.getString("specialtype"))) {
            sellerTaxNo = redDynamicObject.getString("buyertaxno");
        }
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", sellerTaxNo).toArray());
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), sellerTaxNo));
        }
        ApiResult result = ApiAllEHelper.alleLoginCheck(sellerTaxNo, "");
        if(result != null){
            throw new MsgException(result.getErrorCode(), result.getMessage());
        }
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getBuyerProperty())) {
            redDynamicObject.set("buyerproperty", "0");
        } else {
            redDynamicObject.set("buyerproperty", allEQuickRedRequestDTO.getBuyerProperty());
        }
        redDynamicObject.set("redreason", allEQuickRedRequestDTO.getRedReason());
        redDynamicObject.set("buyertype", "3");
        redDynamicObject.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        redDynamicObject.set("systemsource", systemCode);
    }

    /**
     * 合并相同蓝字行的红字行
     *
     * @param redConfirmBillItems 红字确认单明细
     */
    public void mergeRedItem(DynamicObjectCollection redConfirmBillItems) {
        // Merges red lines by their originalinvoiceitemid string. The first line seen for a blue
        // line keeps its place and its price fields and absorbs the amount, tax, tax-inclusive
        // amount and quantity of later ones. For example, lines for A, B, A with amounts -10, -20,
        // -5 become A -15 and B -20, numbered 1 and 2. The LinkedHashMap preserves the first-seen
        // order.
        boolean hasRepeatItem = false;
        HashMap<String, DynamicObject> mergeHashMap = new LinkedHashMap<>();
        for (int i = 0; i < redConfirmBillItems.size(); i++) {
            DynamicObject redConfirmBillItem = (DynamicObject) redConfirmBillItems.get(i);
            redConfirmBillItem.set("seq", i + 1);
            String blueItemId = redConfirmBillItem.get("originalinvoiceitemid") + "";
            if (mergeHashMap.containsKey(blueItemId)) {
                DynamicObject mapRedItem = mergeHashMap.get(blueItemId);
                mapRedItem.set("amount", mapRedItem.getBigDecimal("amount").add(redConfirmBillItem.getBigDecimal("amount")));
                mapRedItem.set("tax", mapRedItem.getBigDecimal("tax").add(redConfirmBillItem.getBigDecimal("tax")));
                mapRedItem.set("taxamount", mapRedItem.getBigDecimal("taxamount").add(redConfirmBillItem.getBigDecimal("taxamount")));
                mapRedItem.set("num", mapRedItem.getBigDecimal("num").add(redConfirmBillItem.getBigDecimal("num")));
                hasRepeatItem = true;
            } else {
                mergeHashMap.put(blueItemId, redConfirmBillItem);
            }
        }
        // When duplicates were merged, the collection is rebuilt from the map's values and
        // renumbered from 1.
        if (hasRepeatItem) {
            redConfirmBillItems.clear();
            for (Map.Entry<String, DynamicObject> entry : mergeHashMap.entrySet()) {
                redConfirmBillItems.add(entry.getValue());
            }
            for (int i = 0; i < redConfirmBillItems.size(); i++) {
                ((DynamicObject) redConfirmBillItems.get(i)).set("seq", i + 1);
            }
        }
    }
}
