/*
 * Exercises the red invoice job: a request names a blue invoice and negative lines, the job
 * matches each line to a blue row, saves one red-confirm bill, applies it at the tax bureau, and
 * issues the red invoice only once the buyer has confirmed. Each test seeds the store with seed
 * and then calls Api.call(RED, ...) one or more times; bill reads the saved bill, bureauBills
 * reads the bureau's red-confirm list from taxbureau.json, and confirm plays the buyer and pulls
 * the new status. A first call on a fresh bill fails with 1703 while the bill waits, and a later
 * call with the same request issues.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** ALLE.INVOICE.RED: a red-confirm bill built from the red lines, applied at the tax bureau replacement, then the red invoice. */
class AllEQuickRedInvoiceServiceImplTest {

    static final String SELLER = "91440300MA5G000001";
    static final String BUYER = "91110108MA01000002";
    static final String BLUE_NO = "25440300000000000001";
    static final String RED = "ALLE.INVOICE.RED";
    /**
     * One blue invoice with one row, 9502: 100 units at 10, amount 1000 and tax 130 at 0.13, all
     * still open to red flushing; the red lines in these tests target this row.
     */
    static final String BLUE = "[{\"id\":9501,\"invoicecode\":\"\",\"invoiceno\":\"" + BLUE_NO + "\",\"invoicetype\":\"10xdp\",\"invoicestatus\":\"0\","
            + "\"orgid\":1,\"issuetime\":\"2025-06-10 10:00:00\",\"salertaxno\":\"" + SELLER + "\",\"buyertaxno\":\"" + BUYER + "\","
            + "\"invoiceamount\":1000,\"totaltax\":130,\"items\":[{\"id\":9502,\"seq\":1,\"rowtype\":\"0\",\"goodscode\":\"1090511030000000000\","
            + "\"goodsname\":\"*电子元件*电阻\",\"unit\":\"个\",\"taxrate\":\"0.13\",\"num\":100,\"unitprice\":10,\"amount\":1000,\"tax\":130,"
            + "\"itemremainredamount\":1000,\"itemremainrednum\":100}]}]";
    /**
     * Fields common to most requests; redReason 02 is stored on the bill as 1.
     */
    static final String OK = "\"serialNo\":\"RED-9501\",\"invoiceType\":\"82\",\"redReason\":\"02\"";

    @TempDir
    Path dir;

    /**
     * Seeds the given invoices together with one seller, its org, enterprise, permission and one
     * enabled account 13800000001, then starts the outside services on the same directory.
     */
    void seed(String invoices) {
        Api.seed(dir, "sim_vatinvoice", invoices,
                "bdm_einvoice_account", "[{\"id\":9503,\"taxno\":\"" + SELLER + "\",\"enable\":\"1\",\"entryentity\":[{\"id\":9504,"
                + "\"account\":\"13800000001\",\"isenable\":\"1\",\"isdefault\":\"1\",\"drawer\":\"张三\"}]}]",
                "bdm_org", "[{\"id\":1,\"number\":\"ORG5\",\"epinfo\":9505}]",
                "bdm_enterprise_baseinfo", "[{\"id\":9505,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"issuechannel\":\"0\"}]",
                "bdm_invoice_permission", "[{\"id\":9506,\"epinfo\":9505,\"authstate\":\"1\",\"servergroup\":\"1\"}]");
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    /**
     * Wraps fields and lines into a request against BLUE_NO; fields must be JSON members joined by
     * commas, without braces.
     */
    static String red(String fields, String... lines) {
        return "{\"invoiceNo\":\"" + BLUE_NO + "\"," + fields + ",\"invoiceDetail\":[" + String.join(",", lines) + "]}";
    }

    /**
     * Quantity and price go in as strings and may be empty, which the discount cases use; amount
     * goes in as a raw number.
     */
    static String line(String name, String taxRate, String quantity, String price, String amount) {
        return "{\"goodsName\":\"" + name + "\",\"revenueCode\":\"1090511030000000000\",\"taxRate\":\"" + taxRate + "\",\"quantity\":\""
                + quantity + "\",\"price\":\"" + price + "\",\"amount\":" + amount + "}";
    }

    /**
     * Reads the bureau's list from the temp directory; a read failure becomes an unchecked
     * exception so callers need no throws clause.
     */
    JSONArray bureauBills() {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/taxbureau.json")), StandardCharsets.UTF_8))
                    .getJSONArray("redConfirms");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject bill() {
        // Also asserts exactly one bill exists, so repeated calls in one test must reuse the same
        // bill.
        JSONArray bills = Api.records(dir, "sim_red_confirm_bill");
        assertEquals(1, bills.size());
        return bills.getJSONObject(0);
    }

    /** The buyer confirms the bill at the tax bureau, and the seller's query brings the new status home. */
    static void confirm(String number) {
        JSONObject confirm = new JSONObject();
        confirm.put("request_path", "redconfirm/confirm");
        confirm.put("action", "confirm");
        confirm.put("number", number);
        // Posted under the buyer's tax number, the side that confirms.
        assertTrue(AllEleServiceHelper.doPost(BUYER, confirm, JSONObject.class).getSuccess());
        assertTrue(Api.call("RED.CONFIRM.BILL.QUERY", "{\"taxpayerId\":\"" + SELLER + "\",\"redInfoBillNo\":\"" + number + "\"}").isStatus());
    }

    static void assertFails(String code, String message, CustomApiResult<String> result) {
        // Checks that the call failed with exactly this code and message.
        assertFalse(result.isStatus());
        assertEquals(code, result.getErrorCode());
        assertEquals(message, result.getMessage());
    }

    @Test
    void partialRedFlushIsAppliedAtTheBureauAndIssuedOnceTheBuyerConfirms() throws IOException {
        seed(BLUE);
        // One line of -30 units at 10 gives -300, a partial flush of the 1000 blue row.
        String request = red(OK + ",\"buyerAddress\":\"北京\",\"buyerTel\":\"010-1\"", line("电阻", "0.13", "-30", "10", "-300"));
        CustomApiResult<String> waiting = Api.call(RED, request);
        JSONObject bill = bill();
        String number = bill.getString("number");
        // The first call stops at 1703 because the bureau's bill is in status 02, awaiting the
        // buyer.
        assertFails("1703", "红字确认单" + number + "状态为02，不允许开具红票", waiting);
        assertEquals("RED-9501", bill.getString("billno"));
        assertEquals("1", bill.getString("uploadstatus"));
        // Request reason 02 is stored as 1, and address and phone are joined without a separator.
        assertEquals("1", bill.getString("redreason"));
        assertEquals("北京010-1", bill.getString("buyeraddr"));
        assertEquals(-300, bill.getIntValue("invoiceamount"));
        assertEquals(9502L, bill.getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        assertEquals(-300, bureauBills().getJSONObject(0).getIntValue("redInvoiceAmount"));
        assertEquals("02", bureauBills().getJSONObject(0).getString("redReason"));

        confirm(number);
        // the refreshed bill keeps its line's link to the blue row and stores the blue's type as ours
        assertEquals(9502L, bill().getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        assertEquals("10xdp", bill().getString("originalinvoicetype"));

        // The same request again: the confirmed bill now lets the job issue.
        CustomApiResult<String> issued = Api.call(RED, request);
        assertTrue(issued.isStatus(), issued.getMessage());
        assertEquals("提交红冲成功", Api.data(issued));
        // Index 1 is the red invoice, after the seeded blue; it carries the bill number as
        // infocode and the job code as datahash.
        JSONObject invoice = Api.records(dir, "sim_vatinvoice").getJSONObject(1);
        assertEquals(number, invoice.getString("infocode"));
        assertEquals("RED-9501", invoice.getString("billno"));
        assertEquals(-300, invoice.getIntValue("invoiceamount"));
        assertEquals("1", invoice.getString("issuetype"));
        assertEquals("ALLE.INVOICE.RED", invoice.getString("datahash"));
        assertTrue(new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8)
                .contains(invoice.getString("orderno")));
        // A third call still succeeds but neither applies a new bureau bill nor saves another
        // invoice.
        assertEquals(1, bureauBills().size());
        assertTrue(Api.call(RED, request).isStatus());
        assertEquals(2, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void invoiceErrorFlushesTheWholeBlueInvoiceOnce() throws IOException {
        seed(BLUE);
        // Reason 01 flushes the whole blue: -100 units at 10 gives -1000, matching totalAmount.
        String request = red("\"serialNo\":\"RED-9511\",\"invoiceType\":\"82\",\"redReason\":\"01\",\"totalAmount\":-1000",
                line("电阻", "0.13", "-100", "10", "-1000"));
        // Only totalAmount is followed by a comma, so this turns it into -900 against the -1000
        // line; the call fails the sum check and saves no bill.
        assertFails("20031", "合计金额与明细累加金额不一致", Api.call(RED, request.replace("-1000,", "-900,")));
        assertEquals("1703", Api.call(RED, request).getErrorCode());
        JSONObject bill = bill();
        // Reason 01 is stored as 3, and the tax is the whole blue tax, -130.
        assertEquals("3", bill.getString("redreason"));
        assertEquals(-130, bill.getIntValue("totaltax"));
        assertEquals(9502L, bill.getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        assertEquals(-1000, bureauBills().getJSONObject(0).getIntValue("redInvoiceAmount"));

        confirm(bill.getString("number"));
        CustomApiResult<String> issued = Api.call(RED, request);
        assertTrue(issued.isStatus(), issued.getMessage());
        JSONObject invoice = Api.records(dir, "sim_vatinvoice").getJSONObject(1);
        assertEquals(-1000, invoice.getIntValue("invoiceamount"));
        assertEquals("RED-9511", invoice.getString("billno"));
        assertTrue(new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8)
                .contains(invoice.getString("orderno")));
        // A new serial against the now fully flushed blue is refused.
        assertFails("20037", "该蓝票已被红冲，请检查数据", Api.call(RED, request.replace("RED-9511", "RED-9512")));
    }

    @Test
    void aBlueInvoiceNotKeptHereIsDownloadedFromTheBureauFirst() {
        // No blue is seeded, so the job must fetch it from the bureau.
        seed("[]");
        String seller = OK + ",\"sellerTaxpayerId\":\"" + SELLER + "\"";
        // Without originalIssueTime the job cannot fetch the blue and refuses.
        assertFails("1002", "原蓝票开票日期不能为空", Api.call(RED, red(seller, line("电阻", "0.13", "-30", "10", "-300"))));

        CustomApiResult<String> result = Api.call(RED, red(seller + ",\"originalIssueTime\":\"2025-06-10 10:00:00\"",
                line("电阻", "0.13", "-30", "10", "-300")));
        assertEquals("1703", result.getErrorCode());
        // The fetched blue is saved with issuesource 12, and the bill line links to its row's id
        // with -30 units at 10.
        JSONObject blue = Api.records(dir, "sim_vatinvoice").getJSONObject(0);
        assertEquals(BLUE_NO, blue.getString("invoiceno"));
        assertEquals("12", blue.getString("issuesource"));
        JSONObject item = bill().getJSONArray("items").getJSONObject(0);
        assertEquals(blue.getJSONArray("items").getJSONObject(0).getLongValue("id"), item.getLongValue("originalinvoiceitemid"));
        assertEquals(-30, item.getIntValue("num"));
        assertEquals(10, item.getIntValue("unitprice"));
    }

    @Test
    void aSpecialBlueDownloadedFromTheBureauIsFlushedAsSpecial() {
        seed("[]");
        // Issues a special blue, type 27, directly at the bureau, so the red call has to fetch it.
        JSONObject issue = JSON.parseObject("{\"request_path\":\"invoice/issue\",\"orderNo\":\"S-1\",\"invoiceType\":\"27\",\"invoiceAmount\":100,"
                + "\"totalTaxAmount\":13,\"items\":[{\"goodsCode\":\"1090511030000000000\",\"goodsName\":\"*电子元件*电阻\",\"num\":\"10\","
                + "\"unitPrice\":\"10\",\"detailAmount\":\"100\",\"taxRate\":\"0.13\",\"taxAmount\":\"13\"}]}");
        JSONObject special = AllEleServiceHelper.doPost(SELLER, issue, JSONObject.class).getData();
        String request = "{\"invoiceNo\":\"" + special.getString("invoiceNo") + "\",\"serialNo\":\"RED-9521\",\"invoiceType\":\"81\",\"redReason\":\"02\","
                + "\"sellerTaxpayerId\":\"" + SELLER + "\",\"originalIssueTime\":\"" + special.getString("invoiceDate") + "\",\"invoiceDetail\":["
                + line("电阻", "0.13", "-1", "10", "-10") + "]}";
        CustomApiResult<String> result = Api.call(RED, request);
        assertTrue(result.isStatus(), result.getMessage());
        // Both the fetched blue and the bill are stored as 08xdp.
        assertEquals("08xdp", Api.records(dir, "sim_vatinvoice").getJSONObject(0).getString("invoicetype"));
        assertEquals("08xdp", bill().getString("invoicetype"));
    }

    @Test
    void withoutATaxBureauLoginTheBillIsOnlySaved() {
        seed(BLUE);
        // Account 13800000009 is not seeded, so the bill is saved with uploadstatus 0 and nothing
        // reaches the bureau, yet the call reports success.
        CustomApiResult<String> result = Api.call(RED, red(OK + ",\"account\":\"13800000009\"", line("电阻", "0.13", "-30", "10", "-300")));
        assertTrue(result.isStatus(), result.getMessage());
        assertEquals("0", bill().getString("uploadstatus"));
        assertEquals("13800000009", bill().getString("account"));
        assertTrue(bureauBills().isEmpty());
    }

    @Test
    void requiredFieldsAndAMismatchedBlueInvoiceAnswerTheirErrors() {
        seed(BLUE);
        String resistor = line("电阻", "0.13", "-30", "10", "-300");
        // Checks run in this order, each case supplying just enough to pass the earlier ones:
        // serial, invoice number, type, reason, lines, blue type, seller, sum.
        assertFails("20004", "订单号为空", Api.call(RED, "{\"invoiceNo\":\"" + BLUE_NO + "\"}"));
        assertFails("1021", "发票代码或发票号码为空", Api.call(RED, "{\"serialNo\":\"RED-9501\"}"));
        assertFails("20011", "发票种类不正确", Api.call(RED, "{\"serialNo\":\"RED-9501\",\"invoiceNo\":\"" + BLUE_NO + "\"}"));
        assertFails("1002", "红冲原因填写错误", Api.call(RED, red("\"serialNo\":\"RED-9501\",\"invoiceType\":\"82\"", resistor)));
        assertFails("1015", "明细行为空", Api.call(RED, red(OK)));
        // Type 81 against the ordinary blue 10xdp is refused.
        assertFails("20030", "原蓝票是普票，无法红冲数电专票",
                Api.call(RED, red("\"serialNo\":\"RED-9501\",\"invoiceType\":\"81\",\"redReason\":\"02\"", resistor)));
        assertFails("20028", "红冲销方税号与蓝票销方税号不一致", Api.call(RED, red(OK + ",\"sellerTaxpayerId\":\"" + BUYER + "\"", resistor)));
        // Reason 01 with only the -300 line fails the sum check.
        assertFails("20031", "合计金额与明细累加金额不一致",
                Api.call(RED, red("\"serialNo\":\"RED-9501\",\"invoiceType\":\"82\",\"redReason\":\"01\"", resistor)));
        // No refused call saved a bill or reached the bureau.
        assertTrue(Api.records(dir, "sim_red_confirm_bill").isEmpty());
        assertTrue(bureauBills().isEmpty());
    }

    @Test
    void redLinesAreMatchedToTheBlueRowsByTheirRules() {
        seed(BLUE);
        // Empty quantity and price make a discount-style line of -100.
        String discount = line("电阻", "0.13", "", "", "-100");
        // originaldetailRowNo names the blue row by number: row 1 exists but holds another goods
        // name, and row 2 does not exist.
        String byRow = "{\"originaldetailRowNo\":\"1\",\"goodsName\":\"电容\",\"taxRate\":\"0.13\",\"amount\":-100}";
        assertFails("20045", "第1行明细，与原蓝票明细商品名称不一致", Api.call(RED, red(OK, byRow)));
        assertFails("20023", "第1行明细，未找到可匹配的蓝票明细", Api.call(RED, red(OK, byRow.replace("\"1\"", "\"2\""))));
        // Under reason 02 a line without a price matches no blue row.
        assertFails("20023", "第1行明细，未找到可匹配的蓝票明细", Api.call(RED, red(OK, discount)));

        // a sales discount (04) is matched without a price; two lines on the one blue row become one
        Api.call(RED, red("\"serialNo\":\"RED-9501\",\"invoiceType\":\"82\",\"redReason\":\"04\"", discount, discount.replace("-100", "-50")));
        // Both lines reach row 9502 and merge: -100 and -50 give -150, the tax is -150 × 0.13 =
        // -19.5, and num stays 0 because no quantity was given.
        JSONArray items = bill().getJSONArray("items");
        assertEquals(1, items.size());
        assertEquals(-150, items.getJSONObject(0).getIntValue("amount"));
        assertEquals(-19.5, items.getJSONObject(0).getDoubleValue("tax"));
        assertEquals(0, items.getJSONObject(0).getIntValue("num"));
        assertEquals(-150, bureauBills().getJSONObject(0).getIntValue("redInvoiceAmount"));
    }
}
