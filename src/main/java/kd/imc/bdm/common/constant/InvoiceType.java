/*
 * Catalogue of invoice kinds, each carrying a system type code, a Chinese name, a tax-control
 * device code and a tax bureau code. Every static lookup goes through `of`, a linear scan of
 * values() that matches on the system code. The lookups differ only in which field they return and
 * in whether an unknown code yields an empty string or null. Names are resolved through the
 * resource manager, so they come back in the current language.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票种类。typeCode 为系统内的票种代码（税控设备的发票类型代码，数电票以 xdp 结尾），
 * hxCode 为税控开票种类代码，lqptCode 为税局发票种类代码。
 */
public enum InvoiceType {

    PAPER_SPECIAL_INVOICE("004", "增值税专用发票", "0", "01"),
    PAPER_NOMAL_INVOICE("007", "增值税普通发票", "2", "04"),
    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）", "41", "11"),
    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票", "51", "10"),
    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票", "52", "08"),
    PAPER_VEHICLE_INVOICE("005", "机动车销售统一发票", "12", "03"),
    /**
     * The all-electronic kinds have an empty device code, so getTypeCodeHx returns "" for them,
     * not null.
     */
    ALL_E_SPECIAL("08xdp", "电子发票（增值税专用发票）", "", "81"),
    ALL_E_NORMAL("10xdp", "电子发票（普通发票）", "", "82"),
    ALL_E_VEHICLE_NORMAL("12xdp", "数电纸质发票（机动车销售统一发票）", "", "87"),
    ALL_E_VEHICLE_NORMAL_ELE("83xdp", "机动车销售电子统一发票", "", "83"),
    ALL_E_PAPER_USED_CAR_ELE("84xdp", "二手车销售电子统一发票", "", "84");

    private final String typeCode;
    private final String description;
    private final String hxCode;
    private final String lqptCode;

    InvoiceType(String typeCode, String description, String hxCode, String lqptCode) {
        this.typeCode = typeCode;
        this.description = description;
        this.hxCode = hxCode;
        this.lqptCode = lqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        // The resource key is built from ordinal(), so PAPER_VOLUME_INVOICE reads InvoiceType_2;
        // inserting or reordering constants shifts every later key and mismatches the
        // translations.
        return ResManager.loadKDString(description, "InvoiceType_" + ordinal(), "imc-bdm-common", new Object[0]);
    }

    public String getLqptCode() {
        return lqptCode;
    }

    /**
     * Calls equals on each constant's code, so a null typeCode matches nothing and returns null
     * instead of throwing.
     */
    private static InvoiceType of(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 票种名称，未知票种返回空串。
     */
    public static String getDescription(String typeCode) {
        InvoiceType type = of(typeCode);
        // Unknown codes give "" here, while getInvoiceDesc gives null for the same input; callers
        // that test for null need the other method.
        return type == null ? "" : type.getDescription();
    }

    /**
     * 票种名称，未知票种返回 null。
     */
    public static String getInvoiceDesc(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? null : type.getDescription();
    }

    /**
     * 税局发票种类代码，未知票种返回 null。
     */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? null : type.lqptCode;
    }

    /**
     * 查验/乐企平台的发票种类代码（同税局发票种类代码），未知票种返回 null。
     */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        // Returns the same lqptCode as getBaseCodeByInvoiceTypeCode, so the two lookups always
        // agree.
        return getBaseCodeByInvoiceTypeCode(typeCode);
    }

    /**
     * 税控设备的开票种类代码，未知票种返回 null。
     */
    public static String getTypeCodeHx(String typeCode) {
        // For example, "026" gives "51" and "08xdp" gives "", while an unlisted code gives null.
        InvoiceType type = of(typeCode);
        return type == null ? null : type.hxCode;
    }

    /**
     * 蓝票票种对应的数电红字确认单票种：专票为数电专票，其余为数电普票。
     */
    public static String blueTypeToAllEType(String blueTypeCode) {
        // For example, "028" gives "08xdp". Every other input, including null, unknown codes and
        // vehicle kinds, falls through to "10xdp".
        if (PAPER_SPECIAL_INVOICE.typeCode.equals(blueTypeCode) || ELECTRICAL_SPECIAL_INVOICE.typeCode.equals(blueTypeCode)
                || ALL_E_SPECIAL.typeCode.equals(blueTypeCode)) {
            return ALL_E_SPECIAL.typeCode;
        }
        return ALL_E_NORMAL.typeCode;
    }
}
