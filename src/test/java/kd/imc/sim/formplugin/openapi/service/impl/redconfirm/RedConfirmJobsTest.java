/*
 * Exercises the red-confirmation apply and query open APIs end to end: each test seeds local
 * records for a blue invoice and its line, an electronic invoicing account and the seller's org,
 * starts the replacement services, then calls the APIs through Api.call. Results are checked in
 * three places: the API answer, the stored sim_red_confirm_bill records, and the taxbureau.json
 * file kept by the bureau replacement. seed runs before every test and Replacements.stop after it,
 * so a test that reseeds must stop first, as the Leqi test does. Request bodies are built by
 * string concatenation, so the values passed in must not contain quotes.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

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
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** REDCONFIRMBILL.APPLY and RED.CONFIRM.BILL.QUERY against the tax bureau replacement. */
class RedConfirmJobsTest {

    static final String SELLER = "91440300MA5G000001";
    static final String BUYER = "91110108MA01000002";
    /**
     * Twenty characters long, which passes the length check that rejects "123" in
     * applyRequiredFieldsAnswerTheirErrors.
     */
    static final String BLUE_NO = "25440300000000000001";
    static final String APPLY = "REDCONFIRMBILL.APPLY";
    static final String QUERY = "RED.CONFIRM.BILL.QUERY";

    /**
     * JUnit supplies a fresh directory for each test, so seeded records and the bureau file never
     * carry over from one test to the next.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Channel "0" is written into issuechannel of the seller's enterprise record; the Leqi
        // test reseeds with "1".
        seed("0");
    }

    void seed(String channel) {
        // The blue invoice has one line of 100 units at 10, giving amount 1000 and tax 130, with
        // remainredamount 1000 and itemremainrednum 100; these remaining amounts are the ceilings
        // the over-limit and repeated-order tests hit. Org 1 points to enterprise 5005 through
        // epinfo, and the account's default entry supplies the account and drawer expected on the
        // bill.
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":5001,\"invoicecode\":\"\",\"invoiceno\":\"" + BLUE_NO + "\",\"invoicetype\":\"10xdp\","
                + "\"invoicestatus\":\"0\",\"orgid\":1,\"issuetime\":\"2025-06-10 10:00:00\",\"salertaxno\":\"" + SELLER + "\","
                + "\"salername\":\"示例销售有限公司\",\"buyertaxno\":\"" + BUYER + "\",\"buyername\":\"示例采购有限公司\","
                + "\"invoiceamount\":1000,\"totaltax\":130,\"totalamount\":1130,\"remainredamount\":1000,\"items\":[{\"id\":5002,\"seq\":1,"
                + "\"rowtype\":\"0\",\"goodscode\":\"1090511030000000000\",\"goodsname\":\"*电子元件*电阻\",\"unit\":\"个\",\"taxrate\":\"0.13\","
                + "\"num\":100,\"unitprice\":10,\"amount\":1000,\"tax\":130,\"itemremainredamount\":1000,\"itemremainrednum\":100}]}]",
                "bdm_einvoice_account", "[{\"id\":5003,\"taxno\":\"" + SELLER + "\",\"enable\":\"1\",\"entryentity\":[{\"id\":5004,"
                + "\"account\":\"13800000001\",\"isenable\":\"1\",\"isdefault\":\"1\",\"drawer\":\"张三\"}]}]",
                "sim_vatinvoice_vehicles", "[{\"id\":5201,\"invoicecode\":\"\",\"invoiceno\":\"25440300000000000777\",\"invoicetype\":\"83xdp\","
                + "\"invoicestatus\":\"0\",\"orgid\":1,\"salertaxno\":\"" + SELLER + "\",\"buyertaxno\":\"" + BUYER + "\",\"invoiceamount\":100000,"
                + "\"totaltax\":13000,\"taxrate\":\"0.13\",\"vehicletype\":\"轿车\"}]",
                "bdm_org", "[{\"id\":1,\"number\":\"ORG5\",\"epinfo\":5005}]",
                "bdm_enterprise_baseinfo", "[{\"id\":5005,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"issuechannel\":\"" + channel + "\"}]");
        // Because seed always ends here, any test that calls seed again must first call
        // Replacements.stop.
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    JSONObject bureau() {
        try {
            // The file is read fresh on each call, so assertions see whatever the bureau
            // replacement recorded after the preceding API call; the IOException is wrapped so
            // test methods need no throws clause.
            return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/taxbureau.json")), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject bill() {
        // Asserts exactly one bill is stored before returning it, so every caller also checks that
        // no duplicate bill was written.
        assertEquals(1, Api.records(dir, "sim_red_confirm_bill").size());
        return Api.records(dir, "sim_red_confirm_bill").getJSONObject(0);
    }

    static String apply(String orderNo, String more) {
        // more is spliced in raw, so it must start with a comma or be empty; apply("X",
        // ",\"redReason\":\"02\"") yields an object with invoiceNo, orderNo "X" and redReason
        // "02".
        return "{\"invoiceNo\":\"" + BLUE_NO + "\",\"orderNo\":\"" + orderNo + "\"" + more + "}";
    }

    static String line(String quantity, String price, String amount) {
        // amount goes in unquoted as a JSON number while quantity and price are strings; passing
        // "" for both sends empty strings, as the positive-amount case does.
        return "{\"goodsName\":\"电阻\",\"revenueCode\":\"1090511030000000000\",\"taxRate\":\"0.13\",\"quantity\":\"" + quantity
                + "\",\"price\":\"" + price + "\",\"amount\":" + amount + "}";
    }

    @Test
    void fullRedFlushSubmitsTheWholeInvoiceToTheBureau() {
        // No invoiceDetail is sent, so the whole blue invoice is red-flushed.
        CustomApiResult<String> result = Api.call(APPLY, apply("RC000000000000005001", ",\"redReason\":\"02\""));
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject answer = JSON.parseObject(Api.data(result));
        assertEquals("02", answer.getString("confirmStatus"));

        JSONObject bill = bill();
        assertEquals(answer.getString("number"), bill.getString("number"));
        assertEquals(answer.getString("govRedConfirmBillUuid"), bill.getString("govuuid"));
        assertEquals("1", bill.getString("uploadstatus"));
        // The reason sent as "02" is stored on the bill as "1", while the bureau record keeps
        // "02".
        assertEquals("1", bill.getString("redreason"));
        assertEquals("13800000001", bill.getString("account"));
        assertEquals("张三", bill.getString("drawer"));
        // Amounts are negated: blue amount 1000 becomes -1000 and the line's 100 units become
        // -100.
        assertEquals(-1000, bill.getIntValue("invoiceamount"));
        assertEquals(-100, bill.getJSONArray("items").getJSONObject(0).getIntValue("num"));

        JSONObject applied = bureau().getJSONArray("redConfirms").getJSONObject(0);
        assertEquals(answer.getString("number"), applied.getString("redConfirmBillNo"));
        assertEquals(-1000, applied.getIntValue("redInvoiceAmount"));
        assertEquals("02", applied.getString("redReason"));
    }

    @Test
    void partialRedFlushMatchesTheBlueLineAndSubmitsOnlyThePart() {
        // The order number arrives as serialNo rather than orderNo and is still stored in orderno.
        CustomApiResult<String> result = Api.call(APPLY, "{\"invoiceNo\":\"" + BLUE_NO + "\",\"serialNo\":\"RC000000000000005002\","
                + "\"invoiceDetail\":[" + line("-30", "10", "-300") + "]}");
        assertTrue(result.isStatus(), result.getMessage());

        JSONObject bill = bill();
        assertEquals("RC000000000000005002", bill.getString("orderno"));
        assertEquals(-300, bill.getIntValue("invoiceamount"));
        // -30 units at price 10 give -300, and 13 percent of that is -39.
        assertEquals(-39, bill.getIntValue("totaltax"));
        JSONObject item = bill.getJSONArray("items").getJSONObject(0);
        assertEquals(5002L, item.getLongValue("originalinvoiceitemid"));
        assertEquals(1, item.getIntValue("originseq"));
        assertEquals("*电子元件*电阻", item.getString("goodsname"));
        assertEquals(-300, bureau().getJSONArray("redConfirms").getJSONObject(0).getIntValue("redInvoiceAmount"));
    }

    @Test
    void queryBringsTheBureauStateHome() {
        String number = JSON.parseObject(Api.data(Api.call(APPLY, apply("RC000000000000005001", "")))).getString("number");
        JSONObject confirm = new JSONObject();
        confirm.put("request_path", "redconfirm/confirm");
        confirm.put("action", "confirm");
        confirm.put("number", number);
        // The buyer confirms directly at the bureau through AllEleServiceHelper.doPost, bypassing
        // the APIs, so the bureau's state now differs from the stored bill.
        assertTrue(AllEleServiceHelper.doPost(BUYER, confirm, JSONObject.class).getSuccess());

        CustomApiResult<String> result = Api.call(QUERY, "{\"taxpayerId\":\"" + SELLER + "\",\"redInfoBillNo\":\"" + number + "\"}");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject found = JSON.parseObject(Api.data(result)).getJSONArray("dataList").getJSONObject(0);
        assertEquals(number, found.getString("redInfoBillNo"));
        assertEquals("04", found.getString("redConfirmBillStatus"));
        assertEquals(-1000, found.getJSONArray("invoiceDetail").getJSONObject(0).getIntValue("amount"));
        // The query writes the bureau status "04" back onto the stored bill, replacing the "02"
        // set at apply.
        assertEquals("04", bill().getString("confirmstatus"));
    }

    /**
     * Checks failure status, error code and the exact message text together.
     */
    void assertFails(String code, String message, CustomApiResult<String> result) {
        assertFalse(result.isStatus());
        assertEquals(code, result.getErrorCode());
        assertEquals(message, result.getMessage());
    }

    @Test
    void applyRequiredFieldsAnswerTheirErrors() {
        assertFails("1021", "原发票号码不能为空", Api.call(APPLY, "{}"));
        assertFails("1021", "原发票号码错误，长度应为20", Api.call(APPLY, "{\"invoiceNo\":\"123\"}"));
        assertFails("1021", "红冲原因填写错误", Api.call(APPLY, apply("RC000000000000005001", ",\"redReason\":\"3\"")));
        assertFails("1021", "流水号不能为空", Api.call(APPLY, "{\"invoiceNo\":\"" + BLUE_NO + "\"}"));
        assertFails("1021", "流水号只能包含数字与字母且为20位", Api.call(APPLY, apply("RC-5001", "")));
        // None of the rejected requests reaches the bureau.
        assertTrue(bureau().getJSONArray("redConfirms").isEmpty());
    }

    @Test
    void applyIsRefusedBeforeTheBureauWhenTheBlueInvoiceDoesNotAllowIt() {
        // Code 1304 covers both an unknown blue invoice number and a buyer applicant when only the
        // seller's org is seeded.
        assertFails("1304", "原蓝票不存在！", Api.call(APPLY, "{\"invoiceNo\":\"25440300000000000099\",\"orderNo\":\"RC000000000000005001\"}"));
        assertFails("1304", "非收购票，如果购方不在星瀚，只能是销方发起录入",
                Api.call(APPLY, apply("RC000000000000005001", ",\"applicant\":\"1\"")));
        // -120 units at 10 give -1200, more than the 1000 remaining, and the message reports that
        // remainder as 1000.00.
        assertFails("20019", "超过可红冲限额，剩余可红冲金额（不含税）为:1000.00",
                Api.call(APPLY, apply("RC000000000000005001", ",\"invoiceDetail\":[" + line("-120", "10", "-1200") + "]")));
        // A positive amount on a red line is refused with 20034.
        assertFails("20034", "第1行明细，红票明细金额不能大于0",
                Api.call(APPLY, apply("RC000000000000005001", ",\"invoiceDetail\":[" + line("", "", "300") + "]")));
        // Price 11 does not equal the blue line's price 10, so no blue line matches and 20023 is
        // answered.
        assertFails("20023", "第1行明细，未找到可匹配的蓝票明细",
                Api.call(APPLY, apply("RC000000000000005001", ",\"invoiceDetail\":[" + line("-10", "11", "-110") + "]")));
        assertTrue(bureau().getJSONArray("redConfirms").isEmpty());
        // Besides never reaching the bureau, these refusals store no bill.
        assertTrue(Api.records(dir, "sim_red_confirm_bill").isEmpty());
    }

    @Test
    void aRepeatedOrderNoAnswersTheStoredBillAndARefusalMarksTheUploadFailed() {
        // Calling twice with the same order number returns identical data and leaves a single
        // bureau record.
        String first = Api.data(Api.call(APPLY, apply("RC000000000000005001", "")));
        assertEquals(first, Api.data(Api.call(APPLY, apply("RC000000000000005001", ""))));
        assertEquals(1, bureau().getJSONArray("redConfirms").size());

        // After the full flush the remaining amount is 0.00, so the bureau refuses a new order;
        // the bill is still stored as the second record with uploadstatus "2", against "1" after a
        // successful upload.
        CustomApiResult<String> refused = Api.call(APPLY, apply("RC000000000000005003", ""));
        assertFails("1016", "红字确认单提交税局失败：红冲金额超过蓝字发票可红冲金额0.00", refused);
        assertEquals("2", Api.records(dir, "sim_red_confirm_bill").getJSONObject(1).getString("uploadstatus"));
    }

    @Test
    void queryRequiredFieldsAnswerTheirErrors() {
        String dates = ",\"startDate\":\"2025-01-01\",\"endDate\":\"2099-01-01\"";
        // A taxpayerId without a bill number makes identity required.
        assertFails("1002", "购销身份参数必须传输", Api.call(QUERY, "{\"taxpayerId\":\"" + SELLER + "\"}"));
        assertFails("1002", "购销身份枚举值错误，请检查数据", Api.call(QUERY, "{\"identity\":\"2\"}"));
        assertFails("1002", "开始时间、结束时间为必填项，请检查数据", Api.call(QUERY, "{\"identity\":\"0\"}"));
        assertFails("1002", "分页参数为必填项，请检查数据", Api.call(QUERY, "{\"identity\":\"0\"" + dates + "}"));
        assertFails("1002", "分页最大为50，请检查数据", Api.call(QUERY, "{\"identity\":\"0\",\"page\":1,\"pageSize\":51" + dates + "}"));
        // With every other parameter valid, the missing taxpayerId is reported with its own code,
        // 1018.
        assertFails("1018", "企业税号为空，请检查数据", Api.call(QUERY, "{\"identity\":\"0\",\"page\":1,\"pageSize\":5" + dates + "}"));
        // Unlike the query in queryBringsTheBureauStateHome, this bill number has no stored bill,
        // and the request is refused with 1002.
        assertFails("1002", "RPA不支持按红字确认单编号下载，如需获取确认单最新状态，请先将确认单下载至发票云",
                Api.call(QUERY, "{\"taxpayerId\":\"" + SELLER + "\",\"redInfoBillNo\":\"00000120250101000009\"}"));
    }

    @Test
    void aLeqiSellerQueriesTheListThroughTheLeqiPlatform() {
        // The BeforeEach seed already started the replacements with channel "0", so they are
        // stopped before reseeding with "1".
        Replacements.stop();
        seed("1");
        String number = JSON.parseObject(Api.data(Api.call(APPLY, apply("RC000000000000005001", "")))).getString("number");
        CustomApiResult<String> result = Api.call(QUERY, "{\"taxpayerId\":\"" + SELLER + "\",\"identity\":\"0\","
                + "\"startDate\":\"2025-01-01\",\"endDate\":\"2099-01-01\",\"page\":1,\"pageSize\":10}");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject answer = JSON.parseObject(Api.data(result));
        assertEquals(1, answer.getIntValue("totalElement"));
        assertEquals(number, answer.getJSONArray("dataList").getJSONObject(0).getString("redInfoBillNo"));
        // The list query leaves the stored bill at "02".
        assertEquals("02", bill().getString("confirmstatus"));
        answer = JSON.parseObject(Api.data(Api.call(QUERY, "{\"taxpayerId\":\"" + SELLER + "\",\"redInfoBillNo\":\"" + number + "\"}")));
        assertEquals("1", answer.getString("totalElement"));
        assertEquals(-1000, answer.getJSONArray("dataList").getJSONObject(0).getIntValue("totalAmount"));
    }

    @Test
    void aVehicleInvoiceIsRedFlushedWholeAsOneLine() throws IOException {
        String vehicleNo = "25440300000000000777";
        JSONObject bureau = bureau();
        // The vehicle invoice is absent from the bureau file as seeded, so it is appended and the
        // file rewritten before the replacements are started over dir.
        bureau.getJSONArray("invoices").add(JSON.parseObject("{\"invoiceNo\":\"" + vehicleNo + "\",\"invoiceCode\":\"\",\"invoiceType\":\"83\","
                + "\"invoiceDate\":\"2025-06-10 10:00:00\",\"invoiceStatus\":\"0\",\"salerTaxNo\":\"" + SELLER + "\",\"buyerTaxNo\":\"" + BUYER + "\","
                + "\"invoiceAmount\":100000,\"totalTaxAmount\":13000}"));
        Files.write(dir.resolve("replacement/taxbureau.json"), bureau.toJSONString().getBytes(StandardCharsets.UTF_8));
        Replacements.start(dir);
        String request = "{\"invoiceNo\":\"" + vehicleNo + "\",\"orderNo\":\"RC000000000000005201\",\"invoiceType\":\"83xdp\"";

        // For this vehicle invoice type, reason "03" is refused with 1021.
        assertFails("1021", "机动车销售电子统一发票红冲原因仅支持开票有误和销货退回", Api.call(APPLY, request + ",\"redReason\":\"03\"}"));
        CustomApiResult<String> result = Api.call(APPLY, request + "}");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject bill = bill();
        // A seller-entered bill ends at "02"; the buyer-entered bill in
        // aBuyerApplicantEntersTheBillForItsOwnOrgAtTheBureau ends at "03".
        assertEquals("02", bill.getString("confirmstatus"));
        assertEquals(-100000, bill.getIntValue("invoiceamount"));
        // The whole vehicle invoice becomes one line named after its vehicletype.
        assertEquals("轿车", bill.getJSONArray("items").getJSONObject(0).getString("goodsname"));
        assertEquals(-100000, bureau().getJSONArray("redConfirms").getJSONObject(0).getIntValue("redInvoiceAmount"));
    }

    @Test
    void aBuyerApplicantEntersTheBillForItsOwnOrgAtTheBureau() {
        // Adds org 2 linked to the buyer's enterprise 5006, which lets the buyer applicant through
        // where applyIsRefusedBeforeTheBureauWhenTheBlueInvoiceDoesNotAllowIt got 1304.
        Api.seed(dir, "bdm_org", "[{\"id\":1,\"number\":\"ORG5\",\"epinfo\":5005},{\"id\":2,\"number\":\"ORG6\",\"epinfo\":5006}]",
                "bdm_enterprise_baseinfo", "[{\"id\":5005,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"issuechannel\":\"0\"},"
                + "{\"id\":5006,\"number\":\"" + BUYER + "\",\"name\":\"示例采购有限公司\",\"issuechannel\":\"0\"}]");
        CustomApiResult<String> result = Api.call(APPLY, apply("RC000000000000005001", ",\"applicant\":\"1\""));
        assertTrue(result.isStatus(), result.getMessage());
        assertEquals("03", JSON.parseObject(Api.data(result)).getString("confirmStatus"));
        JSONObject bill = bill();
        // The bill is created under the buyer's org 2.
        assertEquals(2, bill.getIntValue("createorg"));
        assertEquals("1", bill.getString("enteridentity"));
        assertEquals("1", bureau().getJSONArray("redConfirms").getJSONObject(0).getString("enterIdentity"));
    }

    @Test
    void aPartOfAPurchaseInvoiceTakesTheDrawerOfTheBuyersAccount() {
        Api.seed(dir, "bdm_einvoice_account", "[{\"id\":5006,\"taxno\":\"" + BUYER + "\",\"enable\":\"1\",\"entryentity\":[{\"id\":5007,"
                + "\"account\":\"13900000002\",\"isenable\":\"1\",\"isdefault\":\"1\",\"drawer\":\"李四\"}]}]");
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(5001L, "sim_vatinvoice");
        // The refusal seen earlier named non-purchase invoices; after specialtype "02" is saved on
        // the blue invoice, a buyer applicant passes without a buyer org.
        blue.set("specialtype", "02");
        SaveServiceHelper.save(new DynamicObject[]{blue});
        CustomApiResult<String> result = Api.call(APPLY, apply("RC000000000000005001", ",\"applicant\":\"1\",\"account\":\"13900000002\","
                + "\"invoiceDetail\":[" + line("-30", "10", "-300") + "]"));
        assertTrue(result.isStatus(), result.getMessage());
        // The drawer comes from the buyer account named in the request, not from the seller's
        // default account.
        assertEquals("李四", bill().getString("drawer"));
    }
}
