/*
 * Static checks for invoice API request fields: a non-zero string, code and name lengths, a
 * buyer-property value, an invoice type from a fixed list, and whether a buyer counts as a person.
 * Some boolean methods return true when a value is within its rule, while others return true when
 * it is over a limit or outside a set. Callers must read each method for its meaning of true.
 * checkDevNo combines a length rule with a database lookup and returns a VerifyResult instead of a
 * boolean.
 */
package kd.imc.sim.formplugin.openapi.check;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

import org.apache.commons.lang3.StringUtils;

public class BaseCheckService {

    private static final String ZORE = "0";

    private static final int CODE_LIMIT = 32;

    /**
     * Null and "" give false, as does exactly "0". Values such as "00" or " 0" give true, since
     * the comparison is exact.
     */
    public static boolean checkStringNotZore(String num) {
        return StringUtils.isNotEmpty(num) && !ZORE.equals(num);
    }

    /**
     * True only for a non-empty code of at most 32 characters: 32 passes, 33 fails, and null
     * fails.
     */
    public static boolean checkCodeLen(String code) {
        return StringUtils.isNotEmpty(code) && (code.length() <= CODE_LIMIT);
    }

    /**
     * True when len exceeds 50, so 50 itself gives false.
     */
    public static boolean checkLength(int len) {
        return len > 50;
    }

    /**
     * True for every int except 0 and 1; for example, -1 and 2 both give true.
     */
    public static boolean isNotOneOrZore(int num) {
        return (num == 0 || num == 1) ? false : true;
    }


    /**
     * True for any value other than 0, 1 or 2.
     */
    public static boolean checkNotContainsValue(int value) {
        return !checkContainsValue(value);
    }

    /**
     * 购方属性校验
     */
    private static boolean checkContainsValue(int value) {
        // The set holds strings, so the int is turned into its decimal text before the lookup; 2
        // becomes "2" and matches.
        ImmutableSet<String> buyerPropertySet = ImmutableSet.of("0", "1", "2");
        return buyerPropertySet.contains(String.valueOf(value));
    }

    /**
     * Exact, case-sensitive match against six codes, so "08XDP" gives false.
     */
    public static boolean checkInvoiceType(final String type) {
        return StringUtils.isNotEmpty(type) && (("004".equals(type) ||
                "007".equals(type) ||
                "026".equals(type) ||
                "028".equals(type) ||
                "08xdp".equals(type) ||
                "10xdp".equals(type)));
    }

    /**
     * True only when the name is non-empty and longer than 16 characters; null, empty and a
     * 16-character name give false.
     */
    public static boolean checkNameLen(String name) {
        if (!StringUtils.isEmpty(name)) {
            int len = name.length();
            if (len > 16)
                return true;
        }
        return false;
    }

    /**
     * 判断购方是否为个人销发票
     */
    public static boolean isPerson(int type, String invoiceType) {
        // Needs type 1 together with invoice type 004 or 028; type 1 with 026 gives false.
        return (1 == type) &&
                ("004".equals(invoiceType) ||
                        "028".equals(invoiceType));
    }

    /**
     * 校验税盘
     */
    public static VerifyResult checkDevNo(String deviceNo, String taxNo) {
        // The length rule runs before any query, so only device numbers of 10, 12, 14 or 20
        // characters reach the database; a 13-character number stops here.
        if (deviceNo.length() != 12 && deviceNo.length() != 20
                && deviceNo.length() != 14 && deviceNo.length() != 10) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_OPEN_DEVLEN.getCode(), ApiErrCodeEnum.INVOICE_OPEN_DEVLEN.getMsg());
        }
        // The query must match all three conditions: device number, the linked enterprise's tax
        // number (epinfo.number) and authstatus "1". If any one does not match, the not-found
        // error is returned.
        QFilter filter = new QFilter("equipmentno", "=", deviceNo);
        filter.and("epinfo.number", "=", taxNo);
        filter.and("authstatus", "=", "1");
        DynamicObject dev = QueryServiceHelper.queryOne("bdm_tax_equipment", "id,disen", filter.toArray());
        if (null == dev) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_DEV_NOTFIND.getCode(), ApiErrCodeEnum.INVOICE_DEV_NOTFIND.getMsg());
        }
        // A device that is found but has disen "0" is reported as disabled; any other disen value
        // passes.
        if ("0".equalsIgnoreCase(dev.getString("disen"))) {
            return VerifyResult.error(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), ApiErrCodeEnum.INVOICE_DEV_DISABLE.getMsg());
        }
        return VerifyResult.succeed();
    }
}
