// Stand-in for the host platform (kd.bos): app metadata. The menus of an app are the records of
// the bos_app_menus entity (data folder file bos_app_menus.json, schema metadata/bos_app_menus.json):
// appid, formid, name, paramtype, params, shortcuticon; the record id is the menu id.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_app_menus",
                "id,appid,formid,name,paramtype,params,shortcuticon", new QFilter("appid", "=", appId).toArray())) {
            AppMenuInfo menu = new AppMenuInfo();
            menu.setId(String.valueOf(row.get("id")));
            menu.setFormId(row.getString("formid"));
            menu.setName(new LocaleString(row.getString("name")));
            menu.setParamType(row.getString("paramtype"));
            menu.setParams(row.getString("params"));
            menu.setShortcutIcon(row.getString("shortcuticon"));
            menus.add(menu);
        }
        return menus;
    }
}
