// Stand-in for the host platform (kd.bos): the view of an open list: a form view with selected rows, whose
// grid is "billlistap" and whose plug-in hears the clicks on its toolbars.
package kd.bos.stub.form;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.list.IListView;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void refresh() {
        record("list refreshed");
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        Control control = super.newControl(key);
        if (control instanceof Toolbar && getPlugin() != null) {
            ((Toolbar) control).addItemClickListener(getPlugin());
        }
        return control;
    }
}
