/*
 * Derives a new bill's approval status from the bill_approval configuration, maps an approval
 * status to a comprehensive status, and rejects negative bills whose total differs too much from
 * the red confirmation bill or red information form they cite. The first two are pure lookups that
 * callers can chain, feeding the result of getBillStatusByTableName into
 * getComprehensiveStatusByBillStatus. The third loads records for each bill and throws on the
 * first bill over its limit, so later bills in the array are not checked.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 单据状态与负数单据差额校验
 */
public class BillHelper {

    /** 待审批 */
    private static final String BILL_STATUS_APPROVING = "A";
    /** 综合状态：待审批 */
    private static final String COMPREHENSIVE_APPROVING = "00";
    /** 综合状态：待开票 */
    private static final String COMPREHENSIVE_WAIT_ISSUE = "01";

    /**
     * 新单据的审批状态：开票配置 bill_approval 中该表配置的来源（逗号分隔）需审批，为待审批；其余无需审批
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        // The config value is a comma-separated source list; e.g. "api,import" with source "api"
        // gives A. Matching is exact, so spaces around the commas prevent a match.
        String sources = ImcConfigUtil.getValue("bill_approval", tableName);
        if (StringUtils.isNotBlank(sources) && StringUtils.isNotBlank(source)
                && Arrays.asList(sources.split(",")).contains(source)) {
            return BILL_STATUS_APPROVING;
        }
        return BillStatusEnum.NO_APPROVAL_REQUIRED.getCode();
    }

    /**
     * 由审批状态得到综合状态：待审批为 00，否则为待开票 01
     */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        // Any status other than A, including null, yields 01.
        return BILL_STATUS_APPROVING.equals(billStatus) ? COMPREHENSIVE_APPROVING : COMPREHENSIVE_WAIT_ISSUE;
    }

    /**
     * 负数单据与所填红字确认单（或红字信息表）的价税合计差额不得超过组织参数 negativebilldiff，超过时抛出提示
     */
    public static void getNegativeBillDiffError(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            String infoCode = bill.getString("infocode");
            // Only bills with billproperties -1 and a filled infocode are checked; all others are
            // skipped.
            if (!"-1".equals(bill.getString("billproperties")) || StringUtils.isBlank(infoCode)) {
                continue;
            }
            DynamicObject red = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "number,invoiceamount",
                    new QFilter("number", "=", infoCode).toArray());
            // The confirmation bill table is tried first; the information form table is queried
            // only when no confirmation bill has that number.
            if (red == null) {
                red = BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,invoiceamount",
                        new QFilter("infocode", "=", infoCode).toArray());
            }
            if (red == null || red.getBigDecimal("invoiceamount") == null) {
                continue;
            }
            // The limit is read for each bill's own organization; a missing parameter means zero,
            // so any difference at all fails.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            BigDecimal limit = SystemParameterHelper.getSimParameterBigDecimal(orgId, "negativebilldiff");
            limit = limit == null ? BigDecimal.ZERO : limit.abs();
            BigDecimal billAmount = bill.getBigDecimal("invoiceamount") == null ? BigDecimal.ZERO
                    : bill.getBigDecimal("invoiceamount");
            // Signs are dropped before and after subtracting: a bill of -105.00 against 100.00
            // gives 5.00, which fails only if the limit is below 5.00.
            BigDecimal diff = billAmount.abs().subtract(red.getBigDecimal("invoiceamount").abs()).abs();
            if (diff.compareTo(limit) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "单据编号%1$s与%2$s的价税合计差额%3$s超过允许的负数单据差额%4$s", "BillHelper_0", "imc-sim-common",
                        new Object[0]), bill.getString("billno"), infoCode, diff.toPlainString(), limit.toPlainString()));
            }
        }
    }
}
