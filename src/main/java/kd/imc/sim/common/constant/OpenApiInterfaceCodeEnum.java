/*
 * Maps each open-API interface code to the fully qualified name of the class that implements it. A
 * caller looks up an entry with getInterfaceByCode and reads the class name with getImpl. Each
 * code is its constant name with underscores turned into dots, and the constants are declared in
 * alphabetical order. The class names are held only as text, so renaming or moving an
 * implementation class means editing the matching string here by hand.
 */
package kd.imc.sim.common.constant;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 开放接口编码与其实现类
 */
public enum OpenApiInterfaceCodeEnum {

    /**
     * The ALLE-prefixed entries point to classes in the impl.alle package. INVOICE_OPEN_ALLE and
     * RPA_CHECK_TAX_ACCOUNT, further down, also resolve to that package.
     */
    ALLE_ADD_ORG_AND_COMPANY("ALLE.ADD.ORG.AND.COMPANY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEAddOrgAndCompanyImpl"),
    ALLE_CROSS_CITY_TAX_VERIFY_NO_QUERY("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllECrossCityTaxVerifyNoQueryServiceImpl"),
    ALLE_INVOICE_BATCH_QUERY("ALLE.INVOICE.BATCH.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEInvoiceBatchQueryServiceImpl"),
    ALLE_INVOICE_QUERY("ALLE.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEInvoiceQueryServiceImpl"),
    ALLE_INVOICE_RED("ALLE.INVOICE.RED", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQuickRedInvoiceServiceImpl"),
    ALLE_LOGIN_CHECK("ALLE.LOGIN.CHECK", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllELoginCheckServiceImpl"),
    ALLE_QUERY_CREDIT_QUOTA("ALLE.QUERY.CREDIT.QUOTA", "kd.imc.sim.formplugin.openapi.service.impl.alle.AllEQueryCreditQuotaServiceImpl"),
    /**
     * The BILL entries resolve to impl.bill. Pairs such as BILL_PUSH and BILL_PUSH_NEW, or
     * BILL_INVOICE_QUERY and BILL_INVOICE_NEW_QUERY, are separate codes with separate classes, and
     * the code sent picks the class.
     */
    BILL_CANCEL("BILL.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCancelServiceImpl"),
    BILL_CHECK("BILL.CHECK", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCheckServiceImpl"),
    BILL_CLEAR_CACHE("BILL.CLEAR.CACHE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillClearCacheServiceImpl"),
    BILL_CREATE("BILL.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillCreateServiceImpl"),
    BILL_INVOICE_NEW_QUERY("BILL.INVOICE.NEW.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillInvoiceNewQueryImpl"),
    BILL_INVOICE_QUERY("BILL.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillInvoiceQueryImpl"),
    BILL_MATCH("BILL.MATCH", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchServiceImpl"),
    BILL_MATCH_RESULT("BILL.MATCH.RESULT", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchResultServiceImpl"),
    BILL_PREVIEW("BILL.PREVIEW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPreviewServiceImpl"),
    BILL_PUSH("BILL.PUSH", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl"),
    BILL_PUSH_NEW("BILL.PUSH.NEW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushNewServiceImpl"),
    BILL_QUERY_ITEM_ISSUE("BILL.QUERY.ITEM.ISSUE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQueryItemIssueServiceImpl"),
    BILL_QUERY_ONE("BILL.QUERY.ONE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQueryOneServiceImpl"),
    BILL_QUERY_REJECT("BILL.QUERY.REJECT", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQueryRejectImpl"),
    BILL_QUICK_RED("BILL.QUICK.RED", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillQuickRedServiceImpl"),
    BILL_RECEIVE("BILL.RECEIVE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillReceiveServiceImpl"),
    BILL_REVERSE_CREATE("BILL.REVERSE.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillReverseCreateServiceImpl"),
    BILL_RE_ISSUE_CREATE("BILL.RE.ISSUE.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillReIssueCreateServiceImpl"),
    BILL_WITHDRAW("BILL.WITHDRAW", "kd.imc.sim.formplugin.openapi.service.impl.bill.BillWithdrawImpl"),
    /**
     * The EAS prefix does not decide the package: this query class lives in impl.bill, while
     * EAS_CALLBACK_CONFIG_INIT below lives in impl.eas.
     */
    EAS_BILL_INVOICE_QUERY("EAS.BILL.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.EasBillInvoiceQueryImpl"),
    EAS_CALLBACK_CONFIG_INIT("EAS.CALLBACK.CONFIG.INIT", "kd.imc.sim.formplugin.openapi.service.impl.eas.EasCallBackConfigInitImpl"),
    /**
     * Lives in impl.invoice, not in a package of its own.
     */
    EMAIL_AND_MSG_RESEND("EMAIL.AND.MSG.RESEND", "kd.imc.sim.formplugin.openapi.service.impl.invoice.EmailAndMsgResendServiceImpl"),
    /**
     * FIND_EQUIPMENT, GET_INVOICE_TYPE, INVOICE_STOCK_QUERY and QUERY_STOCK all resolve to
     * impl.common.
     */
    FIND_EQUIPMENT("FIND.EQUIPMENT", "kd.imc.sim.formplugin.openapi.service.impl.common.FindEquipmentServiceImpl"),
    GET_INVOICE_TYPE("GET.INVOICE.TYPE", "kd.imc.sim.formplugin.openapi.service.impl.common.GetInvoiceTypeImpl"),
    /**
     * The IMAC entries live in impl.qr alongside the QR entries, even though their prefix differs.
     */
    IMAC_MSG_RESEND("IMAC.MSG.RESEND", "kd.imc.sim.formplugin.openapi.service.impl.qr.IMacMsgResendServiceImpl"),
    IMAC_SYNC_CARD_BAG_STATE("IMAC.SYNC.CARD.BAG.STATE", "kd.imc.sim.formplugin.openapi.service.impl.qr.ImacSyncCardBagStateServiceImpl"),
    /**
     * The INVOICE entries mostly resolve to impl.invoice. The exceptions are INVOICE_OPEN_ALLE
     * (impl.alle) and INVOICE_STOCK_QUERY (impl.common).
     */
    INVOICE_ACCOUNTING_QUERY("INVOICE.ACCOUNTING.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceAccountingQueryServiceImpl"),
    INVOICE_API_IMPORT("INVOICE.API.IMPORT", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceApiImportImpl"),
    INVOICE_CANCEL("INVOICE.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceCancelServiceImpl"),
    INVOICE_CREATE("INVOICE.CREATE", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceCreateServiceImpl"),
    INVOICE_OPEN("INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceOpenServiceImpl"),
    INVOICE_OPEN_ALLE("INVOICE.OPEN.ALLE", "kd.imc.sim.formplugin.openapi.service.impl.alle.InvoiceOpenAllEServiceImpl"),
    INVOICE_PRINT("INVOICE.PRINT", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoicePrintServiceImpl"),
    INVOICE_QUERY("INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.invoice.InvoiceQueryServiceImpl"),
    INVOICE_STOCK_QUERY("INVOICE.STOCK.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.common.InvoiceStockQueryImpl"),
    /**
     * The only entry in the impl.ismc package.
     */
    ISMC_CALLBACK_INVOICE("ISMC.CALLBACK.INVOICE", "kd.imc.sim.formplugin.openapi.service.impl.ismc.ISMCCallbackInvoiceServiceImpl"),
    /**
     * The QR entries all resolve to impl.qr.
     */
    QR_GET_BILL("QR.GET.BILL", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetBillServiceImpl"),
    QR_GET_BILL_CENTER_CONFIG("QR.GET.BILL.CENTER.CONFIG", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetBillCenterConfigServiceImpl"),
    QR_GET_BILL_LIST("QR.GET.BILL.LIST", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetBillListServiceImpl"),
    QR_GET_FIELD_SETTING("QR.GET.FIELD.SETTING", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetFieldSettingServiceImpl"),
    QR_GET_SCAN_URL("QR.GET.SCAN.URL", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRGetScanUrlServiceImpl"),
    QR_INVOICE_OPEN("QR.INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRInvoiceOpenServiceImpl"),
    QR_SAVE_BUYER("QR.SAVE.BUYER", "kd.imc.sim.formplugin.openapi.service.impl.qr.QRSaveBuyerServiceImpl"),
    QUERY_STOCK("QUERY.STOCK", "kd.imc.sim.formplugin.openapi.service.impl.common.QueryStockImpl"),
    /**
     * This is distinct from BILL_QUICK_RED and ALLE_INVOICE_RED. Each of the three codes has its
     * own class in a different package.
     */
    QUICK_RED_INVOICE("QUICK.RED.INVOICE", "kd.imc.sim.formplugin.openapi.service.impl.invoice.QuickRedInvoiceServiceImpl"),
    /**
     * The code "REDCONFIRMBILL.APPLY" has no dot inside REDCONFIRMBILL, unlike
     * "RED.CONFIRM.BILL.QUERY" on the next entry. Matching is exact, so callers must send each
     * code exactly as written.
     */
    REDCONFIRMBILL_APPLY("REDCONFIRMBILL.APPLY", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl"),
    RED_CONFIRM_BILL_QUERY("RED.CONFIRM.BILL.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillQueryServiceImpl"),
    /**
     * The RED_INFO entries resolve to impl.redinfo, separate from the impl.redconfirm classes
     * above.
     */
    RED_INFO_BILL_APPLY("RED.INFO.BILL.APPLY", "kd.imc.sim.formplugin.openapi.service.impl.redinfo.RedInfoBillApplyServiceImpl"),
    RED_INFO_BILL_DOWNLOAD("RED.INFO.BILL.DOWNLOAD", "kd.imc.sim.formplugin.openapi.service.impl.redinfo.RedInfoBillDownloadServiceImpl"),
    /**
     * The only entry in impl.risk.
     */
    RISK_CONTROL_UNLOCK("RISK.CONTROL.UNLOCK", "kd.imc.sim.formplugin.openapi.service.impl.risk.RiskControlUnlockServiceImpl"),
    RPA_CHECK_TAX_ACCOUNT("RPA.CHECK.TAX.ACCOUNT", "kd.imc.sim.formplugin.openapi.service.impl.alle.RpaCheckTaxAccountImpl"),
    /**
     * Resolves to impl.bill despite its STARRY_SKY prefix.
     */
    STARRY_SKY_BILL_INVOICE_QUERY("STARRY.SKY.BILL.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.bill.StarrySkyBillInvoiceQueryImpl"),
    /**
     * The VEHICLE entries all resolve to impl.vehicle.
     */
    VEHICLE_INFO_QUERY("VEHICLE.INFO.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInfoQueryServiceImpl"),
    VEHICLE_INVOICE_CANCEL("VEHICLE.INVOICE.CANCEL", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceCancelServiceImpl"),
    VEHICLE_INVOICE_OPEN("VEHICLE.INVOICE.OPEN", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceOpenServiceImpl"),
    VEHICLE_INVOICE_PRINT_PAGE("VEHICLE.INVOICE.PRINT.PAGE", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoicePrintPageServiceImpl"),
    VEHICLE_INVOICE_QUERY("VEHICLE.INVOICE.QUERY", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceQueryServiceImpl"),
    VEHICLE_INVOICE_RED("VEHICLE.INVOICE.RED", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInvoiceRedServiceImpl"),
    /**
     * Resolves to impl.xk, and it is the last constant, so it ends the list with a semicolon.
     */
    XK_CALL_BACK_CONFIG_INIT("XK.CALL.BACK.CONFIG.INIT", "kd.imc.sim.formplugin.openapi.service.impl.xk.XkCallBackConfigInitImpl");

    /**
     * The external code matched by getInterfaceByCode. It must stay unique: with duplicates, the
     * lookup would return whichever constant is declared first.
     */
    private final String code;
    /**
     * The fully qualified class name as plain text. Nothing in this enum checks that the class
     * exists.
     */
    private final String impl;

    OpenApiInterfaceCodeEnum(String code, String impl) {
        this.code = code;
        this.impl = impl;
    }

    public String getCode() {
        return code;
    }

    public String getImpl() {
        return impl;
    }

    /**
     * Returns the entry whose code equals the argument, or null when the argument is blank or
     * unknown.
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        // A blank code, as StringUtils.isBlank judges it, is rejected up front without scanning.
        if (StringUtils.isBlank(code)) {
            return null;
        }
        // A linear scan over values(), which builds a fresh array on every call.
        for (OpenApiInterfaceCodeEnum value : values()) {
            // The match is case-sensitive, so "bill.create" finds nothing while "BILL.CREATE"
            // returns BILL_CREATE.
            if (value.code.equals(code)) {
                return value;
            }
        }
        // An unknown code gives null rather than an exception, so callers must check the result.
        return null;
    }
}
