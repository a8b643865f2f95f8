// Stand-in for the host platform (kd.bos): the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    /** The distinct primary keys, in row order (entry rows of one bill share a key). */
    public Object[] getPrimaryKeyValues() {
        Set<Object> keys = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            keys.add(row.getPrimaryKeyValue());
        }
        return keys.toArray();
    }
}
