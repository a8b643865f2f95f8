// Stand-in for the host platform (kd.bos): the grid of a list; refreshes and clearings are recorded by the view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.stub.form.FormView;

public class BillList extends Control {

    /** The row that was clicked last: the first selected row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        IListView view = (IListView) getView();
        return view.getSelectedRows().isEmpty() ? null : view.getSelectedRows().get(0);
    }

    public void refresh() {
        ((FormView) getView()).record("list " + getKey() + " refreshed");
    }

    public void clearSelection() {
        ((IListView) getView()).getSelectedRows().clear();
        ((FormView) getView()).record("list " + getKey() + " selection cleared");
    }
}
