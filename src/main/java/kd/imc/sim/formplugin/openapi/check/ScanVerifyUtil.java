/*
 * Validates the buyer details of a QR-scan invoicing request and returns the first error found as
 * a VerifyResult, or success. checkBuyerData runs its checks in a fixed order: name, tax number,
 * and custom message and address lengths come first. Next come the mail-or-phone rule for invoice
 * types 028 and 026, then mail and mobile format, and finally the org id when no qrKey is given.
 * Messages are loaded through ResManager so they can be localized. checkQrKeyPushTitle is a
 * separate, lighter check that only requires a qrKey and a bill number.
 */
package kd.imc.sim.formplugin.openapi.check;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.helper.cache.MsgAuthSettingCacheHelper;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.vo.openapi.BuyerVo;

import org.apache.commons.lang3.StringUtils;

public class ScanVerifyUtil {

    public static VerifyResult checkBuyerData(BuyerVo vo) {
        // A blank name fails first, so the GBK checks below never receive null.
        if (StringUtils.isBlank(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ResManager.loadKDString("名称不能为空", "ScanVerifyUtil_0", "imc-sim-webapi"));
        }
        if (!GBKUtils.checkValidGbk(vo.getBuyerName())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ResManager.loadKDString("名称包含非GBK编码字符", "ScanVerifyUtil_1", "imc-sim-webapi"));
        }
        // The limit counts GBK bytes, not characters: a name of 60 Chinese characters counts as
        // 120 bytes and fails.
        if (GBKUtils.getGBKLength(vo.getBuyerName()) > 100) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("名称[%1$s]超过发票可开具最大长度[%2$s]字节", "ScanVerifyUtil_2", "imc-sim-webapi"), vo.getBuyerName(), 100));
        }

        int buyerProperty = vo.getBuyerProperty();
        // A tax number over 20 characters fails whatever the buyerProperty is. A blank tax number
        // fails only when buyerProperty is 0, so other property values may omit it.
        if (StringUtils.isNotBlank(vo.getBuyerTaxNo()) && vo.getBuyerTaxNo().length() > 20) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("购方税号[%1$s]超过最大长度[%2$s]", "ScanVerifyUtil_3", "imc-sim-webapi"), vo.getBuyerTaxNo(), 20));
        } else {
            if (StringUtils.isBlank(vo.getBuyerTaxNo()) && buyerProperty == 0) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ResManager.loadKDString("购方税号不能为空", "ScanVerifyUtil_4", "imc-sim-webapi"));
            }
        }

        // A blank message or address skips its 230-byte GBK limit entirely.
        if (StringUtils.isNotBlank(vo.getCustomMsg()) && GBKUtils.getGBKLength(vo.getCustomMsg()) > 230) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("客户留言超过最大长度(GBK [%s])", "ScanVerifyUtil_5", "imc-sim-webapi"), 230));
        }
        if (StringUtils.isNotBlank(vo.getAddress()) && GBKUtils.getGBKLength(vo.getAddress()) > 230) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("公司地址超过最大长度(GBK [%s])", "ScanVerifyUtil_6", "imc-sim-webapi"), 230));
        }
        //客户邮箱和手机号校验
        if ("028".equals(vo.getInvoiceType()) ||
                "026".equals(vo.getInvoiceType())) {
            // For types 028 and 026, org must already be given as a numeric id.
            if (StringUtils.isBlank(vo.getOrg())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ResManager.loadKDString("org必传", "ScanVerifyUtil_7", "imc-sim-webapi"));
            }
            // The org's cached phone-check setting decides the rule. With the DEFAULT code, at
            // least one of mail or mobile must be given; any other setting lets both be blank.
            String checkPhone = MsgAuthSettingCacheHelper.getCacheCheckPhoneByOrgId(Long.parseLong(vo.getOrg()));
            if (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone) &&
                    StringUtils.isBlank(vo.getMail()) &&
                    StringUtils.isBlank(vo.getMobileNumber())) {
                return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getCode(),
                        ApiErrCodeEnum.INVOICE_OPEN_EMAIL_OR_PHONE_NEW.getMsg());
            }
        }

        if (StringUtils.isNotBlank(vo.getMail())) {
            // When ApiVerifyUtil.checkLength returns true for the 300 limit, the mail is rejected
            // before it is split.
            if (ApiVerifyUtil.checkLength(vo.getMail(), 300)) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            } else {
                String[] emails = vo.getMail().split(";");
                if (emails.length > 10) {
                    return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
                for (String email : emails) {
                    if (!RegexUtil.isEmail(email)) {
                        return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                    }
                }
            }
        }

        // The mobile number is checked only when present, since the rule above may already allow
        // it to be blank.
        if (StringUtils.isNotBlank(vo.getMobileNumber()) && !InvoiceValidHelper.isMobile(vo.getMobileNumber())) {
            return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ApiErrCodeEnum.INVOICE_OPEN_PHONE.getMsg());
        }

        // 扫码开票，入参带了key，就不需要下面的这些非空入参
        if (StringUtils.isEmpty(vo.getQrKey())) {
            // This block runs only without a qrKey; with a qrKey, org is not required here, though
            // the 028/026 branch above still requires it for those types.
            if (StringUtils.isEmpty(vo.getOrg())) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), ResManager.loadKDString("org必传", "ScanVerifyUtil_7", "imc-sim-webapi"));
            }
            // Any exception from parsing or looking up the org, including a non-numeric id, is
            // reported as an unknown org id.
            try {
                TaxUtils.getOrgDynamicObject(Long.parseLong(vo.getOrg()));
            } catch (Exception e) {
                return VerifyResult.error(ApiErrCodeEnum.QR_CHECK_ERROR.getCode(), String.format(ResManager.loadKDString("组织id %s 不存在", "ScanVerifyUtil_8", "imc-sim-webapi"), vo.getOrg()));
            }
        }
        return VerifyResult.succeed();
    }

    public static VerifyResult checkQrKeyPushTitle(BuyerVo vo) {
        // qrKey和单据编号都不能为空
        if (StringUtils.isEmpty(vo.getQrKey()) || StringUtils.isEmpty(vo.getBillNo())) {
            // The check uses isEmpty rather than isBlank, so whitespace-only values pass.
            return VerifyResult.error(ApiErrCodeEnum.QR_DATE_ISNULL.getCode(), ResManager.loadKDString("qrKey或单据编号不存在", "ScanVerifyUtil_9", "imc-sim-webapi"));
        }
        return VerifyResult.succeed();
    }
}
