/*
 * Defers translation of enum text. The constructor only stores the default text, the resource key
 * and the app, and loadKDString resolves them on every call, so the text follows the language in
 * use at call time.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言文本：保存文本、资源键和应用，每次取值时再加载。
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType, new Object[0]);
    }
}
