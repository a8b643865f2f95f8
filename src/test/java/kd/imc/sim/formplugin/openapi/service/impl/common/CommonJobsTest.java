/*
 * Runs FIND.EQUIPMENT, GET.INVOICE.TYPE, INVOICE.STOCK.QUERY and QUERY.STOCK through Api.call on a
 * store seeded before each test, and parses what each answers. q() lets the request and seed JSON
 * be written with single quotes. ok() asserts success and returns the data, while fail() asserts
 * failure and returns the result so the message can be compared. Replacements.stop runs after
 * every test because the QUERY.STOCK test starts them from a devices file.
 */
package kd.imc.sim.formplugin.openapi.service.impl.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The device, invoice type and stock web API jobs on seller S (org 1001, devices D1 and D3). */
class CommonJobsTest {

    /**
     * The number of enterprise 1, to which all four devices belong.
     */
    private static final String S = "91440300MA5G000001";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Org 1001 has devlist_tag 3 and org 1002 an empty one; querying by org 1001 yields only
        // D3, while org 1002 is refused. Listing by seller yields D1 and D3 and leaves out D2
        // (disen 0) and D8 (authstatus 0).
        Api.seed(dir,
                "bdm_enterprise_baseinfo", q("[{'id':1,'number':'" + S + "'}]"),
                "bdm_org", q("[{'id':1,'number':'1001','epinfo':1,'devlist_tag':'3'},{'id':2,'number':'1002','epinfo':1,'devlist_tag':''}]"),
                "bdm_tax_equipment", q("[{'id':1,'equipmentno':'D1','epinfo':1,'authstatus':'1','disen':'1','equipmenttype':'2',"
                        + "'invoicetypes':'004,007','paperzticketquota':1000,'paperpticketquota':500},"
                        + "{'id':2,'equipmentno':'D2','epinfo':1,'authstatus':'1','disen':'0','equipmenttype':'2'},"
                        + "{'id':3,'equipmentno':'D3','epinfo':1,'authstatus':'1','equipmenttype':'3','electpticketquota':800,"
                        + "'bdm_terminal':[{'id':4,'seq':1,'terminalcode':'T1','invoicetype':'026'}]},"
                        + "{'id':5,'equipmentno':'D8','epinfo':1,'authstatus':'0','disen':'1','equipmenttype':'8'}]"),
                "bdm_stock_manage", q("[{'id':1,'taxno':'" + S + "','equipmenttype':'2','invoicestock':'98','specialinvoicestock':'49'}]"));
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    private static String q(String json) {
        // Every single quote becomes a double quote, so no value written through q() can contain
        // an apostrophe.
        return json.replace('\'', '"');
    }

    private static String ok(String code, String json) {
        CustomApiResult<String> result = Api.call(code, q(json));
        assertTrue(result.isStatus(), result.getMessage());
        return Api.data(result);
    }

    private static CustomApiResult<String> fail(String code, String json) {
        CustomApiResult<String> result = Api.call(code, q(json));
        assertFalse(result.isStatus());
        return result;
    }

    @Test
    void findEquipmentListsTheSellersEnabledDevicesWithQuotas() {
        // A lower-cased tax number still finds the seller. D1's two quotas come back as two
        // terminal entries in the order 1000 then 500, and D3's come from its terminal T1.
        JSONArray devices = JSON.parseArray(ok("FIND.EQUIPMENT", "{'sellerTaxpayerId':'" + S.toLowerCase() + "'}"));
        assertEquals(2, devices.size());
        JSONObject d1 = devices.getJSONObject(0);
        assertEquals("D1", d1.getString("deviceNo"));
        assertEquals("1000", d1.getJSONArray("terminalList").getJSONObject(0).getString("quota"));
        assertEquals("500", d1.getJSONArray("terminalList").getJSONObject(1).getString("quota"));
        JSONObject d3 = devices.getJSONObject(1).getJSONArray("terminalList").getJSONObject(0);
        assertEquals("T1", d3.getString("terminalNo"));
        assertEquals("800", d3.getString("quota"));
    }

    @Test
    void findEquipmentByOrgAndItsErrors() {
        // orgCode narrows the list to the devices of that org, and an org with an empty device
        // list is refused.
        JSONArray devices = JSON.parseArray(ok("FIND.EQUIPMENT", "{'sellerTaxpayerId':'" + S + "','orgCode':'1001'}"));
        assertEquals(1, devices.size());
        assertEquals("D3", devices.getJSONObject(0).getString("deviceNo"));
        assertEquals(ApiErrCodeEnum.FIND_EQINFO_NOTFINDORG.getMsg(), fail("FIND.EQUIPMENT", "{'sellerTaxpayerId':'" + S + "','orgCode':'1002'}").getMessage());
        assertEquals(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg(), fail("FIND.EQUIPMENT", "{'sellerTaxpayerId':'91110108MA01000002'}").getMessage());
        assertEquals(ApiErrCodeEnum.FIND_EQINFO_TAXNO.getMsg(), fail("FIND.EQUIPMENT", "{'sellerTaxpayerId':''}").getMessage());
        // The body "null" is answered with "数据传入为空".
        assertEquals("数据传入为空", fail("FIND.EQUIPMENT", "null").getMessage());
    }

    @Test
    void getInvoiceTypeListsTheTypesButThePaperVehicleOne() {
        JSONArray types = JSON.parseArray(ok("GET.INVOICE.TYPE", "{}"));
        String all = types.toJSONString();
        assertTrue(all.contains("\"typeCode\":\"004\""));
        assertTrue(all.contains("\"typeCode\":\"10xdp\""));
        // 004 and 10xdp are listed but 005 is not.
        assertFalse(all.contains("\"typeCode\":\"005\""));
    }

    @Test
    void invoiceStockQueryReadsTheStockTable() {
        // The answer repeats the stock row seeded for S, not anything asked of the device.
        JSONObject stock = JSON.parseObject(ok("INVOICE.STOCK.QUERY", "{'taxNo':'" + S + "','deviceNo':'D1'}"));
        assertEquals("98", stock.getString("normalPaperInvoiceStock"));
        assertEquals("49", stock.getString("specialPaperInvoiceStock"));
        assertEquals("2", stock.getString("equipmentType"));
    }

    @Test
    void invoiceStockQueryChecks() {
        // Refused in turn: an empty tax number, terminal number 12345, an invoice type list with a
        // space after its comma, unknown device D9, and a tax number with no enterprise.
        assertEquals(ApiErrCodeEnum.INV_STOCK_ILLEGAL_TAX_NO.getMsg(), fail("INVOICE.STOCK.QUERY", "{'taxNo':''}").getMessage());
        assertEquals(ApiErrCodeEnum.INV_STOCK_ILLEGAL_TERMINALNO.getMsg(),
                fail("INVOICE.STOCK.QUERY", "{'taxNo':'" + S + "','terminalNo':'12345'}").getMessage());
        assertEquals(ApiErrCodeEnum.INV_STOCK_ILLEGAL_INVTYPE.getMsg(),
                fail("INVOICE.STOCK.QUERY", "{'taxNo':'" + S + "','invoiceType':'004, 007'}").getMessage());
        assertEquals(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg(), fail("INVOICE.STOCK.QUERY", "{'taxNo':'" + S + "','deviceNo':'D9'}").getMessage());
        assertEquals(ApiErrCodeEnum.INV_STOCK_NON_EPINFO.getMsg(),
                fail("INVOICE.STOCK.QUERY", "{'taxNo':'91110108MA01000002','deviceNo':'D1'}").getMessage());
        // A blank body gives "请求参数不能为空".
        assertEquals("请求参数不能为空", fail("INVOICE.STOCK.QUERY", " ").getMessage());
    }

    @Test
    void queryStockAsksTheDevice() throws IOException {
        Path folder = Files.createDirectories(dir.resolve("replacement"));
        // The devices file gives D1 stock per type, and the answer is built from it (10 and 9)
        // rather than from the stock table's 98 and 49.
        Files.write(folder.resolve("devices.json"), q("{'devices':[{'deviceNo':'D1','taxNo':'" + S + "','printer':'P1',"
                + "'stock':{'0':{'code':'1','next':2,'last':10},'2':{'code':'2','next':41,'last':50}}}]}").getBytes(StandardCharsets.UTF_8));
        Replacements.start(dir);
        JSONObject stock = JSON.parseObject(ok("QUERY.STOCK", "{'taxNo':'" + S + "','equipmentNo':'D1','equipmentType':'2'}"));
        assertEquals("10", stock.getString("normalPaperInvoiceStock"));
        assertEquals("9", stock.getString("specialPaperInvoiceStock"));
        assertEquals("0", stock.getString("normalEInvoiceStock"));
        // D8 is absent from the devices file, so the device answers error 3001, "设备D8不存在", and
        // that is passed back as the result.
        CustomApiResult<String> refused = fail("QUERY.STOCK", "{'taxNo':'" + S + "','equipmentNo':'D8','equipmentType':'8','terminalNo':'1'}");
        assertEquals("3001", refused.getErrorCode());
        assertEquals("设备D8不存在", refused.getMessage());
    }

    @Test
    void queryStockChecksTheDevice() {
        // Filled by String.format with the device number and then the device type.
        String query = "{'taxNo':'" + S + "','equipmentNo':'%s','equipmentType':'%s'}";
        assertEquals(ApiErrCodeEnum.INV_STOCK_ILLEGAL_DEVICENO.getMsg(), fail("QUERY.STOCK", String.format(query, "", "2")).getMessage());
        assertEquals(ApiErrCodeEnum.INVOICE_DEV_IS_EMPTY.getMsg(), fail("QUERY.STOCK", String.format(query, "D1", "")).getMessage());
        // D1 with type 3 does not match its type 2. D8 with type 8 but no terminal gets the
        // terminal error, D2 is disabled, and an unknown or malformed tax number is refused.
        assertEquals(ApiErrCodeEnum.FIND_EQUIPMENT_NO.getMsg(), fail("QUERY.STOCK", String.format(query, "D1", "3")).getMessage());
        assertEquals(ApiErrCodeEnum.INVOICE_TERMINAL_NO_ERROR.getMsg(), fail("QUERY.STOCK", String.format(query, "D8", "8")).getMessage());
        assertEquals(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getMsg(), fail("QUERY.STOCK", String.format(query, "D2", "2")).getMessage());
        assertEquals(ApiErrCodeEnum.FIND_EQINFO_NOTFIND.getMsg(),
                fail("QUERY.STOCK", String.format(query, "D1", "2").replace(S, "91110108MA01000002")).getMessage());
        assertEquals(ApiErrCodeEnum.FIND_EQINFO_TAXNO.getMsg(), fail("QUERY.STOCK", String.format(query, "D1", "2").replace(S, "1234")).getMessage());
    }
}
