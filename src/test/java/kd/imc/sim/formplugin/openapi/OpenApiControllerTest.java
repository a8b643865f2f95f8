/*
 * Sends requests to the open API through Api.post and Api.call and checks the result's status and
 * message for each refusal: missing fields, an unknown or disabled business system, data that
 * fails to decrypt, and an unknown interface code. The two seeded access configs share one ECB
 * setup and differ only in is_valid. A successful INVOICE.CREATE is reached through both calls,
 * and each is logged.
 */
package kd.imc.sim.formplugin.openapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.sim.testutil.Api;

class OpenApiControllerTest {

    /** AES/ECB of {"orderNo":"EX-0001"} under the key 0123456789abcdef, Base64. */
    private static final String CIPHER = "LVDjJPFmwB1p7ViV45Gd8K/p66+/WtEozC7bHq3fv98=";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // ERP02 matches ERP01 except that is_valid is false, so only that flag separates its
        // refusal.
        Api.seed(dir, "invsm_app_access_config", "["
                + "{\"id\":1,\"code\":\"ERP01\",\"name\":\"a\",\"encryption_type\":\"ECB\",\"aes_pwds\":\"0123456789abcdef\",\"is_valid\":true},"
                + "{\"id\":2,\"code\":\"ERP02\",\"name\":\"b\",\"encryption_type\":\"ECB\",\"aes_pwds\":\"0123456789abcdef\",\"is_valid\":false}]");
    }

    @Test
    void requestFieldsAreChecked() {
        // Both null and empty count as not passed.
        assertEquals("接口参数interfaceCode未传入值", Api.post(null, "ERP01", CIPHER).getMessage());
        assertEquals("接口参数businessSystemCode未传入值", Api.post("INVOICE.CREATE", "", CIPHER).getMessage());
        assertEquals("接口参数data未传入值", Api.post("INVOICE.CREATE", "ERP01", null).getMessage());
    }

    @Test
    void businessSystemMustBeKnownAndValid() {
        CustomApiResult<String> unknown = Api.post("INVOICE.CREATE", "NOPE", CIPHER);
        assertFalse(unknown.isStatus());
        assertEquals("未知业务系统编码NOPE", unknown.getMessage());
        assertEquals("业务系统ERP02未启用", Api.post("INVOICE.CREATE", "ERP02", CIPHER).getMessage());
    }

    @Test
    void dataThatDoesNotDecryptIsRefused() {
        // Well-formed Base64 that is not ciphertext under the key, and a value that is not Base64
        // at all, get the same message.
        assertEquals("数据解密失败，请核对数据加密方式", Api.post("INVOICE.CREATE", "ERP01", "bm90IGNpcGhlcg==").getMessage());
        assertEquals("数据解密失败，请核对数据加密方式", Api.post("INVOICE.CREATE", Api.BASE64_SYSTEM, "%%%").getMessage());
    }

    @Test
    void unknownInterfaceCodeIsRefused() {
        // CIPHER decrypts for ERP01, so the refusal here comes from the interface code alone.
        assertEquals("不支持的接口[NO.SUCH.CODE]", Api.post("NO.SUCH.CODE", "ERP01", CIPHER).getMessage());
    }

    @Test
    void invoiceCreateIsReachedThroughBothPathsAndLogged() {
        assertTrue(Api.post("INVOICE.CREATE", "ERP01", CIPHER).isStatus());
        assertTrue(Api.call("INVOICE.CREATE", "{}").isStatus());
        JSONArray logs = Api.records(dir, "bdm_api_log");
        // Each successful call writes one api log row, two in all.
        assertEquals(2, logs.size());
        assertEquals("INVOICE.CREATE", logs.getJSONObject(0).getString("interfacecode"));
    }
}
