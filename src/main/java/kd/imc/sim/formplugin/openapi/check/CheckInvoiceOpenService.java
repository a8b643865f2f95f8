/*
 * Validates and fills in an InvoiceVo sent through the open API before an invoice is issued, and
 * reports the first problem as a VerifyResult error. checkInvoiceVo resolves the organisation,
 * runs the header checks, checks the red-invoice prerequisites and the motor-vehicle and
 * agricultural-purchase rules, then fills buyer and seller defaults from stored records. It then
 * resolves the tax device, validates every detail line and finally cross-checks the red
 * information table. The private helpers return null when they find no problem. checkItem sums
 * line totals into the VO, and checkRedInfo(InvoiceVo) later compares those sums, so the call
 * order in checkInvoiceVo must be kept. Detail lines are changed in place, and lines with a
 * discount amount get a generated discount line inserted after them.
 */
package kd.imc.sim.formplugin.openapi.check;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant.FieldToLongValueEnum;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;

public class CheckInvoiceOpenService{
    private static final Log log = LogFactory.getLog(CheckInvoiceOpenService.class);


    /**
     * Returns VerifyResult.succeed() only when every step passes; MsgException from the helpers is
     * turned into an error result, but KDBizException from checkSpecialType or from the amount
     * checks in checkRedInfo is not caught here and propagates to the caller.
     */
    public static VerifyResult checkInvoiceVo(InvoiceVo invoice) {

        // Runs first because baseCheck reads the organisation id (through getOrg) to load the
        // phone-check setting, and checkItem passes it on to the goods and issue-setting lookups.
        Map<String,String> rMap = ApiVerifyUtil.checkAndFillOrgCode(invoice.getSellerTaxpayerId(), invoice.getOrgCode(), invoice.getDeviceNo());
        String orgCodeCheckMsg = rMap.get("checkMsg");
        if(StringUtils.isNotBlank(orgCodeCheckMsg)) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ILLEGAL_ORG_CODE.getCode(), orgCodeCheckMsg);
        }
        // orgId is parsed without a null check, so the check utility must put it in the map
        // whenever checkMsg is blank.
        invoice.setOrg(Long.parseLong(rMap.get("orgId")));


        // baseCheck also normalises fields (upper-cased tax ids, truncated remark, taxedType), so
        // the later lookups by seller tax number see the upper-cased value.
        VerifyResult result = baseCheck(invoice);
        if(result != null){
            return result;
        }
        boolean checkRedGoodSInfo;
        try {
            // True for every red invoice that gets past the check and false for every blue one;
            // checkItem uses it to apply the red-only quantity, price and amount sign rules.
            checkRedGoodSInfo = checkRedGoodSInfo(invoice);

        } catch (MsgException e){
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }
        // Throws KDBizException for motor-vehicle ("18") and "E12" documents that break their
        // rules; nothing is returned.
        checkSpecialType(invoice);

        // Red normal invoices need the original blue invoice's type and issue time. These come
        // from the stored blue invoice when one matches the original code and number, and
        // otherwise from the caller.
        if (invoice.getInvoiceProperty() == 1 &&
                InvoiceUtils.isNormalInvoice(invoice.getInvoiceType())) {
            DynamicObject blueInvoice = null;
            try {
                // Throws MsgException when the blue invoice has status "6" or "3"; that exception
                // becomes an error result here.
                blueInvoice = getBlueInvoice(invoice);
            } catch (MsgException e) {
                return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
            }
            if (null != blueInvoice) {
                invoice.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
                invoice.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
            } else {
                // With no stored blue invoice to copy from, the caller must supply both the
                // original type and the original issue time.
                if(StringUtils.isBlank(invoice.getOriginalInvoiceType()) || null == invoice.getOriginalIssueTime()){
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICETYPE.getMsg());
                }
                // A red paper volume invoice may only offset a paper volume original.
                if(InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getInvoiceType()) && !InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoice.getOriginalInvoiceType())){
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_VOLUME_INVOICE.getMsg());
                }
            }
            // A blank or unrecognised red reason is replaced with INVOICE_ERR rather than
            // rejected.
            if (StringUtils.isBlank(invoice.getRedReason()) ||
                    !RedReasonEnum.getAllTypeCode().contains(invoice.getRedReason())) {
                invoice.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
            }
        }

        // Fills only the buyer bank or address field that is empty, from the bdm_inv_issue_title
        // record with the buyer's tax number; if no record exists, the fields stay empty and no
        // error is raised.
        if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount()) || StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
            QFilter qFilter = new QFilter("taxno", "=", invoice.getBuyerTaxpayerId());
            DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_inv_issue_title", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_issue_title"), qFilter.toArray());
            if (title != null) {
                if (StringUtils.isEmpty(invoice.getBuyerBankAndAccount())) {
                    invoice.setBuyerBankAndAccount(title.getString("openingbank"));
                }
                if (StringUtils.isEmpty(invoice.getBuyerAddressAndTel())) {
                    invoice.setBuyerAddressAndTel(title.getString("addr"));
                }
            }
        }

        // The seller must exist in bdm_enterprise_baseinfo under its upper-cased tax number,
        // otherwise validation fails.
        QFilter filter = new QFilter("number", "=", invoice.getSellerTaxpayerId());
        DynamicObject eqInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), filter.toArray());
        if (eqInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_EQINFONOTFOND.getMsg());
        }
        // A missing seller name is taken from the enterprise record; a supplied name must match it
        // exactly, including case and spacing.
        if (StringUtils.isEmpty(invoice.getSellerName())) {
            invoice.setSellerName(eqInfo.getString("name"));
        } else {
            if (!invoice.getSellerName().equals(eqInfo.get("name"))) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getMsg());
            }
        }


        // Seller bank and address defaults come from sim_invoice_setting and fill only the empty
        // fields, the same way as for the buyer.
        if (StringUtils.isEmpty(invoice.getSellerBankAndAccount()) || StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
            filter = new QFilter("taxno", "=", invoice.getSellerTaxpayerId());
            DynamicObject bank = BusinessDataServiceHelper.loadSingle("sim_invoice_setting", "invoiceaddr,openuserbank", filter.toArray());
            if (bank != null) {
                if (StringUtils.isEmpty(invoice.getSellerBankAndAccount())) {
                    invoice.setSellerBankAndAccount(bank.getString("openuserbank"));
                }

                if (StringUtils.isEmpty(invoice.getSellerAddressAndTel())) {
                    invoice.setSellerAddressAndTel(bank.getString("invoiceaddr"));
                }
            }
        }
        // Runs after the organisation code was resolved, because autoGetDevice filters the
        // organisation by that code.
        result = checkDevice(invoice);
        if(result != null){
            return result;
        }
        // checkItem adds the line amounts and taxes to the VO's totals; checkRedInfo below
        // compares those totals with the red information table, so it must run after this call.
        result = checkItem(invoice, checkRedGoodSInfo);
        if (result != null) {
            return result;
        }

        try {
            // The mobile and email helpers signal problems by throwing MsgException, which the
            // catch below turns into an error result.
            checkRedInfo(invoice);
            InvoiceValidHelper.checkMultiMobile(invoice.getBuyerRecipientPhone());
            InvoiceValidHelper.checkMultiEmail(invoice.getBuyerRecipientMail());
        } catch (MsgException e) {
            return VerifyResult.error(e.getErrorCode(), e.getErrorMsg());
        }
        return VerifyResult.succeed();
    }

    /**
     * Returns null when the device is fine. A blank device number is resolved automatically and
     * written back to the VO; a supplied number must pass BaseCheckService.checkDevNo for the
     * seller.
     */
    private static VerifyResult checkDevice(InvoiceVo vo) {
        if (StringUtils.isEmpty(vo.getDeviceNo())) {
            VerifyResult result = autoGetDevice(vo.getSellerTaxpayerId(), vo.getOrgCode());
            if (!result.isSucceed()) {
                return result;
            }
            // autoGetDevice can succeed with an empty string when the organisation has neither a
            // usable default device nor a device from EquipmentUtil, so the device number can end
            // up empty here.
            vo.setDeviceNo(result.getData() + "");
        } else {
            VerifyResult devRes = BaseCheckService.checkDevNo(vo.getDeviceNo(), vo.getSellerTaxpayerId());
            if (!devRes.isSucceed()) {
                return devRes;
            }
        }
        return null;
    }

    /**
     * Chooses a device in a fixed order: the organisation's defaultdev if EquipmentHelper reports
     * it enabled for the tax number, then EquipmentUtil's default device for the organisation id,
     * then an empty string.
     */
    public static VerifyResult autoGetDevice(String taxNo, String orgCode) {
        log.info("autoGetDevice " + taxNo + ", orgCode: " + orgCode);
        // Without an organisation code the filter matches on tax number alone, and loadSingle
        // takes one matching organisation.
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        if (StringUtils.isNotEmpty(orgCode)) {
            filter.and("number", "=", orgCode);
        }
        DynamicObject queryOrg = BusinessDataServiceHelper.loadSingle("bdm_org", "id,defaultdev,devlist_tag", filter.toArray());
        // An organisation with a blank devlist_tag counts as having no devices, even if defaultdev
        // is set.
        if (null == queryOrg || StringUtils.isBlank(queryOrg.getString("devlist_tag"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DEVSNOTFOND.getMsg());
        }
        String orgDefaultDev = queryOrg.getString("defaultdev");
        if(StringUtils.isNotEmpty(orgDefaultDev) && EquipmentHelper.isEnable(taxNo, orgDefaultDev)){
            return VerifyResult.succeed(queryOrg.getString("defaultdev"));
        }
        // Falls back to the device that EquipmentUtil picks for the organisation's id.
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(DynamicObjectUtil.getDynamicObjectLongValue(queryOrg));
        if (null != defaultDev) {
            return VerifyResult.succeed(defaultDev.getString("equipmentno"));
        }
        return VerifyResult.succeed("");
    }


    /**
     * Special invoice types (paper or electronic) need no original code or number here; any other
     * red invoice must have both, or a MsgException is thrown.
     */
    private static boolean checkRedGoodSInfo(InvoiceVo vo) {
        boolean checkRedGoodSInfo=false;
        if(1==vo.getInvoiceProperty()){
            if(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(vo.getInvoiceType()) || InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(vo.getInvoiceType())){
                checkRedGoodSInfo=true;
            }else if(StringUtils.isEmpty(vo.getOriginalInvoiceCode()) || StringUtils.isEmpty(vo.getOriginalInvoiceNumber())){
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getMsg());
            }else {
                checkRedGoodSInfo = true;
            }
        }
        return checkRedGoodSInfo;
    }

    /**
     * Header checks run in a fixed order and the first failure wins; null means all passed. It
     * also changes the VO: tax ids are upper-cased, a long remark is truncated and taxedType is
     * set when a deduction is present.
     */
    private static VerifyResult baseCheck(InvoiceVo vo){
        if (ApiVerifyUtil.checkLength100(vo.getSellerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERNAME.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getSellerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerBankAndAccount())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getSellerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(vo.getBuyerAddressAndTel())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getMsg());
        }
        // For blue invoices of type "028" or "026", the organisation's check-phone setting decides
        // whether at least one of email or phone is required. Only the DEFAULT code enforces it.
        if ((vo.getInvoiceProperty() == 0 ) && ("028".equals(vo.getInvoiceType()) || "026".equals(vo.getInvoiceType()))) {
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(vo.getOrg());
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) && StringUtils.isBlank(vo.getBuyerRecipientMail()) && StringUtils.isBlank(vo.getBuyerRecipientPhone())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
            }
        }
        if (StringUtils.isNotBlank(vo.getBuyerRecipientMail())) {
            if (ApiVerifyUtil.checkLength(vo.getBuyerRecipientMail(), 300)) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            String[] emails = vo.getBuyerRecipientMail().split(";");
            if (emails.length > 10) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            for (String email : emails) {
                if (!RegexUtil.isEmail(email)) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
            }
        }
        if (StringUtils.isNotBlank(vo.getBuyerRecipientPhone()) && !InvoiceValidHelper.isMobile(vo.getBuyerRecipientPhone())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
        }
        // The seller tax id is checked before it is upper-cased, so the regex must accept
        // lower-case input.
        if (!RegexUtil.isNsrsbh(vo.getSellerTaxpayerId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        }
        // Upper-casing here means the later lookups by seller tax number (enterprise info, invoice
        // setting, device) use the normalised value.
        vo.setSellerTaxpayerId(vo.getSellerTaxpayerId().toUpperCase());

        if (StringUtils.isEmpty(vo.getBuyerProperty() + "")) {
            vo.setBuyerProperty(0);
        } else if (BaseCheckService.checkNotContainsValue(vo.getBuyerProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERPROPERTY.getMsg());
        }

        if (StringUtils.isEmpty(vo.getInvoiceProperty() + "") || BaseCheckService.isNotOneOrZore(vo.getInvoiceProperty())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICEPROPERTY.getMsg());
        }
        if (!BaseCheckService.checkInvoiceType(vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getMsg());
        }
        if (BaseCheckService.isPerson(vo.getBuyerProperty(), vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getMsg());
        }

        // Red invoices of type "004" or "028" must reference a red information table number;
        // checkRedInfo(InvoiceVo) later loads that table by this number.
        if (StringUtils.isEmpty(vo.getRedInfoBillNo()) && checkRedInfo(vo.getInvoiceProperty(), vo.getInvoiceType())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REDINFOBILLNO.getMsg());
        }
        if (StringUtils.isEmpty(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
        }
        if(StringUtils.isNotBlank(vo.getBuyerTaxpayerId())){
            vo.setBuyerTaxpayerId(vo.getBuyerTaxpayerId().toUpperCase());
        }

        if (StringUtils.isEmpty(vo.getIncludeTaxFlag() + "") || BaseCheckService.isNotOneOrZore(vo.getIncludeTaxFlag())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getCode(), ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getMsg());
        }
        // The remark is measured in GBK bytes, so Chinese characters count more than ASCII ones;
        // it is cut to 230 GBK bytes instead of being rejected.
        if (StringUtils.isNotEmpty(vo.getRemark()) && GBKUtils.getGBKLength(vo.getRemark()) > 230) {
            vo.setRemark(GBKUtils.cutGBKString(vo.getRemark(), 230));
        }

        // A non-zero deduction switches the invoice to taxedType 2, and only a single detail line
        // is allowed with it.
        if (!MathUtils.isNullOrZero(vo.getDeduction())) {
            vo.setTaxedType(2);
            if (vo.getInvoiceDetail().size() > 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_ONLYONE.getMsg());
            }
        }
        // The drawer is required and length-checked; payee and reviewer are optional but
        // length-checked when given. Only the first failure among the three is reported.
        if (StringUtils.isEmpty(vo.getDrawer()) || BaseCheckService.checkNameLen(vo.getDrawer())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DRAWER.getMsg());
        } else if (BaseCheckService.checkNameLen(vo.getPayee())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PAYEE.getMsg());
        } else if(BaseCheckService.checkNameLen(vo.getReviewer())){
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVIEWER.getMsg());
        }
        return null;
    }
    /**
     * Shared predicate for when a red information table is required: red property (1) and invoice
     * type "004" or "028".
     */
    public static boolean checkRedInfo(int prop, String invoiceType){
        return (prop==1 && ("004".equals(invoiceType) || "028".equals(invoiceType)));
    }
    /**
     * Throws KDBizException instead of returning a result. Type "18" requires a special invoice
     * type, and every line other than a discount line (lineProperty 1) needs a positive integer
     * quantity, a positive price and the fixed vehicle unit string. "E12" requires the
     * ALL_E_NORMAL type and an exempt, zero-rate line everywhere.
     */
    private static void checkSpecialType(InvoiceVo vo){

        List<InvoiceDetailVo> details = vo.getInvoiceDetail();
        String specialType = vo.getSpecialType();
        String billNo = vo.getSerialNo();
        if("18".equals(specialType)){
            String invoiceType = vo.getInvoiceType();
            if(!InvoiceUtils.isSpecialInvoice(invoiceType)){
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票的发票类型必须专票","CheckInvoiceOpenService_0","imc-sim-webapi",new Object[0]),billNo));
            }
            for (InvoiceDetailVo detail : details) {
                String num = detail.getQuantity();
                String price = detail.getPrice();
                String unit = detail.getUnits();
                int lineProperty = detail.getLineProperty();
                // Discount lines carry no quantity, price or unit, so they are left out of the
                // motor-vehicle checks.
                if(1 !=lineProperty){
                    if(!RegexUtil.isIntegerLargeZero(num)){
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票数量必须为正整数","CheckInvoiceOpenService_1","imc-sim-webapi",new Object[0]),billNo));
                    }
                    if(!RegexUtil.isFloatLargeZero(price)){
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,机动车增值税发票单价必须为正数","CheckInvoiceOpenService_2","imc-sim-webapi",new Object[0]),billNo));
                    }
                    if(!"辆".equals(unit)){
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆","CheckInvoiceOpenService_3","imc-sim-webapi",new Object[0]),billNo));
                    }
                }
            }
        }

        String invoiceType = vo.getInvoiceType();
        if ("E12".equals(specialType)) {
            if (!InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%s的发票类型不支持自产农产品收购发票",
                        "CheckInvoiceOpenService_22", "imc-sim-webapi", new Object[]{}), billNo));
            }
            // i is the 1-based line number in the error message; it only advances past lines that
            // pass, so the message names the first failing line.
            int i = 1;
            for (InvoiceDetailVo detail : details) {
                int privilegeFlag = detail.getPrivilegeFlag();
                String privilegeContent = detail.getPrivilegeContent();
                String taxRate = detail.getTaxRate();
                BigDecimal taxRateDecimalValue = BigDecimal.TEN;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRate);
                } catch (Exception ignored) {
                    // an unparsable tax rate keeps the non-zero default and fails the check below
                }
                // compareTo ignores scale, so "0", "0.0" and "0.00" all count as zero, while an
                // unparsable rate keeps TEN and fails.
                if ((privilegeFlag == 1)
                        && ("免税".equals(privilegeContent))
                        && (taxRateDecimalValue.compareTo(BigDecimal.ZERO) == 0)) {
                    i++;
                    continue;
                }
                throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%1$s第%2$s行明细明细税率必须为：0,"
                                + "是否享受优惠政策标识为：享受，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                        "CheckInvoiceOpenService_23", "imc-sim-webapi", new Object[]{}), billNo, i));
            }
        }
    }

    /**
     * Runs only when checkRedInfo(int, String) requires a red information table. When no table is
     * found under the number, it returns without error. Otherwise it checks the table against the
     * invoice and copies the original blue invoice code and number from it.
     */
    private static void checkRedInfo(InvoiceVo vo){
        if(!checkRedInfo(vo.getInvoiceProperty(),vo.getInvoiceType())){
            return;
        }

        // QueryServiceHelper.queryOne returns a plain row; only the listed fields are read below.
        QFilter qFilter = new QFilter("infocode", "=", vo.getRedInfoBillNo());
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info",
                String.join(",", "originalinvoicecode", "originalinvoiceno", "status",
                        "buyername", "buyertaxno", "invoiceamount", "totaltax"), qFilter.toArray());
        if(redInfo == null){
            return;
        }

        if(!redInfo.getString("buyername").equals(vo.getBuyerName())){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表购方名称与单据购方名称不一致", "CheckInvoiceOpenService_4", "imc-sim-webapi", new Object[]{}));
        }

        if(!redInfo.getString("buyertaxno").equals(vo.getBuyerTaxpayerId())){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表购方税号与单据购方税号不一致", "CheckInvoiceOpenService_5", "imc-sim-webapi", new Object[]{}));
        }
        // These compare the table's amounts with the totals summed by checkItem, which must
        // already have run. They throw KDBizException, which checkInvoiceVo's MsgException catch
        // does not handle.
        if(redInfo.getBigDecimal("invoiceamount").compareTo(vo.getTotalAmount()) != 0){
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表金额与发票金额不一致。红字信息表金额：%s", "CheckInvoiceOpenService_6", "imc-sim-webapi", new Object[]{}), redInfo.getBigDecimal("invoiceamount")));
        }
        if(redInfo.getBigDecimal("totaltax").compareTo(vo.getTotalTaxAmount()) != 0){
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表税额与发票税额不一致。红字信息表金额：%s", "CheckInvoiceOpenService_7", "imc-sim-webapi", new Object[]{}), redInfo.getBigDecimal("totaltax")));
        }
        // Statuses "4", "1" and "2" are rejected, each with its own message; any other status is
        // accepted.
        String redInfoStatus = redInfo.getString("status");

        if("4".equals(redInfoStatus)){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表已开票，不能再次使用", "CheckInvoiceOpenService_8", "imc-sim-webapi", new Object[]{}));
        }
        if("1".equals(redInfoStatus)){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表未提交", "CheckInvoiceOpenService_9", "imc-sim-webapi", new Object[]{}));
        }
        if("2".equals(redInfoStatus)){
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("红字信息表审核失败", "CheckInvoiceOpenService_10", "imc-sim-webapi", new Object[]{}));
        }

        // A mismatch is reported only when both the invoice and the table have a non-blank
        // original code (or number); if either side is blank, the check is skipped.
        if (StringUtils.isNotBlank(vo.getOriginalInvoiceCode()) && StringUtils.isNotBlank(redInfo.getString("originalinvoicecode"))
                && !vo.getOriginalInvoiceCode().equals(redInfo.getString("originalinvoicecode"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("原蓝票代码与红字信息原蓝票代码不一致", "CheckInvoiceOpenService_11", "imc-sim-webapi", new Object[]{}));
        }

        if (StringUtils.isNotBlank(vo.getOriginalInvoiceNumber()) && StringUtils.isNotBlank(redInfo.getString("originalinvoiceno"))
                && !vo.getOriginalInvoiceNumber().equals(redInfo.getString("originalinvoiceno"))) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("原蓝票号码与红字信息原蓝票号码不一致", "CheckInvoiceOpenService_12", "imc-sim-webapi", new Object[]{}));
        }
        // The table's values always win and overwrite the caller's, even when the table's field is
        // blank.
        vo.setOriginalInvoiceCode(redInfo.getString("originalinvoicecode"));
        vo.setOriginalInvoiceNumber(redInfo.getString("originalinvoiceno"));

        // Can throw MsgException for a voided or already-offset blue invoice; when no blue invoice
        // is found, the caller's original type and issue time are kept.
        DynamicObject blueInvoice = getBlueInvoice(vo);
        if (null != blueInvoice) {
            vo.setOriginalInvoiceType(blueInvoice.getString("invoicetype"));
            vo.setOriginalIssueTime(blueInvoice.getDate("issuetime"));
        }


        if (StringUtils.isBlank(vo.getRedReason()) ||
                !RedReasonEnum.getAllTypeCode().contains(vo.getRedReason())) {
            vo.setRedReason(RedReasonEnum.INVOICE_ERR.getTypeCode());
        }
    }

    /**
     * Returns null when the original code or number is blank or no sim_vatinvoice record matches.
     * It throws MsgException when the record's invoicestatus is "6" or "3", and otherwise returns
     * the record with id, status, issue time and type.
     */
    private static DynamicObject getBlueInvoice(InvoiceVo vo) {
        if (StringUtils.isBlank(vo.getOriginalInvoiceCode()) || StringUtils.isBlank(vo.getOriginalInvoiceNumber())) {
            return null;
        }
        QFilter invoiceFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(vo.getOriginalInvoiceCode(), vo.getOriginalInvoiceNumber());
        DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,invoicestatus,issuetime,invoicetype", invoiceFilter.toArray());
        if (null != blueInvoice) {
            if ("6".equals(blueInvoice.getString("invoicestatus"))) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已作废，不能进行红冲", "CheckInvoiceOpenService_13", "imc-sim-webapi", new Object[]{}));
            } else if ("3".equals(blueInvoice.getString("invoicestatus"))) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_ORIGINALINVOICECODE.getCode(), ResManager.loadKDString("蓝票已红冲，不能进行红冲", "CheckInvoiceOpenService_14", "imc-sim-webapi", new Object[]{}));
            }
        }else{
            return null;
        }
        return blueInvoice;
    }

    /**
     * Validates and completes every detail line in list order, sums amounts and taxes into the VO,
     * checks discount line pairing and inserts generated discount lines. It ends with
     * whole-invoice checks on the total tax difference and on the sign of the totals.
     */
    private static VerifyResult checkItem(InvoiceVo invoice, boolean checkRedGoodSInfo) {
        BigDecimal totalDiff= BigDecimal.ZERO;
        String invoiceType = invoice.getInvoiceType();
        // Lines are priced with the all-electronic rules when the invoice type is all-electronic
        // or when AllEleAuthHelper reports the electronic-paper setting for this seller and type.
        boolean isElePaper = AllEleAuthHelper.elePaperSetValue(invoice.getSellerTaxpayerId(), invoiceType);
        boolean isAllEle = (InvoiceUtils.isAllEInvoice(invoiceType) || isElePaper);
        // An index loop with size() re-read on each pass is needed because generated discount
        // lines are inserted at i + 1 during the loop and must be validated on the next pass.
        for (int i = 0; i < invoice.getInvoiceDetail().size(); i++) {
            InvoiceDetailVo good = invoice.getInvoiceDetail().get(i);
            VerifyResult result = checkGoodInfo(good, checkRedGoodSInfo, invoice.getIncludeTaxFlag(),invoice.getOrg(),invoice.getDeduction(),isAllEle);
            // The caller's detail ids are dropped and seq is renumbered from 0 in list order, so
            // inserted lines shift the sequence of the lines after them.
            good.setDetailId(null);
            good.setSeq(i);
            if (!result.isSucceed()) {
                result.setDesc(String.format(ResManager.loadKDString("第%1$s行商品明细，%2$s", "CheckInvoiceOpenService_15", "imc-sim-webapi", new Object[]{}), i+1, result.getDesc()));
                return result;
            }
            // The result data is the per-line tax difference from checkGoodInfo; the sum is
            // checked against DIFF_127 after the loop. The totals are added onto whatever values
            // the VO already holds.
            totalDiff=totalDiff.add((BigDecimal) result.getData());
            invoice.setTotalAmount(invoice.getTotalAmount().add(good.getAmount()));
            invoice.setTotalTaxAmount(invoice.getTotalTaxAmount().add(good.getTaxAmount()));

            // Reformats price, tax-inclusive price and quantity after checkGoodInfo has calculated
            // them; a formatting failure is reported with the 1-based line number and code "9999".
            try {
                good.setPrice(PriceHelper.getStrValue(good.getPrice(), "单价", isAllEle));
                good.setIncludeTaxPrice(PriceHelper.getStrValue(good.getIncludeTaxPrice(), "含税单价", isAllEle));
                good.setQuantity(UnitPriceHelper.getNumStrValue(good.getQuantity(), "数量"));
            } catch (KDBizException e) {
                return VerifyResult.error("9999",
                        String.format(ResManager.loadKDString("第%1$s行明细%2$s", "CheckInvoiceOpenService_16", "imc-sim-webapi", new Object[]{}),
                                i+1, e.getMessage()));
            }

            // A discounted line (lineProperty 2) must be directly followed by a discount line
            // (lineProperty 1); a discounted line at the end of the list is rejected.
            if (good.getLineProperty() == 2) {
                if (i == invoice.getInvoiceDetail().size() - 1) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是被折扣行，下一行必须为折扣行",
                                    "CheckInvoiceOpenService_17", "imc-sim-webapi", new Object[]{}), i + 1));
                }
                InvoiceDetailVo invcUnupgGoodsDetailVo = invoice.getInvoiceDetail().get(i + 1);
                if (invcUnupgGoodsDetailVo == null || invcUnupgGoodsDetailVo.getLineProperty() != 1) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是被折扣行，下一行必须为折扣行",
                                    "CheckInvoiceOpenService_17", "imc-sim-webapi", new Object[]{}), i + 1));
                }
            }

            // A discount line must directly follow a discounted line, and its descriptive and unit
            // fields are blanked, because a discount line carries only an amount and a tax.
            if (good.getLineProperty() == 1) {
                InvoiceDetailVo invcOrigGoodsDetailVo = i == 0 ? null : invoice.getInvoiceDetail().get(i - 1);
                if (invcOrigGoodsDetailVo == null ||
                        invcOrigGoodsDetailVo.getLineProperty() != 2) {
                    return VerifyResult.error("9999",
                            String.format(ResManager.loadKDString("第%s行明细是折扣行，上一行必须为被折扣行",
                                    "CheckInvoiceOpenService_18", "imc-sim-webapi", new Object[]{}), i + 1));
                }
                good.setDiscountAmount(BigDecimal.ZERO);
                good.setSpecification("");
                good.setUnits("");
                good.setPrice("");
                good.setIncludeTaxPrice("");
                good.setQuantity("");
                if (!StringUtils.isEmpty(good.getQuantity())) {
                    return VerifyResult.error("9999",
                            ResManager.loadKDString("折扣行数量,单价都应为空","CheckInvoiceOpenService_19", "imc-sim-webapi", new Object[]{}));
                }
            }
            // Only lines that still carry a non-zero discount amount after checkGoodInfo get a
            // generated discount line. checkGoodInfo has already made that amount negative, for
            // example 10 becomes -10.
            if (MathUtils.isNullOrZero(good.getDiscountAmount())) {
                continue;
            }

            // insert a discount line right after the current line; it is checked in the next iteration
            InvoiceDetailVo copyGood = new InvoiceDetailVo();
            // The copy is made after checkGoodInfo, so it already has the decimal tax rate and the
            // "*revenue*" name prefix; on the next pass the rate is not converted again and the
            // prefix is not added twice.
            try {
                PropertyUtils.copyProperties(copyGood, good);
            } catch (Exception e) {
                return VerifyResult.error(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("创建折扣行失败", "CheckInvoiceOpenService_20", "imc-sim-webapi", new Object[]{}));
            }
            // Turns the current line into a discounted line and the copy into its discount line,
            // whose amount is the negative discount; the next pass then sees a 2 followed by a 1
            // and passes the pairing check.
            copyInvoiceDetailVo(good,copyGood);
            copyGood.setSeq(i + 1);
            invoice.getInvoiceDetail().add(i + 1, copyGood);
        }

        // The inventory mark is "1" when there are more than 8 lines, counting the generated
        // discount lines.
        invoice.setInventoryMark(invoice.getInvoiceDetail().size() > 8 ? "1" : "0");
        invoice.setIncludeTaxAmount(invoice.getTotalTaxAmount().add(invoice.getTotalAmount()));

        // The summed per-line tax differences may not exceed DIFF_127 in absolute value, even when
        // every line is within its own limit.
        if (totalDiff.abs().compareTo(InvoiceConstant.DIFF_127) > 0) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }
        BigDecimal invoiceAmount = invoice.getTotalAmount();
        BigDecimal totalTax = invoice.getTotalTaxAmount();
        // Blue invoices may not have a negative total amount or tax, and red invoices may not have
        // a positive one; a zero total passes either way.
        if (invoice.getInvoiceProperty() == 0){
            if (invoiceAmount.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.BLUE_INVOICE_TAX_ERROR.getMsg());
            }
        } else if (invoice.getInvoiceProperty() == 1){
            if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_AMOUNT_ERROR.getMsg());
            }
            if (totalTax.compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getCode(), ApiErrCodeEnum.RED_INVOICE_TAX_ERROR.getMsg());
            }
        }

        return null;
    }

    /**
     * Validates one detail line and completes it in place. It resolves the goods, limits the text
     * lengths, normalises the tax rate, derives amount, tax and tax-inclusive amount, fills the
     * missing unit price or quantity, resolves the revenue name and checks the privilege fields.
     * On success the result data is diffTax, the gap between the computed and the supplied tax, or
     * zero when no tax was supplied.
     */
    public static VerifyResult checkGoodInfo(InvoiceDetailVo good, boolean red, int includeTaxFlag, Long org,BigDecimal deduction,boolean isAllEle) {
        if (StringUtils.isNotEmpty(good.getDetailId()) && !BaseCheckService.checkCodeLen(good.getDetailId())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODID.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODID.getMsg());
        }

        // For red lines the quantity may not be positive and the price may not be negative, so a
        // red line is written with a negative quantity and a positive price.
        if (red) {
            if (StringUtils.isNotBlank(good.getQuantity()) && new BigDecimal(good.getQuantity()).compareTo(BigDecimal.ZERO) > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_QUANTITY.getMsg());
            }
            if (StringUtils.isNotBlank(good.getPrice()) && new BigDecimal(good.getPrice()).compareTo(BigDecimal.ZERO) < 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED_PRICE.getMsg());
            }
        }
        // The issue setting's fieldtolong value decides whether an over-long name, specification
        // or unit is truncated (split) or rejected (hint); with any other value the field is left
        // as it is.
        DynamicObject issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(org);
        if (StringUtils.isEmpty(good.getGoodsCode()) && StringUtils.isEmpty(good.getGoodsName())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }
        // The goods record is matched by code OR name within the organisation's goods filter; it
        // only fills a missing code or name.
        QFilter filter = new QFilter("number", "=", good.getGoodsCode());
        filter.or("name", "=", good.getGoodsName());
        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES,
                new QFilter[] {ImcBaseDataHelper.getGoodsInfoFilter(org), filter});
        if (StringUtils.isEmpty(good.getGoodsCode()) && goodInfo != null) {
            good.setGoodsCode(goodInfo.getString("number"));
        }
        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo != null) {
            good.setGoodsName(goodInfo.getString("name"));
        }

        if (StringUtils.isEmpty(good.getGoodsName()) && goodInfo == null) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
        }
        // The goods name limit is 92 GBK bytes; it is applied again after the revenue prefix is
        // added below.
        if(GBKUtils.getGBKLength(good.getGoodsName()) > 92 && FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            good.setGoodsName(GBKUtils.cutGBKString(good.getGoodsName(),92));
        }else if (GBKUtils.getGBKLength(good.getGoodsName()) > 92 && FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
        }
        String spec = good.getSpecification();
        if(StringUtils.isNotEmpty(spec) && GBKUtils.getGBKLength(spec) > 40 && FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            good.setSpecification(GBKUtils.cutGBKString(spec,40));
        }else if (StringUtils.isNotEmpty(spec) && GBKUtils.getGBKLength(spec) > 40 && FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getCode(), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg());
        }

        String unit = good.getUnits();
        if(StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22 && FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            good.setUnits(GBKUtils.cutGBKString(unit,22));
        }else if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(good.getUnits()) > 22 && FieldToLongValueEnum.TO_LONG_HINT.getValue().equals(issueInvSetting.getString("fieldtolong"))){
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg());
        }
        // The tax rate must be one of the allowed values in one of three forms: a percent string,
        // a decimal string, or an integer. A string in none of these forms is rejected.
        if (StringUtils.isEmpty(good.getTaxRate())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }
        String taxRate = good.getTaxRate();
        if (taxRate.contains("%")) {
            if(!Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(taxRate)){
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
            }
        }
        if (taxRate.contains(".")) {
            if(!Arrays.asList(ApiVerifyUtil.getFloatTaxRate()).contains(taxRate)){
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
            }
        }
        if (RegexUtil.isInteger(taxRate)) {
            if(!Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(taxRate)){
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
            }
        } else if (!taxRate.contains("%") && !taxRate.contains(".")) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
        }

        // Every rate is stored in decimal form: an integer rate "13" becomes 13 × 0.01 = "0.13",
        // and a percent rate goes through percent2Point; decimal rates are kept as given.
        if (taxRate.contains("%")) {
            good.setTaxRate(TaxRateUtil.percent2Point(taxRate));
        } else if ( RegexUtil.isInteger(taxRate)) {
            good.setTaxRate(new BigDecimal(taxRate).multiply(new BigDecimal("0.01")).toString());
        }

        // When amount, quantity and price are all given, quantity × price rounded half-up to 2
        // places must match the amount within DIFF_01. Absolute values are compared, so the signs
        // of red lines do not matter. For example, 3 × 33.333 = 99.999 → 100.00 matches an amount
        // of 100.
        if (!MathUtils.isNullOrZero(good.getAmount())) {
            if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
                BigDecimal calcAmount =
                    new BigDecimal(good.getQuantity()).multiply(new BigDecimal(good.getPrice())).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (calcAmount.abs().subtract(good.getAmount().abs()).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(),
                        String.format(ResManager.loadKDString("明细商品单价[%1$s]*数量[%2$s]与金额[%3$s]误差大于0.01",
                                "CheckInvoiceOpenService_21",
                                "imc-sim-webapi",
                                new Object[]{}),
                            good.getPrice(), good.getQuantity(), good.getAmount()));
                }
            }
        }

        // With includeTaxFlag 0 the amount is tax-exclusive and the tax is computed from it; with
        // includeTaxFlag 1 the amount is tax-inclusive and is split into tax and net amount. When
        // neither amount nor quantity × price is available, the line is rejected.
        BigDecimal diffTax = BigDecimal.ZERO;
        if (includeTaxFlag == 0) {
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                good.setAmount(good.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
                    good.setAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, BigDecimal.ROUND_HALF_UP));
                } else {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
                }
            }
            // A discount line (lineProperty 1) is taxed without the deduction; the computed tax is
            // kept at 8 decimals so that diffTax measures the supplied tax against an unrounded
            // value.
            BigDecimal taxAmount = TaxCalcUtil.calTax(good.getAmount(), good.getLineProperty() == 1 ? null : deduction, new BigDecimal(good.getTaxRate()), false , false , 8);
            if (MathUtils.isNullOrZero(good.getTaxAmount())) {
                good.setTaxAmount(taxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                diffTax = taxAmount.subtract(good.getTaxAmount());
            }
            good.setIncludeTaxAmount(good.getAmount().add(good.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));

        } else {
            // In tax-inclusive mode the supplied amount is stored as the tax-inclusive amount; the
            // tax-exclusive amount is derived below.
            if (!MathUtils.isNullOrZero(good.getAmount())) {
                good.setIncludeTaxAmount(good.getAmount().setScale(2, RoundingMode.HALF_UP));
            } else {
                if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
                    good.setIncludeTaxAmount(new BigDecimal(good.getPrice()).multiply(new BigDecimal(good.getQuantity())).setScale(2, RoundingMode.HALF_UP));
                } else {
                    return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
                }
            }
            // A supplied tax is checked by recomputing the tax on tax-inclusive minus supplied
            // tax; otherwise the tax is computed directly from the tax-inclusive amount at 2
            // decimals.
            if (!MathUtils.isNullOrZero(good.getTaxAmount())) {
                BigDecimal taxAmount = TaxCalcUtil.calTax(good.getIncludeTaxAmount().subtract(good.getTaxAmount()), good.getLineProperty() == 1 ? null : deduction,new BigDecimal(good.getTaxRate()), false , false , 8);
                diffTax = taxAmount.subtract(good.getTaxAmount());
            } else {
                good.setTaxAmount(TaxCalcUtil.calTax(good.getIncludeTaxAmount(),good.getLineProperty() == 1 ? null : deduction, new BigDecimal(good.getTaxRate()), true, false ,2));
            }

            // The net amount is always the tax-inclusive amount minus the tax, so amount + tax
            // equals the tax-inclusive amount exactly.
            good.setAmount(good.getIncludeTaxAmount().subtract(good.getTaxAmount()).setScale(2, RoundingMode.HALF_UP));
        }
        // A line fails when its own supplied tax differs from the computed one by more than
        // DIFFF_06.
        if (diffTax.abs().compareTo(InvoiceConstant.DIFFF_06) > 0) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODTAXAMOUNT.getMsg());
        }

        // Red lines may not be discount lines and may not have a positive amount. On blue invoices
        // only discount lines may be negative, and discount lines may not be positive; zero
        // amounts pass both rules.
        if (red) {
            if (good.getLineProperty() == 1 || good.getAmount().doubleValue() > 0) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINEPROPERTYRED.getMsg());
            }
        } else {
            if (good.getAmount().doubleValue() < 0 && good.getLineProperty() != 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR1.getMsg());
            }
            if (good.getAmount().doubleValue() > 0 && good.getLineProperty() == 1) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getCode(), ApiErrCodeEnum.INVOICE_OPEN_LINE_ERROR2.getMsg());
            }
        }

        // Runs after amount and tax are final, because the missing price or quantity is derived
        // from them.
        calculateUnitPrice(good, includeTaxFlag, deduction, isAllEle);

        // A positive discount amount is stored as negative, so the generated discount line in
        // checkItem gets a negative amount.
        if (!MathUtils.isNullOrZero(good.getDiscountAmount()) && good.getDiscountAmount().doubleValue() > 0) {
            good.setDiscountAmount(good.getDiscountAmount().negate());
        }

        // A discount rate must be a float or end with '%'; it fills the discount amount only when
        // none was given. For example, amount 200 with rate "0.1" gives 20.0, which is rounded and
        // negated to -20.00. The tax-inclusive amount is used when includeTaxFlag is 1.
        if (BaseCheckService.checkStringNotZore(good.getDiscountRate())) {
            String disRate = good.getDiscountRate();
            boolean equals = "%".equals(disRate.substring(disRate.length() - 1));
            if (RegexUtil.isFloat(disRate) || equals) {
                if (equals) {
                    good.setDiscountRate(TaxRateUtil.percent2Point(disRate));
                }
                if (MathUtils.isNullOrZero(good.getDiscountAmount())) {
                    BigDecimal discountAmount;
                    if (includeTaxFlag == 0) {
                        discountAmount = good.getAmount().multiply(new BigDecimal(good.getDiscountRate()));
                    } else {
                        discountAmount = good.getIncludeTaxAmount().multiply(new BigDecimal(good.getDiscountRate()));
                    }
                    if (discountAmount.compareTo(BigDecimal.ZERO) > 0) {
                        discountAmount = discountAmount.setScale(2, BigDecimal.ROUND_HALF_UP).negate();
                    }
                    good.setDiscountAmount(discountAmount);
                }
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODDISRATE.getMsg());
            }
        }

        // At least one of goods code or revenue code is required, but the tax classification is
        // looked up by the revenue code only.
        if (StringUtils.isBlank(good.getGoodsCode()) && StringUtils.isBlank(good.getRevenueCode())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODCODES.getMsg());
        }
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(good.getRevenueCode());
        if (null == taxClassCode) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getCode(), ApiErrCodeEnum.INVOICE_OPEN_REVENUECODE.getMsg());
        }
        good.setRevenueName(taxClassCode.getString("simplename"));

        // The invoice name is "*revenue short name*goods name"; a name that already contains that
        // prefix is not prefixed again.
        String goodsName = good.getGoodsName();
        if (!good.getGoodsName().contains(String.format("*%s*", good.getRevenueName()))) {
            goodsName = String.format("*%s*%s", good.getRevenueName(), good.getGoodsName());
        }
        // When the prefixed name exceeds 92 GBK bytes, the split setting truncates it and strips
        // revenueName.length() + 2 characters (the name and its two asterisks), so the stored name
        // has no prefix in that case. Any other setting rejects the line.
        if (GBKUtils.getGBKLength(goodsName) > 92) {
            if (FieldToLongValueEnum.TO_LONG_SPLIT.getValue().equals(issueInvSetting.getString("fieldtolong"))) {
                    good.setGoodsName(
                            GBKUtils.cutGBKString(goodsName, 92).substring(good.getRevenueName().length() + 2));
            } else {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMEISGBK.getMsg());
            }
        } else {
            good.setGoodsName(goodsName);
        }
        // Privilege content is required when the privilege flag is 1 and must be blank when the
        // flag is 0.
        int privilegeFlag = good.getPrivilegeFlag();
        if (1 == privilegeFlag && StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGY.getMsg());
        }
        if (0 == privilegeFlag && !StringUtils.isBlank(good.getPrivilegeContent())) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PRIVILEGEFLAGN.getMsg());
        }
        return VerifyResult.succeed(diffTax);
    }

    /**
     * Fills whichever of price or quantity is missing, and always sets the tax-inclusive price,
     * from the final amounts; when neither value is non-zero, the line is left unchanged.
     */
    private static void calculateUnitPrice(InvoiceDetailVo good, int includeTaxFlag, BigDecimal deduction,boolean isAllEle) {
        // Only the quantity is given: the price is derived from the amount (or from the
        // tax-inclusive amount via getUnitPriceByHS), and the tax-inclusive price from the
        // tax-inclusive amount.
        if (BaseCheckService.checkStringNotZore(good.getQuantity()) && !BaseCheckService.checkStringNotZore(good.getPrice())) {
            if (includeTaxFlag == 1) {
                getUnitPriceByHS(good, deduction, isAllEle);
            } else {
                good.setPrice(PriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());
            }
            good.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());
        } else if (!BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            // Only the price is given: with includeTaxFlag 1 the supplied price is treated as
            // tax-inclusive, the quantity comes from the tax-inclusive amount, and the
            // tax-exclusive price is then derived from that.
            if (includeTaxFlag == 0) {
                good.setQuantity(UnitPriceHelper.calcNum(good.getAmount(), new BigDecimal(good.getPrice())).toPlainString());
                good.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());
            } else {
                good.setIncludeTaxPrice(good.getPrice());
                good.setQuantity(UnitPriceHelper.calcNum(good.getIncludeTaxAmount(), new BigDecimal(good.getIncludeTaxPrice())).toPlainString());
                getUnitPriceByHS(good, deduction, isAllEle);
            }
        } else if (BaseCheckService.checkStringNotZore(good.getQuantity()) && BaseCheckService.checkStringNotZore(good.getPrice())) {
            if (includeTaxFlag == 0) {
                good.setIncludeTaxPrice(PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount(), new BigDecimal(good.getQuantity()), isAllEle).toPlainString());
            } else {
                good.setIncludeTaxPrice(good.getPrice());
                getUnitPriceByHS(good, deduction, isAllEle);
            }
        }
    }

    /**
     * Derives the tax-exclusive price by dividing the tax-inclusive amount by (1 + rate) at 15
     * places and then pricing it per quantity. For example, 113 at rate 0.13 gives 100 before the
     * per-unit step. With a non-zero deduction the net amount is used instead, because the tax
     * does not scale with the full rate.
     */
    private static void getUnitPriceByHS(InvoiceDetailVo good, BigDecimal deduction, boolean isAllEle) {
        BigDecimal unitPrice = PriceHelper.calcPriceOrNum(good.getIncludeTaxAmount().divide(BigDecimal.ONE.add(new BigDecimal(good.getTaxRate())), 15, BigDecimal.ROUND_HALF_UP), new BigDecimal(good.getQuantity()), isAllEle);
        if (!MathUtils.isZero(deduction)) {
            unitPrice = PriceHelper.calcPriceOrNum(good.getAmount(), new BigDecimal(good.getQuantity()), isAllEle);
        }
        good.setPrice(unitPrice.toString());
    }

    /**
     * Prepares the pair for the inserted discount line: the original becomes a discounted line (2)
     * with no discount left, and the copy becomes a discount line (1) that carries only the
     * amount.
     */
    public static void copyInvoiceDetailVo(InvoiceDetailVo good, InvoiceDetailVo copyGood) {
        good.setLineProperty(2);
        good.setDiscountAmount(null);
        good.setDiscountRate("");

        copyGood.setLineProperty(1);
        // Must run before the discount amount is cleared on the next line, since the copy's amount
        // is its own discount amount, already made negative by checkGoodInfo.
        copyGood.setAmount(copyGood.getDiscountAmount());
        copyGood.setTaxAmount(null);
        copyGood.setDiscountAmount(null);
        copyGood.setDiscountRate("");
        copyGood.setIncludeTaxAmount(null);
        copyGood.setSpecification(null);
        copyGood.setPrice(null);
        copyGood.setUnits(null);
        copyGood.setQuantity(null);
        copyGood.setIncludeTaxPrice(null);
    }

}
