package kd.imc.sim.common.model.invoice;

/**
 * 数电发票的特定业务类型。
 */
public class InvoiceSpecialType {

    /** 非特定业务 */
    public static final String NORMAL = "00";

    private InvoiceSpecialType() {
    }

    /**
     * 是否为数电特定业务（发票上的 specialtype）。
     */
    public static boolean allEleSpecialType(String specialType) {
        for (InvoiceSpecialTypeEnum type : InvoiceSpecialTypeEnum.values()) {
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

        ALL_ELE_OIL("E01", "01", "成品油"),
        BUILD("E03", "03", "建筑服务"),
        FREIGHT("E04", "04", "货物运输服务"),
        ESTATE_SALE("E05", "05", "不动产销售"),
        ESTATE_LEASE("E06", "06", "不动产经营租赁服务"),
        VESSEL_VEHICHE("E07", "07", "代收车船税"),
        TRAVELER("E09", "09", "旅客运输服务"),
        FARM_PRODUCE_SALE("E12", "12", "自产农产品销售"),
        ALL_ELE_VEHICLE("E14", "14", "机动车"),
        ALL_ELE_TOBACCO("E18", "18", "烟草");

        private final String code;
        private final String lqCode;
        private final String name;

        InvoiceSpecialTypeEnum(String code, String lqCode, String name) {
            this.code = code;
            this.lqCode = lqCode;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getLqCode() {
            return lqCode;
        }

        public String getName() {
            return name;
        }

        /**
         * 接口代码对应的特定业务代码，未知的返回 null。
         */
        public static String getCodeByLqCode(String lqCode) {
            for (InvoiceSpecialTypeEnum type : values()) {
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
            return NORMAL;
        }
    }
}
