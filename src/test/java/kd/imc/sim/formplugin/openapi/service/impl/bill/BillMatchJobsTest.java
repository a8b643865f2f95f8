/*
 * Runs BILL.MATCH, which matches negative bills to a blue invoice, and BILL.MATCH.RESULT through
 * Api.call against a file-backed store. Before each test the store is seeded with one org, its
 * enterprise, an enabled match config and a single blue invoice whose one line has 1000 amount,
 * 130 tax and 100 units left to red-flush. match builds a one-bill request around a given line,
 * and bill turns the same shape into a bare object so that several bills can share one batch. row
 * and response read a stored sim_billmatch_data row and its parsed response back by bill number. A
 * match stores one row per bill under a batch number, which BILL.MATCH.RESULT reads later.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.OutsideServiceHttp;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** BILL.MATCH (a negative bill matched to its blue invoice) and BILL.MATCH.RESULT. */
class BillMatchJobsTest {

    /**
     * Invoice number of the only seeded blue invoice, expected in the match results.
     */
    static final String BLUE_NO = "25440300000000000001";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        Api.seed(dir, "bdm_org", "[{\"id\":1,\"number\":\"1001\",\"epinfo\":1001}]",
                "bdm_enterprise_baseinfo", "[{\"id\":1001,\"number\":\"91440300MA5G000001\",\"name\":\"示例销售有限公司\",\"org\":1}]",
                "sim_match_config", "[{\"id\":1040,\"org\":1,\"enable\":true,\"matchstandard\":\"1\"}]",
                "sim_vatinvoice", "[{\"id\":1041,\"orgid\":1,\"invoiceno\":\"" + BLUE_NO + "\",\"invoicetype\":\"10xdp\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"invoiceamount\":1000,\"remainredamount\":1000,\"remark\":\"R1\","
                + "\"issuetime\":\"2025-06-10 10:00:00\",\"buyertaxno\":\"91110108MA01000002\",\"buyername\":\"示例采购有限公司\","
                + "\"salertaxno\":\"91440300MA5G000001\",\"items\":[{\"id\":1042,\"seq\":1,\"rowtype\":\"2\",\"goodscode\":\"1090511030000000000\","
                + "\"goodsname\":\"*电子元件*电阻\",\"unit\":\"个\",\"taxrate\":\"0.13\",\"num\":100,\"amount\":1000,\"tax\":130,\"itemremainredamount\":1000,"
                + "\"itemremainrednum\":100,\"itemremainredtax\":130}]}]");
    }

    /**
     * The line fragment is spliced into the single item after detailId 1 and goodsName, so tests
     * vary the revenue code, amount and rate there.
     */
    static String match(String billNo, String redReason, String line) {
        return "[{\"billNo\":\"" + billNo + "\",\"redReason\":\"" + redReason + "\",\"salerTaxNo\":\"91440300MA5G000001\","
                + "\"buyerName\":\"示例采购有限公司\",\"invoiceType\":\"10xdp\",\"items\":[{\"detailId\":\"1\",\"goodsName\":\"电阻\"," + line + "}]}]";
    }

    @Test
    void matchFindsTheBlueInvoiceAndTheResultAnswersIt() {
        // -500 at rate 0.13 is stored with a tax of -65.00, since 500 × 0.13 = 65.
        CustomApiResult<String> result = Api.call("BILL.MATCH", match("BM-1001", "01",
                "\"revenueCode\":\"1090511030000000000\",\"amount\":\"-500\",\"taxRate\":\"0.13\""));
        assertTrue(result.isStatus(), result.getMessage());
        String batchNo = Api.data(result);
        JSONObject stored = Api.records(dir, "sim_billmatch_data").getJSONObject(0);
        assertEquals(batchNo, stored.getString("batchno"));
        assertEquals("-65.00", JSON.parseObject(stored.getString("requestdata_tag")).getJSONArray("items").getJSONObject(0).getString("tax"));

        // Configuring unit as an extra item field makes the result line carry the blue line's unit
        // 个.
        Api.seed(dir, "bdm_imc_config", "[{\"id\":1043,\"configtype\":\"bill_match_api_extra_item\",\"configkey\":\"unit\",\"configvalue\":\"1\"}]");
        CustomApiResult<String> answer = Api.call("BILL.MATCH.RESULT", "{\"batchNo\":\"" + batchNo + "\"}");
        JSONObject bill = JSON.parseArray(Api.data(answer)).getJSONObject(0);
        assertEquals("BM-1001", bill.getString("billNo"));
        assertEquals(stored.getString("matchstatus"), bill.getString("matchStatus"));
        JSONObject line = bill.getJSONArray("billDetail").getJSONObject(0).getJSONArray("invoiceDetail").getJSONObject(0);
        assertEquals(BLUE_NO, line.getString("invoiceNo"));
        assertEquals("1", line.getString("detailRowNo"));
        assertEquals("个", line.getString("unit"));
        // compareTo ignores scale, so -65 and -65.00 count as equal.
        assertEquals(0, line.getBigDecimal("matchTaxAmount").compareTo(new java.math.BigDecimal("-65")));
    }

    @Test
    void specialRequestTakesTheBuyerTaxNumberOfItsTitleAndASellerOfNoOrgIsRefused() {
        // For type 08xdp the buyer tax number is taken from the title record that matches the
        // buyer name.
        Api.seed(dir, "bdm_invice_title_strate", "[{\"id\":1044,\"name\":\"示例采购有限公司\",\"taxno\":\"91110108MA01000002\"}]");
        String coded = "\"revenueCode\":\"1090511030000000000\",\"amount\":\"-500\",\"taxRate\":\"0.13\"";
        CustomApiResult<String> result = Api.call("BILL.MATCH", match("BM-1010", "01", coded).replace("10xdp", "08xdp"));
        assertTrue(result.isStatus(), result.getMessage());
        // Emptying bdm_org leaves the seller tax number without an org, so the next request is
        // refused.
        Api.seed(dir, "bdm_org", "[]");
        assertEquals("销方税号填写错误", Api.call("BILL.MATCH", match("BM-1011", "01", coded)).getMessage());
    }

    /** A bill of the batch asking for -AMOUNT of the blue line's goods, with its remark and unit. */
    static String bill(String billNo, String amount, String remark, String unit, String more) {
        // The remark goes into extJson, and the more fragment, such as a callbackUrl, is placed
        // before items. The outer brackets are stripped so that several bills can be joined inside
        // one array.
        return match(billNo, "01", "\"revenueCode\":\"1090511030000000000\",\"amount\":\"-" + amount + "\",\"taxRate\":\"0.13\",\"unit\":\"" + unit + "\"")
                .replace("\"items\"", more + "\"extJson\":{\"remark\":\"" + remark + "\"},\"items\"").replaceAll("^\\[|]$", "");
    }

    /**
     * Throws with the bill number when no row exists, so a missing row fails the test at once.
     */
    JSONObject row(String billNo) {
        for (Object row : Api.records(dir, "sim_billmatch_data")) {
            if (billNo.equals(((JSONObject) row).getString("billno"))) {
                return (JSONObject) row;
            }
        }
        throw new AssertionError(billNo);
    }

    JSONObject response(String billNo) {
        return JSON.parseObject(row(billNo).getString("responsedata_tag"));
    }

    @Test
    void billsOfABatchShareTheBlueLineWhoseConfiguredFieldsAreEqual() {
        // The config requires an equal head remark and an equal line unit; the blue line is R1 and
        // 个 with 1000 left. BM-1003 (remark R2) and BM-1004 (unit 箱) match nothing, so 100 stays
        // unmatched. BM-1005 takes 600 and reaches status 2. BM-1006 finds only 400 left and
        // reports 200 unmatched.
        Api.seed(dir, "sim_match_config", "[{\"id\":1040,\"org\":1,\"enable\":true,\"matchstandard\":\"1\",\"headfield\":\"remark\",\"itemfield\":\"unit\"}]");
        assertTrue(Api.call("BILL.MATCH", "[" + bill("BM-1003", "100", "R2", "个", "") + "," + bill("BM-1004", "100", "R1", "箱", "") + ","
                + bill("BM-1005", "600", "R1", "个", "") + "," + bill("BM-1006", "600", "R1", "个", "") + "]").isStatus());
        assertEquals("明细ID[1]未匹配到足够的原蓝票，未匹配100", response("BM-1003").getString("message"));
        assertEquals("明细ID[1]未匹配到足够的原蓝票，未匹配100", response("BM-1004").getString("message"));
        assertEquals("2", response("BM-1005").getString("matchStatus"));
        assertEquals("明细ID[1]未匹配到足够的原蓝票，未匹配200", response("BM-1006").getString("message"));
    }

    @Test
    void theBatchResultIsCalledBackAndAFailedCallbackCounted() throws Exception {
        Api.startOutside(dir);
        try {
            // The callback points at the replacement ERP address. After the two-bill batch,
            // business.json holds exactly one BILL.MATCH.RESULT record, whose data equals what the
            // result call returns for that batch.
            String erp = ImcConfigUtil.getValue(OutsideServiceHttp.CONFIG_TYPE, "erp");
            String callback = "\"callbackUrl\":\"" + erp + "/ERP01/BILL.MATCH.RESULT\",";
            String batchNo = Api.data(Api.call("BILL.MATCH", "[" + bill("BM-1007", "100", "", "个", callback) + ","
                    + bill("BM-1008", "100", "", "个", callback) + "]"));
            JSONArray records = JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/business.json")),
                    StandardCharsets.UTF_8)).getJSONArray("records");
            assertEquals(1, records.size());
            assertEquals("BILL.MATCH.RESULT", records.getJSONObject(0).getString("msgType"));
            assertEquals(JSON.parseArray(Api.data(Api.call("BILL.MATCH.RESULT", "{\"batchNo\":\"" + batchNo + "\"}"))),
                    JSON.parseArray(records.getJSONObject(0).getJSONObject("body").getString("data")));
            // A delivered callback leaves callbackretry at 0. Replacing /erp/ with /none/ makes
            // the callback fail, and the count rises to 1.
            assertEquals(0, row("BM-1007").getIntValue("callbackretry"));
            Api.call("BILL.MATCH", "[" + bill("BM-1009", "100", "", "个", callback.replace("/erp/", "/none/")) + "]");
            assertEquals(1, row("BM-1009").getIntValue("callbackretry"));
        } finally {
            Replacements.stop();
        }
    }

    @Test
    void requestsMissingWhatTheMatchNeedsAreRefused() {
        String coded = "\"revenueCode\":\"1090511030000000000\",\"amount\":\"-500\"";
        // Missing redReason, missing rate and missing revenue code are each refused.
        assertEquals("红冲原因不能为空", Api.call("BILL.MATCH", match("BM-1002", "", coded)).getMessage());
        assertEquals("明细ID[1]，税率必填", Api.call("BILL.MATCH", match("BM-1002", "01", coded)).getMessage());
        assertEquals("明细ID[1]，未匹配到税收分类编码，请填写",
                Api.call("BILL.MATCH", match("BM-1002", "01", "\"amount\":\"-500\",\"taxRate\":\"0.13\"")).getMessage());
        // With the config emptied, the config message comes ahead of the missing rate. An unknown
        // batch fails its check, and none of these refused calls stores a row.
        Api.seed(dir, "sim_match_config", "[]");
        assertEquals("请先创建或完善-负数匹配原蓝票配置", Api.call("BILL.MATCH", match("BM-1002", "01", coded)).getMessage());
        assertEquals("单据匹配校验失败", Api.call("BILL.MATCH.RESULT", "{\"batchNo\":\"NOPE\"}").getMessage());
        assertTrue(Api.records(dir, "sim_billmatch_data").isEmpty());
    }
}
