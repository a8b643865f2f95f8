/*
 * Drives the bill web API codes end to end through Api.call against a file-backed store. Before
 * each test the store is seeded from every JSON file in src/test/resources/billjobs, each file
 * named after the entity it fills. ok asserts a successful result and returns its data, and fail
 * asserts a failure and returns its message. record and bill read stored rows back after a call,
 * to check what was written or deleted. Each test gets a fresh temporary directory, and
 * Replacements.stop runs after every test, so an outside service started by one test is stopped
 * before the next.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The bill web API jobs on the bills, invoices and relations of src/test/resources/billjobs (org BR01). */
class BillJobsTest {

    /**
     * A new directory per test, so rows written or deleted by one test do not reach the next.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() throws IOException {
        // Pairs alternate name and content as Api.seed takes them: first the file name without
        // .json, then the file's text read as UTF-8.
        List<String> pairs = new ArrayList<>();
        try (Stream<Path> files = Files.list(Paths.get("src/test/resources/billjobs"))) {
            for (Object f : files.toArray()) {
                pairs.add(((Path) f).getFileName().toString().replace(".json", ""));
                pairs.add(new String(Files.readAllBytes((Path) f), StandardCharsets.UTF_8));
            }
        }
        Api.seed(dir, pairs.toArray(new String[0]));
    }

    @AfterEach
    void stop() {
        // Runs after every test, including those that launched the outside replacement with
        // Api.startOutside.
        Replacements.stop();
    }

    private static String ok(String code, String json) {
        CustomApiResult<String> result = Api.call(code, json);
        // The result's message is used as the assertion text, so a refused call shows why it
        // failed.
        assertTrue(result.isStatus(), result.getMessage());
        return Api.data(result);
    }

    private static String fail(String code, String json) {
        CustomApiResult<String> result = Api.call(code, json);
        // Only the status is asserted here; callers compare the returned message themselves.
        assertFalse(result.isStatus());
        return result.getMessage();
    }

    /**
     * Scans the stored rows of the entity linearly and returns null when no row has the id. The
     * withdraw tests rely on that null to prove a deletion.
     */
    private JSONObject record(String entity, long id) {
        JSONArray records = Api.records(dir, entity);
        for (int i = 0; i < records.size(); i++) {
            if (records.getJSONObject(i).getLongValue("id") == id) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Works like record but is keyed on billno in sim_original_bill; a null result means the bill
     * is gone.
     */
    private JSONObject bill(String billNo) {
        JSONArray bills = Api.records(dir, "sim_original_bill");
        for (int i = 0; i < bills.size(); i++) {
            if (billNo.equals(bills.getJSONObject(i).getString("billno"))) {
                return bills.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void queryOneAnswersTheBillId() {
        // The data is the id of bill BR-0001, returned as a string.
        assertEquals("2101", ok("BILL.QUERY.ONE", "{\"orgNumber\":\"BR01\",\"billNo\":\"BR-0001\"}"));
    }

    @Test
    void queryItemIssueAnswersEachLine() {
        // The first line answers its source id together with the 1000 amount and 130 tax issued on
        // it.
        JSONObject line = JSON.parseArray(ok("BILL.QUERY.ITEM.ISSUE", "{\"orgNumber\":\"BR01\",\"billNo\":\"BR-0001\"}")).getJSONObject(0);
        assertEquals("SRC-1", line.getString("billsourceid"));
        assertEquals(1000, line.getIntValue("issuedamount"));
        assertEquals(130, line.getIntValue("issuedtax"));
    }

    @Test
    void invoiceQueryListsTheInvoicesOfEachBill() {
        // serialNo takes several bill numbers in one comma-separated string, and the answer has
        // one entry per bill.
        JSONArray bills = JSON.parseArray(ok("BILL.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"91440300MA5G000001\",\"serialNo\":\"BR-0001,BR-0002\"}"));
        assertEquals(2, bills.size());
        assertEquals("00002001", bills.getJSONObject(0).getJSONArray("invoiceList").getJSONObject(0).getString("invoiceNo"));
        // A seller tax number that does not match the bills leaves the lookup empty, and the
        // refusal names the bill number.
        assertEquals("单据编号BR-0001查询结果为空", fail("BILL.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"91110108MA01000002\",\"serialNo\":\"BR-0001\"}"));
        // 51 copies exceed the limit of 50 named in the message. The request fails on the count
        // even though every number names an existing bill.
        String many = String.join(",", Collections.nCopies(51, "BR-0001"));
        assertEquals("数据传入超过最大处理数（50），当前传入数：51",
                fail("BILL.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"91440300MA5G000001\",\"serialNo\":\"" + many + "\"}"));
    }

    @Test
    void invoiceNewQueryAddsTheBillSums() {
        JSONObject bill = JSON.parseArray(ok("BILL.INVOICE.NEW.QUERY", "{\"batchNo\":\"BR-BATCH-1\"}")).getJSONObject(0);
        assertEquals("BR-0001", bill.getString("billNo"));
        assertEquals("BR01", bill.getString("invoiceOrgCode"));
        // issueFinishAmount comes back with two decimals as 1130.00, which equals the 1000 amount
        // plus the 130 tax seen on BR-0001's line. It is compared as plain text.
        assertEquals("1130.00", bill.getBigDecimal("issueFinishAmount").toPlainString());
        assertEquals("00002001", bill.getJSONArray("invoiceList").getJSONObject(0).getString("invoiceNo"));
    }

    @Test
    void checkSumsInvoicableLinesByInvoiceType() {
        // BRC-0001's total of 1000 splits into 300 for normal and 700 for special invoice lines,
        // so the two parts add up to totalAmount. An unknown bill number is refused with its own
        // message.
        JSONObject sums = JSON.parseObject(ok("BILL.CHECK", "{\"billNos\":[\"BRC-0001\"]}"));
        assertEquals(1000, sums.getIntValue("totalAmount"));
        assertEquals(300, sums.getIntValue("normalInvoiceAmount"));
        assertEquals(700, sums.getIntValue("specialInvoiceAmount"));
        assertEquals("未匹配到相关的账单中心数据！", fail("BILL.CHECK", "{\"billNos\":[\"NONE\"]}"));
    }

    @Test
    void queryRejectAnswersRejectRecordsAsJson() {
        // wxid selects the reject records. The single stored record comes back with its id as a
        // string and its reject reason.
        JSONArray rejects = JSON.parseArray(ok("BILL.QUERY.REJECT", "{\"wxid\":\"BRC\"}"));
        assertEquals(1, rejects.size());
        assertEquals("2401", rejects.getJSONObject(0).getString("id"));
        assertEquals("抬头有误", rejects.getJSONObject(0).getString("rejectReason"));
    }

    @Test
    void clearCacheFreesOnlyTheCallersBills() {
        // The cache holds two workbench entries keyed by bill id: 2101, the id of BR-0001, with
        // value 7, and 2104 with value 8.
        Api.seed(dir, "cache", "{\"imc\":{\"2101workbench\":{\"value\":\"7\"},\"2104workbench\":{\"value\":\"8\"}}}");
        // User 7 asks to clear both bills, but only 2101, whose value is 7, is removed; 2104 keeps
        // 8.
        ok("BILL.CLEAR.CACHE", "{\"orgNumber\":\"BR01\",\"billNos\":\"BR-0001,BR-0004\",\"userId\":\"7\"}");
        assertNull(CacheHelper.get("2101workbench"));
        assertEquals("8", CacheHelper.get("2104workbench"));
        // A request without a userId also leaves the entry holding 8 in place.
        ok("BILL.CLEAR.CACHE", "{\"orgNumber\":\"BR01\",\"billNos\":\"BR-0004\"}");
        assertEquals("8", CacheHelper.get("2104workbench"));
    }

    @Test
    void withdrawDeletesTheBillWithItsPendingInvoiceAndRedConfirm() {
        // Withdrawing BR-0005 removes the bill, its invoice 2205 and the bill-invoice link 2305
        // together.
        JSONObject answer = JSON.parseArray(ok("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"BR-0005\"]}")).getJSONObject(0);
        assertEquals("撤回成功", answer.getString("message"));
        assertNull(bill("BR-0005"));
        assertNull(record("sim_vatinvoice", 2205));
        assertNull(record("sim_bill_inv_relation", 2305));
        // BR-0008 also carries red confirm record 2701 and invoice 2208, and both are gone after
        // its withdraw.
        ok("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"BR-0008\"]}");
        assertNull(record("sim_red_confirm_bill", 2701));
        assertNull(record("sim_vatinvoice", 2208));
    }

    @Test
    void withdrawRefusesWhatCannotBeUndone() {
        // BR-0001 is refused with a message naming the two states from which a withdraw is
        // allowed. BR-0006 is refused for its missing source system, and an unknown number for not
        // existing.
        assertTrue(fail("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"BR-0001\"]}").contains("仅支持【未开票、开票失败】回撤"));
        assertEquals("单据编号BR-0006来源系统为空", fail("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"BR-0006\"]}"));
        assertEquals("单据编号NONE撤回单据不存在", fail("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"NONE\"]}"));
        // A workbench cache entry on bill 2104 makes the withdraw by tax number fail, and the bill
        // stays stored. Once the entry is removed, the same request succeeds and deletes the bill.
        CacheHelper.put("2104workbench", "7");
        String byTaxNo = "{\"sellerTaxpayerId\":\"91440300MA5G000001\",\"serialNos\":[\"BR-0004\"]}";
        assertEquals("单据编号BR-0004撤回处理方式为空", fail("BILL.WITHDRAW", byTaxNo));
        assertNotNull(bill("BR-0004"));
        CacheHelper.remove("2104workbench");
        ok("BILL.WITHDRAW", byTaxNo);
        assertNull(bill("BR-0004"));
    }

    @Test
    void withdrawByTaxNoWithoutAMainOrgAnswersItsError() {
        // The org is reseeded with enterprisemainorg 0, which leaves the seller tax number without
        // a main org, so the withdraw by tax number fails with that message.
        Api.seed(dir, "bdm_org", "[{\"id\": 2001, \"number\": \"BR01\", \"epinfo\": 2002, \"enterprisemainorg\": \"0\"}]");
        assertEquals("税号对应的企业信息不存在",
                fail("BILL.WITHDRAW", "{\"sellerTaxpayerId\":\"91440300MA5G000001\",\"serialNos\":[\"BR-0004\"]}"));
    }

    @Test
    void cancelAbolishesTheBillsPaperInvoiceOnTheDevice() throws IOException {
        // Starts the outside replacement writing into dir. Its devices.json records what the
        // cancel sent to the device.
        Api.startOutside(dir);
        assertEquals("批量作废提交成功", ok("BILL.CANCEL", "{\"billNo\":\"BR-0001\",\"canceler\":\"张三\",\"abolishReason\":\"开票有误\"}"));
        JSONObject invoice = record("sim_vatinvoice", 2201);
        // The stored invoice takes invoicestatus 6 and the canceler as invalider. The device file,
        // stripped of whitespace, carries the canceler under zfr.
        assertEquals("6", invoice.getString("invoicestatus"));
        assertEquals("张三", invoice.getString("invalider"));
        String devices = new String(Files.readAllBytes(dir.resolve("replacement/devices.json")), StandardCharsets.UTF_8).replaceAll("\\s", "");
        assertTrue(devices.contains("\"zfr\":\"张三\""), devices);
    }

    @Test
    void aCancelTheDeviceRefusesLeavesTheInvoiceIssuedForARetry() {
        Api.startOutside(dir);
        String cancel = "{\"billNo\":\"BR-0006\",\"canceler\":\"张三\",\"abolishReason\":\"开票有误\"}";
        // The device refuses BR-0006's cancel, yet the API still answers that it was submitted.
        assertEquals("批量作废提交成功", ok("BILL.CANCEL", cancel));
        // The invoice keeps issuestatus and invoicestatus 0, so a second identical cancel is
        // accepted again.
        assertEquals("0", record("sim_vatinvoice", 2206).getString("issuestatus"));
        assertEquals("0", record("sim_vatinvoice", 2206).getString("invoicestatus"));
        assertEquals("批量作废提交成功", ok("BILL.CANCEL", cancel));
    }

    @Test
    void cancelOfARedFlushedInvoiceWhoseRedInvoiceIsNotStoredIsSubmitted() {
        JSONArray invoices = Api.records(dir, "sim_vatinvoice");
        // Setting invoicestatus 3 on the first stored invoice, with no red invoice stored for it,
        // still lets the cancel of BR-0001 be submitted.
        invoices.getJSONObject(0).put("invoicestatus", "3");
        Api.seed(dir, "sim_vatinvoice", invoices.toJSONString());
        assertEquals("批量作废提交成功", ok("BILL.CANCEL", "{\"billNo\":\"BR-0001\",\"canceler\":\"张三\",\"abolishReason\":\"开票有误\"}"));
    }

    @Test
    void cancelRefusesElectronicInvoicesAndBadCancelers() {
        assertEquals("单据编号BR-0002下的发票是电子发票，无法进行作废",
                fail("BILL.CANCEL", "{\"billNo\":\"BR-0002\",\"canceler\":\"张三\"}"));
        // Eight Chinese characters are well past the 10-byte limit named in the message.
        assertEquals("发票作废人[张三李四王五赵六]超过最大字符长度10字节",
                fail("BILL.CANCEL", "{\"billNo\":\"BR-0001\",\"canceler\":\"张三李四王五赵六\"}"));
        assertEquals("单据编号NONE不存在", fail("BILL.CANCEL", "{\"billNo\":\"NONE\",\"canceler\":\"张三\"}"));
    }

    @Test
    void quickRedQueuesANegativeDraftOfTheBlueInvoice() throws IOException {
        // A quick red of BR-0002 appends a red draft as the last row of sim_vatinvoice. The draft
        // points at blue invoice 00002002 and carries -500, issuestatus 3, issuetype 1 and the
        // drawer. Its line has no red tax left.
        assertEquals("单据批量红冲提交成功", ok("BILL.QUICK.RED", "{\"billNo\":\"BR-0002\",\"redReason\":\"1\",\"drawer\":\"李四\"}"));
        JSONArray invoices = Api.records(dir, "sim_vatinvoice");
        JSONObject red = invoices.getJSONObject(invoices.size() - 1);
        assertEquals("00002002", red.getString("originalinvoiceno"));
        assertEquals(-500, red.getIntValue("invoiceamount"));
        assertEquals("3", red.getString("issuestatus"));
        assertEquals("1", red.getString("issuetype"));
        assertEquals(0, red.getJSONArray("items").getJSONObject(0).getIntValue("itemremainredtax"));
        assertEquals("李四", red.getString("drawer"));
        // The draft is queued: its orderno appears in the file-backed queue.
        String queued = new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8);
        assertTrue(queued.contains(red.getString("orderno")));
        // Once it has been flushed, BR-0002 has no invoice left to red-flush.
        assertEquals("单据编号BR-0002无可红冲的发票", fail("BILL.QUICK.RED", "{\"billNo\":\"BR-0002\"}"));
    }

    @Test
    void quickRedRefusesSpecialInvoicesAndOtherSellers() {
        // BR-0006 is refused by invoice type. BR-0002 with a seller tax number other than its
        // invoice's is refused for the mismatch.
        assertEquals("单据快速红冲仅支持税控普通发票", fail("BILL.QUICK.RED", "{\"billNo\":\"BR-0006\"}"));
        assertEquals("销方税号和单据下的发票税号不一致",
                fail("BILL.QUICK.RED", "{\"billNo\":\"BR-0002\",\"sellerTaxpayerId\":\"91110108MA01000002\"}"));
    }

    @Test
    void reverseCreateMakesAnInvalidationBillAndOccupiesTheInvoice() {
        // Type C on invoice 00002003 creates bill BR-0003-C from the reverseBill block and marks
        // the invoice occupystatus 1. It also links source bill 2103 to the new bill in
        // sim_bill_relation.
        String answer = ok("BILL.REVERSE.CREATE", "{\"type\":\"C\",\"invoiceCode\":\"4403251320\",\"invoiceNo\":\"00002003\","
                + "\"reverseBill\":{\"reverseBillNo\":\"BR-0003-C\",\"abolishReason\":\"开票有误\"}}");
        assertEquals("BR-0003-C", JSON.parseObject(answer).getString("billNo"));
        JSONObject reverse = bill("BR-0003-C");
        assertEquals("C", reverse.getString("billsourcetype"));
        assertEquals("00002003", reverse.getString("invoiceno"));
        assertEquals("1", record("sim_vatinvoice", 2203).getString("occupystatus"));
        JSONObject relation = Api.records(dir, "sim_bill_relation").getJSONObject(0);
        assertEquals(2103, relation.getLongValue("sbillid"));
        assertEquals(reverse.getLongValue("id"), relation.getLongValue("tbillid"));
        // The now occupied invoice refuses a second reverse bill.
        assertTrue(fail("BILL.REVERSE.CREATE", "{\"type\":\"C\",\"invoiceCode\":\"4403251320\",\"invoiceNo\":\"00002003\"}").endsWith("已被占用，无法创建逆向单"));
    }

    @Test
    void reverseCreateChecksTypeInvoiceAndRedInfo() {
        // Type X is refused, and type C on 00002002 cannot make an invalidation bill. Type B with
        // applicant 0 needs an infoCode, which must exist and be approved. None of these failures
        // stores a bill, so sim_original_bill keeps its 8 rows.
        assertEquals("逆向单类型错误", fail("BILL.REVERSE.CREATE", "{\"type\":\"X\",\"invoiceNo\":\"00002002\"}"));
        assertTrue(fail("BILL.REVERSE.CREATE", "{\"type\":\"C\",\"invoiceNo\":\"00002002\"}").endsWith("无法创建作废单据"));
        String special = "{\"type\":\"B\",\"invoiceNo\":\"00002006\",\"reverseBill\":{\"applicant\":\"0\"%s}}";
        assertTrue(fail("BILL.REVERSE.CREATE", String.format(special, "")).endsWith("信息表编号不能为空"));
        assertEquals("信息表编号BR-INFO-1未审核成功，无法进行红冲",
                fail("BILL.REVERSE.CREATE", String.format(special, ",\"infoCode\":\"BR-INFO-1\"")));
        assertEquals("信息表编号NONE不存在", fail("BILL.REVERSE.CREATE", String.format(special, ",\"infoCode\":\"NONE\"")));
        assertEquals(8, Api.records(dir, "sim_original_bill").size());
    }

    @Test
    void reIssueCreateFollowsTheReverseBill() {
        // A type B reverse bill for 00002002 must exist first. The re-issue then creates BR-0002-R
        // with the 500 amount and billsource 2.
        ok("BILL.REVERSE.CREATE", "{\"type\":\"B\",\"invoiceNo\":\"00002002\"}");
        String request = "{\"invoiceCode\":\"044032500111\",\"invoiceNo\":\"00002002\",\"reIssueBill\":{\"reIssueBillNo\":\"BR-0002-R\"}}";
        assertEquals("BR-0002-R", JSON.parseObject(ok("BILL.RE.ISSUE.CREATE", request)).getString("billNo"));
        JSONObject reIssue = bill("BR-0002-R");
        assertEquals(500, reIssue.getIntValue("invoiceamount"));
        assertEquals("2", reIssue.getString("billsource"));
        // Three relations exist: the reverse bill's at index 0, one with relationtype 1 at index
        // 1, and a last one linking source bill 2102 to the re-issue.
        JSONArray relations = Api.records(dir, "sim_bill_relation");
        assertEquals(3, relations.size());
        assertEquals("1", relations.getJSONObject(1).getString("relationtype"));
        assertEquals(reIssue.getLongValue("id"), relations.getJSONObject(2).getLongValue("tbillid"));
        assertEquals(2102, relations.getJSONObject(2).getLongValue("sbillid"));
        // A second re-issue for the same invoice is refused. The reverse bill, found through the
        // first relation's tbillid, cannot be withdrawn either.
        assertEquals("该发票存在对应重开单", fail("BILL.RE.ISSUE.CREATE", request));
        String reverseNo = record("sim_original_bill", relations.getJSONObject(0).getLongValue("tbillid")).getString("billno");
        assertEquals("单据编号" + reverseNo + "存在重复或为空的单据编号",
                fail("BILL.WITHDRAW", "{\"orgCode\":\"BR01\",\"serialNos\":[\"" + reverseNo + "\"]}"));
        // An invoice with no reverse bill answers that none was found.
        assertEquals("未找到对应逆向单", fail("BILL.RE.ISSUE.CREATE", "{\"invoiceNo\":\"00002001\"}"));
    }

    @Test
    void reIssueCreateForAnInvoiceWithoutItsOwnReverseBillAnswersNotFound() {
        ok("BILL.REVERSE.CREATE", "{\"type\":\"B\",\"invoiceNo\":\"00002002\"}");
        JSONArray links = Api.records(dir, "sim_bill_inv_relation");
        // Links invoice 2201 to bill 2102, which holds the reverse bill of another invoice. Even
        // so, 00002001 is still answered as having no reverse bill.
        links.add(JSON.parseObject("{\"id\": 2309, \"sbillid\": 2102, \"tbillid\": 2201, \"ttable\": \"sim_vatinvoice\"}"));
        Api.seed(dir, "sim_bill_inv_relation", links.toJSONString());
        assertEquals("未找到对应逆向单", fail("BILL.RE.ISSUE.CREATE", "{\"invoiceCode\":\"4403251320\",\"invoiceNo\":\"00002001\"}"));
    }

    @Test
    void receiveStoresTheBillsInTheBillCenterOnce() {
        // RCV-1's 226 is stored as its remaining amount. RCV-2, sent with includeTaxFlag 0, has
        // 100 plus 13 tax and is stored with a total of 113.
        String bills = "[{\"billNo\":\"RCV-1\",\"buyerName\":\"B\",\"billDetail\":[{\"goodsName\":\"G\",\"amount\":226}]},"
                + "{\"billNo\":\"RCV-2\",\"includeTaxFlag\":0,\"billDetail\":[{\"goodsName\":\"G\",\"amount\":100,\"taxAmount\":13}]}]";
        assertEquals("单据导入成功，数量：2", ok("BILL.RECEIVE", bills));
        // Sending the same two bills again adds nothing: afterwards only two RCV- rows exist.
        ok("BILL.RECEIVE", bills);
        JSONArray saved = new JSONArray();
        for (Object row : Api.records(dir, "sim_isomerism_bill_data")) {
            if (((JSONObject) row).getString("billno").startsWith("RCV-")) {
                saved.add(row);
            }
        }
        assertEquals(2, saved.size());
        assertEquals(226, saved.getJSONObject(0).getIntValue("remain_amount"));
        assertEquals(113, saved.getJSONObject(1).getIntValue("total_amount"));
        // The detail's goodsName is stored as product_name in the nested item rows.
        assertEquals("G", saved.getJSONObject(0).getJSONArray("sim_isomerism_item_data").getJSONObject(0).getString("product_name"));
        // An empty array is refused with error code 1109.
        assertEquals("1109", Api.call("BILL.RECEIVE", "[]").getErrorCode());
    }

    @Test
    void easQueryMatchesInvoicesByTheirBillNo() {
        JSONObject bill = JSON.parseArray(ok("EAS.BILL.INVOICE.QUERY", "{\"orgNumber\":\"BR01\",\"billNos\":[\"BR-0001\"]}")).getJSONObject(0);
        // The EAS query names its invoice number invoiceNum, found by bill number within org BR01.
        assertEquals("00002001", bill.getJSONArray("invoices").getJSONObject(0).getString("invoiceNum"));
    }

    @Test
    void starrySkyQueryMapsTheThirdOrgAndGivesRelations() {
        // orgNumber XK-BR01 differs from BR01, yet it finds BR-0001. The answer carries the
        // invoices and the relations with their source id.
        JSONObject bill = JSON.parseArray(ok("STARRY.SKY.BILL.INVOICE.QUERY", "{\"orgNumber\":\"XK-BR01\",\"billNos\":[\"BR-0001\"],\"issued\":true}")).getJSONObject(0);
        assertEquals("00002001", bill.getJSONArray("invoices").getJSONObject(0).getString("invoiceNum"));
        assertEquals("SRC-1", bill.getJSONArray("relations").getJSONObject(0).getString("billSourceId"));
    }

    @Test
    void easAndStarrySkyQueriesFilterIssuedInvoicesAndReportRedInfo() {
        // With issued true, invoices that issued false returns are left out. BR-0005 shows one
        // invoice only when issued is false. BR-0007's red info entry, with relationType 2 and
        // info bill BR-INFO-1, likewise appears only then.
        String query = "{\"orgNumber\":\"XK-BR01\",\"billNos\":[\"%s\"],\"issued\":%s}";
        assertEquals(1, invoices(String.format(query, "BR-0005", false)).size());
        assertEquals(0, invoices(String.format(query, "BR-0005", true)).size());
        JSONObject redInfo = invoices(String.format(query, "BR-0007", false)).getJSONObject(0);
        assertEquals("2", redInfo.getString("relationType"));
        assertEquals("BR-INFO-1", redInfo.getString("redInfoBillNo"));
        assertEquals(0, invoices(String.format(query, "BR-0007", true)).size());
        // The EAS query is refused for an unknown org and, separately, for an unknown bill.
        assertEquals("组织不存在", fail("EAS.BILL.INVOICE.QUERY", "{\"orgNumber\":\"NONE\",\"billNos\":[\"BR-0001\"]}"));
        assertEquals("单据不存在", fail("EAS.BILL.INVOICE.QUERY", "{\"orgNumber\":\"BR01\",\"billNos\":[\"NONE\"]}"));
    }

    /**
     * Runs the STARRY.SKY query and returns the invoices of the first bill in its answer.
     */
    private static JSONArray invoices(String query) {
        return JSON.parseArray(ok("STARRY.SKY.BILL.INVOICE.QUERY", query)).getJSONObject(0).getJSONArray("invoices");
    }

    @Test
    void requiredFieldsLeftEmptyAnswerTheirErrors() {
        assertEquals("单据编号不能为空", fail("BILL.CANCEL", "{\"canceler\":\"张三\"}"));
        assertEquals("发票作废人未传入值", fail("BILL.CANCEL", "{\"billNo\":\"BR-0001\"}"));
        assertEquals("数据传入为空", fail("BILL.CHECK", "{\"billNos\":[]}"));
        assertFalse(Api.call("BILL.CLEAR.CACHE", "{\"orgNumber\":\"BR01\"}").isStatus());
        assertEquals("销方税号有误", fail("BILL.INVOICE.QUERY", "{\"serialNo\":\"BR-0001\"}"));
        assertEquals("订单号为空", fail("BILL.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"91440300MA5G000001\"}"));
        assertEquals("批次号为空", fail("BILL.INVOICE.NEW.QUERY", "{\"billNo\":\"BR-0001\"}"));
        assertEquals("组织编码不能为空", fail("BILL.QUERY.ONE", "{\"billNo\":\"BR-0001\"}"));
        assertEquals("单据编号不能为空", fail("BILL.QUERY.ONE", "{\"orgNumber\":\"BR01\"}"));
        assertEquals("请求参数为空", fail("BILL.QUERY.REJECT", "{\"wxid\":\"\"}"));
        assertEquals("单据编号不能为空", fail("BILL.QUICK.RED", "{}"));
        assertEquals("发票号码不能为空", fail("BILL.REVERSE.CREATE", "{\"type\":\"B\"}"));
        assertEquals("发票号码不能为空", fail("BILL.RE.ISSUE.CREATE", "{}"));
        assertEquals("撤回单据编号为空", fail("BILL.WITHDRAW", "{\"orgCode\":\"BR01\"}"));
        assertEquals("请求参数为空", fail("EAS.BILL.INVOICE.QUERY", "{\"orgNumber\":\"BR01\"}"));
        assertEquals("请求参数为空", fail("STARRY.SKY.BILL.INVOICE.QUERY", "{\"billNos\":[\"BR-0001\"]}"));
    }
}
