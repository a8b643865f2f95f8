/*
 * Recognizes all-electronic special business codes through a nested enum that pairs each
 * invoice-side code with the two-digit code used by the issuing interface. allEleSpecialType tests
 * membership, and getCodeByLqCode converts interface codes to invoice codes. getCodeBySpecialType
 * falls back to NORMAL for anything outside the enum.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 数电发票的特定业务类型。
 */
public class InvoiceSpecialType {

    /** 非特定业务 */
    public static final String NORMAL = "00";

    /**
     * 是否为数电特定业务（发票上的 specialtype）。
     */
    public static boolean allEleSpecialType(String specialType) {
        for (InvoiceSpecialTypeEnum type : InvoiceSpecialTypeEnum.values()) {
            // equals is called on the constant's code, so a null argument gives false rather than
            // an exception.
            if (type.getCode().equals(specialType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * code 为发票上的特定业务代码，lqCode 为开票接口和税局通道使用的代码。
     */
    public enum InvoiceSpecialTypeEnum {

        ALL_ELE_OIL("E01", "01"),
        BUILD("E03", "03"),
        FREIGHT("E04", "04"),
        ESTATE_SALE("E05", "05"),
        ESTATE_LEASE("E06", "06"),
        VESSEL_VEHICHE("E07", "07"),
        TRAVELER("E09", "09"),
        FARM_PRODUCE_SALE("E12", "12"),
        ALL_ELE_VEHICLE("E14", "14"),
        ALL_ELE_TOBACCO("E18", "18");

        private final String code;
        private final String lqCode;

        InvoiceSpecialTypeEnum(String code, String lqCode) {
            this.code = code;
            this.lqCode = lqCode;
        }

        public String getCode() {
            return code;
        }

        public String getLqCode() {
            return lqCode;
        }

        /**
         * 接口代码对应的特定业务代码，未知的返回 null。
         */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum type : values()) {
                // Example: "04" matches FREIGHT and returns "E04". Null or "00" matches nothing
                // and returns null.
                if (type.lqCode.equals(lqCode)) {
                    return type.code;
                }
            }
            return null;
        }

        /**
         * 发票上的特定业务代码原样返回；空或不是数电特定业务的返回 "00"。
         */
        public static String getCodeBySpecialType(String specialType) {
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.code.equals(specialType)) {
                    return type.code;
                }
            }
            // Unknown, null and blank codes all become "00". For example, "E02" is not listed and
            // maps to "00", while "E09" comes back unchanged.
            return NORMAL;
        }
    }
}
