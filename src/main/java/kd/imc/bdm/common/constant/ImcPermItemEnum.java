/*
 * Permission items, each pairing a permission id with a display name; the single entry is the "新增"
 * (new) permission.
 */
package kd.imc.bdm.common.constant;

/**
 * 权限项。
 */
public enum ImcPermItemEnum {

    ITEM_NEW("47156aff000000ac", "新增");

    private final String permId;
    private final String name;

    ImcPermItemEnum(String permId, String name) {
        this.permId = permId;
        this.name = name;
    }

    public String getPermId() {
        return permId;
    }

    public String getName() {
        return name;
    }
}
