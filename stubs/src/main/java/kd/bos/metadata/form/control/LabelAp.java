// Stand-in for the host platform (kd.bos): the design-time description of a label.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public LabelAp() {
        super("label");
    }

    public void setTextAlign(String textAlign) {
        values.put("textAlign", textAlign);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        values.put("autoTextWrap", autoTextWrap);
    }

    public void setLineHeight(String lineHeight) {
        values.put("lineHeight", lineHeight);
    }
}
