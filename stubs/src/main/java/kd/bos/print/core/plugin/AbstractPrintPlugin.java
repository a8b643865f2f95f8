// Stand-in for the host platform (kd.bos): the base of print plug-ins.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
