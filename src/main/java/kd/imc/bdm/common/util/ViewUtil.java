/*
 * Opens forms and lists as modal windows from a form plugin. Each public method builds a show
 * parameter and passes it to show. show sets the form id, the modal style, the optional parameters
 * and the close callback, then asks the plugin's view to display it.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 打开弹窗、列表
 */
public class ViewUtil {

    /**
     * 以模态弹窗打开表单，关闭时按 actionId 回调插件
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams,
            String formId, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(caption);
        show(plugin, parameter, customParams, formId, actionId);
    }

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId,
            String actionId) {
        show(plugin, new FormShowParameter(), customParams, formId, actionId);
    }

    /**
     * 以模态弹窗打开列表（可作为F7选择），按条件过滤
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String billFormId, String actionId,
            boolean multiSelect, boolean lookUp, Map<String, Object> customParams) {
        // A list opens through the bos_listf7 form, with multiSelect and lookUp passed straight to
        // the list parameter.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(lookUp);
        if (filter != null) {
            // A null filter leaves the list unfiltered.
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        show(plugin, parameter, customParams, "bos_listf7", actionId);
    }

    private static void show(AbstractFormPlugin plugin, FormShowParameter parameter, Map<String, Object> customParams,
            String formId, String actionId) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        if (customParams != null) {
            // Null parameters leave the parameter's own defaults in place.
            parameter.setCustomParams(customParams);
        }
        if (actionId != null) {
            // Without an actionId no close callback is registered, so the plugin gets no notice
            // when the window closes.
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        plugin.getView().showForm(parameter);
    }
}
