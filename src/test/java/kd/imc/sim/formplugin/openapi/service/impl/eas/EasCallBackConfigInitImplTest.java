/*
 * Runs the EAS.CALLBACK.CONFIG.INIT job end to end. A valid JSON object gets the success text
 * back, and the last entry that Dispatched records is a call to the imc/invsm
 * EasCallBackConfigInitService.initConfig service, with the url and dataCenter from the request
 * intact. A JSON array is refused with the invalid-parameter message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.eas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.Dispatched;
import kd.imc.sim.testutil.Api;

class EasCallBackConfigInitImplTest {

    @TempDir
    Path dir;

    @Test
    void theConfigIsHandedToTheInvoicingAppsInitService() {
        Api.seed(dir);
        CustomApiResult<String> result = Api.call("EAS.CALLBACK.CONFIG.INIT", "{\"url\":\"http://eas/cb\",\"userName\":\"u\",\"dataCenter\":\"dc\"}");
        assertEquals("eas搁置/恢复回调配置初始化成功", Api.data(result));
        List<String> calls = Dispatched.list();
        String last = calls.get(calls.size() - 1);
        assertTrue(last.startsWith("invokeBizService imc/invsm/EasCallBackConfigInitService.initConfig"), last);
        assertTrue(last.contains("\"url\":\"http://eas/cb\"") && last.contains("\"dataCenter\":\"dc\""), last);
        // An array where an object is expected is enough to fail the parameter check.
        assertEquals("传入回调鉴权初始化参数不合法", Api.call("EAS.CALLBACK.CONFIG.INIT", "[1]").getMessage());
    }
}
