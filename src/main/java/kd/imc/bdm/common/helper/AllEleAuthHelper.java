/*
 * Answers questions about the all-electronic invoicing accounts configured for a tax number. Every
 * lookup goes through loadAccounts, which loads each account header for the tax number together
 * with its entry rows. A header carries its own account and enable flag; each row carries an
 * account, enable and default flags, and a drawer. checkIssueAccount validates one account,
 * getEleAccount picks a default or fallback account, and getDrawerByAccount maps a row account to
 * its drawer. elePaperSetValue reads an enterprise flag to decide whether paper invoices are
 * issued as electronic paper invoices.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;

/**
 * 数电（全电）开票账号：账号校验、默认账号、账号对应开票人、数电纸票判断
 */
public class AllEleAuthHelper {

    private static final String ACCOUNT_ENTITY = "bdm_einvoice_account";

    /**
     * Header fields plus entryentity row fields; every reader below relies on these being loaded.
     */
    private static final String ACCOUNT_FIELDS = "id,taxno,alleinvoiceaccount,enable,entryentity.account,"
            + "entryentity.isenable,entryentity.isdefault,entryentity.drawer";

    /**
     * 校验开票账号是否为该税号下启用的账号，通过返回null，否则返回错误信息
     */
    public static String checkIssueAccount(String taxNo, String account) {
        // A blank tax number also yields no headers, so it is reported as not configured. The
        // account argument must not be null, because equals is called on it.
        DynamicObject[] accounts = loadAccounts(taxNo);
        if (accounts.length == 0) {
            return String.format(ResManager.loadKDString("税号%s未配置数电账号", "AllEleAuthHelper_0",
                    "imc-bdm-common", new Object[0]), taxNo);
        }
        // The first match wins, and each header's own account is checked before its rows. A match
        // is valid only when its flag is exactly "1"; otherwise the disabled message is returned
        // without looking further.
        for (DynamicObject header : accounts) {
            if (account.equals(header.getString("alleinvoiceaccount"))) {
                return "1".equals(header.getString("enable")) ? null : disabledMsg(account);
            }
            for (DynamicObject row : header.getDynamicObjectCollection("entryentity")) {
                if (account.equals(row.getString("account"))) {
                    return "1".equals(row.getString("isenable")) ? null : disabledMsg(account);
                }
            }
        }
        // Reached only when no header or row holds the account.
        return String.format(ResManager.loadKDString("开票账号%1$s不属于税号%2$s", "AllEleAuthHelper_1",
                "imc-bdm-common", new Object[0]), account, taxNo);
    }

    private static String disabledMsg(String account) {
        return String.format(ResManager.loadKDString("开票账号%s已禁用", "AllEleAuthHelper_2",
                "imc-bdm-common", new Object[0]), account);
    }

    /**
     * 取税号下的数电账号：默认账号优先；useFirst 为true时无默认账号取第一个启用账号
     */
    public static String getEleAccount(String taxNo, boolean useFirst) {
        // Within a header, rows take precedence over the header account, and an earlier header's
        // fallback is kept over later ones. Example: header A has an enabled non-default row "a1"
        // and header B has a default row "b1". first becomes "a1", but "b1" is returned, because a
        // default returns at once whatever useFirst is.
        String first = null;
        for (DynamicObject header : loadAccounts(taxNo)) {
            for (DynamicObject row : header.getDynamicObjectCollection("entryentity")) {
                // Disabled rows and rows with a blank account are never chosen, not even as the
                // default.
                if (!"1".equals(row.getString("isenable")) || StringUtils.isBlank(row.getString("account"))) {
                    continue;
                }
                if ("1".equals(row.getString("isdefault"))) {
                    return row.getString("account");
                }
                if (first == null) {
                    first = row.getString("account");
                }
            }
            // The header's own account is a fallback only when no enabled row account has been
            // found yet.
            if (first == null && "1".equals(header.getString("enable"))
                    && StringUtils.isNotBlank(header.getString("alleinvoiceaccount"))) {
                first = header.getString("alleinvoiceaccount");
            }
        }
        // With useFirst false, the result is null unless a default row was found above.
        return useFirst ? first : null;
    }

    /**
     * 账号对应的开票人，未配置时返回空串
     */
    public static String getDrawerByAccount(String taxNo, String account) {
        // Only entry rows are searched, so an account set only on a header yields "". A null
        // account also yields "", and a null drawer becomes "" through defaultString.
        for (DynamicObject header : loadAccounts(taxNo)) {
            for (DynamicObject row : header.getDynamicObjectCollection("entryentity")) {
                if (account != null && account.equals(row.getString("account"))) {
                    return StringUtils.defaultString(row.getString("drawer"));
                }
            }
        }
        return "";
    }

    /**
     * 纸电一体：开通数电纸票的企业开具税控纸质专票/普票时按数电纸票开具
     */
    public static boolean elePaperSetValue(String taxNo, String invoiceType) {
        // Only the two paper invoice type codes qualify; any other type, or a blank tax number,
        // returns false without a query.
        if (StringUtils.isBlank(taxNo) || !(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(invoiceType))) {
            return false;
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "iselepaper",
                new QFilter("number", "=", taxNo).toArray());
        // A missing enterprise record counts as not enabled.
        return enterprise != null && enterprise.getBoolean("iselepaper");
    }

    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }

    /**
     * A blank tax number skips the query and returns an empty array, so every caller can loop over
     * the result directly.
     */
    private static DynamicObject[] loadAccounts(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ACCOUNT_ENTITY, ACCOUNT_FIELDS,
                new QFilter("taxno", "=", taxNo).toArray());
    }
}
