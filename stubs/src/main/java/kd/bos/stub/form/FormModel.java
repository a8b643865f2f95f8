// Stand-in for the host platform (kd.bos): the data model of an open form. It holds the form's data as a
// DynamicObject typed by the form's schema; a value set outside beginInit/endInit that changes the field
// is passed to the plug-in as a property change. Values changed and entry rows made or deleted are
// recorded by the view.
package kd.bos.stub.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Values;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;
    /** The focused row of each entry: the last one made or set. */
    private final Map<String, Integer> focusRows = new HashMap<>();
    private boolean init;

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** The field or entry of that name, on the header or in an entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty property = data.getDataEntityType().getProperty(name);
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            if (property == null && p instanceof EntryProp) {
                property = ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name);
            }
        }
        return property;
    }

    /** The entry that holds the field, or null for a header field. */
    private String entryOf(String name) {
        if (data.getDataEntityType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp
                && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException("form " + view.getFormShowParameter().getFormId() + " has no field " + name);
    }

    private DynamicObject row(String entry, int rowIndex) {
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(rowIndex);
    }

    private int focusRow(String entry) {
        return entry == null ? 0 : focusRows.getOrDefault(entry, 0);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, focusRow(entryOf(name)));
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry != null && rowIndex >= data.getDynamicObjectCollection(entry).size()) {
            return null;
        }
        return read(row(entry, rowIndex), name);
    }

    /** A base-data field answers the referenced record, as on the platform. */
    private static Object read(DynamicObject row, String name) {
        IDataEntityProperty property = row.getDataEntityType().getProperty(name);
        if (property instanceof FieldProp && "ref".equals(((FieldProp) property).getKind())) {
            return row.getDynamicObject(name);
        }
        return row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, focusRow(entryOf(name)));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        DynamicObject row = row(entry, rowIndex);
        Object old = read(row, name);
        row.set(name, value);
        Object now = read(row, name);
        if (entry != null) {
            focusRows.put(entry, rowIndex);
        }
        if (same(old, now)) {
            return;
        }
        view.record("value " + name + (entry == null ? "" : "[" + rowIndex + "]") + " = "
            + (now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : FormView.json(now)));
        if (!init) {
            view.fireChange(findProperty(name), entry == null ? 0 : rowIndex, now);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (Values.isBlank(a) || Values.isBlank(b)) {
            return Values.isBlank(a) && Values.isBlank(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a.equals(b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return data.getDynamicObjectCollection(entryName);
    }

    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryName);
        rows.addNew();
        int rowIndex = rows.size() - 1;
        focusRows.put(entryName, rowIndex);
        view.record("new row " + entryName + "[" + rowIndex + "]");
        return rowIndex;
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        data.getDynamicObjectCollection(entryName).remove(rowIndex);
        view.record("delete row " + entryName + "[" + rowIndex + "]");
    }

    @Override
    public void deleteEntryData(String entryName) {
        data.getDynamicObjectCollection(entryName).clear();
        view.record("delete rows of " + entryName);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
