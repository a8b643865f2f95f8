/*
 * Checks that the callback-config init job replaces the fpyiv_conifg rows of
 * invsm_param_configuration on every call while leaving other config types untouched. The seeded
 * old row is dropped and new rows are written, including the url under fpyiv_conifg_url. An empty
 * request then leaves only the unrelated row.
 */
package kd.imc.sim.formplugin.openapi.service.impl.xk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;

import kd.imc.sim.testutil.Api;

class XkCallBackConfigInitImplTest {

    @TempDir
    Path dir;

    @Test
    void eachRequestReplacesTheCallbackConfigRows() {
        Api.seed(dir, "invsm_param_configuration", "[{\"id\":1,\"config_type\":\"fpyiv_conifg\",\"config_key\":\"fpyiv_conifg_old\"},"
                + "{\"id\":2,\"config_type\":\"other\",\"config_key\":\"k\"}]");
        assertEquals("星空回调配置初始化成功", Api.data(Api.call("XK.CALL.BACK.CONFIG.INIT", "{\"url\":\"http://xk/cb\",\"appId\":\"a1\"}")));
        JSONArray rows = Api.records(dir, "invsm_param_configuration");
        // The three rows are the untouched "other" row, still first, plus two rows written for
        // this request; the old fpyiv_conifg_old row is gone.
        assertEquals(3, rows.size());
        assertEquals("other", rows.getJSONObject(0).getString("config_type"));
        String saved = rows.toJSONString();
        assertEquals(true, saved.contains("\"config_key\":\"fpyiv_conifg_url\"") && saved.contains("\"config_value\":\"http://xk/cb\""));
        Api.call("XK.CALL.BACK.CONFIG.INIT", "{}");
        // The empty request still removes the earlier fpyiv_conifg rows and adds none.
        assertEquals(1, Api.records(dir, "invsm_param_configuration").size());
    }
}
