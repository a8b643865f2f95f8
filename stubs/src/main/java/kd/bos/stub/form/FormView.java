// Stand-in for the host platform (kd.bos): the view of an open form. It hands the plug-in its controls,
// model and page cache, passes events to it, and records what the plug-in asks of it (messages, forms
// opened, values changed, controls shown, hidden or locked, labels, page-cache values, operations
// invoked, list refreshes, closes, returned data) so that the launcher can print it.
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class FormView implements IFormView {
    /** The views open in this session, by page id. */
    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private final FormShowParameter parameter;
    private final List<String> records;
    private final String prefix;
    private FormModel model;
    private AbstractFormPlugin plugin;
    private FormView parent;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();

    /** A view that records into its own list. */
    public FormView(FormShowParameter parameter) {
        this(parameter, new ArrayList<>(), "");
    }

    private FormView(FormShowParameter parameter, List<String> records, String prefix) {
        this.parameter = parameter;
        this.records = records;
        this.prefix = prefix;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page_" + parameter.getFormId());
        }
        VIEWS.put(parameter.getPageId(), this);
    }

    /** Gives the view its data (typed by the form's schema) and its plug-in. */
    public void open(DynamicObject data, AbstractFormPlugin plugin) {
        this.model = data == null ? null : new FormModel(this, data);
        this.plugin = plugin;
        plugin.setView(this);
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public List<String> getRecords() {
        return records;
    }

    public void record(String line) {
        records.add(prefix + line);
    }

    void fireChange(IDataEntityProperty property, int rowIndex, Object newValue) {
        if (plugin != null) {
            plugin.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(rowIndex, newValue)}));
        }
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** The control of that key: one the plug-in supplies in onGetControl, else one made from the form's schema. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            if (plugin != null) {
                plugin.onGetControl(args);
            }
            control = args.getControl() != null ? args.getControl() : newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /**
     * The stand-in has no form layouts: a field's edit follows its schema type (base data, drop-down or
     * plain), an entry gives its grid, and other keys follow the naming of the forms' controls
     * (toolbar..., tab..., btn..., ...panel...); anything else is a label.
     */
    protected Control newControl(String key) {
        IDataEntityProperty property = model == null ? null : model.findProperty(key);
        if (property instanceof EntryProp) {
            return new EntryGrid();
        }
        if (property instanceof FieldProp) {
            String kind = ((FieldProp) property).getKind();
            return "ref".equals(kind) ? new BasedataEdit() : "combo".equals(kind) ? new ComboEdit() : new TextEdit();
        }
        if (key.startsWith("toolbar")) {
            return new Toolbar();
        }
        if (key.startsWith("tab")) {
            Tab tab = new Tab();
            Container page = new Container();
            page.setKey(key + "_page");
            page.setView(this);
            Container panel = new Container();
            panel.setKey(key + "_panel");
            panel.setView(this);
            page.getItems().add(panel);
            tab.getItems().add(page);
            return tab;
        }
        if (key.startsWith("btn")) {
            return new Button();
        }
        if (key.contains("panel")) {
            return new Container();
        }
        return new Label();
    }

    /** The controls made so far. */
    public Collection<Control> getControls() {
        return controls.values();
    }

    /** The view that opened this one (its records go to this view's list, marked [parent]). */
    @Override
    public IFormView getParentView() {
        if (parent == null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("parent");
            p.setPageId(getPageId() + "_parent");
            parent = new FormView(p, records, "[parent] ");
        }
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return VIEWS.containsKey(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) new IPageCache() {
                public String get(String key) {
                    return pageCache.get(key);
                }

                public void put(String key, String value) {
                    pageCache.put(key, value);
                    record("page cache " + key + " = " + value);
                }
            };
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (action, param) -> record("client action " + action + ": " + json(param));
        }
        return null;
    }

    /** Records the form and its parameters; the form itself is opened as a view without plug-in. */
    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            shown.put("billFormId", ((ListShowParameter) p).getBillFormId());
            shown.put("filters", String.valueOf(((ListShowParameter) p).getListFilterParameter().getQFilters()));
            shown.put("multiSelect", ((ListShowParameter) p).isMultiSelect());
            shown.put("lookUp", ((ListShowParameter) p).isLookUp());
        }
        if (p instanceof BillShowParameter) {
            shown.put("status", ((BillShowParameter) p).getStatus());
            shown.put("pkId", ((BillShowParameter) p).getPkId());
        }
        shown.put("showType", p.getOpenStyle().getShowType());
        shown.put("targetKey", p.getOpenStyle().getTargetKey());
        shown.put("caption", p.getCaption());
        shown.put("pageId", p.getPageId());
        shown.put("customParams", p.getCustomParams());
        shown.put("closeCallBack", p.getCloseCallBack() == null ? null : p.getCloseCallBack().getActionId());
        record("show form " + json(shown));
        new FormView(p, records, "[" + p.getPageId() + "] ");
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("send form action of " + view.getPageId());
    }

    @Override
    public void activate() {
        record("activate");
    }

    @Override
    public void close() {
        VIEWS.remove(getPageId());
        record("close");
    }

    @Override
    public void returnDataToParent(Object data) {
        record("return data to parent: " + json(data));
    }

    @Override
    public void invokeOperation(String operateKey) {
        record("invoke operation " + operateKey);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success notification: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error notification: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip notification: " + message);
    }

    /**
     * The showTime argument is ignored here, so the record is the same as for the one-argument
     * form; on the platform it sets how long the tip stays on screen.
     */
    @Override
    public void showTipNotification(String message, Integer showTime) {
        record("tip notification: " + message);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record((visible ? "show " : "hide ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record((enable ? "unlock " : "lock ") + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        record((enable ? "unlock " : "lock ") + Arrays.toString(keys) + " row " + rowIndex);
    }

    @Override
    public void updateView(String key) {
        record("update view " + key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("control " + key + " metadata: " + json(metadata));
    }

    /** A value as JSON: a record as its fields (a referenced record as its id), a date as text. */
    public static String json(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.WriteMapNullValue);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return Store.toJson((DynamicObject) value);
        }
        if (value instanceof Collection || value instanceof Object[]) {
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Date) {
            return Values.formatDate((Date) value);
        }
        if (value instanceof LocaleString || value instanceof Enum) {
            return value.toString();
        }
        return value;
    }
}
