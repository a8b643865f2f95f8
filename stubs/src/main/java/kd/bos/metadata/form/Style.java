// Stand-in for the host platform (kd.bos): the style of a control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setMargin(Margin margin) {
        values.put("margin", margin.toMap());
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
