/*
 * Runs the red-information-table apply and download jobs through Api.call with fixed JSON bodies.
 * Before every test, seed fills the temp directory with one seller, its original blue invoice, its
 * device and a goods code, then calls Api.startOutside; stop calls Replacements.stop after every
 * test, so each test starts from these tables alone. request builds the apply body around a
 * caller-supplied fragment, detail supplies that fragment's goods line, and assertFails checks the
 * three parts of a refused result. Saved tables are read back with Api.records and compared field
 * by field with the job's answer.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

class RedInfoJobsTest {

    /**
     * One tax number serves both as the seeded seller (invoice setting taxno, enterprise number)
     * and as every request's applicant, so the two always match.
     */
    static final String SELLER = "91440300MA5G000001";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // The blue invoice's remainredamount of 1000 is the ceiling that the over-limit case
        // exceeds. Its jqbh equals the seeded equipmentno, which is why the saved table carries
        // device 499000000001.
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":5101,\"invoicecode\":\"4403251130\",\"invoiceno\":\"00000001\",\"invoicetype\":\"004\","
                + "\"invoicestatus\":\"0\",\"issuetime\":\"2025-06-01 09:00:00\",\"jqbh\":\"499000000001\",\"remainredamount\":1000}]",
                "sim_invoice_setting", "[{\"id\":5102,\"taxno\":\"" + SELLER + "\",\"openuserbank\":\"示例银行 6222\",\"invoiceaddr\":\"深圳 0755\"}]",
                "bdm_enterprise_baseinfo", "[{\"id\":5103,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\"}]",
                "bdm_org", "[{\"id\":1,\"number\":\"ORG5\",\"epinfo\":5103}]",
                "bdm_tax_equipment", "[{\"id\":5104,\"equipmentno\":\"499000000001\",\"epinfo\":5103,\"authstatus\":\"1\",\"disen\":\"1\"}]",
                "bdm_issue_inv_setting", "[{\"id\":5105,\"org\":1,\"fieldtolong\":\"\"}]",
                "bdm_taxrate_code", "[{\"id\":5106,\"number\":\"1090511030000000000\",\"enable\":\"1\",\"simplename\":\"电子元件\"}]");
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    /**
     * more is spliced in just before the closing brace, so a non-empty fragment must begin with a
     * comma; request("") gives a body with neither includeTaxFlag nor goods lines.
     */
    static String request(String more) {
        return "[{\"serialNo\":\"RI5101\",\"applyTaxpayerId\":\"" + SELLER + "\",\"originalInvoiceCode\":\"4403251130\","
                + "\"originalInvoiceNumber\":\"00000001\",\"originalInvoiceDate\":\"2025-06-01\",\"invoiceType\":\"004\","
                + "\"buyerName\":\"示例采购有限公司\",\"buyerTaxpayerId\":\"91110108MA01000002\",\"buyerBankAndAccount\":\"采购银行 6228\","
                + "\"buyerAddressAndTel\":\"北京 010\"" + more + "}]";
    }

    /**
     * amount goes in unquoted as a JSON number; with quantity -10 and price 10 the consistent
     * value is -100, and the 13 percent rate turns that into a tax of -13.
     */
    static String detail(String amount) {
        return ",\"redInfoBillDetail\":[{\"goodsName\":\"电阻\",\"revenueCode\":\"1090511030000000000\",\"taxRate\":\"0.13\","
                + "\"quantity\":\"-10\",\"price\":\"10\",\"amount\":" + amount + "}]";
    }

    /**
     * The expected message doubles as the failure text of assertFalse, so a wrongly successful
     * call reports what refusal was expected.
     */
    static void assertFails(String code, String message, CustomApiResult<String> result) {
        assertFalse(result.isStatus(), message);
        assertEquals(code, result.getErrorCode());
        assertEquals(message, result.getMessage());
    }

    @Test
    void applySavesTheRedInfoTableFromTheSellerSettings() {
        // includeTaxFlag 0 treats the amounts as tax-exclusive: -100 stays the invoice amount, the
        // tax is -100 × 0.13 = -13, and the total is -100 + -13 = -113, as checked below.
        CustomApiResult<String> result = Api.call("RED.INFO.BILL.APPLY", request(",\"includeTaxFlag\":0" + detail("-100")));
        assertTrue(result.isStatus(), result.getMessage());
        JSONArray saved = Api.records(dir, "sim_red_info");
        assertEquals(1, saved.size());
        JSONObject info = saved.getJSONObject(0);
        // The serial number in the answer is stored as infoserialno, while the request's serialNo
        // RI5101 becomes the billno.
        assertEquals(JSON.parseObject(Api.data(result)).getString("serialNo"), info.getString("infoserialno"));
        assertEquals("RI5101", info.getString("billno"));
        assertEquals("499000000001", info.getString("jqbh"));
        assertEquals("深圳 0755", info.getString("saleraddr"));
        assertEquals("示例销售有限公司", info.getString("salername"));
        assertEquals(-100, info.getIntValue("invoiceamount"));
        assertEquals(-113, info.getIntValue("totalamount"));
        assertEquals(-13, info.getJSONArray("items").getJSONObject(0).getIntValue("tax"));
        // Applying again with the same serialNo answers the serial of the table already saved,
        // although this body lacks includeTaxFlag and would otherwise be refused for it, as the
        // next test shows.
        assertEquals(info.getString("infoserialno"), JSON.parseObject(Api.data(Api.call("RED.INFO.BILL.APPLY", request(""))))
                .getString("serialNo"));
        // submitted to the device: the answer and the record carry its info code and status
        JSONObject answer = JSON.parseObject(Api.data(result));
        assertEquals(info.getString("infocode"), answer.getString("redInfoBillNo"));
        assertEquals("TZD0000", answer.getString("status"));
        assertEquals("审核通过", answer.getString("statusDescription"));
        assertEquals("3", info.getString("status"));
        // a second application right after gets its own serial; a download by its info code answers it alone
        JSONObject second = JSON.parseObject(Api.data(Api.call("RED.INFO.BILL.APPLY",
                request(",\"includeTaxFlag\":0" + detail("-100")).replace("RI5101", "RI5102"))));
        assertNotEquals(answer.getString("serialNo"), second.getString("serialNo"));
        JSONObject download = JSON.parseObject(Api.data(Api.call("RED.INFO.BILL.DOWNLOAD", "{\"applyTaxpayerId\":\"" + SELLER
                + "\",\"deviceNo\":\"499000000001\",\"invoiceType\":\"004\",\"redInfoBillNo\":\"" + second.getString("redInfoBillNo") + "\"}")));
        assertEquals(1, download.getIntValue("totals"));
        assertEquals(second.getString("serialNo"), download.getJSONArray("redInfoBills").getJSONObject(0).getString("serialNo"));
    }

    @Test
    void applyRequiredFieldsAndLimitsAnswerTheirErrors() {
        // A blank body fails as an invalid request (1002); "[{}]" parses but carries no serialNo,
        // so it fails on the application number (1023).
        assertFails("1002", "红字信息表请求参数不合法", Api.call("RED.INFO.BILL.APPLY", " "));
        assertFails("1023", "红字信息表申请编号不能为空", Api.call("RED.INFO.BILL.APPLY", "[{}]"));
        assertFails("1002", "红字信息表申请记录含税标识不能为空", Api.call("RED.INFO.BILL.APPLY", request(detail("-100"))));
        // Replacing 00000001 with an empty string blanks only the original invoice number, which
        // triggers the rule that code and number are both required.
        assertFails("1021", "申请方为购方申请--未抵扣或销方申请，原发票号码、代码必填",
                Api.call("RED.INFO.BILL.APPLY", request(",\"includeTaxFlag\":0" + detail("-100")).replace("00000001", "")));
        // Only the request's originalInvoiceDate changes; the message quotes the seeded issue date
        // 2025-06-01.
        assertFails("1002", "原发票日期与原蓝字发票日期不匹配,原蓝票日期是:2025-06-01",
                Api.call("RED.INFO.BILL.APPLY", request(",\"includeTaxFlag\":0" + detail("-100")).replace("2025-06-01", "2025-06-02")));
        // Changing quantity -10 to -110 at price 10 with amount -1100 asks to reverse 1100, more
        // than the 1000 left on the blue invoice, so the job answers 1027.
        assertFails("1027", "红字信息表申请记录红冲金额不能大于原发票可红冲金额",
                Api.call("RED.INFO.BILL.APPLY", request(",\"includeTaxFlag\":0" + detail("-1100").replace("-10\"", "-110\""))));
        // None of the refused applications leaves a saved table behind.
        assertTrue(Api.records(dir, "sim_red_info").isEmpty());
    }

    @Test
    void downloadSavesTheDeviceTablesAndRefreshesKnownOnes() {
        // The request filters by applicant, seller, device, invoice type and an apply-date window
        // from 2025-01-01 to 2026-12-31.
        String request = "{\"applyTaxpayerId\":\"" + SELLER + "\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"deviceNo\":\"499000000001\","
                + "\"invoiceType\":\"004\",\"applyDateS\":\"2025-01-01\",\"applyDateE\":\"2026-12-31\"}";
        CustomApiResult<String> result = Api.call("RED.INFO.BILL.DOWNLOAD", request);
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject answer = JSON.parseObject(Api.data(result));
        assertEquals(1, answer.getIntValue("totals"));
        assertEquals("4403012512000001", answer.getJSONArray("redInfoBills").getJSONObject(0).getString("redInfoBillNo"));
        // The downloaded table is saved with its info code, status "3", device status TZD0000 and
        // the same -100 / -113 amounts as an applied one.
        JSONObject info = Api.records(dir, "sim_red_info").getJSONObject(0);
        assertEquals("4403012512000001", info.getString("infocode"));
        assertEquals("3", info.getString("status"));
        assertEquals("TZD0000", info.getString("infostatus"));
        assertEquals(-100, info.getIntValue("invoiceamount"));
        assertEquals(-113, info.getIntValue("totalamount"));
        // A second identical download refreshes the known table rather than adding one, so the
        // count stays at 1.
        assertTrue(Api.call("RED.INFO.BILL.DOWNLOAD", request).isStatus());
        assertEquals(1, Api.records(dir, "sim_red_info").size());
        // the device answers only the tables within the request's filters
        assertEquals(0, JSON.parseObject(Api.data(Api.call("RED.INFO.BILL.DOWNLOAD", request.replace("2026-12-31", "2025-11-30")))).getIntValue("totals"));
        // Adding a buyerTaxpayerId that no device table carries also narrows the answer to zero.
        assertEquals(0, JSON.parseObject(Api.data(Api.call("RED.INFO.BILL.DOWNLOAD", request.replace("\"applyDateS", "\"buyerTaxpayerId\":\"91110108MA01000009\",\"applyDateS"))))
                .getIntValue("totals"));
    }

    @Test
    void downloadRequiredFieldsAnswerTheirErrors() {
        // Each case below adds one more field to the body than the one before, so the refusals
        // show the order of checks: applicant, device number, invoice type, type value, date
        // order, then whether the device exists.
        String device = "\"applyTaxpayerId\":\"" + SELLER + "\",\"deviceNo\":\"499000000001\"";
        // With no applicant at all, the message prints the missing value as [null].
        assertFails("1705", "申请方纳税人识别号[null]传入不合法", Api.call("RED.INFO.BILL.DOWNLOAD", "{}"));
        assertFails("1706", "设备编号未传入值", Api.call("RED.INFO.BILL.DOWNLOAD", "{\"applyTaxpayerId\":\"" + SELLER + "\"}"));
        assertFails("1707", "发票种类未传入值", Api.call("RED.INFO.BILL.DOWNLOAD", "{" + device + "}"));
        // Only the paper type 004 and the electronic type 028 pass; 026 is named in the refusal.
        assertFails("1708", "不支持的发票种类[026],只支持纸质专票[004],电子专票[028]",
                Api.call("RED.INFO.BILL.DOWNLOAD", "{" + device + ",\"invoiceType\":\"026\"}"));
        assertFails("1704", "申请起始日期大于终止日期", Api.call("RED.INFO.BILL.DOWNLOAD",
                "{" + device + ",\"invoiceType\":\"004\",\"applyDateS\":\"2026-02-01\",\"applyDateE\":\"2026-01-01\"}"));
        // A device number unknown for this taxpayer is refused with the same code 1705 as a bad
        // applicant.
        assertFails("1705", "纳税人91440300MA5G000001设备499000000009不存在", Api.call("RED.INFO.BILL.DOWNLOAD",
                "{" + device.replace("499000000001", "499000000009") + ",\"invoiceType\":\"004\"}"));
        // a disabled device of the applicant is refused though the request names no seller
        Api.seed(dir, "bdm_tax_equipment", "[{\"id\":5104,\"equipmentno\":\"499000000001\",\"epinfo\":5103,\"authstatus\":\"1\",\"disen\":\"0\"}]");
        // The reseed overwrites record 5104 with disen "0", and the disabled device is refused
        // with code 1706, the same code as a missing device number.
        assertFails("1706", "设备编号499000000001被禁用", Api.call("RED.INFO.BILL.DOWNLOAD", "{" + device + ",\"invoiceType\":\"004\"}"));
    }
}
