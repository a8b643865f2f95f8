// Stand-in for the host platform (kd.bos): the margins of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setLeft(String left) {
        values.put("left", left);
    }

    public void setRight(String right) {
        values.put("right", right);
    }

    public void setBottom(String bottom) {
        values.put("bottom", bottom);
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
