/*
 * Runs the scan-to-invoice jobs, some through Api.call and most through imac, which posts as the
 * mobile service IMAC_QR. Each test starts from three QR settings (QRK-1 with scantype 1 on ERP01,
 * QRK-2 with scantype 2, QRK-0 with scantype 0), the seller with its org, device and drawer, and
 * stored bill QRV-1 of 113. Api.startOutside starts the outside services, and they are stopped
 * after each test. Results are checked in the returned data or message, in records read back
 * through Api.records, and in the JSON files under replacement/ that outside() reads. Reseeding an
 * entity replaces its records.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The QR (scan-to-invoice) jobs through OpenApiController.doBusiness, called as the mobile service IMAC_QR. */
class QrJobsTest {

    static final String SELLER = "91440300MA5G000001";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // QRK-2 is the only scantype 2 setting, and its type list "026,,028" contains an empty
        // entry. QRK-1's buyerinfoabled "false" comes back inverted as buyerinfodisabled "true".
        Api.seed(dir, "bdm_scaninvoice_setting", "[{\"id\":10,\"number\":\"QRK-1\",\"scantype\":\"1\",\"systemcode\":\"ERP01\",\"invoicetype\":\"026\","
                + "\"eqinfotaxno\":\"" + SELLER + "\",\"eqinfono\":\"499000000001\",\"phonedisplayflag\":\"1\",\"emailrequiredflag\":\"1\",\"buyerinfoabled\":\"false\"},"
                + "{\"id\":11,\"number\":\"QRK-2\",\"scantype\":\"2\",\"systemcode\":\"KINGDEECLOUD\",\"invoicetype\":\"026,,028\",\"eqinfotaxno\":\"" + SELLER + "\",\"phonerequiredflag\":\"1\"},"
                + "{\"id\":12,\"number\":\"QRK-0\",\"scantype\":\"0\",\"systemcode\":\"ERP01\",\"eqinfotaxno\":\"" + SELLER + "\"}]",
                "bdm_org", "[{\"id\":1,\"number\":\"ORG1\",\"epinfo\":2,\"defaultdev\":\"499000000001\",\"devlist_tag\":\"3\"}]",
                "bdm_enterprise_baseinfo", "[{\"id\":2,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"org\":1,\"address\":\"深圳\",\"phone\":\"0755-1\"}]",
                "bdm_tax_equipment", "[{\"id\":3,\"equipmentno\":\"499000000001\",\"epinfo\":2,\"authstatus\":\"1\",\"disen\":\"1\",\"drawer\":\"张三\"}]",
                "sim_original_bill", "[{\"id\":20,\"billno\":\"QRV-1\",\"orgid\":1,\"salertaxno\":\"" + SELLER + "\",\"invoicetype\":\"026\",\"totalamount\":113,"
                + "\"sim_original_bill_item\":[{\"id\":21,\"seq\":1,\"goodsname\":\"电阻\",\"goodscode\":\"1090511030000000000\",\"taxrate\":\"0.13\",\"num\":10,\"amount\":100,\"tax\":13}]}]");
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    static CustomApiResult<String> imac(String code, String json) {
        // Every imac call carries IMAC_QR as its caller, unlike Api.call.
        return Api.post(code, "IMAC_QR", json);
    }

    static JSONArray outside(Path dir, String file, String list) throws Exception {
        // Reads one named array from a JSON file under replacement/; for example, the "records" of
        // messages.json hold what the message service was sent.
        return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement").resolve(file)), StandardCharsets.UTF_8)).getJSONArray(list);
    }

    @Test
    void scanUrlIsAllottedByTheMobileServiceForTheSystemsSetting() throws Exception {
        // With no qrKey given, the scantype 2 setting QRK-2 is used. The md5 sent is md5Hex of the
        // qrKey followed by the bill number, that is "QRK-2" + "SO-1".
        CustomApiResult<String> result = Api.call("QR.GET.SCAN.URL", "{\"billNo\":\"SO-1\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"billAmount\":\"113\"}");
        assertTrue(JSON.parseObject(Api.data(result)).getString("url_link").contains("/imac/scan/"));
        JSONObject sent = outside(dir, "messages.json", "records").getJSONObject(0).getJSONObject("request").getJSONArray("reqData").getJSONObject(0);
        assertEquals("QRK-2", sent.getString("qrKey"));
        assertEquals(MD5.md5Hex("QRK-2SO-1"), sent.getString("md5"));

        // billAmount is required.
        assertEquals("订单金额不能为空", Api.call("QR.GET.SCAN.URL", "{\"billNo\":\"SO-1\",\"sellerTaxpayerId\":\"" + SELLER + "\"}").getMessage());
        // Naming QRK-1, whose scantype is 1, gets the message that the seller has no dynamic
        // setting.
        assertEquals("税号[" + SELLER + "]还未配置动态二维码配置",
                Api.call("QR.GET.SCAN.URL", "{\"billNo\":\"SO-1\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"billAmount\":\"1\",\"qrKey\":\"QRK-1\"}").getMessage());
    }

    @Test
    void storedBillIsAnsweredWithTheQrKeysViewSetting() {
        // The amount 113 matches QRV-1's total, and systemSource comes from QRK-1's systemcode.
        JSONObject bill = JSON.parseObject(imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\",\"amount\":113}").getData());
        assertEquals("QRV-1", bill.getString("billNo"));
        assertEquals("ERP01", bill.getString("systemSource"));
        assertEquals("true", bill.getJSONObject("qrViewSetting").getString("buyerinfodisabled"));

        // The scanned amount must equal the bill total and must not be 0. A scantype 0 key cannot
        // query bills, and an unknown key is reported by name.
        assertEquals("二维码金额与订单金额不一致", imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\",\"amount\":100}").getMessage());
        assertEquals("扫码开票金额不能为0", imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\",\"amount\":0}").getMessage());
        assertEquals("扫码提交抬头的qrKey不支持查询订单", imac("QR.GET.BILL", "{\"qrKey\":\"QRK-0\",\"billNo\":\"QRV-1\",\"amount\":1}").getMessage());
        assertEquals("二维码NOPE不存在或已失效", imac("QR.GET.BILL", "{\"qrKey\":\"NOPE\",\"billNo\":\"QRV-1\",\"amount\":1}").getMessage());
    }

    @Test
    void unknownBillIsPulledFromTheErpAndFilledWithTheSeller() throws Exception {
        // SO-0001 is not stored, so it is pulled from ERP01; the seller name and drawer are filled
        // in from the enterprise and device records.
        JSONObject bill = JSON.parseObject(imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"SO-0001\",\"amount\":1130}").getData());
        assertEquals("示例销售有限公司", bill.getString("sellerName"));
        assertEquals("张三", bill.getString("drawer"));
        assertEquals(1, bill.getIntValue("autoInvoice"));
        assertEquals("0.13", bill.getString("taxRate"));

        // A bill that ERP01 does not have is reported by its number.
        assertEquals("订单SO-9不存在", imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"SO-9\",\"amount\":1}").getMessage());
        // a bill that fails the checks is reported back to the ERP as ORDER.STATUS
        Api.seed(dir, "bdm_tax_equipment", "[{\"id\":3,\"equipmentno\":\"499000000001\",\"epinfo\":2,\"authstatus\":\"1\",\"disen\":\"0\",\"drawer\":\"张三\"}]");
        // With the device disabled (disen 0) and an amount of 1, the pulled bill fails its checks.
        CustomApiResult<String> result = imac("QR.GET.BILL", "{\"qrKey\":\"QRK-1\",\"billNo\":\"SO-0001\",\"amount\":1,\"systemCode\":\"ERP01\"}");
        assertFalse(result.isStatus());
        // The business record's message is the same text the caller got.
        JSONObject record = outside(dir, "business.json", "records").getJSONObject(0);
        assertEquals("ORDER.STATUS", record.getString("msgType"));
        assertEquals("bill.check.error", record.getJSONObject("body").getString("status"));
        assertEquals(result.getMessage(), record.getJSONObject("body").getString("message"));
    }

    @Test
    void defaultGoodsOfTheQrKeyMakeAOneLineBillOfTheScannedAmount() {
        // QRK-3 fills a one-line bill from goods G1, priced 10 before tax and 11.3 after 13% tax,
        // with tax code id 61.
        Api.seed(dir, "bdm_scaninvoice_setting", "[{\"id\":13,\"number\":\"QRK-3\",\"scantype\":\"1\",\"systemcode\":\"ERP01\",\"invoicetype\":\"026\",\"eqinfotaxno\":\"" + SELLER + "\","
                + "\"eqinfono\":\"499000000001\",\"defaultgoods\":true,\"goodscode\":\"G1\",\"goodsname\":\"电阻\",\"taxrate\":\"0.13\"}]",
                "bdm_goods_info", "[{\"id\":60,\"number\":\"G1\",\"name\":\"电阻\",\"taxcode\":61,\"unit\":\"个\",\"price\":10,\"prices\":11.3,\"isinclusive\":\"0\"}]",
                "bdm_taxrate_code", "[{\"id\":61,\"number\":\"1090511030000000000\"}]");
        // 226 / 1.13 gives an amount of 200.00 and tax of 26.00. The quantity 20 is both 200 / 10
        // and 226 / 11.3. revenueCode comes from tax code record 61.
        JSONObject line = JSON.parseObject(imac("QR.GET.BILL", "{\"qrKey\":\"QRK-3\",\"billNo\":\"DG-1\",\"amount\":226}").getData()).getJSONArray("billDetail").getJSONObject(0);
        assertEquals("200.00", line.getString("amount"));
        assertEquals("26.00", line.getString("taxAmount"));
        assertEquals("20", line.getString("quantity"));
        assertEquals("1090511030000000000", line.getString("revenueCode"));
        // With the goods list emptied, G1 cannot be found.
        Api.seed(dir, "bdm_goods_info", "[]");
        assertEquals("商品编码G1不存在", imac("QR.GET.BILL", "{\"qrKey\":\"QRK-3\",\"billNo\":\"DG-1\",\"amount\":226}").getMessage());
    }

    @Test
    void billListComesFromTheFrontSystem() {
        // The list comes from ERP01 by bill number. An unknown number gives an empty array, an
        // unknown system a failure that names it, and a literal null body counts as empty.
        JSONArray bills = JSON.parseArray(imac("QR.GET.BILL.LIST", "{\"sysSource\":\"ERP01\",\"billNo\":\"SO-0001\"}").getData());
        assertEquals("SO-0001", bills.getJSONObject(0).getString("billNo"));
        assertEquals("ERP01", bills.getJSONObject(0).getString("systemSource"));
        assertEquals("[]", imac("QR.GET.BILL.LIST", "{\"sysSource\":\"ERP01\",\"billNo\":\"SO-9\"}").getData());
        assertEquals("前置系统ERP9拉取订单失败：未知业务系统ERP9", imac("QR.GET.BILL.LIST", "{\"sysSource\":\"ERP9\"}").getMessage());
        assertEquals("数据传入为空", imac("QR.GET.BILL.LIST", "null").getMessage());
    }

    @Test
    void billCenterConfigListsTheInvoiceTypesOfTheBillCenterSetting() {
        // The setting read is QRK-2's: its "026,,028" is split with the empty entry dropped, and
        // its phone flag is passed through.
        JSONObject config = JSON.parseObject(Api.data(Api.call("QR.GET.BILL.CENTER.CONFIG", "{}")));
        assertEquals(JSON.parseArray("[\"026\",\"028\"]"), config.getJSONArray("invoicetype"));
        assertEquals("1", config.getString("phonerequiredflag"));
    }

    @Test
    void fieldSettingOfTheOrgsStaticQrCode() {
        // Static setting for org 1 with three field entries; the last one is a checkbox with no
        // values.
        Api.seed(dir, "bdm_static_qrcode_setting", "[{\"id\":30,\"epinfo\":2,\"taxno\":\"" + SELLER + "\",\"org\":1,\"enable\":\"1\",\"invoicetype\":\"026,,028\","
                + "\"email_visable\":\"true\",\"phone_input\":\"true\",\"static_qrcode_set_entry\":["
                + "{\"id\":31,\"seq\":1,\"fieldname\":\"车牌号\",\"fieldtype\":\"text\",\"fieldkey\":\"carno\",\"fieldrequired\":\"true\"},"
                + "{\"id\":32,\"seq\":2,\"fieldname\":\"用途\",\"fieldtype\":\"radio\",\"fieldkey\":\"usage\",\"fieldvalue\":\"[\\\"办公\\\"]\"},"
                + "{\"id\":33,\"seq\":3,\"fieldname\":\"空\",\"fieldtype\":\"checkbox\",\"fieldkey\":\"none\"}]}]");
        // The fields come back under "filedProperty". The valueless checkbox is dropped, carno's
        // fieldrequired true becomes "1", and the radio's value list is passed as fieldItem. Email
        // visible "true" gives visible 1 with required 0.
        JSONObject setting = JSON.parseObject(imac("QR.GET.FIELD.SETTING", "{\"org\":\"1\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"wxId\":\"wx\"}").getData());
        assertEquals("示例销售有限公司", setting.getString("sellerCompanyName"));
        assertEquals(JSON.parseArray("[\"026\",\"028\"]"), setting.getJSONArray("invoiceTypeList"));
        assertEquals("{\"visible\":\"1\",\"required\":\"0\"}", setting.getJSONObject("emailProperty").toJSONString());
        JSONArray fields = setting.getJSONArray("filedProperty");
        assertEquals(2, fields.size());
        assertEquals("1", fields.getJSONObject(0).getString("required"));
        assertEquals("[\"办公\"]", fields.getJSONObject(1).getString("fieldItem"));

        // An org without a setting gets null data, while a request with no org is refused as
        // empty.
        assertEquals(null, imac("QR.GET.FIELD.SETTING", "{\"org\":\"9\",\"sellerTaxpayerId\":\"" + SELLER + "\"}").getData());
        assertEquals("数据传入为空", imac("QR.GET.FIELD.SETTING", "{\"sellerTaxpayerId\":\"" + SELLER + "\"}").getMessage());
    }

    @Test
    void buyerTitleIsSavedAsScanApplicationOrOntoTheBill() {
        // Without a qrKey the title is saved as a scan application in sim_scan_invoice. The opType
        // 1 call stores the phone and the custom message as remark, with status 0.
        assertTrue(imac("QR.SAVE.BUYER", "{\"buyerName\":\"示例采购有限公司\",\"buyerTaxNo\":\"91110108MA01000002\",\"org\":\"1\",\"mail\":\"b@example.com\"}").isStatus());
        assertTrue(imac("QR.SAVE.BUYER", "{\"opType\":\"1\",\"buyerName\":\"乙公司\",\"buyerTaxNo\":\"91110108MA01000003\",\"org\":\"1\",\"mobileNumber\":\"13900000001\",\"customMsg\":\"急\"}").isStatus());
        JSONArray applications = Api.records(dir, "sim_scan_invoice");
        assertEquals("b@example.com", applications.getJSONObject(0).getString("buyeremail"));
        assertEquals("示例采购有限公司", applications.getJSONObject(0).getString("buyername"));
        assertEquals("乙公司", applications.getJSONObject(1).getString("buyername"));
        assertEquals("13900000001", applications.getJSONObject(1).getString("buyerphone"));
        assertEquals("急", applications.getJSONObject(1).getString("remark"));
        assertEquals("0", applications.getJSONObject(1).getString("status"));

        // With a qrKey and a bill number the title is written onto the stored bill. The address
        // and invoice phone are joined without a separator, and a bank that was not sent becomes
        // "".
        assertTrue(imac("QR.SAVE.BUYER", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\",\"buyerName\":\"丙公司\",\"buyerTaxNo\":\"91110108MA01000004\","
                + "\"address\":\"北京\",\"invoicePhone\":\"010-1\"}").isStatus());
        JSONObject bill = Api.records(dir, "sim_original_bill").getJSONObject(0);
        assertEquals("丙公司", bill.getString("buyername"));
        assertEquals("北京010-1", bill.getString("buyeraddr"));
        assertEquals("", bill.getString("buyerbank"));

        // The name and the tax id are required. Without a qrKey the org is required; with a qrKey
        // a bill number is required and must exist.
        assertEquals("名称不能为空", imac("QR.SAVE.BUYER", "{\"org\":\"1\",\"buyerTaxNo\":\"9\"}").getMessage());
        assertEquals("购方税号不能为空", imac("QR.SAVE.BUYER", "{\"org\":\"1\",\"buyerName\":\"甲\"}").getMessage());
        assertEquals("org必传", imac("QR.SAVE.BUYER", "{\"buyerName\":\"甲\",\"buyerTaxNo\":\"9\"}").getMessage());
        assertEquals("qrKey或单据编号不存在", imac("QR.SAVE.BUYER", "{\"qrKey\":\"QRK-1\",\"buyerName\":\"甲\",\"buyerTaxNo\":\"9\"}").getMessage());
        assertEquals("单据编号QRV-9不存在", imac("QR.SAVE.BUYER", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-9\",\"buyerName\":\"甲\",\"buyerTaxNo\":\"9\"}").getMessage());
    }

    @Test
    void storedBillTakesTheBuyerAndIsSubmittedForIssue() throws Exception {
        // The buyer tax id sent as "91110108ma01 000002" is stored upper-cased with the space
        // removed.
        CustomApiResult<String> result = imac("QR.INVOICE.OPEN", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\",\"userId\":\"wx-1\",\"bill\":{\"buyerName\":\"示例采购有限公司\","
                + "\"buyerTaxpayerId\":\"91110108ma01 000002\",\"buyerRecipientMail\":\"b@example.com\",\"invoiceType\":\"026\",\"remark\":\"备注\"}}");
        assertTrue(result.isStatus());
        JSONObject bill = Api.records(dir, "sim_original_bill").getJSONObject(0);
        assertEquals("91110108MA01000002", bill.getString("buyertaxno"));
        assertEquals("wx-1", bill.getString("wxid"));
        assertEquals("备注", bill.getString("invoiceremark"));
        // Submitting creates an invoice for QRV-1 at issue status 3 and queues its order number.
        JSONObject invoice = Api.records(dir, "sim_vatinvoice").getJSONObject(0);
        assertEquals("QRV-1", invoice.getString("billno"));
        assertEquals("3", invoice.getString("issuestatus"));
        assertTrue(new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8).contains(invoice.getString("orderno")));

        // A request with neither qrKey nor bill counts as empty, and an unknown key is reported as
        // having no scan setting.
        assertEquals("数据传入为空", imac("QR.INVOICE.OPEN", "{\"billNo\":\"QRV-1\"}").getMessage());
        assertEquals("未查询到扫码开票配置", imac("QR.INVOICE.OPEN", "{\"qrKey\":\"NOPE\",\"billNo\":\"QRV-9\",\"bill\":{}}").getMessage());
    }

    @Test
    void individualBuyerWithoutTaxIdIsSubmittedForIssue() {
        // Gift receipt GR-1 is open (state 1) for the same seller.
        Api.seed(dir, "sim_gift_receipt", "[{\"id\":40,\"billno\":\"GR-1\",\"receiptstate\":\"1\",\"org\":1,\"salertaxno\":\"" + SELLER + "\",\"totalamount\":113,"
                + "\"totaltax\":13,\"items\":[{\"id\":41,\"seq\":1,\"goodsname\":\"电阻\",\"rowtype\":\"0\",\"taxrate\":\"0.13\",\"num\":10,\"tax\":13,\"taxamount\":113}]}]");
        // The buyer is a person (buyerProperty 1) with no tax id, and the same buyer is accepted
        // for a QR bill and for a gift receipt.
        String buyer = "\"userId\":\"wx-4\",\"bill\":{\"buyerName\":\"张三\",\"buyerProperty\":\"1\",\"buyerRecipientMail\":\"b@example.com\",\"invoiceType\":\"026\"}}";
        assertTrue(imac("QR.INVOICE.OPEN", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-1\"," + buyer).isStatus());
        assertTrue(imac("QR.INVOICE.OPEN", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-1\"," + buyer).isStatus());
        JSONArray invoices = Api.records(dir, "sim_vatinvoice");
        // Invoices are stored in the order they were submitted.
        assertEquals("QRV-1|GR-1", invoices.getJSONObject(0).getString("billno") + "|" + invoices.getJSONObject(1).getString("billno"));
    }

    @Test
    void newBillIsPushedAsTheQrKeysSystemAndAnsweredToTheCaller() {
        // QRV-2 is not stored, so the bill in the request is saved as a new original bill after
        // QRV-1, with the key's system ERP01 and the caller's userId.
        CustomApiResult<String> result = imac("QR.INVOICE.OPEN", "{\"qrKey\":\"QRK-1\",\"billNo\":\"QRV-2\",\"userId\":\"wx-2\",\"bill\":{\"billNo\":\"QRV-2\","
                + "\"billDate\":\"2026-01-05\",\"sellerTaxpayerId\":\"" + SELLER + "\",\"deviceNo\":\"499000000001\",\"invoiceType\":\"026\",\"buyerName\":\"示例采购有限公司\","
                + "\"buyerTaxpayerId\":\"91110108MA01000002\",\"buyerRecipientMail\":\"b@example.com\",\"includeTaxFlag\":1,\"totalAmount\":113,\"billDetail\":[{\"goodsName\":\"电阻\","
                + "\"revenueCode\":\"1090511030000000000\",\"taxRate\":\"0.13\",\"amount\":113,\"quantity\":\"10\",\"price\":\"11.3\",\"lineProperty\":2}]}}");
        assertTrue(result.isStatus(), result.getMessage());
        JSONObject pushed = Api.records(dir, "sim_original_bill").getJSONObject(1);
        assertEquals("QRV-2", pushed.getString("billno"));
        assertEquals("wx-2", pushed.getString("wxid"));
        assertEquals("ERP01", pushed.getString("systemsource"));
    }

    @Test
    void giftReceiptIsAnsweredClaimedAndExpired() {
        // GR-1 lists types "026, ,028" with a blank entry, and GR-2's expiring date is already
        // past.
        Api.seed(dir, "sim_gift_receipt", "[{\"id\":40,\"billno\":\"GR-1\",\"receiptstate\":\"1\",\"source\":\"pos\",\"org\":1,\"availableinvoicetype\":\"026, ,028\","
                + "\"salertaxno\":\"" + SELLER + "\",\"invoicetype\":\"026\",\"totalamount\":113,\"totaltax\":13,\"items\":[{\"id\":41,\"seq\":1,\"goodsname\":\"电阻\","
                + "\"rowtype\":\"0\",\"taxrate\":\"0.13\",\"num\":10,\"tax\":13,\"taxamount\":113}]},"
                + "{\"id\":42,\"billno\":\"GR-2\",\"receiptstate\":\"1\",\"expiringdate\":\"2020-01-01 00:00:00\",\"availableinvoicetype\":\"026\",\"totalamount\":1,\"totaltax\":0}]");
        JSONObject receipt = JSON.parseObject(imac("QR.GET.BILL", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-1\",\"amount\":113}").getData());
        // The answered total is 113 - 13 = 100. Each available type gets 99999999999, the blank
        // entry is dropped, and the line comes back with lineProperty 2.
        assertEquals("100", receipt.getBigDecimal("totalAmount").stripTrailingZeros().toPlainString());
        assertEquals(2, receipt.getJSONArray("billDetail").getJSONObject(0).getIntValue("lineProperty"));
        assertEquals(JSON.parseObject("{\"026\":99999999999,\"028\":99999999999}"), receipt.getJSONObject("invoiceTypes"));

        assertTrue(imac("QR.INVOICE.OPEN", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-1\",\"userId\":\"wx-3\",\"bill\":{\"buyerName\":\"甲\","
                + "\"buyerTaxpayerId\":\"91110108MA01000002\",\"buyerRecipientPhone\":\"13900000001\",\"invoiceType\":\"026\"}}").isStatus());
        // Opening the receipt sets its state to 2 and gives the receipt and the invoice the same
        // order number. The invoice line amount is also 113 - 13 = 100.
        JSONObject claimed = Api.records(dir, "sim_gift_receipt").getJSONObject(0);
        assertEquals("2", claimed.getString("receiptstate"));
        JSONObject invoice = Api.records(dir, "sim_vatinvoice").getJSONObject(0);
        assertEquals(claimed.getString("orderno"), invoice.getString("orderno"));
        assertEquals("100", invoice.getBigDecimal("invoiceamount").stripTrailingZeros().toPlainString());
        assertEquals("100", invoice.getJSONArray("items").getJSONObject(0).getBigDecimal("amount").stripTrailingZeros().toPlainString());
        // Asking again for a claimed receipt gets the issuing-in-progress message.
        assertEquals("开票中，请耐心等待，长时间处于开票中请联系商家",
                imac("QR.GET.BILL", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-1\",\"amount\":113}").getMessage());

        // Asking for an expired receipt is refused, and the job writes state 4 on GR-2.
        assertEquals("该小票码已失效，请咨询商家", imac("QR.GET.BILL", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-2\",\"amount\":1}").getMessage());
        assertEquals("4", Api.records(dir, "sim_gift_receipt").getJSONObject(1).getString("receiptstate"));
        assertEquals("未查询到对应的小票码订单", imac("QR.GET.BILL", "{\"billSource\":\"giftReceipt\",\"billNo\":\"GR-9\",\"amount\":1}").getMessage());
    }

    @Test
    void invoiceMailIsResentThroughTheMessageService() throws Exception {
        // Invoice 50 has a code and a number; invoice 51 has an empty code.
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":50,\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000050\",\"invoicetype\":\"026\",\"buyername\":\"甲\",\"totalamount\":113},"
                + "{\"id\":51,\"invoicecode\":\"\",\"invoiceno\":\"00000051\",\"invoicetype\":\"026\"}]");
        // The mail goes out on the email channel, with the address as a one-item recipient list.
        assertTrue(Api.call("IMAC.MSG.RESEND", "{\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000050\",\"email\":\"b@example.com\"}").isStatus());
        JSONObject sent = outside(dir, "messages.json", "records").getJSONObject(0);
        assertEquals("email", sent.getString("channel"));
        assertEquals("[\"b@example.com\"]", sent.getJSONObject("request").getString("recipients"));
        assertEquals("00000050", sent.getJSONObject("request").getString("invoiceNo"));

        // The number and the address are required. The invoice is looked up by number, and one
        // found with an empty code is refused.
        assertEquals("发票号码或邮箱不能为空", Api.call("IMAC.MSG.RESEND", "{\"invoiceno\":\"00000050\"}").getMessage());
        assertEquals("根据PKvalue未找到对应的发票", Api.call("IMAC.MSG.RESEND", "{\"invoiceno\":\"9\",\"email\":\"b@example.com\"}").getMessage());
        assertEquals("发票代码不能为空", Api.call("IMAC.MSG.RESEND", "{\"invoiceno\":\"00000051\",\"email\":\"b@example.com\"}").getMessage());
        // With the replacements stopped the message service cannot be reached, and the resend
        // fails.
        Replacements.stop();
        assertEquals("移动云邮件重发失败", Api.call("IMAC.MSG.RESEND", "{\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000050\",\"email\":\"b@example.com\"}").getMessage());
    }

    @Test
    void cardBagStateIsMarkedOnTheInvoice() {
        Api.seed(dir, "sim_vatinvoice", "[{\"id\":50,\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000050\",\"cardbagstatus\":\"0\"}]");
        // The call moves cardbagstatus from 0 to 1.
        assertTrue(imac("IMAC.SYNC.CARD.BAG.STATE", "{\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000050\"}").isStatus());
        assertEquals("1", Api.records(dir, "sim_vatinvoice").getJSONObject(0).getString("cardbagstatus"));
        CustomApiResult<String> missing = imac("IMAC.SYNC.CARD.BAG.STATE", "{\"invoicecode\":\"1\",\"invoiceno\":\"2\"}");
        // An unknown invoice fails with error code 1002, and the message gives both values.
        assertEquals("1002", missing.getErrorCode());
        assertEquals("发票代码1，发票号码2的发票不存在", missing.getMessage());
        // A literal null body is refused as empty input.
        assertEquals("传入参数不能为空", imac("IMAC.SYNC.CARD.BAG.STATE", "null").getMessage());
    }
}
