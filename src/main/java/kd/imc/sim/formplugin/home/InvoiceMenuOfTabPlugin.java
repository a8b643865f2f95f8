/*
 * Shows a row of launch tiles for the application menus named by the "menu" custom parameter, and
 * opens each tile's form as a page inside the "tabap" tab. afterCreateNewData turns the parameter
 * into a list of form ids, builds one tile per matching menu with creatLaunchNode, and stores each
 * menu as JSON in the page cache under its icon key. onGetControl gives the generated icons a
 * server-side control, so clicks on them reach click. click either brings back the tab already
 * opened for that icon, through a cached page id, or opens a new tab and caches its page id.
 * tabClose closes the child views and their client windows together.
 */
package kd.imc.sim.formplugin.home;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.report.ReportShowParameter;
import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 按菜单参数展示应用菜单入口，点击后在页签中打开对应表单
 */
public class InvoiceMenuOfTabPlugin extends AbstractFormPlugin implements TabCloseListener {
    private static final Log LOG = LogFactory.getLog(InvoiceMenuOfTabPlugin.class);
    private static final String CENTER = "center";
    private static final String ICON_PREFIX = "iconap";
    private static final String CACHE_APP = "keyIdToApp";
    private static final String PARAM_MENU = "menu";
    private static final String CACHE_FORMPAGE = "formPage";
    /**
     * List menus whose form id is here are shown with the tree list form "bos_treelist" instead of
     * "bos_list".
     */
    private static final Set<String> treeList = new ImmutableSet.Builder<String>().add("bdm_org").build();
    /**
     * List menus whose form id is here are shown with "bos_templatetreelist".
     */
    private static final Set<String> templateTreeList = new ImmutableSet.Builder<String>().add("bdm_goods_info").add("bdm_goods_info_group").build();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl("tabap");
        // Without this listener, closing a tab would not reach tabClose, and the child view would
        // not be closed on the server.
        tab.addTabCloseListener(this);
    }

    @Override
    public void tabClose(TabCloseEvent tabCloseEvent) {
        // Several tabs can close in one event, so each key is handled and all of them are sent to
        // the client in one "closeWindow" action.
        List<String> tabKeys = tabCloseEvent.getTabKeys();
        List<Map<String, String>> tabListClose = new ArrayList<>(tabKeys.size());
        for (String tabKey : tabKeys) {
            IFormView formView = getView().getViewNoPlugin(tabKey);
            // A tab whose view is already gone is still added to the close list, so the client
            // window is closed anyway.
            if (formView != null) {
                formView.close();
            }
            Map<String, String> arg = new HashMap<>(4);
            arg.put("pageId", tabKey);
            tabListClose.add(arg);
        }
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("closeWindow", tabListClose);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //读取自定义参数 menu
        String menu = (String) getView().getFormShowParameter().getCustomParam(PARAM_MENU);
        // With no menu parameter the tab keeps its layout as designed and no tiles are added.
        if (StringUtils.isEmpty(menu)) {
            return;
        }
        //根据menu 从配置中获取对应的表单标识
        String formIds = ImcConfigUtil.getValue("sim_starry_sky", menu);
        if (StringUtils.isBlank(formIds)) {
            return;
        }
        List<String> formIdList = Arrays.asList(formIds.split(","));
        // 先取本应用菜单，再追加bdm应用菜单
        List<AppMenuInfo> showMenuList = AppMetadataCache.getAppMenusInfoByAppId("sim")
                .stream().filter(menuInfo -> formIdList.contains(menuInfo.getFormId()))
                .collect(Collectors.toList());
        showMenuList.addAll(AppMetadataCache.getAppMenusInfoByAppId("bdm").stream()
                .filter(menuInfo -> formIdList.contains(menuInfo.getFormId())).collect(Collectors.toList()));
        //获取要显示的menu数据  List<AppMenuInfo> -> 存入缓存
        int maxCount = 0;
        for (AppMenuInfo appMenuInfo : showMenuList) {
            //调用creatLaunchNode 创建并显示菜单
            creatLaunchNode(appMenuInfo, maxCount);
            // click reads this JSON back by icon key, so it must be stored under exactly the key
            // that creatLaunchNode gave the icon.
            getPageCache().put(CACHE_APP + "_" + ICON_PREFIX + maxCount, JSONObject.toJSONString(appMenuInfo));
            ++maxCount;
        }
        if (!showMenuList.isEmpty()) {
            //更改标题
            Label title = getControl("title");
            if (title != null) {
                // The title gets the first configured form id as its text, not a menu name.
                title.setText(formIdList.get(0));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only generated launch icons are handled here, and onGetControl wraps them as buttons.
        if (key.startsWith(ICON_PREFIX)) {
            String appStr = this.getPageCache().get(CACHE_APP + "_" + key);
            if (StringUtils.isBlank(appStr)) {
                // A blank value means no menu was stored for this key, so the click does nothing.
                return;
            }
            AppMenuInfo appMenuInfo = JSONObject.parseObject(appStr, AppMenuInfo.class);
            String formId = appMenuInfo.getFormId();
            String paramType = appMenuInfo.getParamType();
            FormShowParameter fsp = new FormShowParameter();
            // A list menu opens a list form with the menu's form id as its bill form id. Report
            // menus use a report parameter, and any other type opens the form itself.
            if (StringUtils.equals(paramType, "ListShowParameter")) {
                fsp = new ListShowParameter();
                ((ListShowParameter) fsp).setBillFormId(formId);
                if (treeList.contains(formId)) {
                    fsp.setFormId("bos_treelist");
                } else if (templateTreeList.contains(formId)) {
                    fsp.setFormId("bos_templatetreelist");
                } else {
                    fsp.setFormId("bos_list");
                }
            } else if (StringUtils.equals(paramType, "ReportShowParameter")) {
                fsp = new ReportShowParameter();
                fsp.setFormId(formId);
            } else {
                fsp.setFormId(formId);
            }
            //判断菜单是否在页签打开
            String pageID = this.getPageCache().get(CACHE_FORMPAGE + "_" + key);
            IFormView childView = getView().getViewNoPlugin(pageID);
            if (pageID != null && childView != null) {
                // Right is set on the reused view before it is activated and the form action is
                // sent, so the existing page can be shown again.
                childView.getFormShowParameter().setHasRight(true);
                childView.activate();
                getView().sendFormAction(childView);
            } else {
                String param = appMenuInfo.getParams();
                if (StringUtils.isNotBlank(param)) {
                    JSONObject paramJson = JSONObject.parseObject(param);
                    // The menu's own JSON parameters are copied into the child's custom params
                    // before currentPageKey is added, so currentPageKey wins if a name clashes.
                    fsp.getCustomParams().putAll(paramJson.getInnerMap());
                }
                // The child gets the cache key under which its page id is stored.
                fsp.getCustomParams().put("currentPageKey", CACHE_FORMPAGE + "_" + key);
                fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
                fsp.getOpenStyle().setTargetKey("tabap");
                //传title
                fsp.setCaption(appMenuInfo.getName().getLocaleValue());
                String markId = appMenuInfo.getId();
                String menuPageID = markId;
                boolean existView = true;
                // The page id is the menu id plus '_' and 16 random digits. A new one is drawn
                // until no open view uses it, so two openings of the same menu never share a page
                // id.
                while (existView) {
                    menuPageID = markId + '_' + kd.bos.login.utils.StringUtils.randomNumber(16);
                    existView = getView().existView(menuPageID);
                }
                fsp.setPageId(menuPageID);
                //无页签逻辑
                getPageCache().put(CACHE_FORMPAGE + "_" + key, menuPageID);
                getView().showForm(fsp);
            }
        }
    }

    /**
     * Builds one launch tile, a column flex panel 100px wide holding a 48px icon above a wrapping
     * label, and inserts it into the first container inside the first item of "tabap" at position
     * maxCount, so the tiles keep the menu order. Calls must use a new maxCount each time, because
     * the index makes the control keys unique.
     */
    private void creatLaunchNode(AppMenuInfo appMenuInfo, int maxCount) {
        String nodeName = appMenuInfo.getName().getLocaleValue();
        String iconUrl = appMenuInfo.getShortcutIcon();
        // This entry is overwritten on every call, so after the loop it holds the last index used.
        getPageCache().put("cache_click_key", "" + maxCount);
        //定义控件
        FlexPanelAp flexAp = new FlexPanelAp();
        //设置样式
        flexAp.setKey("dflexpanel" + maxCount);
        flexAp.setDirection("column");
        flexAp.setAlignItems(CENTER);
        flexAp.setGrow(0);
        flexAp.setJustifyContent(CENTER);
        flexAp.setAlignItems(CENTER);
        flexAp.setShrink(0);
        flexAp.setWidth(new LocaleString("100px"));
        flexAp.setOverflow("hidden");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setLeft("12px");
        style.setMargin(margin);
        flexAp.setStyle(style);

        IconAp icon = new IconAp();
        icon.setKey(ICON_PREFIX + maxCount);
        icon.setName(new LocaleString(nodeName));
        // Menus with no shortcut icon get the default entrance image.
        if (StringUtils.isEmpty(iconUrl)) {
            icon.setImageKey("/icons/pc/entrance/default_48_48.png");
        } else {
            icon.setImageKey(iconUrl);
        }
        icon.setHeight(new LocaleString("48px"));
        icon.setWidth(new LocaleString("48px"));
        icon.setRadius("6px");
        icon.setImageZoom(true);
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        icon.setStyle(style);

        LabelAp label = new LabelAp();
        label.setKey("dlabel" + maxCount);
        label.setName(new LocaleString(nodeName));
        label.setWidth(new LocaleString("100px"));
        label.setHeight(new LocaleString("31px"));
        label.setTextAlign(CENTER);
        label.setAutoTextWrap(true);
        label.setLineHeight("15px");
        style = new Style();
        margin = new Margin();
        margin.setBottom("3px");
        style.setMargin(margin);
        label.setStyle(style);

        //创建控件
        flexAp.getItems().add(icon);
        flexAp.getItems().add(label);
        // The path to the target container is fixed: the first item of the tab, then that item's
        // first item. The tab layout must keep this shape.
        Container c = (Container) ((Container) (((Tab) this.getControl("tabap")).getItems().get(0))).getItems().get(0);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(flexAp.createControl());
        c.insertControls(maxCount, list);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith(ICON_PREFIX)) {
            Button button = new Button();
            button.setKey(key);
            button.setView(getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }
}
