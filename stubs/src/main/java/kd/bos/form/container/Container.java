// Stand-in for the host platform (kd.bos): a control that holds controls; inserted controls are recorded.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        ((FormView) getView()).record("insert into " + getKey() + " at " + index + ": " + JSON.toJSONString(controls));
    }
}
