/*
 * Drives the bill web API jobs through Api.call on a store kept under a fresh per-test directory,
 * then checks what they stored by reading the records of sim_original_bill, sim_vatinvoice,
 * sim_invoice_preview_data and sim_isomerism_bill_data, and the queue file. seed() runs before
 * each test and links org 1 (number 1001) to the enterprise whose tax number is SELLER. bill()
 * builds a one-line request, and only() picks a stored record by its bill number. Some tests seed
 * records again partway through to change a bill's state. Tests that hold a DLock, change the
 * cached sim_config or start Replacements undo that at the end, in a finally block where there is
 * one.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** BILL.PUSH, BILL.PUSH.NEW, BILL.PREVIEW and BILL.CREATE on a seeded store. */
class BillPushJobsTest {

    /**
     * The tax number of enterprise 1001 in seed(), so pushes naming it resolve to org 1; tests
     * replace it with "" or an unknown number to reach the missing-seller errors.
     */
    static final String SELLER = "91440300MA5G000001";
    /**
     * A fragment of JSON members with no surrounding braces, which bill() splices between the
     * seller and the invoice type.
     */
    static final String BUYER = "\"buyerName\":\"示例采购有限公司\",\"buyerTaxpayerId\":\"91110108MA01000002\"";
    /**
     * Ends with a comma because bill() splices it in just before quantity; passing "" instead
     * leaves the line with no tax code or rate, which the completion test relies on.
     */
    static final String CODED = "\"revenueCode\":\"1090511030000000000\",\"taxRate\":\"0.13\",";
    /** The goods G001 of org 1 at 13%. */
    static final String[] GOODS = {"bdm_goods_info", "[{\"id\":1021,\"org\":1,\"number\":\"G001\",\"name\":\"电阻\",\"taxcode\":1022,\"taxrate\":\"0.13\",\"enable\":\"1\"}]",
        "bdm_taxrate_code", "[{\"id\":1022,\"number\":\"1090511030000000000\",\"mergecode\":\"1090511030000000000\",\"enable\":\"1\"}]"};

    /**
     * JUnit gives each test a new directory, so a test sees only seed() and its own data;
     * Api.records and the queue file are read from under it.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Preview requests pass orgCode 1001, and BILL.CREATE's center records use org 1, which
        // both resolve through these two records.
        Api.seed(dir, "bdm_org", "[{\"id\":1,\"number\":\"1001\",\"epinfo\":1001}]",
                "bdm_enterprise_baseinfo", "[{\"id\":1001,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"org\":1}]");
    }

    /** An all-electronic bill of one line of 10 at 11.3 tax included. */
    static String bill(String billNo, String head, String line) {
        // head must be empty or end with a comma, and line must end with a comma. The line is 10 ×
        // 11.3 = 113 with tax included, so at 13% it splits into 100 net and 13 tax, which the
        // push test checks as invoiceamount and surplustax.
        return "{\"billNo\":\"" + billNo + "\",\"sellerTaxpayerId\":\"" + SELLER + "\"," + BUYER + ",\"invoiceType\":\"10xdp\","
                + "\"includeTaxFlag\":1," + head + "\"billDetail\":[{\"goodsName\":\"电阻\"," + line
                + "\"quantity\":\"10\",\"price\":\"11.3\",\"amount\":113,\"lineProperty\":2}]}";
    }

    /**
     * Scans in order and returns the first record whose stored key billno matches. If none
     * matches, it throws AssertionError so the test fails naming the bill, instead of failing
     * later on a null.
     */
    static JSONObject only(JSONArray records, String billNo) {
        for (int i = 0; i < records.size(); i++) {
            if (billNo.equals(records.getJSONObject(i).getString("billno"))) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError(billNo + " not saved");
    }

    @Test
    void pushSavesTheBillWithTaxSplitOff() {
        // The head adds issueBizType B1, which must come back as the stored issuebiztype.
        CustomApiResult<String> result = Api.call("BILL.PUSH", "[" + bill("BP-1001", "\"issueBizType\":\"B1\",", CODED) + "]");
        assertTrue(result.isStatus());
        assertEquals("01", JSON.parseObject(Api.data(result)).getJSONArray("billStatusInfo").getJSONObject(0).getString("billStatus"));
        JSONObject saved = only(Api.records(dir, "sim_original_bill"), "BP-1001");
        assertEquals(1L, saved.getLongValue("orgid"));
        assertEquals("示例销售有限公司", saved.getString("salername"));
        // compareTo rather than equals, so a stored 100.00 still matches 100 whatever the scale.
        assertEquals(0, saved.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("100")));
        assertEquals(0, saved.getBigDecimal("surplustax").compareTo(new java.math.BigDecimal("13")));
        assertEquals("01", saved.getString("comprehensivestatus"));
        assertEquals(Api.BASE64_SYSTEM, saved.getString("systemsource"));
        assertEquals("B1", saved.getString("issuebiztype"));
        assertEquals("0", saved.getString("arpushstatus"));
    }

    @Test
    void pushNewConvertsTheNewerFormat() {
        // The newer format uses sellerTaxNo, buyerTaxNo, billLineDetail, goodsDiscript and
        // lineAmount. invoiceType 82 must be stored as 10xdp, and buyerAddress and buyerTelephone
        // must be joined as "北京, 010-1".
        String request = "[{\"billNo\":\"BPN-1001\",\"sellerTaxNo\":\"" + SELLER + "\","
                + "\"buyerName\":\"示例采购有限公司\",\"buyerTaxNo\":\"91110108MA01000002\",\"buyerAddress\":\"北京\",\"buyerTelephone\":\"010-1\","
                + "\"invoiceType\":\"82\",\"includeTaxFlag\":1,\"billLineDetail\":[{\"goodsDiscript\":\"电阻\",\"taxCode\":\"1090511030000000000\","
                + "\"taxRate\":\"0.13\",\"quantity\":\"10\",\"price\":\"11.3\",\"lineAmount\":113,\"lineProperty\":2}]}]";
        assertFalse(Api.call("BILL.PUSH.NEW", request.replace("113", "120")).isStatus());
        CustomApiResult<String> result = Api.call("BILL.PUSH.NEW", request);
        assertTrue(result.isStatus(), result.getMessage());
        // the stored bill does not turn a refused push of it into a success
        assertFalse(Api.call("BILL.PUSH.NEW", request.replace("91110108MA01000002", SELLER)).isStatus());
        JSONObject saved = only(Api.records(dir, "sim_original_bill"), "BPN-1001");
        assertEquals("10xdp", saved.getString("invoicetype"));
        assertEquals("北京, 010-1", saved.getString("buyeraddr"));
        JSONObject line = saved.getJSONArray("sim_original_bill_item").getJSONObject(0);
        assertEquals("电阻", line.getString("goodsname"));
        assertEquals("1090511030000000000", line.getString("goodscode"));
        // 113 tax included at 13% leaves 13 tax on the stored line.
        assertEquals(0, line.getBigDecimal("tax").compareTo(new java.math.BigDecimal("13")));
    }

    @Test
    void previewSavesTheInvoiceTheBillWouldGive() {
        // Pushed without autoInvoice so the bill stays unissued; previewRefusesAnIssuedBill shows
        // that preview refuses a bill once it has been auto-issued.
        Api.call("BILL.PUSH", "[" + bill("BP-1002", "", CODED) + "]");
        // saveDate 7 is accepted, while 91 is refused in emptyRequiredFieldsAnswerTheirErrors.
        CustomApiResult<String> result = Api.call("BILL.PREVIEW", "{\"billNo\":[\"BP-1002\"],\"orgCode\":\"1001\",\"saveDate\":\"7\"}");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject answer = JSON.parseObject(Api.data(result));
        JSONObject preview = Api.records(dir, "sim_invoice_preview_data").getJSONObject(0);
        // The answer's link ends in key= followed by the id of the stored preview record, and its
        // password equals the stored one.
        assertTrue(answer.getString("previewUrl").endsWith("key=" + preview.getString("id")));
        assertEquals(answer.getString("password"), preview.getString("password"));
        assertEquals(0, preview.getBigDecimal("totalamount").compareTo(new java.math.BigDecimal("113")));
        // The rate pushed as 0.13 appears as "13%" in the stored preview JSON; the JSON is the
        // failure message so a mismatch shows it.
        assertTrue(preview.getString("jsonstring_tag").contains("\"taxrate\":\"13%\""), preview.getString("jsonstring_tag"));
    }

    @Test
    void previewSplitsADiscountWithTheRowItFollows() {
        String lines = "\"quantity\":\"10\",\"price\":\"113\",\"amount\":1130,\"lineProperty\":2},{\"goodsName\":\"电阻\"," + CODED + "\"amount\":-113,\"lineProperty\":1}]}";
        // ".*" runs to the end because the JSON has no line breaks; quoteReplacement keeps the
        // replacement text literal.
        Api.call("BILL.PUSH", "[" + bill("BP-1016", "", CODED).replaceFirst("\"quantity\".*", java.util.regex.Matcher.quoteReplacement(lines)) + "]");
        JSONArray bills = Api.records(dir, "sim_original_bill");
        // Gives the stored bill split rule S300, then seeds it back together with that rule, whose
        // limit is 300.
        bills.getJSONObject(0).put("splitrule", "S300");
        Api.seed(dir, "sim_original_bill", bills.toJSONString(), "bdm_inv_split_rule_strate", "[{\"id\":1070,\"number\":\"S300\",\"limitamount\":300}]");
        CustomApiResult<String> result = Api.call("BILL.PREVIEW", "{\"billNo\":[\"BP-1016\"],\"orgCode\":\"1001\"}");
        assertTrue(result.isStatus(), result.getMessage());
        // 1000 at a limit of 300 gives 300, 300, 300 and 100, each with its tenth of the discount
        JSONArray invoices = JSON.parseArray(Api.records(dir, "sim_invoice_preview_data").getJSONObject(0).getString("jsonstring_tag"));
        assertEquals(4, invoices.size());
        // 1130 tax included is 1000 net and the discount -113 is -100 net. The first part is 300 -
        // 30 = 270 and the last is 100 - 10 = 90.
        assertEquals(0, invoices.getJSONObject(0).getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("270")));
        assertEquals(0, invoices.getJSONObject(3).getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("90")));
    }

    @Test
    void createPushesTheBillCenterRecordAndQueuesItsInvoice() throws Exception {
        // Goods G001 supplies the tax code and the 13% rate that the center record leaves out.
        Api.seed(dir, GOODS);
        // The center record for BC-1001 has one invoicable line of product G001 with total_amount
        // 113, and carries no seller, rate or tax.
        Api.seed(dir, "sim_isomerism_bill_data", "[{\"id\":1010,\"billno\":\"BC-1001\",\"system_code\":\"ERP01\",\"invoice_status\":\"0\",\"org\":1,"
                + "\"sim_isomerism_item_data\":[{\"id\":1011,\"seq\":1,\"product_code\":\"G001\",\"invoicable_switch\":\"1\",\"total_amount\":113}]}]");
        // invoiceType 02 must be stored on the center record as 10xdp, and the mail as buyeremail.
        // A request with neither mail nor phone is refused, as the error test shows.
        CustomApiResult<String> result = Api.call("BILL.CREATE",
                "{\"billNos\":[\"BC-1001\"],\"sysSource\":\"ERP01\",\"invoiceType\":\"02\",\"buyerRecipientMail\":\"b@example.com\"}");
        assertTrue(result.isStatus(), result.getMessage());
        assertEquals("提交成功", Api.data(result));
        JSONObject center = Api.records(dir, "sim_isomerism_bill_data").getJSONObject(0);
        assertEquals("10xdp", center.getString("invoicetype"));
        assertEquals("b@example.com", center.getString("buyeremail"));
        // The original bill generated from the center record is stored with validstate 1.
        assertEquals("1", only(Api.records(dir, "sim_original_bill"), "BC-1001").getString("validstate"));
        JSONObject invoice = only(Api.records(dir, "sim_vatinvoice"), "BC-1001");
        assertEquals("3", invoice.getString("issuestatus"));
        // the push left the seller, the rate, the amount and the tax out: the issue fills them from org 1 and the goods G001
        assertEquals(SELLER, invoice.getString("salertaxno"));
        assertEquals("示例销售有限公司", invoice.getString("salername"));
        JSONObject line = invoice.getJSONArray("items").getJSONObject(0);
        assertEquals("0.13", line.getString("taxrate"));
        assertEquals("1090511030000000000", line.getString("goodscode"));
        assertEquals(0, line.getBigDecimal("amount").compareTo(new java.math.BigDecimal("100")));
        assertEquals(0, invoice.getBigDecimal("totaltax").compareTo(new java.math.BigDecimal("13")));
        assertEquals(0, invoice.getBigDecimal("totalamount").compareTo(new java.math.BigDecimal("113")));
        // The queued invoice's orderno must appear in the queue's JSON-lines file.
        String queue = new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8);
        assertTrue(queue.contains(invoice.getString("orderno")));
    }

    @Test
    void createAgainRequeuesTheUnissuedInvoiceUntilTheBillIsIssued() throws Exception {
        Api.seed(dir, GOODS);
        Api.seed(dir, "sim_isomerism_bill_data", "[{\"id\":1012,\"billno\":\"BC-1002\",\"system_code\":\"ERP01\",\"invoice_status\":\"0\",\"org\":1,"
                + "\"sim_isomerism_item_data\":[{\"id\":1013,\"seq\":1,\"product_code\":\"G001\",\"invoicable_switch\":\"1\"}]}]");
        String request = "{\"billNos\":[\"BC-1002\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13900000001\"}";
        assertTrue(Api.call("BILL.CREATE", request).isStatus());
        // The second identical create must succeed without a second invoice (size 1) while adding
        // a second queue line (2 lines).
        assertTrue(Api.call("BILL.CREATE", request).isStatus());
        assertEquals(1, Api.records(dir, "sim_vatinvoice").size());
        assertEquals(2, Files.readAllLines(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")).size());
        JSONArray bills = Api.records(dir, "sim_original_bill");
        // Setting validstate 2 on the stored bill makes the next create refuse with the "already
        // invoiced, do not resubmit" message.
        bills.getJSONObject(0).put("validstate", "2");
        Api.seed(dir, "sim_original_bill", bills.toJSONString());
        assertEquals("当前账单数据关联的开票申请单已经完成开票，请勿重新提交开票！", Api.call("BILL.CREATE", request).getMessage());
        // An unknown bill number finds no center data and gets its own message.
        assertEquals("未匹配到相关的账单中心数据！", Api.call("BILL.CREATE", request.replace("BC-1002", "BC-9")).getMessage());
    }

    @Test
    void createReportsAFailedApprovalStartAndAFailedPartPush() {
        Api.seed(dir, GOODS);
        // Turns the approval workflow switch on and names a workflow class; the create must then
        // answer "提交审批失败".
        Api.seed(dir, "bdm_imc_config", "[{\"id\":1014,\"configtype\":\"sim_config\",\"configkey\":\"approval_work_flow_switch\",\"configvalue\":\"Y\"},"
                + "{\"id\":1015,\"configtype\":\"sim_config\",\"configkey\":\"approval_work_flow_class\",\"configvalue\":\"kd.imc.sim.billcenter.sys.ExternalApprovalService\"}]");
        Api.seed(dir, "sim_isomerism_bill_data", "[{\"id\":1016,\"billno\":\"BC-1003\",\"system_code\":\"ERP01\",\"invoice_status\":\"0\",\"org\":1,"
                + "\"sim_isomerism_item_data\":[{\"id\":1017,\"seq\":1,\"product_code\":\"G001\",\"invoicable_switch\":\"1\",\"total_amount\":113}]}]");
        String request = "{\"billNos\":[\"BC-1003\"],\"invoiceType\":\"02\",\"buyerRecipientPhone\":\"13900000001\"}";
        // Clears the cached sim_config before and after, so the seeded switch is read here and
        // does not carry over to later tests.
        ImcConfigUtil.removeCache("sim_config");
        try {
            CustomApiResult<String> result = Api.call("BILL.CREATE", request);
            assertFalse(result.isStatus());
            assertTrue(result.getMessage().contains("提交审批失败"), result.getMessage());
            // The failed approval start still leaves a stored original bill, whose validstate is
            // no longer 0.
            assertFalse("0".equals(only(Api.records(dir, "sim_original_bill"), "BC-1003").getString("validstate")));
            // the bill, pushed once, is now partly invoiced: its open line is pushed again, and the same failure answers
            JSONArray centers = Api.records(dir, "sim_isomerism_bill_data");
            centers.getJSONObject(0).fluentPut("invoice_status", "2").fluentPut("pushstatus", "0")
                    .getJSONArray("sim_isomerism_item_data").getJSONObject(0).put("rowpushstatus", "-1");
            Api.seed(dir, "sim_isomerism_bill_data", centers.toJSONString());
            assertFalse(Api.call("BILL.CREATE", request).isStatus());
        } finally {
            ImcConfigUtil.removeCache("sim_config");
        }
    }

    @Test
    void emptyRequiredFieldsAnswerTheirErrors() {
        // Each call breaks one required field. The blank bill number is reported by its 1-based
        // position in the array, and the final check shows that no refused push stored a bill.
        assertEquals("单据数据未传入", Api.call("BILL.PUSH", "[]").getMessage());
        assertEquals("第1张单据的单据编号为空", Api.call("BILL.PUSH", "[" + bill("", "", CODED) + "]").getMessage());
        assertEquals("单据编号[BP-1003]销方税号和组织编码不能同时为空",
                Api.call("BILL.PUSH", "[" + bill("BP-1003", "", CODED).replace(SELLER, "") + "]").getMessage());
        assertEquals("传入明细为空或明细格式不是billDetail",
                Api.call("BILL.PUSH", "[{\"billNo\":\"BP-1003\",\"sellerTaxpayerId\":\"" + SELLER + "\"," + BUYER + "}]").getMessage());
        // A seller tax number with no enterprise record gives "没有销方信息".
        assertEquals("没有销方信息", Api.call("BILL.PUSH", "[" + bill("BP-1003", "", CODED).replace(SELLER, "91440300MA5G999999") + "]").getMessage());
        assertEquals("单据编号[BPN-1]发票种类有误", Api.call("BILL.PUSH.NEW", "[{\"billNo\":\"BPN-1\"}]").getMessage());
        assertEquals("组织编码不能为空", Api.call("BILL.PREVIEW", "{\"billNo\":[\"BP-1003\"]}").getMessage());
        assertEquals("预览链接保存时间超出限制", Api.call("BILL.PREVIEW", "{\"billNo\":[\"X\"],\"orgCode\":\"1001\",\"saveDate\":\"91\"}").getMessage());
        assertEquals("数据传入为空", Api.call("BILL.CREATE", "{\"billNos\":[]}").getMessage());
        assertEquals("邮箱和短信必须填写其中一项!", Api.call("BILL.CREATE", "{\"billNos\":[\"BC-1\"]}").getMessage());
        assertTrue(Api.records(dir, "sim_original_bill").isEmpty());
    }

    @Test
    void goodsCompletionAndTypeRuleFillWhatThePushLeftOut() {
        // The type rule gives org 1 invoice type 08xdp, and the billpush_completion parameter set
        // to 1 for org 1 lets the push fill the line from goods G001.
        Api.seed(dir, "bdm_invoicetype_manage", "[{\"id\":1023,\"org\":1,\"enable\":\"1\",\"sourcetype\":\"0\",\"invoicetype\":\"08xdp\",\"priority\":1}]",
                "bdm_sys_parameter", "[{\"id\":1020,\"org\":1,\"app\":\"sim\",\"paramkey\":\"billpush_completion\",\"paramvalue\":\"1\"}]");
        Api.seed(dir, GOODS);
        // Empty line text drops revenueCode and taxRate, and the replace drops invoiceType, so all
        // three must come from the rule and the goods.
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1004", "", "").replace("\"invoiceType\":\"10xdp\",", "") + "]").isStatus());
        JSONObject saved = only(Api.records(dir, "sim_original_bill"), "BP-1004");
        assertEquals("08xdp", saved.getString("invoicetype"));
        JSONObject line = saved.getJSONArray("sim_original_bill_item").getJSONObject(0);
        assertEquals("1090511030000000000", line.getString("goodscode"));
        assertEquals("0.13", line.getString("taxrate"));
    }

    @Test
    void autoIssueMergesTheBillsIntoOneQueuedInvoice() {
        // autoInvoice 1 with autoMerge 2 merges the two bills of 113 into one invoice of two items
        // totalling 226; autoMerge 2 without autoInvoice is refused.
        String head = "\"autoInvoice\":1,\"autoMerge\":2,";
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1005", head, CODED) + "," + bill("BP-1006", head, CODED) + "]").isStatus());
        JSONArray invoices = Api.records(dir, "sim_vatinvoice");
        assertEquals(1, invoices.size());
        assertEquals(2, invoices.getJSONObject(0).getJSONArray("items").size());
        // The merged invoice has issuetype 0, while the red invoice later has 1.
        assertEquals("0", invoices.getJSONObject(0).getString("issuetype"));
        assertEquals(0, invoices.getJSONObject(0).getBigDecimal("totalamount").compareTo(new java.math.BigDecimal("226")));
        assertEquals("1", only(Api.records(dir, "sim_original_bill"), "BP-1006").getString("validstate"));
        CustomApiResult<String> noIssue = Api.call("BILL.PUSH", "[" + bill("BP-1007", "\"autoMerge\":2,", CODED) + "]");
        assertFalse(noIssue.isStatus());
        assertEquals("单据编号[BP-1007]的自动合并标志为合并时，自动开票标记需标记为自动开票状态", noIssue.getMessage());
    }

    @Test
    void negativeBillTakesTheBlueInvoiceTypeAndDate() {
        // The seeded blue invoice has a remainredamount of 100 and a canredtaxamount of 13, which
        // cover the red bill's 100 net and 13 tax.
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":1030,\"invoiceno\":\"25440300000000000001\",\"invoicetype\":\"10xdp\",\"issuetime\":\"2025-06-10 10:00:00\",\"remainredamount\":100,\"canredtaxamount\":13}]");
        // Quantity becomes -10 and amount -113 while the price stays 11.3; "113" occurs nowhere
        // else in the bill.
        String negative = bill("BP-1008", "\"blueinvoiceNo\":\"25440300000000000001\",\"autoInvoice\":1,", CODED)
                .replace("\"10\"", "\"-10\"").replace("113", "-113");
        CustomApiResult<String> result = Api.call("BILL.PUSH", "[" + negative + "]");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject saved = only(Api.records(dir, "sim_original_bill"), "BP-1008");
        assertEquals("-1", saved.getString("billproperties"));
        assertEquals("10xdp", saved.getString("blueinvoicetype"));
        assertEquals("2025-06-10 10:00:00", saved.getString("originalissuetime"));
        assertEquals("0", saved.getString("salerorbuyer"));
        // the bill's invoice is a red one of its blue invoice
        JSONObject red = Api.records(dir, "sim_vatinvoice").getJSONObject(1);
        // Joins both fields so that one assertion checks the issue type and the original invoice
        // number together.
        assertEquals("1|25440300000000000001", red.getString("issuetype") + "|" + red.getString("originalinvoiceno"));
    }

    @Test
    void negativeNewFormatBillKeepsTheBlueElectronicInvoiceNumber() {
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":1031,\"invoiceno\":\"25440300000000000002\",\"invoicetype\":\"10xdp\",\"issuetime\":\"2025-06-10 10:00:00\",\"remainredamount\":100,\"canredtaxamount\":13}]");
        String request = "[{\"billNo\":\"BPN-1002\",\"sellerTaxNo\":\"" + SELLER + "\",\"buyerName\":\"示例采购有限公司\",\"buyerTaxNo\":\"91110108MA01000002\","
                + "\"invoiceType\":\"82\",\"includeTaxFlag\":1,\"originInvoiceInfo\":{\"originalEtaxInvoiceNo\":\"25440300000000000002\",\"originalInvoiceType\":\"82\"},"
                + "\"billLineDetail\":[{\"goodsDiscript\":\"电阻\",\"taxCode\":\"1090511030000000000\",\"taxRate\":\"0.13\",\"quantity\":\"-10\",\"price\":\"11.3\",\"lineAmount\":-113,\"lineProperty\":2}]}]";
        // originInvoiceInfo.originalEtaxInvoiceNo must be kept as blueinvoiceno, with the issue
        // time copied from the seeded invoice.
        CustomApiResult<String> result = Api.call("BILL.PUSH.NEW", request);
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject saved = only(Api.records(dir, "sim_original_bill"), "BPN-1002");
        assertEquals("25440300000000000002", saved.getString("blueinvoiceno"));
        assertEquals("2025-06-10 10:00:00", saved.getString("originalissuetime"));
    }

    @Test
    void scanSourcedBillAnswersTheImacLinkInsteadOfIssuing() {
        // A scan setting for the seller and 10xdp, for a bill with billSource 5.
        Api.seed(dir, "bdm_scaninvoice_setting", "[{\"id\":1050,\"number\":\"QK1000\",\"systemcode\":\"KINGDEECLOUD\","
                + "\"invoicetype\":\"10xdp\",\"eqinfotaxno\":\"" + SELLER + "\"}]");
        Api.startOutside(dir);
        try {
            // Even with autoInvoice 1, a bill with source 5 answers a link containing /imac/scan/
            // and stores no invoice.
            CustomApiResult<String> result = Api.call("BILL.PUSH", "[" + bill("BP-1010", "\"billSource\":\"5\",\"autoInvoice\":1,", CODED) + "]");
            assertTrue(Api.data(result).contains("/imac/scan/"), Api.data(result));
            assertEquals("5", only(Api.records(dir, "sim_original_bill"), "BP-1010").getString("billsource"));
            assertTrue(Api.records(dir, "sim_vatinvoice").isEmpty());
        } finally {
            Replacements.stop();
        }
    }

    @Test
    void repushIssuesAPendingBillAndSkipsAnIssuedOne() {
        Api.call("BILL.PUSH", "[" + bill("BP-1011", "", CODED) + "]");
        // Pushing the same bill number again with autoInvoice keeps one stored bill and issues it.
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1011", "\"autoInvoice\":1,", CODED) + "]").isStatus());
        assertEquals(1, Api.records(dir, "sim_original_bill").size());
        assertEquals("BP-1011", Api.records(dir, "sim_vatinvoice").getJSONObject(0).getString("billno"));
        // A bill already at validstate 2 is pushed again: the call succeeds, but the stored record
        // gains no buyername and no invoice is added.
        Api.seed(dir, "sim_original_bill", "[{\"id\":1060,\"billno\":\"BP-1012\",\"orgid\":1,\"validstate\":\"2\"}]");
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1012", "\"autoInvoice\":1,", CODED) + "]").isStatus());
        assertFalse(only(Api.records(dir, "sim_original_bill"), "BP-1012").containsKey("buyername"));
        assertEquals(1, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void refusedBillIsPushedAgainAtOnceUnlessItsPushStillRuns() {
        // 120 against 10 × 11.3 is refused, and the correct bill under the same number is accepted
        // right after.
        String wrong = bill("BP-1013", "", CODED).replace("\"amount\":113", "\"amount\":120");
        assertFalse(Api.call("BILL.PUSH", "[" + wrong + "]").isStatus());
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1013", "", CODED) + "]").isStatus());
        // One refused bill in the array fails the whole call, including the bill beside it.
        assertFalse(Api.call("BILL.PUSH", "[" + wrong.replace("BP-1013", "BP-1014") + "," + bill("BP-1013", "", CODED) + "]").isStatus());
        assertFalse(Api.call("BILL.PUSH", "[" + wrong.replace("BP-1013", "BP-1014") + "," + bill("BP-1015", "", CODED) + "]").isStatus());
        // The lock key is BILL_PUSH_ followed by the seller and the bill number. While the key for
        // BP-1014 is held, a lone push of BP-1015 is answered as "BP-1015 is being pushed".
        DLock running = DLock.create("BILL_PUSH_" + SELLER + "BP-1014");
        running.tryLock();
        assertEquals("单据编号BP-1015正在推送中，请勿重复推送", Api.call("BILL.PUSH", "[" + bill("BP-1015", "", CODED) + "]").getMessage());
        running.unlock();
        assertTrue(Api.call("BILL.PUSH", "[" + bill("BP-1015", "", CODED) + "]").isStatus());
        // Only BP-1013 and BP-1015 are stored; BP-1014 was never accepted.
        assertEquals(2, Api.records(dir, "sim_original_bill").size());
    }

    @Test
    void previewRefusesAnIssuedBill() {
        // autoInvoice issues the bill, so the preview must refuse it as applied for or issued.
        Api.call("BILL.PUSH", "[" + bill("BP-1009", "\"autoInvoice\":1,", CODED) + "]");
        assertEquals("单据编号:[BP-1009]已申请或已开票",
                Api.call("BILL.PREVIEW", "{\"billNo\":[\"BP-1009\"],\"orgCode\":\"1001\"}").getMessage());
        // An unknown bill number gets the "filled in wrong" message naming it.
        assertEquals("单据编号:[NOPE]填写有误", Api.call("BILL.PREVIEW", "{\"billNo\":[\"NOPE\"],\"orgCode\":\"1001\"}").getMessage());
    }
}
