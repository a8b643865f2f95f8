// Stand-in for the host platform (kd.bos): a combo field with its items ("combo:value=name,...").
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    public ComboProp(String name, String spec) {
        super(name, spec);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        if (getArg() != null) {
            for (String item : getArg().split(",")) {
                String[] pair = item.split("=", 2);
                items.add(new ValueMapItem(pair[0].trim(), new LocaleString(pair.length > 1 ? pair[1].trim() : "")));
            }
        }
        return items;
    }
}
