// Stand-in for the host platform (kd.bos): hears tab pages being closed.
package kd.bos.form.control.events;

public interface TabCloseListener {

    void tabClose(TabCloseEvent evt);
}
