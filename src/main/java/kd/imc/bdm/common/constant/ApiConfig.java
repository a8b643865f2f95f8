/*
 * Holds the caps on each open API call, 200 bills or invoices per request and 2000 detail lines
 * per bill, with getters and matching checks.
 */
package kd.imc.bdm.common.constant;

/**
 * 开放接口单次处理数量的限制。
 */
public class ApiConfig {

    /** 单次请求最多处理的单据/发票数 */
    private static final int DISPOSE_LIMIT = 200;
    /** 单张单据/发票最多的明细行数 */
    private static final int DETAIL_LIMIT = 2000;

    public static int getDisposeLimit() {
        return DISPOSE_LIMIT;
    }

    public static int getDetailLimit() {
        return DETAIL_LIMIT;
    }

    /**
     * The check is inclusive, so 200 passes and 201 fails; zero and negative sizes also pass.
     */
    public static boolean checkDisposeLimit(int size) {
        return size <= DISPOSE_LIMIT;
    }

    public static boolean checkDetailLimit(int size) {
        return size <= DETAIL_LIMIT;
    }
}
