// Stand-in for the host platform (kd.bos): hears a value picked in a base-data picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
