// Stand-in for the host platform (kd.bos): the edit of a drop-down field; the items set are recorded.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> items) {
        ((FormView) getView()).record("combo " + getKey() + " items: " + items);
    }
}
