/*
 * Enumerates the API channels a request can come from, each with an int type, a code and a display
 * name. The two static lookups scan values() in order and map a type to its code or its name.
 */
package kd.imc.sim.formplugin.openapi.constant;

/**
 * 系统来源类型
 */
public enum AllESystemSource {
    FPY(0, "apifpy", "发票云api自营渠道"),
    XINGCHENG(1, "apixingcheng", "发票云api星辰"),
    JDY(2, "apijdy", "发票云api精斗云"),
    SZHTXX(3, "apiszhtxx", "发票云api深圳航信");

    /**
     * 类型
     */
    private final int type;

    /**
     * 标识
     */
    private final String orgCode;

    /**
     * 类型名
     */
    private final String orgName;

    /**
     * 构造方法
     */
    AllESystemSource(int type, String orgCode, String orgName) {
        this.type = type;
        this.orgCode = orgCode;
        this.orgName = orgName;
    }

    /**
     * 通过类型，找到code
     */
    public static String getOrgCodeByType(final int type) {
        // Returns the code of the first constant whose type matches. An unknown type such as 4
        // gives null, so callers must handle a null result.
        for (final AllESystemSource c : AllESystemSource.values()) {
            if (c.type == type) {
                return c.orgCode;
            }
        }
        return null;
    }

    /**
     * 通过类型，找到类型名
     */
    public static String getOrgNameByType(final int type) {
        // Follows the same rule as getOrgCodeByType: for example, type 2 gives JDY's name, and an
        // unknown type gives null.
        for (final AllESystemSource c : AllESystemSource.values()) {
            if (c.type == type) {
                return c.orgName;
            }
        }
        return null;
    }

    /**
     * 类型
     */
    public int getType() {
        return type;
    }

    /**
     * 标识
     */
    public String getOrgCode() {
        return orgCode;
    }

    /**
     * 类型名
     */
    public String getOrgName() {
        return orgName;
    }
}
