/*
 * Looks up an organisation's delivery check mode (checkphone) from bdm_msg_auth_setting, and puts
 * a cache keyed by org id in front of the query.
 */
package kd.imc.bdm.common.helper.cache;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 电子发票交付校验设置（checkphone），按组织缓存
 */
public class MsgAuthSettingCacheHelper {

    private static final String CACHE_KEY = "bdm_msg_auth_setting_";

    /**
     * 组织的交付校验方式，未设置时为默认（邮箱、手机至少填一个）
     */
    public static String getCacheCheckPhoneByOrgId(Long orgId) {
        // A null orgId still builds a key, ending in the text null, and all such calls share it.
        String key = CACHE_KEY + orgId;
        String cached = CacheHelper.get(key);
        if (StringUtils.isNotBlank(cached)) {
            return cached;
        }
        DynamicObject setting = QueryServiceHelper.queryOne("bdm_msg_auth_setting", "checkphone",
                new QFilter("org", "=", orgId).toArray());
        // A missing row or a blank value falls back to the DEFAULT code. That fallback is cached
        // as well, so a setting saved later is not seen until the cached entry goes away.
        String checkPhone = setting == null || StringUtils.isBlank(setting.getString("checkphone"))
                ? CheckPhoneEnum.DEFAULT.getCode() : setting.getString("checkphone");
        CacheHelper.put(key, checkPhone, 600);
        return checkPhone;
    }
}
