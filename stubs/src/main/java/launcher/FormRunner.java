// Stand-in for the host platform (kd.bos): the launcher's form mode, which opens a form, list or print
// plug-in the way the host does, fires the named events at it and prints what its view recorded and
// what was saved.
//
// form --data DIR FORMID PLUGINCLASS [EVENT ...]
//
// Opens FORMID (its schema src/main/resources/metadata/FORMID.json types the form's data) with the
// plug-in PLUGINCLASS on the store of the data folder DIR, with the replacement servers of the outside
// systems started as in serve mode (where their ports are taken, the running ones are used). A list
// plug-in gets a list of the entity FORMID; a print plug-in only takes print events. It fires
// registerListener, afterCreateNewData and afterBindData (with pk:ID, the record ID is loaded instead
// and afterCreateNewData is not fired), then each EVENT in order. After each step it prints what the
// view recorded and the calls handed to other apps' services, jobs and platform services
// ("dispatched: "); an exception a plug-in throws is printed as the message the host would show, and
// the next event goes on. At the end it prints the form's data and every record that was saved
// (added, changed or deleted) in the data folder.
//
// Opening (taken before the events, wherever they stand):
//   param:NAME=VALUE         a custom parameter of the form; a VALUE starting with { or [ is JSON
//   pk:ID                    open the record ID of FORMID instead of new data
// Events:
//   item:KEY[@TOOLBAR]       click on toolbar item KEY (of toolbar "toolbarap" unless named)
//   click:KEY                click on button or control KEY
//   set:FIELD=VALUE          the user changes a header field; set:FIELD[ROW]=VALUE an entry field (rows
//                            from 0). VALUE is text, a number, a date (yyyy-MM-dd[ HH:mm:ss]) or the id
//                            of base data; empty for none
//   newrow:ENTRY             the user adds a row to an entry
//   select:ID[/ENTRYID],...  list: the selected rows (ids of records, and of entry rows)
//   select:GRID=ROW,...      form: the ticked rows of an entry grid
//   op:KEY[=fail]            operation KEY: beforeDoOperation, then, unless cancelled, afterDoOperation
//                            with a successful result (the selected records, or the form's record) or,
//                            with =fail, a failed one
//   closed:ACTIONID[=DATA]   a child form closed: closedCallBack with the data it returned, JSON or
//                            rows:ID,... (the rows picked in a list); none without =
//   confirm:CALLBACKID       a message box answered: confirmCallBack
//   link:FIELD               list: click on the hyperlink of FIELD in the first selected row
//   f7:FIELD[=ID]            the base-data picker of FIELD opens: beforeF7Select (the list it would show
//                            is printed); with =ID that record is picked: the value is set, afterF7Select
//   tabclose:PAGEID,...      tab pages closed: tabClose; cache:KEY names the page id that the form's
//                            page cache holds under KEY
//   control:KEY              control lookup (onGetControl first); prints the control's type
//   upload:FILE[@TOOLBAR]    the local FILE is uploaded (into the file service) through the toolbar:
//                            afterUpload with its path
//   print:ID                 print plug-in: loadCustomData for the record ID; prints the rows
//   package[:ID,...]         list: the page rows (the records ID..., else all) are packaged:
//                            beforePackageData; prints the rows
package launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Dispatched;
import kd.bos.stub.Store;
import kd.bos.stub.form.FormView;
import kd.bos.stub.form.ListView;
import replacement.Replacements;

public class FormRunner {
    private final String formId;
    private final Object plugin;
    private FormView view;
    private int printed;
    private int dispatched = Dispatched.list().size();

    private FormRunner(String formId, Object plugin) {
        this.formId = formId;
        this.plugin = plugin;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4 || !"--data".equals(args[0])) {
            System.err.println("usage: form --data DIR FORMID PLUGINCLASS [EVENT ...]");
            System.exit(2);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        String pk = null;
        List<String> events = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            if (args[i].startsWith("param:")) {
                String[] pair = args[i].substring(6).split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                params.put(pair[0], value.startsWith("{") || value.startsWith("[") ? JSON.parse(value) : value);
            } else if (args[i].startsWith("pk:")) {
                pk = args[i].substring(3);
            } else {
                events.add(args[i]);
            }
        }
        Path dataDir = Paths.get(args[1]);
        Store.open(dataDir);
        try {
            Replacements.start(dataDir);
        } catch (UncheckedIOException e) {
            System.err.println("replacement servers not started (" + e.getMessage() + "): the running ones are used");
        }
        try {
            Map<String, String> before = snapshot(dataDir);
            FormRunner runner = new FormRunner(args[2], Class.forName(args[3]).newInstance());
            runner.open(params, pk);
            for (String event : events) {
                runner.fire(event);
            }
            if (runner.view != null && runner.view.getModel() != null) {
                System.out.println("data: " + FormView.json(runner.view.getModel().getDataEntity()));
            }
            printSaved(before, snapshot(dataDir));
        } finally {
            Replacements.stop();
        }
    }

    private void open(Map<String, Object> params, String pk) {
        System.out.println("open " + formId + " with " + plugin.getClass().getName());
        if (plugin instanceof AbstractPrintPlugin) {
            return;
        }
        AbstractFormPlugin formPlugin = (AbstractFormPlugin) plugin;
        FormShowParameter parameter = plugin instanceof AbstractListPlugin ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(params);
        view = plugin instanceof AbstractListPlugin ? new ListView(parameter) : new FormView(parameter);
        DynamicObject data = null;
        if (!(plugin instanceof AbstractListPlugin)) {
            data = pk == null ? BusinessDataServiceHelper.newDynamicObject(formId) : BusinessDataServiceHelper.loadSingle(Long.valueOf(pk), formId);
            if (data == null) {
                throw new IllegalArgumentException(formId + " has no record " + pk);
            }
        }
        view.open(data, formPlugin);
        run(() -> {
            formPlugin.registerListener(new EventObject(view));
            if (pk == null) {
                formPlugin.afterCreateNewData(new EventObject(view));
            }
            formPlugin.afterBindData(new EventObject(view));
        });
    }

    private void fire(String event) {
        System.out.println("event " + event);
        String[] parts = event.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        run(() -> {
            switch (parts[0]) {
                case "item":
                    itemClick(arg);
                    break;
                case "click":
                    click(arg);
                    break;
                case "set":
                    setValue(arg);
                    break;
                case "newrow":
                    view.getModel().createNewEntryRow(arg);
                    break;
                case "select":
                    select(arg);
                    break;
                case "op":
                    operate(before(arg, "="), "fail".equals(after(arg, "=")));
                    break;
                case "closed":
                    formPlugin().closedCallBack(new ClosedCallBackEvent(view, before(arg, "="), returnData(after(arg, "="))));
                    break;
                case "confirm":
                    formPlugin().confirmCallBack(new MessageBoxClosedEvent(view));
                    break;
                case "link":
                    linkClick(arg);
                    break;
                case "f7":
                    f7(before(arg, "="), after(arg, "="));
                    break;
                case "tabclose":
                    tabClose(arg);
                    break;
                case "control":
                    Control control = view.getControl(arg);
                    view.record("control " + arg + ": " + control.getClass().getSimpleName());
                    break;
                case "upload":
                    upload(before(arg, "@"), after(arg, "@"));
                    break;
                case "print":
                    print(arg);
                    break;
                case "package":
                    packageData(arg);
                    break;
                default:
                    throw new IllegalArgumentException("unknown event " + event);
            }
        });
    }

    /** Runs a step; what the plug-in throws is shown as the host shows it, as a message. */
    private void run(Runnable step) {
        try {
            step.run();
        } catch (KDBizException e) {
            record("error: " + e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            record("error: " + e);
        }
        if (view != null) {
            List<String> records = view.getRecords();
            for (; printed < records.size(); printed++) {
                System.out.println("  " + records.get(printed));
            }
        }
        List<String> calls = Dispatched.list();
        for (; dispatched < calls.size(); dispatched++) {
            System.out.println("  dispatched: " + calls.get(dispatched));
        }
    }

    private void record(String line) {
        if (view != null) {
            view.record(line);
        } else {
            System.out.println("  " + line);
        }
    }

    private AbstractFormPlugin formPlugin() {
        return (AbstractFormPlugin) plugin;
    }

    private static String before(String text, String separator) {
        int at = text.indexOf(separator);
        return at < 0 ? text : text.substring(0, at);
    }

    private static String after(String text, String separator) {
        int at = text.indexOf(separator);
        return at < 0 ? null : text.substring(at + separator.length());
    }

    private void itemClick(String arg) {
        String toolbarKey = after(arg, "@");
        Toolbar toolbar = view.getControl(toolbarKey == null ? "toolbarap" : toolbarKey);
        String itemKey = before(arg, "@");
        List<ItemClickListener> listeners = new ArrayList<>(toolbar.getItemClickListeners());
        if (listeners.isEmpty()) {
            record("(no item click listener on " + toolbar.getKey() + ")");
        }
        for (ItemClickListener listener : listeners) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey));
        }
    }

    private void click(String key) {
        Control control = view.getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        if (listeners.isEmpty()) {
            record("(no click listener on " + key + ")");
        }
        for (ClickListener listener : listeners) {
            listener.click(new EventObject(control));
        }
    }

    /** FIELD=VALUE or FIELD[ROW]=VALUE; base data is given by id and set as the loaded record. */
    private void setValue(String arg) {
        String field = before(arg, "=");
        String text = after(arg, "=");
        Object value = text == null || text.isEmpty() ? null : text;
        Integer row = null;
        if (field.endsWith("]")) {
            row = Integer.valueOf(field.substring(field.indexOf('[') + 1, field.length() - 1));
            field = field.substring(0, field.indexOf('['));
        }
        FieldProp property = (FieldProp) ((kd.bos.stub.form.FormModel) view.getModel()).findProperty(field);
        if (value != null && "ref".equals(property.getKind())) {
            value = BusinessDataServiceHelper.loadSingle(Long.valueOf(text), property.getArg());
        }
        if (row == null) {
            view.getModel().setValue(field, value);
        } else {
            view.getModel().setValue(field, value, row);
        }
    }

    /** List: ID[/ENTRYID],... ; form: GRID=ROW,... */
    private void select(String arg) {
        if (arg.contains("=")) {
            EntryGrid grid = view.getControl(before(arg, "="));
            grid.selectRows(after(arg, "=").isEmpty() ? new int[0]
                : Stream.of(after(arg, "=").split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray());
            return;
        }
        ListSelectedRowCollection rows = ((ListView) view).getSelectedRows();
        rows.clear();
        rows.addAll(rows(formId, arg));
    }

    /** The rows ID[/ENTRYID],... of a list of the entity, with their bill numbers where it has them. */
    private static ListSelectedRowCollection rows(String entity, String ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        boolean billNo = entity != null && EntityMetadataCache.getDataEntityType(entity).getProperty("billno") != null;
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(before(id, "/").trim()));
            if (after(id, "/") != null) {
                row.setEntryPrimaryKeyValue(Long.valueOf(after(id, "/").trim()));
            }
            if (billNo) {
                DynamicObject record = QueryServiceHelper.queryOne(entity, "billno", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
                row.setBillNo(record == null ? null : record.getString("billno"));
            }
            rows.add(row);
        }
        return rows;
    }

    private void operate(String operateKey, boolean fail) {
        Donothing operate = new Donothing();
        operate.setOperateKey(operateKey);
        operate.setView(view);
        if (view instanceof ListView) {
            operate.getListSelectedData().addAll(((ListView) view).getSelectedRows());
        }
        BeforeDoOperationEventArgs beforeArgs = new BeforeDoOperationEventArgs(operate);
        formPlugin().beforeDoOperation(beforeArgs);
        if (beforeArgs.isCancel()) {
            record("operation " + operateKey + " cancelled");
            return;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(!fail);
        if (!fail) {
            if (view instanceof ListView) {
                for (Object pk : operate.getListSelectedData().getPrimaryKeyValues()) {
                    result.getSuccessPkIds().add(pk);
                }
            } else {
                result.getSuccessPkIds().add(view.getModel().getDataEntity().getPkValue());
            }
        }
        record("operation " + operateKey + (fail ? " failed" : " done"));
        formPlugin().afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
    }

    private Object returnData(String text) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("rows:")) {
            return rows(null, text.substring(5));
        }
        return text.startsWith("{") || text.startsWith("[") ? JSON.parse(text) : text;
    }

    private void linkClick(String field) {
        BillList billList = view.getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(billList, field);
        ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
        if (!args.isCancel()) {
            record("(hyperlink not cancelled: the host opens the row's bill)");
        }
    }

    private void f7(String field, String id) {
        BasedataEdit edit = view.getControl(field);
        FieldProp property = (FieldProp) ((kd.bos.stub.form.FormModel) view.getModel()).findProperty(field);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(property.getArg());
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(new BeforeF7SelectEvent(edit, property, list));
        }
        List<QFilter> filters = list.getListFilterParameter().getQFilters();
        record("F7 list of " + list.getBillFormId() + " filtered by " + filters);
        if (id == null) {
            return;
        }
        List<QFilter> pick = new ArrayList<>(filters);
        pick.add(new QFilter("id", "=", Long.valueOf(id)));
        if (QueryServiceHelper.queryOne(list.getBillFormId(), "id", pick.toArray(new QFilter[0])) == null) {
            record("(" + id + " is not in the F7 list)");
            return;
        }
        view.getModel().setValue(field, BusinessDataServiceHelper.loadSingle(Long.valueOf(id), list.getBillFormId()));
        for (AfterF7SelectListener listener : new ArrayList<>(edit.getAfterF7SelectListeners())) {
            listener.afterF7Select(new AfterF7SelectEvent(edit));
        }
    }

    private void tabClose(String pageIds) {
        List<String> keys = new ArrayList<>();
        for (String pageId : pageIds.split(",")) {
            String key = pageId.trim();
            keys.add(key.startsWith("cache:") ? view.getService(IPageCache.class).get(key.substring(6)) : key);
        }
        for (Control control : new ArrayList<>(view.getControls())) {
            if (control instanceof Tab) {
                for (TabCloseListener listener : new ArrayList<>(((Tab) control).getTabCloseListeners())) {
                    listener.tabClose(new TabCloseEvent(control, keys));
                }
            }
        }
    }

    private void upload(String file, String toolbarKey) {
        Path path = Paths.get(file);
        String url = "upload/" + path.getFileName();
        try (InputStream in = Files.newInputStream(path)) {
            FileServiceFactory.getAttachmentFileService().upload(url, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Toolbar toolbar = view.getControl(toolbarKey == null ? "toolbarap" : toolbarKey);
        for (UploadListener listener : new ArrayList<>(toolbar.getUploadListeners())) {
            listener.afterUpload(new UploadEvent(toolbar, new Object[]{url}));
        }
    }

    private void print(String id) {
        CustomDataLoadEvent evt = new CustomDataLoadEvent(new CustomDataSource(formId, Long.valueOf(id)));
        ((AbstractPrintPlugin) plugin).loadCustomData(evt);
        for (DataRowSet row : evt.getCustomDataRows()) {
            record("print row: " + FormView.json(row));
        }
    }

    private void packageData(String ids) {
        List<Object> keys = new ArrayList<>();
        if (ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(formId, "id", new QFilter[0])) {
                keys.add(row.get("id"));
            }
        } else {
            for (String id : ids.split(",")) {
                keys.add(Long.valueOf(id.trim()));
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (DynamicObject record : BusinessDataServiceHelper.load(keys.toArray(), type)) {
            page.add(record);
        }
        BeforePackageDataEvent evt = new BeforePackageDataEvent(view, page);
        ((AbstractListPlugin) plugin).beforePackageData(evt);
        for (DynamicObject row : evt.getPageData()) {
            record("page row: " + FormView.json(row));
        }
    }

    /** The text of every entity file of the data folder. */
    private static Map<String, String> snapshot(Path dataDir) throws IOException {
        Map<String, String> files = new LinkedHashMap<>();
        try (Stream<Path> list = Files.list(dataDir)) {
            for (Path file : (Iterable<Path>) list.sorted()::iterator) {
                if (file.toString().endsWith(".json")) {
                    files.put(file.getFileName().toString(), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                }
            }
        }
        return files;
    }

    /** Each record added, changed or deleted in an entity file, by id. */
    private static void printSaved(Map<String, String> before, Map<String, String> after) {
        System.out.println("saved:");
        for (Map.Entry<String, String> file : after.entrySet()) {
            String old = before.getOrDefault(file.getKey(), "[]");
            if (old.equals(file.getValue())) {
                continue;
            }
            String entity = file.getKey().substring(0, file.getKey().length() - ".json".length());
            Object was = JSON.parse(old);
            Object now = JSON.parse(file.getValue());
            if (!(was instanceof JSONArray) || !(now instanceof JSONArray)) {
                System.out.println("  " + entity + ": " + file.getValue());
                continue;
            }
            Map<String, JSONObject> wasById = byId((JSONArray) was);
            Map<String, JSONObject> nowById = byId((JSONArray) now);
            for (Map.Entry<String, JSONObject> record : nowById.entrySet()) {
                JSONObject previous = wasById.get(record.getKey());
                if (previous == null) {
                    System.out.println("  " + entity + " " + record.getKey() + " added: " + record.getValue().toJSONString());
                } else if (!same(previous, record.getValue())) {
                    JSONObject changed = new JSONObject(true);
                    for (String field : record.getValue().keySet()) {
                        if (!same(previous.get(field), record.getValue().get(field))) {
                            changed.put(field, record.getValue().get(field));
                        }
                    }
                    System.out.println("  " + entity + " " + record.getKey() + " changed: " + changed.toJSONString());
                }
            }
            for (String id : wasById.keySet()) {
                if (!nowById.containsKey(id)) {
                    System.out.println("  " + entity + " " + id + " deleted");
                }
            }
        }
    }

    /** Equal values, an absent value counting as an empty one (as the store writes new fields' initial values). */
    private static boolean same(Object a, Object b) {
        if (empty(a) || empty(b)) {
            return empty(a) && empty(b);
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            Set<String> fields = new HashSet<>(((JSONObject) a).keySet());
            fields.addAll(((JSONObject) b).keySet());
            return fields.stream().allMatch(f -> same(((JSONObject) a).get(f), ((JSONObject) b).get(f)));
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            return x.size() == y.size() && IntStream.range(0, x.size()).allMatch(i -> same(x.get(i), y.get(i)));
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean empty(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v) || v instanceof JSONArray && ((JSONArray) v).isEmpty()
            || v instanceof Number && new BigDecimal(v.toString()).signum() == 0;
    }

    private static Map<String, JSONObject> byId(JSONArray records) {
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        for (int i = 0; i < records.size(); i++) {
            JSONObject record = records.getJSONObject(i);
            byId.put(String.valueOf(record.get("id")), record);
        }
        return byId;
    }
}
