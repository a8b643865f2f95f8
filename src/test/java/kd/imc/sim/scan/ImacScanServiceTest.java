/*
 * Checks ImacScanService.getWeChatScanUrl against a seeded data folder and the running replacement
 * servers. Two scan settings are seeded, and a batch of two bills is pushed under ERP01. The
 * recorded request then shows which setting each bill got. Three more calls expect a MsgException
 * text when no setting can be found.
 */
package kd.imc.sim.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The scan links that a bill push asks of the mobile service: the setting is found by tax number and type, or by device. */
class ImacScanServiceTest {

    @TempDir
    Path dir;

    @AfterEach
    void stop() {
        // The servers started by Api.startOutside keep running until stopped, so they are stopped
        // after every test, including one whose assertion failed.
        Replacements.stop();
    }

    static DynamicObject bill(String billNo, String invoiceType, String jqbh) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        bill.set("billno", billNo);
        bill.set("invoicetype", invoiceType);
        // Every bill has the seller tax number of setting QA, so the invoice type, the jqbh and
        // the business system decide the match.
        bill.set("salertaxno", "91440300MA5G000001");
        bill.set("jqbh", jqbh);
        bill.set("billsource", "1");
        return bill;
    }

    @Test
    void eachBillGetsTheLinkOfItsSettingAndABillWithoutOneFailsTheBatch() throws Exception {
        Api.seed(dir, "bdm_scaninvoice_setting", "[{\"id\":1,\"number\":\"QA\",\"systemcode\":\"ERP01\",\"invoicetype\":\"08xdp,10xdp\",\"eqinfotaxno\":\"91440300MA5G000001\"},"
                + "{\"id\":2,\"number\":\"QD\",\"systemcode\":\"ERP01\",\"eqinfono\":\"499000000001\"}]");
        Api.startOutside(dir);
        RequestVo request = new RequestVo();
        request.setBusinessSystemCode("ERP01");
        request.setVersion("2");
        // B1 (10xdp, no device) fits QA by tax number and type, and B2 (026, device 499000000001)
        // fits QD by device.
        assertEquals("0000", ImacScanService.getWeChatScanUrl(new DynamicObject[]{bill("B1", "10xdp", ""), bill("B2", "026", "499000000001")}, request).getErrorCode());
        JSONArray sent = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/messages.json")), StandardCharsets.UTF_8))
                .getJSONArray("records").getJSONObject(0).getJSONObject("request").getJSONArray("reqData");
        assertEquals("QA", sent.getJSONObject(0).getString("qrKey"));
        // The md5 of the second entry is the MD5 of the setting number followed by the bill
        // number, "QD" + "B2".
        assertEquals(MD5.md5Hex("QDB2"), sent.getJSONObject(1).getString("md5"));

        // The type 026 is not among QA's types, and B3 names no device.
        assertEquals("扫码开票，设备不存在，需要指定开票设备", assertThrows(MsgException.class,
                () -> ImacScanService.getWeChatScanUrl(new DynamicObject[]{bill("B3", "026", "")}, request)).getErrorMsg());
        assertEquals("设备[499000000009]还未配置动态二维码配置", assertThrows(MsgException.class,
                () -> ImacScanService.getWeChatScanUrl(new DynamicObject[]{bill("B4", "026", "499000000009")}, request)).getErrorMsg());
        // QA and QD both belong to ERP01, so under ERP02 even B1's type and tax number find no
        // setting.
        request.setBusinessSystemCode("ERP02");
        assertEquals("税号[91440300MA5G000001]还未配置动态二维码配置", assertThrows(MsgException.class,
                () -> ImacScanService.getWeChatScanUrl(new DynamicObject[]{bill("B5", "10xdp", "")}, request)).getErrorMsg());
    }
}
