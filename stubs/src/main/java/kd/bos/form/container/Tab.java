// Stand-in for the host platform (kd.bos): a tab control, with its tab-close listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabCloseListener;

public class Tab extends Container {
    private final List<TabCloseListener> tabCloseListeners = new ArrayList<>();

    public void addTabCloseListener(TabCloseListener listener) {
        tabCloseListeners.add(listener);
    }

    public List<TabCloseListener> getTabCloseListeners() {
        return tabCloseListeners;
    }
}
