/*
 * Drives the bill-center screens through FormRunner's form mode. Each test seeds JSON records into
 * a temporary data folder with Api.seed, replays scripted events (parameters, field values, new
 * rows, toolbar items, operations, F7 picks, clicks), then checks both the printed trace and the
 * records left in the folder. frontSystem writes business.json before every test. That file lists
 * the bills three front systems offer for pulling and an empty records list, and every message a
 * screen sends to a front system is collected in that list. form captures the printed trace and
 * fails on any printed java.* exception, and frontSystemRecords reads the collected messages back.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.testutil.Api;
import launcher.FormRunner;

/** The bill-center screens, driven as the launcher's form mode drives them. */
class BillCenterJobsTest {

    /**
     * The baseline positive bill of 226 with nothing invoiced: invoice and push status 0, and
     * invoicable and remaining amount both 226.
     */
    private static final String BILL = "{\"id\":7001,\"billno\":\"BC-7001\",\"system_code\":\"ERP01\",\"org\":1,\"invoice_status\":\"0\","
            + "\"pushstatus\":\"0\",\"total_amount\":226,\"invoicable_amount\":226,\"invoice_amount\":0,\"remain_amount\":226}";
    /**
     * The selected-bill parameter the fill-in form receives for BILL; its total of 226 is the
     * limit the fill-in amounts are checked against.
     */
    private static final String FILL_IN_PARAMS = "param:dynamicObjects=[{\"system_code\":\"ERP01\",\"billno\":\"BC-7001\",\"total_amount\":226,"
            + "\"invoicable_amount\":226,\"pushamount\":0,\"invoice_amount\":0,\"remain_amount\":226}]";
    /**
     * Front-system settings: ERP01 allows QR codes and its name appears on the scan label, 7021
     * has print_qr_code 0, and the numbers of 7023, 7024 and 7026 select the get-bill-data
     * pop-up's variants.
     */
    private static final String SYSTEMS = "[{\"id\":7020,\"number\":\"ERP01\",\"name\":\"示例ERP\",\"print_qr_code\":\"1\"},"
            + "{\"id\":7021,\"number\":\"JieShun\",\"print_qr_code\":\"0\"},{\"id\":7023,\"number\":\"HERO_MSH1\"},{\"id\":7026,\"number\":\"DAO_KONG_GZ\"},"
            + "{\"id\":7024,\"number\":\"9999\"}]";

    /**
     * A fresh folder for each test, so seeded records and business.json never carry over between
     * tests.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void frontSystem() throws Exception {
        // Records starts empty, so the indexes read through frontSystemRecords count only the
        // messages sent during the current test.
        Files.createDirectories(dir.resolve("replacement"));
        Files.write(dir.resolve("replacement/business.json"), ("{\"systems\":{\"ERP01\":{\"bills\":[{\"billNo\":\"SO-0001\","
                + "\"buyerName\":\"示例采购有限公司\",\"includeTaxAmount\":1130}]},\"9999\":{\"bills\":[{\"billNo\":\"E-1\"},{\"billNo\":\"E-2\"},"
                + "{\"billNo\":\"E-3\"}]},\"DaoKong\":{\"bills\":[{\"billNo\":\"1000011\"},{\"billNo\":\"1000012\"}]}},\"records\":[]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fills one invoice of 200 plus 26 tax against the 226 bill and confirms. The bill ends up
     * filled in with 226 invoiced and the invoice row attached, two logs are written (operate
     * types 4 and then 3), and an INVOICE.STATUS message goes to the front system.
     */
    @Test
    void fillInConfirmWritesInvoicesOntoTheBillAndTellsTheFrontSystem() throws Exception {
        Api.seed(dir, "sim_isomerism_bill_data", "[" + BILL + "]");
        String out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "param:fillInOpType=1",
                "param:fillInBillType=Positive", "param:orgId=1", FILL_IN_PARAMS, "newrow:invoice_entryentity",
                "set:invoicetype[0]=004", "set:invoicecode[0]=3100231130", "set:invoiceno[0]=70000001", "set:issuetime[0]=2025-08-01",
                "set:invoiceamount[0]=200", "set:totaltax[0]=26", "set:fill_in_amount[0]=226", "item:cofirmaddrelateinvs@toolbarap1");
        assertTrue(out.contains("label billtips text: 本次勾选的账单总金额合计是:226.00元"), out);
        assertTrue(out.contains("value totalamount[0] = 226"), out);
        // The confirm key is returned to the parent and the form closes only after a confirm that
        // passes every check.
        assertTrue(out.contains("return data to parent: \"cofirmaddrelateinvs\"\n  close"), out);
        JSONObject bill = Api.records(dir, "sim_isomerism_bill_data").getJSONObject(0);
        assertEquals("1", bill.getString("fill_in_status"));
        // compareTo rather than equals, because a stored 226 can come back with another scale,
        // such as 226.00.
        assertEquals(0, bill.getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal(226)));
        assertEquals("70000001", bill.getJSONArray("invoice").getJSONObject(0).getString("invoiceno"));
        JSONArray logs = Api.records(dir, "sim_bill_log");
        assertEquals("4", logs.getJSONObject(0).getString("operate_type"));
        assertEquals("3", logs.getJSONObject(1).getString("operate_type"));
        assertEquals("INVOICE.STATUS", frontSystemRecords().getJSONObject(0).getString("msgType"));
    }

    /**
     * From the bill list, fill-in opens sim_fill_in_invoice with the bill's org and the Positive
     * type, and the close callback shows the success note. Pulling opens sim_get_bill_data, and
     * scan loading opens it with opType scanQrcode. custom_issue opens the process form with the
     * selected pk, and creategiftreceipt passes billcenterId 7001.
     */
    @Test
    void billListOpensTheFillInFormAndTheOperationsTheirForms() throws Exception {
        Api.seed(dir, "sim_isomerism_bill_data", "[" + BILL + "]", "bdm_org", "[{\"id\":1,\"number\":\"1001\"}]");
        String out = form("sim_isomerism_bill_data", SimIsomerismBillDataListPlugin.class, "select:7001", "item:addrelateinvoice",
                "closed:addRelateInvoice=cofirmaddrelateinvs", "op:hand_sync_bill_data", "op:scan_load_bill", "op:custom_issue",
                "op:creategiftreceipt");
        assertTrue(out.contains("\"formId\":\"sim_fill_in_invoice\""), out);
        assertTrue(out.contains("\"fillInBillType\":\"Positive\",\"orgId\":1,\"fillInOpType\":\"1\""), out);
        assertTrue(out.contains("success notification: 确认回填发票成功！"), out);
        assertTrue(out.contains("\"formId\":\"sim_get_bill_data\""), out);
        assertTrue(out.contains("\"customParams\":{\"opType\":\"scanQrcode\"}"), out);
        assertTrue(out.contains("\"formId\":\"sim_bill_center_process\"") && out.contains("{\"pks\":[7001]}"), out);
        assertTrue(out.contains("\"customParams\":{\"billcenterId\":7001}"), out);
    }

    /**
     * Pushing a bill with nothing invoicable is refused. update_match_goods then complains while
     * no line is ticked, fails for product X9 (line index 1), which has no goods record, and
     * finally copies name, specification and unit from goods G001 into line index 0.
     */
    @Test
    void billFormUpdatesTheTickedLinesFromTheGoods() throws Exception {
        Api.seed(dir, "bdm_goods_info", "[{\"id\":7050,\"org\":1,\"number\":\"G001\",\"name\":\"电阻\",\"specifications\":\"R-1K\",\"unit\":\"个\"}]",
                "bdm_org", "[{\"id\":1,\"number\":\"1001\"}]",
                "sim_isomerism_bill_data", "[{\"id\":7005,\"billno\":\"BC-7005\",\"system_code\":\"ERP01\",\"org_code\":\"1001\","
                        + "\"sim_isomerism_item_data\":[{\"id\":7006,\"seq\":1,\"product_code\":\"G001\"},{\"id\":7007,\"seq\":2,\"product_code\":\"X9\"}]},"
                        + "{\"id\":7004,\"billno\":\"BC-7004\",\"invoice_status\":\"-1\",\"pushstatus\":\"-2\"}]");
        assertTrue(form("sim_isomerism_bill_data", SimIsomerismBillDataFormPlugin.class, "pk:7004", "op:push")
                .contains("error: 此账单编号：BC-7004，对应的账单可开票总金额为0，不允许下推操作！"));
        String out = form("sim_isomerism_bill_data", SimIsomerismBillDataFormPlugin.class, "pk:7005", "op:update_match_goods",
                "select:sim_isomerism_item_data=1", "op:update_match_goods", "select:sim_isomerism_item_data=0", "op:update_match_goods");
        assertTrue(out.contains("error notification: 未勾选商品明细体数据，不能够操作更新开票项！"), out);
        assertTrue(out.contains("error: 该商品编码:X9，未匹配到开票项，请前往基础资料进行配置"), out);
        assertTrue(out.contains("success notification: 1条明细行的信息更新成功\n  invoke operation refresh"), out);
        JSONObject line = Api.records(dir, "sim_isomerism_bill_data").getJSONObject(0).getJSONArray("sim_isomerism_item_data").getJSONObject(0);
        assertEquals("电阻", line.getString("product_name"));
        assertEquals("R-1K", line.getString("specification"));
        assertEquals("个", line.getString("product_unit"));
    }

    /**
     * The get-bill-data pop-up defaults to ERP01 (7020), which is mapped to org 1, and its F7 list
     * is filtered by system number. It pulls SO-0001, then pulls only the typed bill numbers from
     * system 9999. Finally, picking 7021 in another data folder without confirming leaves the
     * default in this folder at 7024.
     */
    @Test
    void getBillDataPopUpPullsFromTheMappedFrontSystem(@TempDir Path other) throws Exception {
        Api.seed(dir, "sim_billcenter_system", SYSTEMS,
                "sim_billcenter_org_mapping", "[{\"id\":7030,\"system_code\":\"ERP01\",\"number\":\"S01\",\"target_org_id\":1}]",
                "bdm_org", "[{\"id\":1,\"number\":\"1001\"}]");
        // Cache key 1 is cleared so a value left by an earlier test cannot decide the default;
        // after the pull it holds "ERP01,".
        CacheHelper.remove("1");
        String out = form("sim_get_bill_data", SimPopBoxGetBillDataPlugin.class, "f7:front_system", "click:btnok", "click:btnok");
        assertTrue(out.contains("open sim_get_bill_data with kd.imc.sim.formplugin.billcenter.SimPopBoxGetBillDataPlugin\n  value front_system = 7020"), out);
        assertTrue(out.contains("F7 list of sim_billcenter_system filtered by [number != DaoKong]"), out);
        assertTrue(out.contains("success notification: 拉取订单处理，成功数量是：1"), out);
        assertEquals("ERP01,", CacheHelper.get("1"));
        JSONArray bills = Api.records(dir, "sim_isomerism_bill_data");
        // Two OK clicks still leave a single stored bill, so pulling SO-0001 again adds no
        // duplicate.
        assertEquals(1, bills.size());
        JSONObject bill = bills.getJSONObject(0);
        assertEquals("SO-0001|ERP01|1|1001|0|-1|示例采购有限公司", String.join("|", bill.getString("billno"), bill.getString("system_code"),
                bill.getString("org"), bill.getString("org_code"), bill.getString("invoice_status"), bill.getString("pushstatus"), bill.getString("buyername")));
        // The remaining amount takes the pulled bill's includeTaxAmount of 1130.
        assertEquals(0, bill.getBigDecimal("remain_amount").compareTo(new java.math.BigDecimal(1130)));
        // The typed bill numbers are separated by ';', so of the three bills 9999 offers only E-1
        // and E-3 are pulled, and the success count is 2.
        out = form("sim_get_bill_data", SimPopBoxGetBillDataPlugin.class, "f7:front_system=7024", "set:bill_no=E-1;E-3", "click:btnok");
        assertTrue(out.contains("success notification: 拉取订单处理，成功数量是：2"), out);
        assertEquals("[SO-0001, E-1, E-3]", billNos().toString());
        Api.form(Api.seed(other, "sim_billcenter_system", SYSTEMS), "sim_get_bill_data", SimPopBoxGetBillDataPlugin.class, "f7:front_system=7021");
        out = form("sim_get_bill_data", SimPopBoxGetBillDataPlugin.class);
        assertTrue(out.contains("SimPopBoxGetBillDataPlugin\n  value front_system = 7024"), out);
    }

    /**
     * Pushing by invoice number logs an operate type 3 record under the invoice's bill and sends
     * INVOICE.STATUS with the invoice number and the push type 1 as remark. Pushing by bill number
     * with a blank invoice number finds the same invoice and sends remark 2.
     */
    @Test
    void pushStatusPopUpSendsTheInvoiceResultBack() throws Exception {
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":7040,\"invoiceno\":\"70400001\",\"invoicetype\":\"026\",\"totalamount\":113,"
                + "\"systemsource\":\"ERP01\",\"billno\":\"SO-0001\"}]");
        String out = form("sim_push_status_condition", SimPopBoxPushStatusPlugin.class, "set:invoice_no=70400001", "set:push_type=1", "click:btnok");
        assertTrue(out.contains("success notification: 手工推送回调操作提交成功，请查询交互管理日志！"), out);
        JSONObject log = Api.records(dir, "sim_bill_log").getJSONObject(0);
        assertEquals("3", log.getString("operate_type"));
        assertEquals("SO-0001", log.getString("billno"));
        JSONObject sent = frontSystemRecords().getJSONObject(0);
        assertEquals("INVOICE.STATUS", sent.getString("msgType"));
        assertEquals("70400001", sent.getJSONObject("body").getString("invoiceNum"));
        assertEquals("1", sent.getJSONObject("body").getString("remark"));
        form("sim_push_status_condition", SimPopBoxPushStatusPlugin.class, "set:bill_no=SO-0001", "set:invoice_no=", "set:push_type=2", "click:btnok");
        sent = frontSystemRecords().getJSONObject(1);
        assertEquals("70400001|2", sent.getJSONObject("body").getString("invoiceNum") + "|" + sent.getJSONObject("body").getString("remark"));
    }

    /**
     * The package event shows the stored tags as inner_param and outter_param.
     * push_callback_status resends the inner parameter as a CALLBACK.STATUS body and adds a second
     * log, and push_bill_status opens the push-status pop-up.
     */
    @Test
    void billLogListShowsTheParametersAndPushesTheCallbackAgain() throws Exception {
        Api.seed(dir, "sim_bill_log", "[{\"id\":7010,\"billno\":\"SO-0001\",\"system_code\":\"ERP01\",\"operate_type\":\"3\","
                + "\"inner_param_tag\":\"{\\\"billNo\\\":\\\"SO-0001\\\"}\",\"outter_param_tag\":\"ok\"}]");
        String out = form("sim_bill_log", SimBillLogListPlugin.class, "package", "select:7010", "op:push_callback_status", "op:push_bill_status");
        assertTrue(out.contains("\"inner_param\":\"{\\\"billNo\\\":\\\"SO-0001\\\"}\",\"outter_param\":\"ok\""), out);
        assertTrue(out.contains("\"formId\":\"sim_push_status_condition\""), out);
        JSONObject sent = frontSystemRecords().getJSONObject(0);
        assertEquals("CALLBACK.STATUS", sent.getString("msgType"));
        assertEquals("{\"billNo\":\"SO-0001\"}", sent.getJSONObject("body").toJSONString());
        assertEquals(2, Api.records(dir, "sim_bill_log").size());
    }

    /**
     * The receive list pages out its seeded rows as they are stored.
     */
    @Test
    void billReceiveListOpens() throws Exception {
        Api.seed(dir, "sim_original_bill", "[{\"id\":7060,\"billno\":\"BR-7060\"}]");
        String out = form("sim_original_bill", SimBillReceiveListPlugin.class, "package");
        assertTrue(out.contains("page row: {\"id\":7060,\"billno\":\"BR-7060\""), out);
    }

    /**
     * The ERP01 bill gets a QR value beginning with "ERP01:SO-0001:" after a GET.QRCODE request.
     * The bill of system 7021 (print_qr_code 0) is refused, system XK is reported as unconfigured,
     * and BC-9, which the front system does not list, reports the front system's lookup error.
     */
    @Test
    void printTakesTheQrCodeFromTheFrontSystem() throws Exception {
        Api.seed(dir, "sim_billcenter_system", SYSTEMS, "sim_isomerism_bill_data", "[{\"id\":7008,\"billno\":\"SO-0001\",\"system_code\":\"ERP01\"},"
                + "{\"id\":7009,\"billno\":\"P-1\",\"system_code\":\"JieShun\"},{\"id\":7011,\"billno\":\"X-1\",\"system_code\":\"XK\"},"
                + "{\"id\":7012,\"billno\":\"BC-9\",\"system_code\":\"ERP01\"}]");
        String out = form("sim_isomerism_bill_data", BillCenterPrintPlugin.class, "print:7008", "print:7009", "print:7011", "print:7012");
        assertTrue(out.contains("print row: {\"qrcode\":{\"value\":\"ERP01:SO-0001:"), out);
        assertTrue(out.contains("error: 当前系统的订单数据，不能够生成小票码！"), out);
        assertTrue(out.contains("error: 当前系统编码XK未匹配到配置数据！"), out);
        assertTrue(out.contains("error: 获取订单BC-9的小票码失败：订单BC-9不存在"), out);
        assertEquals("GET.QRCODE", frontSystemRecords().getJSONObject(0).getString("msgType"));
    }

    /**
     * Works through the fill-in checks. An amount or a confirm with no invoice rows is refused,
     * and too-short code and number values are prompted. A confirm with type, number or time
     * missing is refused. A fill-in of 300 is refused because it exceeds 226, and 200 is refused
     * against an invoice total of 113 (100 plus 13). A second row repeating 70000001 is refused.
     * No confirm passes, so the form never closes.
     */
    @Test
    void fillInChecksTheInvoiceRowsAndTheAmounts() throws Exception {
        Api.seed(dir, "sim_isomerism_bill_data", "[" + BILL + "]");
        String out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "param:fillInOpType=1",
                "param:fillInBillType=Positive", "param:orgId=1", FILL_IN_PARAMS, "set:fill_in_amount[0]=300",
                "item:cofirmaddrelateinvs@toolbarap1", "newrow:invoice_entryentity", "set:invoicetype[0]=004", "set:invoicecode[0]=3100231130",
                "set:invoiceno[0]=123", "set:invoiceno[0]=70000001", "set:invoicecode[0]=12", "set:invoicecode[0]=3100231130",
                "set:fill_in_amount[0]=200", "item:cofirmaddrelateinvs@toolbarap1", "set:issuetime[0]=2025-08-01", "set:invoiceamount[0]=100",
                "set:totaltax[0]=13", "set:fill_in_amount[0]=300", "set:fill_in_amount[0]=200", "item:cofirmaddrelateinvs@toolbarap1",
                "newrow:invoice_entryentity", "set:invoicetype[1]=004", "set:invoicecode[1]=3100231130", "set:invoiceno[1]=70000001",
                "set:issuetime[1]=2025-08-01", "set:invoiceamount[1]=100", "set:totaltax[1]=13", "item:cofirmaddrelateinvs@toolbarap1");
        assertTrue(out.contains("error notification: 发票区域的分录数据为空，本次回填金额不允许"), out);
        assertTrue(out.contains("error: 发票区域的分录数据为空，不能操作确认回填"), out);
        assertTrue(out.contains("tip notification: 纸票发票号码只允许输入10位数字"), out);
        assertTrue(out.contains("tip notification: 发票号码只允许输入8位数字"), out);
        assertTrue(out.contains("error: 发票列表区域中第:1行的分录数据发票类型、发票号码、开票时间为空，不能操作确认回填"), out);
        assertTrue(out.contains("error: 第1行账单的回填金额不合理，请检查后重新填写。具体规则：0<单行回填金额<=（账单总金额-已开票金额）"), out);
        assertTrue(out.contains("error: 回填的总金额超出发票总金额，请检查后重新填写。具体规则：0<回填金额之和<=发票总金额"), out);
        assertTrue(out.contains("error notification: 当前发票号码:70000001，重复添加发票分录数据"), out);
        assertTrue(out.contains("error: 当前发票号码:70000001，重复添加发票分录数据"), out);
        assertFalse(out.contains("close"), out);
        assertTrue(out.endsWith("saved:\n"), out);
    }

    /**
     * The Zerotive type is given on a 226 bill. Typing a pool invoice's code and number fills its
     * issue time and its total of 113 and locks the fields. Confirming is refused because this
     * type demands a zero invoice total. The invoiceno picker is filtered by org, status and type.
     * An empty pick is refused, and so is 70400002 whether it is picked or typed, because bill
     * 7002 already holds it. Type 999 cannot be looked up from the pool.
     */
    @Test
    void fillInTakesInvoicesFromTheInvoicePoolButNoneThatABillAlreadyHas() throws Exception {
        Api.seed(dir, "sim_isomerism_bill_data", "[" + BILL + ",{\"id\":7002,\"billno\":\"BC-7002\",\"system_code\":\"ERP01\",\"org\":1,"
                        + "\"invoice_status\":\"1\",\"fill_in_status\":\"1\",\"invoice\":[{\"id\":7003,\"seq\":1,\"invoiceno\":\"70400002\"}]}]",
                "sim_vatinvoice", "[{\"id\":7040,\"orgid\":1,\"invoicestatus\":\"0\",\"invoicetype\":\"026\",\"invoicecode\":\"044031900111\","
                        + "\"invoiceno\":\"70400001\",\"invoiceamount\":100,\"totaltax\":13,\"totalamount\":113,\"issuetime\":\"2025-07-01 10:00:00\"},"
                        + "{\"id\":7041,\"orgid\":1,\"invoicestatus\":\"0\",\"invoicetype\":\"026\",\"invoiceno\":\"70400002\",\"totalamount\":113}]");
        String out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "param:fillInOpType=1",
                "param:fillInBillType=Zerotive", "param:orgId=1", FILL_IN_PARAMS, "newrow:invoice_entryentity", "set:invoicetype[0]=026",
                "set:invoicecode[0]=044031900111", "set:invoiceno[0]=70400001", "item:cofirmaddrelateinvs@toolbarap1",
                "click:invoiceno", "closed:invoicechoose", "closed:invoicechoose=rows:7041", "newrow:invoice_entryentity",
                "set:invoicetype[1]=004", "set:invoicecode[1]=3100231130", "set:invoiceno[1]=70400002", "set:invoicetype[0]=999", "click:invoicecode");
        assertTrue(out.contains("value issuetime[0] = \"2025-07-01 10:00:00\"\n  unlock [invoicecode] row 0\n  lock [issuetime] row 0"), out);
        assertTrue(out.contains("value totalamount[0] = 113\n"), out);
        assertTrue(out.contains("lock [invoiceno] row 0\n  lock [invoicecode] row 0"), out);
        assertTrue(out.contains("error: 账单合计金额为0时，回填的发票总金额必须为0"), out);
        assertTrue(out.contains("\"billFormId\":\"sim_vatinvoice\",\"filters\":\"[orgid = 1 and (invoicestatus in [0]) and (invoicetype in [007, 026, 025])]\""), out);
        assertTrue(out.contains("error notification: 所选择的发票数据为空！"), out);
        assertTrue(out.contains("error notification: 当前所选择的发票号码：70400002不符合条件,不允许增加到分录里面"), out);
        assertTrue(out.contains("error: 当前发票号码：70400002不可回填，原因：跟账单有关联的发票，不允许再次回填到账单。"), out);
        assertTrue(out.contains("error notification: 不支持的发票类型, 请手工输入"), out);
    }

    /**
     * Cancel fill-in rebuilds the invoice row from the logged parameter, skipping the blank tag,
     * locks it and hides new and delete. Cancelling takes the logged 100 off the bill: 226
     * invoiced becomes 126 and 100 remains. It also clears the fill-in status and the invoice
     * rows, sets invoice status 2, leaves one log of type 3 in place of the type 4 one, and sends
     * INVOICE.STATUS with remark 2.
     */
    @Test
    void fillInCancelTakesTheFilledAmountBackOffTheBill() throws Exception {
        Api.seed(dir, "sim_isomerism_bill_data", "[{\"id\":7001,\"billno\":\"BC-7001\",\"system_code\":\"ERP01\",\"invoice_status\":\"1\","
                        + "\"fill_in_status\":\"1\",\"invoicable_amount\":226,\"invoice_amount\":226,\"invoice\":[{\"id\":7003,\"seq\":1,\"invoiceno\":\"70000001\"}]}]",
                "sim_bill_log", "[{\"id\":7010,\"billno\":\"BC-7001\",\"system_code\":\"ERP01\",\"operate_type\":\"4\"}]");
        // The logged fill-in, escaped twice because it sits as a string inside the JSON parameter:
        // one invoice filled with 100 against the 226 bill.
        String log = "{\\\"invoiceDataList\\\":[{\\\"invoicetype\\\":\\\"004\\\",\\\"invoiceno\\\":\\\"70000001\\\",\\\"totalamount\\\":100}],"
                + "\\\"billCenterData\\\":{\\\"system_code\\\":\\\"ERP01\\\",\\\"bill_no\\\":\\\"BC-7001\\\",\\\"bill_total_amount\\\":226,\\\"fill_in_amount\\\":100}}";
        String out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "param:fillInOpType=2", "param:fillInBillType=Positive",
                "param:billRelateInvoices=[{\"inner_param_tag\":\"" + log + "\"},{\"inner_param_tag\":\"\"}]", "item:canceladdrelateinvs@toolbarap1");
        assertTrue(out.contains("hide [new, delete]"), out);
        assertTrue(out.contains("lock [fill_in_amount] row 0"), out);
        assertTrue(out.contains("value invoiceno[0] = \"70000001\"\n  lock [invoiceno] row 0"), out);
        assertTrue(out.contains("return data to parent: \"canceladdrelateinvs\"\n  close"), out);
        JSONObject bill = Api.records(dir, "sim_isomerism_bill_data").getJSONObject(0);
        assertEquals("2", bill.getString("invoice_status"));
        assertEquals("0", bill.getString("fill_in_status"));
        assertEquals(0, bill.getBigDecimal("invoice_amount").compareTo(new java.math.BigDecimal(126)));
        assertEquals(0, bill.getBigDecimal("remain_amount").compareTo(new java.math.BigDecimal(100)));
        assertTrue(bill.getJSONArray("invoice").isEmpty());
        JSONArray logs = Api.records(dir, "sim_bill_log");
        assertEquals("3", logs.getJSONObject(0).getString("operate_type"));
        assertEquals(1, logs.size());
        JSONObject sent = frontSystemRecords().getJSONObject(0);
        assertEquals("INVOICE.STATUS|70000001|2", sent.getString("msgType") + "|" + sent.getJSONObject("body").getString("invoiceNum")
                + "|" + sent.getJSONObject("body").getString("remark"));
        // The cancel button closes the form without any confirm.
        out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "item:cancel@toolbarap1");
        assertTrue(out.contains("hide [buttonpane]") && out.contains("event item:cancel@toolbarap1\n  close"), out);
        out = form("sim_fill_in_invoice", SimBillCenterFillInFormPlugin.class, "param:fillInOpType=2",
                "param:billRelateInvoices=[{\"inner_param_tag\":\"\"}]", "item:canceladdrelateinvs@toolbarap1");
        // With only a blank logged parameter there are no bill rows, so cancel is refused and the
        // form stays open.
        assertTrue(out.contains("error: 账单区域的分录数据为空，不能操作取消回填"), out);
        assertFalse(out.contains("close"), out);
    }

    /**
     * Each selection hits one refusal from the list: nothing selected, invoice status 7, push
     * status 2, already filled, two orgs, a zero bill together with others, and mixed signs.
     * Cancel is refused for two bills and for an unfilled one. Only the lone zero bill 7016 opens
     * the form, as Zerotive, which the single "show form" count confirms; bill 7018, which has no
     * org, does not open it.
     */
    @Test
    void billListRefusesBillsThatCannotBeFilledInOrCancelled() throws Exception {
        Api.seed(dir, "bdm_org", "[{\"id\":1},{\"id\":2}]", "sim_isomerism_bill_data", "[" + BILL
                + ",{\"id\":7012,\"billno\":\"B12\",\"invoice_status\":\"7\",\"pushstatus\":\"0\"}"
                + ",{\"id\":7013,\"billno\":\"B13\",\"invoice_status\":\"0\",\"pushstatus\":\"2\"}"
                + ",{\"id\":7014,\"billno\":\"B14\",\"invoice_status\":\"2\",\"pushstatus\":\"1\",\"fill_in_status\":\"1\",\"org\":1,\"total_amount\":5}"
                + ",{\"id\":7015,\"billno\":\"B15\",\"invoice_status\":\"0\",\"pushstatus\":\"-1\",\"org\":2,\"total_amount\":5}"
                + ",{\"id\":7016,\"billno\":\"B16\",\"invoice_status\":\"0\",\"pushstatus\":\"-1\",\"org\":1,\"total_amount\":0}"
                + ",{\"id\":7017,\"billno\":\"B17\",\"invoice_status\":\"0\",\"pushstatus\":\"-1\",\"org\":1,\"total_amount\":-5}"
                + ",{\"id\":7018,\"billno\":\"B18\",\"invoice_status\":\"0\",\"pushstatus\":\"-1\",\"total_amount\":5}]");
        String out = form("sim_isomerism_bill_data", SimIsomerismBillDataListPlugin.class, "item:addrelateinvoice", "select:7012",
                "item:addrelateinvoice", "select:7013", "item:addrelateinvoice", "select:7014", "item:addrelateinvoice", "select:7001,7015",
                "item:addrelateinvoice", "select:7001,7016", "item:addrelateinvoice", "select:7001,7017", "item:addrelateinvoice",
                "select:7016", "item:addrelateinvoice", "select:7001,7014", "item:cancelrelateinvoice", "select:7001", "item:cancelrelateinvoice", "select:7018", "item:addrelateinvoice");
        assertTrue(out.contains("error notification: 当前账单:B12，开票状态只有为：未开票、部分开票、开票结束时，才允许回填发票。"), out);
        assertTrue(out.contains("error notification: 当前账单:B13，下推状态只有为：未下推、部分下推、已下推时，才允许回填发票。"), out);
        assertTrue(out.contains("error notification: 当前账单:B14，已回填发票，不允许再次回填。"), out);
        assertTrue(out.contains("error notification: 所勾选的账单数据不允许跨多个不同组织进行回填发票。"), out);
        assertTrue(out.contains("error notification: 账单金额为0的账单，请单独进行发票回填。"), out);
        assertTrue(out.contains("error notification: 账单金额必须同时为正或者为负，才允许进行合并回填发票。"), out);
        assertTrue(out.contains("\"fillInBillType\":\"Zerotive\""), out);
        assertTrue(out.contains("tip notification: 仅允许选择一个账单进行取消回填"), out);
        assertTrue(out.contains("error notification: 当前账单:BC-7001，还未回填发票，不允许取消回填。"), out);
        assertTrue(out.contains("tip notification: 请选择要执行的数据。"), out);
        assertEquals(1, out.split("show form").length - 1, out);
    }

    /**
     * A link on an invoice row opens the invoice display when the number exists in sim_vatinvoice
     * and reports an error otherwise. Push refuses the bill with nothing invoicable. Delete
     * refuses BILL but removes 7004. creategiftreceipt requires exactly one selected row, while
     * disablegiftreceipt runs and refreshes.
     */
    @Test
    void billListOperationChecksAndTheInvoiceLink() throws Exception {
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":7040,\"invoiceno\":\"70400001\"}]", "sim_isomerism_bill_data", "[" + BILL
                + ",{\"id\":7004,\"billno\":\"BC-7004\",\"invoice_status\":\"-1\",\"pushstatus\":\"-2\",\"invoice\":[{\"id\":7041,\"seq\":1,\"invoiceno\":\"70400001\"},"
                + "{\"id\":7042,\"seq\":2,\"invoiceno\":\"70400009\"}]}]");
        String out = form("sim_isomerism_bill_data", SimIsomerismBillDataListPlugin.class, "select:7004/7041", "link:invoiceno",
                "select:7004/7042", "link:invoiceno", "select:7004", "op:push", "select:7001", "op:delete", "select:7001,7004",
                "op:creategiftreceipt", "op:disablegiftreceipt", "select:7004", "op:delete");
        assertTrue(out.contains("\"formId\":\"sim_invoice_show\",\"showType\":\"Modal\",\"targetKey\":null,\"caption\":null,\"pageId\":null,\"customParams\":{\"id\":7040}"), out);
        assertTrue(out.contains("error: 当前发票数据不存在！"), out);
        assertTrue(out.contains("error: 此账单编号：BC-7004，对应的账单可开票总金额为0，不允许下推操作！"), out);
        assertTrue(out.contains("error: 当前账单中心的数据不能够删除！"), out);
        assertTrue(out.contains("tip notification: 仅允许勾选一条数据进行生成小票码。\n  operation creategiftreceipt cancelled"), out);
        assertTrue(out.contains("operation disablegiftreceipt done\n  invoke operation refresh"), out);
        assertTrue(out.contains("success notification: 删除成功！"), out);
        assertEquals(1, Api.records(dir, "sim_isomerism_bill_data").size());
    }

    /**
     * Input checks in the get-bill-data and push-status pop-ups: no system chosen, the fields
     * system 7023 requires, the locked area code and missing request data for 7026, neither push
     * number given, and scan contents with a bad address, no system source or an unknown one.
     * Afterwards only SO-0001 and 1000011 are stored, and nothing was sent to a front system.
     */
    @Test
    void popUpsCheckTheirInputBeforeCallingTheFrontSystem() throws Exception {
        Api.seed(dir, "sim_billcenter_system", SYSTEMS);
        CacheHelper.remove("1");
        String out = form("sim_get_bill_data", SimPopBoxGetBillDataPlugin.class, "click:btnok", "f7:front_system=7023", "click:btnok",
                "f7:front_system=7026", "click:btnok");
        assertTrue(out.contains("[parent] error notification: 当前业务系统不能为空！"), out);
        assertTrue(out.contains("show [bill_no, date, location]"), out);
        assertTrue(out.contains("error notification: 请输入账单编号！\r\n请输入酒餐营业厅代码！\r\n"), out);
        assertTrue(out.contains("lock [daokong_area_code]\n  value daokong_area_code = \"2000\""), out);
        assertTrue(out.contains("error notification: 道控请求参数不能为空！"), out);
        out = form("sim_push_status_condition", SimPopBoxPushStatusPlugin.class, "click:btnok");
        assertTrue(out.contains("error notification: 发票订单编号或发票号码不能为空！"), out);
        out = form("sim_push_status_condition", SimPopBoxPushStatusPlugin.class, "param:opType=scanQrcode", "click:btnok",
                "set:scan_content=ftp://x", "set:scan_content=https://scan.example/q?sysSource=ERP01&ddh=SO-0001", "click:btnok",
                "set:scan_content=https://scan.example/q?ddh=SO-0001", "set:scan_content=https://scan.example/q?sysSource=DaoKong&ddh="
                + "[{\"OrderNO\":\"1000011\",\"DistrictCode\":\"1000\",\"OrderSource\":\"1\"}]", "click:btnok");
        assertTrue(out.contains("show [scan_content]"), out);
        assertTrue(out.contains("error notification: 系统编码为空，不能够拉取订单数据！"), out);
        assertTrue(out.contains("error notification: 扫描二维码出来的请求地址不合法！"), out);
        assertTrue(out.contains("value system_code = \"ERP01\"\n  label scan_label text: 系统来源：ERP01\t系统名称：示例ERP"), out);
        assertTrue(out.contains("success notification: 拉取订单处理，成功数量是：1\n  value scan_content = null"), out);
        assertTrue(out.contains("error notification: 当前系统来源不存在！"), out);
        assertEquals("[SO-0001, 1000011]", billNos().toString());
        assertTrue(frontSystemRecords().isEmpty());
    }

    /**
     * push_callback_status refuses a log of another operate type, and a type 3 log without bill
     * number and parameters, and sends nothing in either case.
     */
    @Test
    void billLogListRefusesRecordsThatAreNoResultCallback() throws Exception {
        Api.seed(dir, "sim_bill_log", "[{\"id\":7010,\"billno\":\"SO-0001\",\"system_code\":\"ERP01\",\"operate_type\":\"1\"},"
                + "{\"id\":7011,\"system_code\":\"ERP01\",\"operate_type\":\"3\"}]");
        String out = form("sim_bill_log", SimBillLogListPlugin.class, "select:7010", "op:push_callback_status", "select:7011",
                "op:push_callback_status");
        assertTrue(out.contains("error: 当前选择的记录不属于结果状态回传处理的数据！"), out);
        assertTrue(out.contains("error: 当前选中的日志数据系统编码、订单号、请求参数为空！"), out);
        assertTrue(frontSystemRecords().isEmpty());
    }

    /** Runs the launcher's form mode on the data folder and answers what it printed. */
    private String form(String formId, Class<?> plugin, String... events) throws Exception {
        // FormRunner takes --data and the folder, then the form id and the plugin's class name,
        // then the events in order.
        List<String> args = new ArrayList<>(Arrays.asList("--data", dir.toString(), formId, plugin.getName()));
        args.addAll(Arrays.asList(events));
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Output is captured as UTF-8 so the Chinese messages compare exactly, and the finally
        // block restores System.out even when a run throws.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            FormRunner.main(args.toArray(new String[0]));
        } finally {
            System.setOut(out);
        }
        String text = buffer.toString("UTF-8");
        // Any printed java.* exception fails the test here, before the caller's own assertions
        // run.
        assertFalse(text.contains("error: java."), text);
        return text;
    }

    /** The bill numbers of the bill-center data. */
    private List<String> billNos() {
        List<String> billNos = new ArrayList<>();
        for (Object bill : Api.records(dir, "sim_isomerism_bill_data")) {
            billNos.add(((JSONObject) bill).getString("billno"));
        }
        return billNos;
    }

    /** What the front system (the business-system replacement) was sent. */
    private JSONArray frontSystemRecords() throws Exception {
        // The file is read again on each call, so index 0 is the first message sent during the
        // test, index 1 the second, and so on.
        return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/business.json")), StandardCharsets.UTF_8))
                .getJSONArray("records");
    }
}
