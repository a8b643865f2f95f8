// Stand-in for the host platform (kd.bos): an operation that only hands its key to the plug-ins.
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    /** The row that has the list's focus: the first selected row. */
    public ListSelectedRow getListFocusRow() {
        return getListSelectedData().isEmpty() ? null : getListSelectedData().get(0);
    }
}
