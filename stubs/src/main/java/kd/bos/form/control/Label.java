// Stand-in for the host platform (kd.bos): a label; the text set on it is recorded by the view.
package kd.bos.form.control;

import kd.bos.stub.form.FormView;

public class Label extends Control {

    public void setText(String text) {
        ((FormView) getView()).record("label " + getKey() + " text: " + text);
    }
}
