/*
 * Drives the invoice web API jobs (open, cancel, query, print, quick red, resend, accounting query
 * and import) through Api.call against records that Api.seed writes into the per-test temporary
 * folder. Outcomes are read back from those records, from the queue file and from the JSON files
 * under replacement/. Each test starts from the same seller, org, tax code, device and two
 * invoices: 11 (type 007, held on the device) and 12 (type 026, with file, mail and phone). A test
 * that needs other data reseeds an entity, which replaces that entity's records. Tests that touch
 * the device or the tax channel call outside first, and stop runs after every test. ok and fail
 * assert the result status before they hand back the data or the message.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import kd.imc.sim.common.constant.EmailAndMsgErrorType;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The invoice web API jobs on seller S (org 1, device D), with the device, mail and channel replacements. */
class InvoiceJobsTest {

    private static final String S = "91440300MA5G000001";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Both invoices get org 1, seller S and issue and invoice status 0 from invoice(). Invoice
        // 11 sits on device 499000000001 with one line of 10 × 10 = 100 and tax 13; invoice 12
        // carries the mail, phone and file url that the resend test uses.
        Api.seed(dir,
                "bdm_enterprise_baseinfo", q("[{'id':1,'number':'" + S + "','name':'销方','org':1}]"),
                "bdm_org", q("[{'id':1,'number':'1001','name':'销方','epinfo':1,'devlist_tag':'1'}]"),
                "bdm_taxrate_code", q("[{'id':1,'number':'1090511030000000000','simplename':'电子元件','taxrate':'0.13','enable':'1'}]"),
                "bdm_tax_equipment", q("[{'id':1,'equipmentno':'499000000001','epinfo':1,'authstatus':'1','disen':'1','equipmenttype':'2','invoicetypes':'007'}]"),
                "sim_vatinvoice", q("[" + invoice(11, "007", "4403251320", "00000001", "'jqbh':'499000000001','invoiceamount':100,'remainredamount':100,"
                        + "'items':[{'id':21,'seq':1,'rowtype':'0','goodsname':'电阻','num':10,'unitprice':10,'amount':100,'tax':13,'taxrate':'0.13'}]")
                        + "," + invoice(12, "026", "044031900111", "30010001", "'buyertype':'1','fileurl':'http://f/12.pdf','buyeremail':'b@example.com',"
                        + "'buyerphone':'13900000001','invoiceamount':100,'remainredamount':100,'specialtype':'E03'") + "]"));
    }

    @AfterEach
    void stop() {
        // Runs after every test, whether or not outside started the replacements.
        Replacements.stop();
    }

    private static String q(String json) {
        // Lets the JSON literals use single quotes without escaping. Every single quote becomes a
        // double one, so no value in these literals may contain an apostrophe.
        return json.replace('\'', '"');
    }

    private static String invoice(long id, String type, String code, String no, String more) {
        // The more string is spliced after the buyer name and before the closing brace, so it must
        // hold at least one field and must not end with a comma. The bill number is "B" plus the
        // id and the order number is "O" plus the id, so id 11 gives B11 and O11.
        return "{'id':" + id + ",'orgid':1,'billno':'B" + id + "','orderno':'O" + id + "','invoicetype':'" + type + "','invoicecode':'" + code
                + "','invoiceno':'" + no + "','issuestatus':'0','invoicestatus':'0','issuetime':'2025-07-01 10:00:00','salertaxno':'" + S + "',"
                + "'buyername':'购方'," + more + "}";
    }

    /** Starts the replacements with device D holding invoice 4403251320-00000001 and printer P1. */
    private void outside(String taxBureau) throws IOException {
        // The device lists invoice 4403251320-00000001 at status 0, which matches seeded invoice
        // 11, and holds a stock for kind 2 whose next number is 2. Tests read this same file back
        // through device() to see what the calls changed.
        Path folder = Files.createDirectories(dir.resolve("replacement"));
        Files.write(folder.resolve("devices.json"), q("{'devices':[{'deviceNo':'499000000001','taxNo':'" + S + "','printer':'P1',"
                + "'stock':{'2':{'code':'4403251320','next':2,'last':50}},'invoices':[{'kpzl':'2','fpdm':'4403251320','fphm':'00000001','status':'0'}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Only tests that pass a tax-bureau document get taxbureau.json.
        if (taxBureau != null) {
            Files.write(folder.resolve("taxbureau.json"), q(taxBureau).getBytes(StandardCharsets.UTF_8));
        }
        Replacements.start(dir);
    }

    private static String ok(String code, String json) {
        CustomApiResult<String> result = Api.call(code, q(json));
        // The message becomes the assertion's failure text, so a refused call shows why it was
        // refused.
        assertTrue(result.isStatus(), result.getMessage());
        return Api.data(result);
    }

    private static String fail(String code, String json) {
        CustomApiResult<String> result = Api.call(code, q(json));
        // Only the status is checked here; each test compares the returned message itself.
        assertFalse(result.isStatus());
        return result.getMessage();
    }

    private JSONObject record(String entity, String field, Object value) {
        // Scans the entity's records in stored order and returns the first one whose field, read
        // as a string, equals String.valueOf(value). An int id such as 31 therefore matches a
        // stored 31. Returns null when nothing matches.
        JSONArray records = Api.records(dir, entity);
        for (int i = 0; i < records.size(); i++) {
            if (String.valueOf(value).equals(records.getJSONObject(i).getString(field))) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    private String queue() throws IOException {
        Path file = dir.resolve("mq/imc/imc.sim.sim_queue.jsonl");
        // Gives "" before anything has been queued, so the contains checks fail instead of
        // throwing.
        return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }

    private JSONObject device() throws IOException {
        // The first device is the only one that outside writes.
        return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/devices.json")), StandardCharsets.UTF_8))
                .getJSONArray("devices").getJSONObject(0);
    }

    private static String open(String serialNo, String detail) {
        // Builds a one-invoice batch array of type 007 for seller S on the seeded device. The
        // detail string is spliced into invoiceDetail, so it can hold several lines joined by
        // commas.
        return "[{'serialNo':'" + serialNo + "','sellerTaxpayerId':'" + S + "','sellerAddressAndTel':'深圳 0755-1','buyerName':'购方',"
                + "'buyerTaxpayerId':'91110108MA01000002','invoiceType':'007','deviceNo':'499000000001','drawer':'张三','invoiceDetail':[" + detail + "]}]";
    }

    /**
     * One plain line whose amounts agree with its quantity, price and rate: 10 × 10 = 100, and 100
     * × 0.13 = 13.
     */
    private static final String LINE = "{'goodsName':'电阻','revenueCode':'1090511030000000000','quantity':'10','price':'10','amount':100,"
            + "'taxRate':'0.13','taxAmount':13,'lineProperty':0}";

    @Test
    void invoiceOpenSavesPendingInvoicesAndQueuesThem() throws IOException {
        // A new serial number is saved, and the answer is its batch number, which begins with
        // Api.BASE64_SYSTEM.
        String batch = ok("INVOICE.OPEN", open("OPEN-1", LINE));
        assertTrue(batch.startsWith(Api.BASE64_SYSTEM), batch);
        JSONObject saved = record("sim_vatinvoice", "billno", "OPEN-1");
        // The saved invoice has issue status 3 and carries the batch number that was answered. The
        // amount is compared with compareTo so that a stored 100.00 still equals 100.
        assertEquals("3", saved.getString("issuestatus"));
        assertEquals(batch, saved.getString("batchbelong"));
        assertEquals(0, saved.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("100")));
        assertEquals("深圳 0755-1", saved.getString("saleraddr"));
        assertEquals(1, saved.getJSONArray("items").size());
        // The new invoice is queued by its order number.
        assertTrue(queue().contains(saved.getString("orderno")));
    }

    @Test
    void invoiceOpenResubmitsFailedSerialsAndSkipsIssuingOnes() throws IOException {
        // Replaces the seeded invoices with a failed serial (issue status 1, batch BF) and one
        // that is still issuing (status 3, batch BI).
        Api.seed(dir, "sim_vatinvoice", q("[{'id':31,'billno':'OPEN-F','orderno':'OF','issuestatus':'1','batchbelong':'BF'},"
                + "{'id':32,'billno':'OPEN-I','orderno':'OI','issuestatus':'3','batchbelong':'BI'}]"));
        // A failed serial is not saved again: the answer is its existing batch, and its status
        // goes back to 3.
        assertEquals("BF", ok("INVOICE.OPEN", open("OPEN-F", LINE)));
        assertEquals("3", record("sim_vatinvoice", "id", 31).getString("issuestatus"));
        // An issuing serial also gets its own batch back but is left alone. The record count stays
        // 2 and the queue holds only "OF", so that serial is neither duplicated nor queued again.
        assertEquals("BI", ok("INVOICE.OPEN", open("OPEN-I", LINE)));
        assertEquals(2, Api.records(dir, "sim_vatinvoice").size());
        assertEquals("\"OF\"", queue().trim());
        // This reseed replaces everything again and leaves only the failed OPEN-G record.
        Api.seed(dir, "sim_vatinvoice", q("[{'id':33,'billno':'OPEN-G','orderno':'OG','issuestatus':'1','batchbelong':'BG'}]"));
        // Joins two batches into one. replaceAll("]$", ",") turns the closing bracket of the first
        // array into a comma, and substring(1) drops the opening bracket of the second, giving
        // [OPEN-N, OPEN-G]. The failed serial is resubmitted even when it is mixed with a new one.
        ok("INVOICE.OPEN", open("OPEN-N", LINE).replaceAll("]$", ",") + open("OPEN-G", LINE).substring(1));
        assertEquals("3", record("sim_vatinvoice", "id", 33).getString("issuestatus"));
        assertTrue(queue().contains("\"OG\""), queue());
    }

    @Test
    void invoiceOpenRefusesBadInput() {
        // An empty array is refused before any per-invoice check.
        assertEquals("数据传入为空", fail("INVOICE.OPEN", "[]"));
        assertEquals(ApiErrCodeEnum.INVOICE_OPEN_NO_ISNULL.getMsg(), fail("INVOICE.OPEN", open("", LINE)));
        // A buyer tax id broken by spaces, with lower-case letters and extra digits, fails the
        // buyer id check.
        assertEquals(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg(),
                fail("INVOICE.OPEN", open("OPEN-2", LINE).replace("91110108MA01000002", "9111 0108ma0100000200 01")));
        // A line property of 2 on the only line is refused, and the message is prefixed with the
        // invoice's position in the batch.
        assertTrue(fail("INVOICE.OPEN", open("OPEN-3", LINE.replace("'lineProperty':0", "'lineProperty':2")))
                .startsWith("第1张发票，"));
        // Sending an account makes the job look for a digital-invoice account for the seller, and
        // none is configured.
        assertEquals("税号" + S + "未配置数电账号", fail("INVOICE.OPEN", open("OPEN-4", LINE).replace("'drawer'", "'account':'138','drawer'")));
        assertEquals("第1张发票为负数数电票，暂不支持",
                fail("INVOICE.OPEN", open("OPEN-5", LINE).replace("'invoiceType':'007'", "'invoiceType':'10xdp','invoiceProperty':1")));
        // None of the refused batches saved anything; the two seeded invoices are still the only
        // ones.
        assertEquals(2, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void invoiceCancelVoidsOnTheDeviceAndSavesTheState() throws IOException {
        // Cancel goes through the device, so the replacements must be running with invoice
        // 00000001 on it.
        outside(null);
        JSONObject answer = JSON.parseObject(ok("INVOICE.CANCEL",
                "{'invoiceCode':'4403251320','invoiceNumber':'00000001','canceler':'张三','abolishReason':'开错'}"));
        // The answer reports invoice status 6 and gives the canceler as invalidEr. The same status
        // and the abolish reason are written to invoice 11.
        assertEquals("6", answer.getString("invoiceStatus"));
        assertEquals("张三", answer.getString("invalidEr"));
        JSONObject saved = record("sim_vatinvoice", "id", 11);
        assertEquals("6", saved.getString("invoicestatus"));
        assertEquals("开错", saved.getString("abolishreason"));
        // The device's own copy of the invoice moves from status 0 to 2, so the void reached the
        // device and not only the record.
        assertEquals("2", device().getJSONArray("invoices").getJSONObject(0).getString("status"));
        // A second void of the same invoice is refused.
        assertTrue(fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000001','canceler':'张三'}").contains("不能作废"));
    }

    @Test
    void voidingARedInvoiceGivesItsAmountBackSoTheBlueCanBeFlushedAgain() throws IOException {
        // Reseeds invoice 11 as a red invoice of -100 and -13 against blue C-B1 (invoice 13). The
        // blue has status 3 and nothing left to flush.
        Api.seed(dir, "sim_vatinvoice", q("[" + invoice(11, "007", "4403251320", "00000001", "'jqbh':'499000000001','invoiceamount':-100,'totaltax':-13,"
                + "'originalinvoicecode':'C','originalinvoiceno':'B1','items':[{'id':21,'seq':0,'goodsname':'电阻','num':-10,'amount':-100,'tax':-13}]") + ","
                + invoice(13, "007", "C", "B1", "'invoicestatus':'3','invoiceamount':100,'totaltax':13,'remainredamount':0,'canredtaxamount':0,"
                + "'items':[{'id':22,'seq':1,'rowtype':'0','goodsname':'电阻','num':10,'unitprice':10,'amount':100,'tax':13,'taxrate':'0.13'}]") + "]"));
        outside(null);
        // Voiding the red gives its amounts back to the blue: remainredamount 0 + 100 = 100,
        // canredtaxamount 0 + 13 = 13, the line's remaining amount becomes 100, and the blue's
        // status returns to 0.
        ok("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000001','canceler':'张三','abolishReason':'开错'}");
        JSONObject blue = record("sim_vatinvoice", "id", 13);
        assertEquals("0|100|13", blue.getString("invoicestatus") + "|" + blue.getIntValue("remainredamount") + "|" + blue.getIntValue("canredtaxamount"));
        assertEquals(100, blue.getJSONArray("items").getJSONObject(0).getIntValue("itemremainredamount"));
        // With the amount restored the blue can be flushed again, which adds a third record.
        assertEquals("提交红冲成功", ok("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'B1','redReason':'1'}]"));
        assertEquals(3, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void invoiceCancelOfAnElectronicPaperInvoiceGoesThroughTheChannel() throws IOException {
        // Both invoices are marked electronic-paper, but only N2 exists in the tax-bureau document
        // passed to outside.
        Api.seed(dir, "sim_vatinvoice", q("[" + invoice(22, "007", "C2", "N2", "'iselepaper':'1'") + "," + invoice(23, "007", "C2", "N3", "'iselepaper':'1'") + "]"));
        outside("{'taxpayers':[{'taxNo':'" + S + "'}],'invoices':[{'invoiceNo':'N2','invoiceCode':'C2','invoiceStatus':'0','salerTaxNo':'" + S + "'}]}");
        // The void goes through the tax channel: the bureau's copy of N2 moves from status 0 to 2
        // in taxbureau.json.
        assertEquals("6", JSON.parseObject(ok("INVOICE.CANCEL", "{'invoiceCode':'C2','invoiceNumber':'N2','canceler':'张三','abolishReason':'错'}"))
                .getString("invoiceStatus"));
        JSONObject kept = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/taxbureau.json")), StandardCharsets.UTF_8))
                .getJSONArray("invoices").getJSONObject(0);
        assertEquals("2", kept.getString("invoiceStatus"));
        // The channel does not know N3, so the cancel fails with the channel's not-found message
        // and the local record keeps status 0.
        assertEquals("发票N3不存在", fail("INVOICE.CANCEL", "{'invoiceCode':'C2','invoiceNumber':'N3','canceler':'张三'}"));
        assertEquals("0", record("sim_vatinvoice", "id", 23).getString("invoicestatus"));
    }

    @Test
    void invoiceCancelChecksItsInput() {
        // Each of code, number and canceler is required.
        assertEquals("发票代码未传入值", fail("INVOICE.CANCEL", "{'invoiceNumber':'00000001','canceler':'张三'}"));
        assertEquals("发票号码未传入值", fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','canceler':'张三'}"));
        assertEquals("发票作废人未传入值", fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000001'}"));
        // The canceler may take at most 10 bytes. This seven-character name is over the limit,
        // while the two-character name used in the other tests fits.
        assertEquals("发票作废人[张三李四王五赵]超过最大字符长度10字节",
                fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000001','canceler':'张三李四王五赵'}"));
        // An invoice with this code but an unknown number is reported with both values.
        assertEquals("无此发票信息[代码:4403251320,号码:00000009]",
                fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000009','canceler':'张三'}"));
        // Reseeding the equipment with disen 0 disables the device, and a cancel of an invoice on
        // it is refused.
        Api.seed(dir, "bdm_tax_equipment", q("[{'id':1,'equipmentno':'499000000001','epinfo':1,'disen':'0'}]"));
        assertEquals("发票[代码:4403251320,号码:00000001]对应的设备已经被禁用",
                fail("INVOICE.CANCEL", "{'invoiceCode':'4403251320','invoiceNumber':'00000001','canceler':'张三'}"));
    }

    @Test
    void invoiceQueryAnswersTheSellersInvoicesWithTheirLines() {
        // With only the seller given, both seeded invoices come back. The second is invoice 12,
        // and its special type E03 is passed through.
        JSONArray all = JSON.parseArray(ok("INVOICE.QUERY", "{'sellerTaxpayerId':'" + S + "'}"));
        assertEquals(2, all.size());
        assertEquals("E03", all.getJSONObject(1).getString("specialType"));
        // Filtering on type 007 leaves only invoice 11.
        JSONArray paper = JSON.parseArray(ok("INVOICE.QUERY", "{'sellerTaxpayerId':'" + S + "','invoiceType':'007'}"));
        assertEquals(1, paper.size());
        JSONObject line = paper.getJSONObject(0).getJSONArray("invoiceDetail").getJSONObject(0);
        // The stored line with seq 1 is answered as seq 0 with detailRowNo 1, and its unitprice 10
        // comes back as price "10".
        assertEquals(0, line.getIntValue("seq"));
        assertEquals(1, line.getIntValue("detailRowNo"));
        assertEquals("10", line.getString("price"));
    }

    @Test
    void invoiceQueryFiltersAndChecks() {
        // An unknown seller gets a successful answer with an empty array.
        assertEquals("[]", ok("INVOICE.QUERY", "{'sellerTaxpayerId':'91110108MA01000002'}"));
        assertEquals("纳税人识别号未传入值", fail("INVOICE.QUERY", "{}"));
        // A date range needs both ends, each in yyyy-MM-dd.
        assertEquals("开票日期起止不能只填写一个", fail("INVOICE.QUERY", "{'sellerTaxpayerId':'" + S + "','invoiceDateS':'2025-07-01'}"));
        assertEquals("开票日期起格式不正确(yyyy-MM-dd)",
                fail("INVOICE.QUERY", "{'sellerTaxpayerId':'" + S + "','invoiceDateS':'07/01/2025','invoiceDateE':'2025-07-01'}"));
        // A range that starts and ends on the same day matches both invoices issued at 10:00 that
        // day, so the end date covers the whole day.
        assertEquals(2, JSON.parseArray(ok("INVOICE.QUERY",
                "{'sellerTaxpayerId':'" + S + "','invoiceDateS':'2025-07-01','invoiceDateE':'2025-07-01'}")).size());
        // A status filter that matches nothing is a failure, unlike the unknown seller above,
        // which got "[]".
        assertEquals("查询发票结果为空", fail("INVOICE.QUERY", "{'sellerTaxpayerId':'" + S + "','invoiceStatus':'6'}"));
    }

    @Test
    void invoicePrintPrintsThroughTheDeviceAndMarksTheInvoice() throws IOException {
        outside(null);
        // The seller tax id is sent in lower case and still matches S.
        assertEquals("成功", ok("INVOICE.PRINT", "{'sellerTaxpayerId':'" + S.toLowerCase() + "','invoiceType':'007',"
                + "'invoiceCode':'4403251320','invoiceNumber':'00000001','inventoryFlag':1}"));
        // Printing sets printflag 1 on the invoice and adds a print entry on the device that names
        // printer P1 from devices.json.
        assertEquals("1", record("sim_vatinvoice", "id", 11).getString("printflag"));
        JSONObject printed = device().getJSONArray("printed").getJSONObject(0);
        assertEquals("P1", printed.getString("printer_name"));
        assertEquals("1", printed.getString("print_type"));
    }

    @Test
    void invoicePrintFailuresAndChecks() throws IOException {
        // Replaces the seeded invoices: 13 names the device, but the device does not hold it, and
        // 14 has an empty device number.
        Api.seed(dir, "sim_vatinvoice", q("[" + invoice(13, "007", "4403251320", "00000009", "'jqbh':'499000000001'") + ","
                + invoice(14, "007", "4403251320", "00000010", "'jqbh':''") + "]"));
        outside(null);
        // Template for the print request. %s takes the invoice number, and the trailing
        // inventoryFlag 0 lets ":0}" be swapped below.
        String print = "{'sellerTaxpayerId':'" + S + "','invoiceType':'007','invoiceCode':'4403251320','invoiceNumber':'%s','inventoryFlag':0}";
        // The device's refusal is passed back in the message, and the invoice gets printflag 2.
        assertEquals("打印失败：设备中没有发票4403251320-00000009", fail("INVOICE.PRINT", String.format(print, "00000009")));
        assertEquals("2", record("sim_vatinvoice", "id", 13).getString("printflag"));
        // An invoice with no device number and one that does not exist get the same generic print
        // error.
        assertEquals(ApiErrCodeEnum.INVOICE_PRING.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000010")));
        assertEquals(ApiErrCodeEnum.INVOICE_PRING.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000077")));
        // Invoice 00000001 is gone after the reseed, so the next four messages come from the
        // request checks alone: empty tax id, type 026, an eight-digit code and inventoryFlag 2.
        assertEquals(ApiErrCodeEnum.INVOICE_PRING_TAXNO.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000001").replace(S, "")));
        assertEquals(ApiErrCodeEnum.INVOICE_PRING_TYPE.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000001").replace("007", "026")));
        assertEquals(ApiErrCodeEnum.INVOICE_PRING_CODE.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000001").replace("4403251320", "44032513")));
        assertEquals(ApiErrCodeEnum.INVOICE_PRING_FLAG.getMsg(), fail("INVOICE.PRINT", String.format(print, "00000001").replace(":0}", ":2}")));
    }

    @Test
    void quickRedSavesAQueuedRedInvoiceOfTheBlueOne() throws IOException {
        // Flushing blue 4403251320-00000001 saves a red invoice that points back to it.
        assertEquals("提交红冲成功", ok("QUICK.RED.INVOICE", "[{'invoiceCode':'4403251320','invoiceNum':'00000001','redReason':'1'}]"));
        JSONObject red = record("sim_vatinvoice", "originalinvoiceno", "00000001");
        assertNotNull(red);
        // The red turns the blue's 100 into -100, starts at issue status 3 with the given red
        // reason, gets a bill number that starts with API_RED_, and is queued by its order number.
        assertEquals(0, red.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("-100")));
        assertEquals("3", red.getString("issuestatus"));
        assertEquals("1", red.getString("redreason"));
        assertTrue(red.getString("billno").startsWith("API_RED_"));
        assertTrue(queue().contains("\"" + red.getString("orderno") + "\""), queue());
        // A second request while that red is still live succeeds but adds no record.
        assertEquals("提交红冲成功", ok("QUICK.RED.INVOICE", "[{'invoiceCode':'4403251320','invoiceNum':'00000001'}]"));
        assertEquals(3, Api.records(dir, "sim_vatinvoice").size());
        // Marking the red (the third record, after 11 and 12) as status 6 frees the blue, so the
        // next request saves a fourth record.
        JSONArray stored = Api.records(dir, "sim_vatinvoice");
        stored.getJSONObject(2).put("invoicestatus", "6");
        Api.seed(dir, "sim_vatinvoice", stored.toJSONString());
        assertEquals("提交红冲成功", ok("QUICK.RED.INVOICE", "[{'invoiceCode':'4403251320','invoiceNum':'00000001'}]"));
        assertEquals(4, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void quickRedRefusesInvoicesThatCannotBeFlushed() {
        // Four blues under code C: one with status 3, one with status 6, one of type 004, and one
        // with 60 of its 100 left to flush. Each is refused for a different reason.
        Api.seed(dir, "sim_vatinvoice", q("[" + invoice(15, "007", "C", "1", "'invoiceamount':100,'remainredamount':100,'invoicestatus':'3'") + ","
                + invoice(16, "007", "C", "2", "'invoiceamount':100,'remainredamount':100,'invoicestatus':'6'") + ","
                + invoice(17, "004", "C", "3", "'invoiceamount':100,'remainredamount':100") + ","
                + invoice(18, "007", "C", "4", "'invoiceamount':100,'remainredamount':60") + "]"));
        // The blue's code is required.
        assertEquals("原蓝票代码不能为空", fail("QUICK.RED.INVOICE", "[{'invoiceNum':'1'}]"));
        assertEquals("原蓝票不存在", fail("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'9'}]"));
        assertEquals("蓝票已红冲", fail("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'1'}]"));
        assertEquals("只能红冲已开具的发票", fail("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'2'}]"));
        assertEquals("快速红冲专用发票，需要指定被红冲蓝票的红字信息表编号", fail("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'3'}]"));
        // Only a blue with its full amount left can be flushed here, so 60 left of 100 counts as
        // partly flushed.
        assertEquals("发票代码C，号码4已经部分红冲过，接口开具不能进行红冲", fail("QUICK.RED.INVOICE", "[{'invoiceCode':'C','invoiceNum':'4'}]"));
        // No refused request added a record.
        assertEquals(4, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void resendSendsMailAndSmsAndAnswersPerInvoice() throws IOException {
        outside(null);
        // Resend type 2 with two invoices: invoice 12 with two addresses joined by ';', and an
        // unknown X-1.
        JSONObject answer = JSON.parseObject(ok("EMAIL.AND.MSG.RESEND", "{'resendtype':'2','params':["
                + "{'invoicecode':'044031900111','invoiceno':'30010001','email':'a@example.com;c@example.com'},{'invoicecode':'X','invoiceno':'1'}]}"));
        // The answer holds one message per invoice, keyed by code and number joined with an
        // underscore.
        assertEquals("发送成功", answer.getString("044031900111_30010001"));
        assertEquals("发票云中未找到该发票", answer.getString("X_1"));
        JSONObject saved = record("sim_vatinvoice", "id", 12);
        // The sent invoice gets pushstatus 1, and the address list from the request replaces its
        // stored buyer email.
        assertEquals("1", saved.getString("pushstatus"));
        assertEquals("a@example.com;c@example.com", saved.getString("buyeremail"));
        // Two messages went out for invoice 12, and the second is addressed to its seeded buyer
        // phone, so type 2 sends both mail and SMS.
        JSONArray sent = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/messages.json")), StandardCharsets.UTF_8))
                .getJSONArray("records");
        assertEquals(2, sent.size());
        assertEquals("13900000001", sent.getJSONObject(1).getJSONObject("request").getJSONArray("recipients").getString(0));
    }

    @Test
    void resendChecksTheRequestAndEachInvoice() {
        // Invoice 19 is type 026 with an empty file url, 20 is type 007, and 21 is type 026 with a
        // url.
        Api.seed(dir, "sim_vatinvoice", q("[" + invoice(19, "026", "E", "1", "'fileurl':''") + "," + invoice(20, "007", "P", "1", "'fileurl':'x'")
                + "," + invoice(21, "026", "E", "2", "'fileurl':'x'") + "]"));
        // Resend type 5, or a request with no params, fails the whole call.
        assertEquals("请求参数错误", fail("EMAIL.AND.MSG.RESEND", "{'resendtype':'5','params':[{}]}"));
        assertEquals("请求参数错误", fail("EMAIL.AND.MSG.RESEND", "{'resendtype':'0'}"));
        // Without a resend type the call still succeeds and reports on each invoice: type 007 is
        // not electronic, an empty url means there is no file, and "not-mail" is not an address.
        JSONObject answer = JSON.parseObject(ok("EMAIL.AND.MSG.RESEND", "{'params':[{'invoicecode':'P','invoiceno':'1'},"
                + "{'invoicecode':'E','invoiceno':'1'},{'invoicecode':'E','invoiceno':'2','email':'not-mail'}]}"));
        assertEquals(EmailAndMsgErrorType.UNELCINVOICE.getName(), answer.getString("P_1"));
        assertEquals(EmailAndMsgErrorType.NOURLINOVICE.getName(), answer.getString("E_1"));
        assertEquals(EmailAndMsgErrorType.EMAILSTYLEERROR.getName(), answer.getString("E_2"));
        // No replacements run in this test, so a valid request cannot be sent, and that shows up
        // as DEFEAT for the invoice rather than as a failed call.
        assertEquals(EmailAndMsgErrorType.DEFEAT.getName(), JSON.parseObject(ok("EMAIL.AND.MSG.RESEND",
                "{'params':[{'invoicecode':'E','invoiceno':'2','email':'b@example.com'}]}")).getString("E_2"));
    }

    @Test
    void accountingQueryAsksTheLqptChannel() throws IOException {
        // With issuechannel 1 the seller's query goes to the channel; issuechannel 0 below is
        // refused.
        Api.seed(dir, "bdm_enterprise_baseinfo", q("[{'id':1,'number':'" + S + "','name':'销方','issuechannel':'1'}]"));
        outside("{'taxpayers':[{'taxNo':'" + S + "'}],'invoices':[{'invoiceNo':'25440300000000000001','invoiceCode':'',"
                + "'invoiceDate':'2025-06-10 10:00:00','invoiceStatus':'0','accountingStatus':'02','salerTaxNo':'" + S + "'}]}");
        String query = "{'sellerTaxpayerId':'" + S + "','invoiceType':'026','invoiceNo':'%s','invoiceDate':'2025-06-10'}";
        // The channel's record holds accountingStatus 02, while the answer gives accountingStatus
        // 01 and vatStatus 00, with the date reshaped to yyyyMMdd.
        JSONObject answer = JSON.parseObject(ok("INVOICE.ACCOUNTING.QUERY", String.format(query, "25440300000000000001")));
        assertEquals("01", answer.getString("accountingStatus"));
        assertEquals("00", answer.getString("vatStatus"));
        assertEquals("20250610", answer.getString("invoiceDate"));
        // A twenty-digit number that the channel does not know is not found. An eight-digit number
        // is taken as a tax-control invoice, which needs a code.
        assertEquals("发票25440300000000000002不存在", fail("INVOICE.ACCOUNTING.QUERY", String.format(query, "25440300000000000002")));
        assertEquals("发票为税控票时，发票代码必填", fail("INVOICE.ACCOUNTING.QUERY", String.format(query, "00000001")));
        assertEquals("开票日期不能为空", fail("INVOICE.ACCOUNTING.QUERY", String.format(query, "25440300000000000001").replace(",'invoiceDate':'2025-06-10'", "")));
        // A literal null body is refused as invalid business data.
        assertEquals("传入发票查询业务数据不合法", fail("INVOICE.ACCOUNTING.QUERY", "null"));
        Api.seed(dir, "bdm_enterprise_baseinfo", q("[{'id':1,'number':'" + S + "','issuechannel':'0'}]"));
        assertEquals("暂不支持非乐企通道查询入账状态。", fail("INVOICE.ACCOUNTING.QUERY", String.format(query, "25440300000000000001")));
    }

    @Test
    void apiImportIsANoOpThatAnswersSuccess() {
        // Any body gets an empty success answer, and the call is still logged in bdm_api_log under
        // its interface code.
        assertEquals("", ok("INVOICE.API.IMPORT", "{'any':'thing'}"));
        assertEquals("INVOICE.API.IMPORT", Api.records(dir, "bdm_api_log").getJSONObject(0).getString("interfacecode"));
    }
}
