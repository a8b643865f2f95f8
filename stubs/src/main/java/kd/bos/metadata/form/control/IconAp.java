// Stand-in for the host platform (kd.bos): the design-time description of an icon.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class IconAp extends ControlAp {

    public IconAp() {
        super("icon");
    }

    public void setImageKey(String imageKey) {
        values.put("imageKey", imageKey);
    }

    public void setImageZoom(boolean imageZoom) {
        values.put("imageZoom", imageZoom);
    }

    public void setRadius(String radius) {
        values.put("radius", radius);
    }
}
