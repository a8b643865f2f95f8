// Stand-in for the host platform (kd.bos): the design-time description of a control created at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public ControlAp(String type) {
        values.put("type", type);
    }

    public void setKey(String key) {
        values.put("key", key);
    }

    public void setName(LocaleString name) {
        values.put("name", name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        values.put("width", width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        values.put("height", height.getLocaleValue());
    }

    public void setStyle(Style style) {
        values.put("style", style.toMap());
    }

    /** The control as the client gets it: its properties as a map. */
    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(values);
    }
}
