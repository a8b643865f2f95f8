// Stand-in for the host platform (kd.bos): the design-time description of a flex panel.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public FlexPanelAp() {
        super("flexpanel");
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        values.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        values.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        values.put("justifyContent", justifyContent);
    }

    public void setGrow(int grow) {
        values.put("grow", grow);
    }

    public void setShrink(int shrink) {
        values.put("shrink", shrink);
    }

    public void setOverflow(String overflow) {
        values.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
