/*
 * Drives the vehicle-invoice jobs for open, cancel, red flush, query, print page, device print and
 * vehicle-info lookup through Api.call. Before each test, seed gives the seller organisation a
 * default device, an enabled device, a default invoicing account and the print base URL, then
 * calls Api.startOutside. Results are checked three ways: the answer data, the rows of
 * sim_vatinvoice_vehicles read with Api.records, and the JSON files written under replacement/ in
 * the temp directory, which device and deviceInvoice read. open issues the paper invoice most
 * tests start from. Paper invoices are issued and changed in devices.json; the types 83xdp and
 * 12xdp go through taxbureau.json instead.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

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

/** The vehicle-invoice jobs through OpenApiController.doBusiness, on the tax device and tax bureau replacements. */
class VehicleJobsTest {

    static final String SELLER = "91440300MA5G000001";

    /**
     * OPEN is left without its closing brace so each call can append fields and then "}".
     * totalAmount 113000 at rate 0.13 splits into 113000 / 1.13 = 100000 amount and 13000 tax, the
     * values the answer reports.
     */
    static final String OPEN = "{\"serialNo\":\"VEH-1\",\"salerTaxNo\":\"" + SELLER + "\",\"salerName\":\"示例销售有限公司\",\"buyerName\":\"示例采购有限公司\","
            + "\"buyerTaxNo\":\"91110108MA01000002\",\"totalAmount\":113000,\"taxRate\":\"0.13\"";

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // The org's defaultdev names the seeded equipment, so a request without deviceNo lands on
        // 499000000001. The enterprise bankaccount 6222 becomes saleraccount on paper invoices.
        // The enabled default account 13800000001 is what 83xdp invoices store. The
        // ImcSystemBaseUrl value is the prefix of the print-page link.
        Api.seed(dir, "bdm_org", "[{\"id\":1,\"number\":\"ORG1\",\"epinfo\":2,\"defaultdev\":\"499000000001\",\"devlist_tag\":\"3\"}]",
                "bdm_enterprise_baseinfo", "[{\"id\":2,\"number\":\"" + SELLER + "\",\"name\":\"示例销售有限公司\",\"bank\":\"示例银行\",\"bankaccount\":\"6222\"}]",
                "bdm_tax_equipment", "[{\"id\":3,\"equipmentno\":\"499000000001\",\"epinfo\":2,\"authstatus\":\"1\",\"disen\":\"1\"}]",
                "bdm_einvoice_account", "[{\"id\":4,\"taxno\":\"" + SELLER + "\",\"enable\":\"1\",\"entryentity\":[{\"id\":5,\"account\":\"13800000001\",\"isenable\":\"1\",\"isdefault\":\"1\"}]}]",
                "bdm_imc_config", "[{\"id\":6,\"configtype\":\"bdm_aws_config\",\"configkey\":\"default\",\"configvalue\":\"a1b2c3d4e5f6a7b8\"},"
                + "{\"id\":7,\"configtype\":\"ImcSystemBaseUrl\",\"configkey\":\"ImcSystemBaseUrl\",\"configvalue\":\"http://127.0.0.1/ierp\"}]");
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        Replacements.stop();
    }

    /**
     * The file is re-read on each call, so it reflects the device state after the latest job; only
     * the first device in the list is looked at.
     */
    static JSONObject device(Path dir) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(dir.resolve("replacement/devices.json")), StandardCharsets.UTF_8))
                .getJSONArray("devices").getJSONObject(0);
    }

    /**
     * Scans the device's invoices for a matching fpdm (code) and fphm (number) and returns null
     * when none matches, so a missing invoice shows up as a NullPointerException on the caller's
     * next getString.
     */
    static JSONObject deviceInvoice(Path dir, String code, String number) throws Exception {
        JSONArray invoices = device(dir).getJSONArray("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            if (code.equals(invoices.getJSONObject(i).getString("fpdm")) && number.equals(invoices.getJSONObject(i).getString("fphm"))) {
                return invoices.getJSONObject(i);
            }
        }
        return null;
    }

    /** Opens a paper vehicle invoice on the device and answers it. */
    static JSONObject open(String serialNo) {
        // Only the serial number is varied; the closing brace is appended here.
        return JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.OPEN", OPEN.replace("VEH-1", serialNo) + "}")));
    }

    @Test
    void paperVehicleInvoiceIsIssuedOnTheDeviceOnce() throws Exception {
        JSONObject invoice = open("VEH-1");
        // In this seed the device hands out 00000002 first; the next open on it takes 00000003, as
        // the query test sees for VEH-2.
        assertEquals("00000002", invoice.getString("invoiceNo"));
        String code = invoice.getString("invoiceCode");
        assertEquals("13000.00", invoice.getString("totalTaxAmount"));
        assertEquals("100000.00", invoice.getString("invoiceAmount"));
        JSONObject saved = Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals("0", saved.getString("issuestatus"));
        assertEquals("0", saved.getString("invoicestatus"));
        assertEquals("一车一票", saved.getString("remark"));
        assertEquals("499000000001", saved.getString("jqbh"));
        // A paper issue stores no invoicing account; the seller's bank account and the device
        // number are stored instead.
        assertEquals(null, saved.getString("account"));
        assertEquals("6222", saved.getString("saleraccount"));
        // The device's own record of the issue carries kpzl "12" and the seller name taken from
        // the enterprise.
        assertEquals("12", deviceInvoice(dir, code, "00000002").getString("kpzl"));
        assertEquals("示例销售有限公司", invoice.getString("salerName"));
        assertEquals("示例销售有限公司", saved.getString("salername"));
        assertEquals("示例销售有限公司", deviceInvoice(dir, code, "00000002").getString("xhfmc"));
        // the same serial number answers the invoice already issued
        assertEquals("00000002", open("VEH-1").getString("invoiceNo"));
        assertEquals(1, Api.records(dir, "sim_vatinvoice_vehicles").size());
    }

    @Test
    void openChecksTheRequestTheDeviceAndTheAccount() {
        // Each refusal names a different check: a missing seller tax number, type 026, type 83xdp
        // with copy type 3, account 139 not belonging to SELLER, and device 499000000009 unknown
        // under SELLER.
        assertEquals(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg(), Api.call("VEHICLE.INVOICE.OPEN", "{\"serialNo\":\"V\"}").getMessage());
        assertEquals(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg(), Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"invoiceType\":\"026\"}").getMessage());
        assertEquals(ApiErrCodeEnum.ALLE_LIANCI_ERROR.getMsg(), Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"invoiceType\":\"83xdp\",\"invoiceCopyType\":\"3\"}").getMessage());
        assertEquals("开票账号139不属于税号" + SELLER, Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"account\":\"139\"}").getMessage());
        assertEquals("销方税号[" + SELLER + "]下不存在设备编号[499000000009]", Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"deviceNo\":\"499000000009\"}").getMessage());
        // No refused open leaves a row.
        assertEquals(0, Api.records(dir, "sim_vatinvoice_vehicles").size());
        // With no accounts at all, even the paper request in OPEN fails for want of a default
        // account.
        Api.seed(dir, "bdm_einvoice_account", "[]");
        assertEquals(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg(), Api.call("VEHICLE.INVOICE.OPEN", OPEN + "}").getMessage());
    }

    @Test
    void allElectronicVehicleInvoiceIsIssuedByTheTaxBureau() throws Exception {
        JSONObject invoice = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"invoiceType\":\"83xdp\"}")));
        // An 83xdp invoice has an empty code. It takes the default account and buyerproperty "0"
        // and has no device number. The bureau file records both its number and the orderno.
        assertEquals("", invoice.getString("invoiceCode"));
        JSONObject saved = Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals("13800000001", saved.getString("account"));
        assertEquals("0", saved.getString("buyerproperty"));
        assertEquals(null, saved.getString("jqbh"));
        String bureau = new String(Files.readAllBytes(dir.resolve("replacement/taxbureau.json")), StandardCharsets.UTF_8);
        assertTrue(bureau.contains(invoice.getString("invoiceNo")) && bureau.contains(saved.getString("orderno")));
        // a paper one (12xdp) gets a code as well, and so it can be cancelled
        JSONObject paper = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.OPEN", OPEN.replace("VEH-1", "VEH-2") + ",\"invoiceType\":\"12xdp\"}")));
        // A 12xdp invoice gets a 12-character code, and cancelling it by code and number answers
        // invoiceStatus "2".
        assertEquals(12, paper.getString("invoiceCode").length());
        assertEquals("2", JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.CANCEL", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"canceler\":\"张三\",\"invoiceCode\":\""
                + paper.getString("invoiceCode") + "\",\"invoiceNumber\":\"" + paper.getString("invoiceNo") + "\",\"abolishReason\":\"开票有误\"}"))).getString("invoiceStatus"));
    }

    @Test
    void usedCarInvoiceIsIssuedByTheDealerForTheCarsSeller() {
        // tobaccomark "8" on the enterprise info is what later appears as usedcarenterprisenature
        // "08", and the country row with id 9 is what buyernation stores.
        Api.seed(dir, "bdm_enterprise_info", "[{\"id\":8,\"epinfo\":2,\"tobaccomark\":\"8\"}]", "bd_country", "[{\"id\":9,\"number\":\"156\"}]");
        // usedCar stops at the sellerProperty value, so each call appends that value and two
        // closing braces.
        String usedCar = OPEN + ",\"invoiceType\":\"84xdp\",\"usedCarInfo\":{\"sellerName\":\"乙公司\",\"sellerTaxNo\":\"91440300MA5G000009\",\"buyerProperty\":\"1\",\"sellerProperty\":";
        // For this dealer enterprise a sellerProperty of "1" is refused, while "0" passes.
        assertEquals("企业资质是二手车经销企业时正向开票卖方性质只能为企业", Api.call("VEHICLE.INVOICE.OPEN", usedCar + "\"1\"}}").getMessage());
        // Dropping buyerProperty is refused even with the accepted seller property "0".
        assertEquals("买方性质不能为空", Api.call("VEHICLE.INVOICE.OPEN", usedCar.replace("\"buyerProperty\":\"1\",", "") + "\"0\"}}").getMessage());
        // The answer names the car's seller from usedCarInfo as salerTaxNo, while the saved row
        // keeps SELLER as issuetaxno.
        assertEquals("91440300MA5G000009", JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.OPEN", usedCar + "\"0\"}}"))).getString("salerTaxNo"));
        JSONObject saved = Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0);
        assertEquals(SELLER, saved.getString("issuetaxno"));
        assertEquals("08", saved.getString("usedcarenterprisenature"));
        assertEquals(9, saved.getIntValue("buyernation"));
        assertEquals("0", saved.getString("issuestatus"));
        // An 84xdp request without usedCarInfo is refused outright.
        assertEquals(ApiErrCodeEnum.ALLE_USEDCAR_NULL.getMsg(), Api.call("VEHICLE.INVOICE.OPEN", OPEN + ",\"invoiceType\":\"84xdp\"}").getMessage());
    }

    @Test
    void paperVehicleInvoiceIsCancelledOnTheDevice() throws Exception {
        JSONObject invoice = open("VEH-1");
        // cancel is left open so the first call can add abolishReason and the second can close it
        // bare.
        String cancel = "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceCode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceNumber\":\"00000002\",\"canceler\":\"张三\"";
        JSONObject answer = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.CANCEL", cancel + ",\"abolishReason\":\"开错\"}")));
        assertEquals("2", answer.getString("invoiceStatus"));
        assertEquals("张三", answer.getString("invalidEr"));
        // The cancel reason is stored on the row, and the device marks the invoice status "2".
        assertEquals("开错", Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0).getString("abolishreason"));
        assertEquals("2", deviceInvoice(dir, invoice.getString("invoiceCode"), "00000002").getString("status"));
        // cancelled already: answered as it stands
        assertTrue(Api.call("VEHICLE.INVOICE.CANCEL", cancel + "}").isStatus());

        // Canceler is required before the invoice is looked up, and code before canceler; with
        // both present, the unknown code 1 and number 2 are reported.
        assertEquals("发票作废人未传入值", Api.call("VEHICLE.INVOICE.CANCEL", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceCode\":\"1\",\"invoiceNumber\":\"2\"}").getMessage());
        assertEquals("发票代码未传入值", Api.call("VEHICLE.INVOICE.CANCEL", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceNumber\":\"2\",\"canceler\":\"张三\"}").getMessage());
        assertEquals("无此发票信息[代码:1,号码:2]", Api.call("VEHICLE.INVOICE.CANCEL", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceCode\":\"1\",\"invoiceNumber\":\"2\",\"canceler\":\"张三\"}").getMessage());
    }

    @Test
    void cancelRefusesOtherMonthsAndAllElectronicReasonsOutsideTheList() throws Exception {
        // Formatting the current time makes row 11 count as issued in the current month, so only
        // its cancel reason decides the outcome.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Row 10 is a device invoice issued in 2020, so it is always in an earlier month than the
        // cancel.
        Api.seed(dir, "sim_vatinvoice_vehicles", "[{\"id\":10,\"invoicecode\":\"144031900110\",\"invoiceno\":\"00000010\",\"invoicetype\":\"005\",\"invoicestatus\":\"0\","
                + "\"salertaxno\":\"" + SELLER + "\",\"orgid\":1,\"jqbh\":\"499000000001\",\"issuetime\":\"2020-01-01 10:00:00\"},"
                + "{\"id\":11,\"invoicecode\":\"144032500011\",\"invoiceno\":\"25440300000000000001\",\"invoicetype\":\"12xdp\",\"invoicestatus\":\"0\","
                + "\"salertaxno\":\"" + SELLER + "\",\"orgid\":1,\"issuetime\":\"" + today + "\"}]");
        String cancel = "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"canceler\":\"张三\",";
        assertEquals("发票已跨月，不允许作废。", Api.call("VEHICLE.INVOICE.CANCEL", cancel + "\"invoiceCode\":\"144031900110\",\"invoiceNumber\":\"00000010\"}").getMessage());
        String allE = cancel + "\"invoiceCode\":\"144032500011\",\"invoiceNumber\":\"25440300000000000001\",\"abolishReason\":";
        // The reason "开错", accepted for the paper cancel above, is not on the list allowed for
        // 12xdp; "开票有误" is.
        assertEquals(ApiErrCodeEnum.INVOICE_CANCEL_REASON_ERROR.getMsg(), Api.call("VEHICLE.INVOICE.CANCEL", allE + "\"开错\"}").getMessage());
        // an all-electronic one is abolished at the tax bureau
        assertEquals("2", JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.CANCEL", allE + "\"开票有误\"}"))).getString("invoiceStatus"));
        assertTrue(new String(Files.readAllBytes(dir.resolve("replacement/taxbureau.json")), StandardCharsets.UTF_8).contains("\"abolishReason\":\"开票有误\""));
    }

    @Test
    void paperVehicleInvoiceIsRedFlushedOnTheDevice() throws Exception {
        JSONObject blue = open("VEH-1");
        // The red request needs only the blue invoice's code and number.
        String red = "{\"invoiceCode\":\"" + blue.getString("invoiceCode") + "\",\"invoiceNo\":\"00000002\"}";
        JSONObject redInvoice = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.RED", red)));
        // The red invoice takes the next number on the same code, with the blue amounts negated:
        // 113000 becomes -113000 in total and 100000 becomes -100000 in amount.
        assertEquals("00000003", redInvoice.getString("invoiceNo"));
        assertEquals("-113000.00", redInvoice.getString("totalAmount"));
        // On the device the blue invoice's status becomes "3" and the new invoice has kplx "1".
        assertEquals("3", deviceInvoice(dir, blue.getString("invoiceCode"), "00000002").getString("status"));
        assertEquals("1", deviceInvoice(dir, blue.getString("invoiceCode"), "00000003").getString("kplx"));
        assertEquals(-113000, deviceInvoice(dir, blue.getString("invoiceCode"), "00000003").getIntValue("jshj"));
        assertEquals(-100000, deviceInvoice(dir, blue.getString("invoiceCode"), "00000003").getIntValue("hjje"));
        JSONArray saved = Api.records(dir, "sim_vatinvoice_vehicles");
        assertEquals("3", saved.getJSONObject(0).getString("invoicestatus"));
        // red-flushed already: the red invoice is answered again
        assertEquals("00000003", JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.RED", red))).getString("invoiceNo"));
        assertEquals(2, Api.records(dir, "sim_vatinvoice_vehicles").size());

        // A missing number is refused before any lookup; a code and number that match nothing are
        // reported by value.
        assertEquals("发票号码不能为空", Api.call("VEHICLE.INVOICE.RED", "{\"invoiceCode\":\"1\"}").getMessage());
        assertEquals("无此发票信息[代码:1,号码:2]", Api.call("VEHICLE.INVOICE.RED", "{\"invoiceCode\":\"1\",\"invoiceNo\":\"2\"}").getMessage());
    }

    @Test
    void allElectronicVehicleInvoiceIsRedFlushedByItsConfirmedBill() {
        // Row 10 is a valid 83xdp invoice and row 11 a cancelled one (status "2"). Confirm bill
        // RC-20 has status "04" and names row 10 as its original. RC-21 has status "02". RC-22 has
        // neither status nor type.
        Api.seed(dir, "sim_vatinvoice_vehicles", "[{\"id\":10,\"billno\":\"VEH-10\",\"invoicecode\":\"\",\"invoiceno\":\"25440300000000000010\",\"invoicetype\":\"83xdp\",\"invoicestatus\":\"0\","
                + "\"salertaxno\":\"" + SELLER + "\",\"orgid\":1,\"buyername\":\"甲\",\"totalamount\":113000,\"totaltax\":13000,\"invoiceamount\":100000},"
                + "{\"id\":11,\"invoiceno\":\"25440300000000000011\",\"invoicetype\":\"83xdp\",\"invoicestatus\":\"2\",\"orgid\":1}]",
                "sim_red_confirm_bill", "[{\"id\":20,\"org\":1,\"number\":\"RC-20\",\"confirmstatus\":\"04\",\"invoicetype\":\"83xdp\",\"originalinvoiceno\":\"25440300000000000010\","
                + "\"invoiceamount\":-100000,\"totaltax\":-13000,\"totalamount\":-113000},"
                + "{\"id\":21,\"org\":1,\"number\":\"RC-21\",\"govuuid\":\"u21\",\"confirmstatus\":\"02\",\"invoicetype\":\"83xdp\"},{\"id\":22,\"org\":1,\"number\":\"RC-22\"}]");
        // Without infoCode the confirm bill is found by the original invoice number, and its
        // -113000 total is answered.
        JSONObject wait = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"25440300000000000010\"}")));
        assertEquals("-113000.00", wait.getString("totalAmount"));
        // The new red row is the third, after the two seeded rows. Its billno is the blue one plus
        // "_R", and it records the confirm bill number and issuestatus "3".
        JSONObject saved = Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(2);
        assertEquals("RC-20", saved.getString("infocode"));
        assertEquals("VEH-10_R", saved.getString("billno"));
        assertEquals("25440300000000000010", saved.getString("originalinvoiceno"));
        assertEquals("3", saved.getString("issuestatus"));

        // Naming RC-21, whose status is "02", fails with the wrong-status code; RC-22 without a
        // status counts as not entered; RC-9 is not found at all.
        CustomApiResult<String> unconfirmed = Api.call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"25440300000000000010\",\"infoCode\":\"RC-21\"}");
        assertEquals(ApiErrCodeEnum.REDCONFIRM_ERROR_STATUS.getCode(), unconfirmed.getErrorCode());
        assertEquals("红字确认单未录入，请先录入红字确认单。", Api.call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"25440300000000000010\",\"infoCode\":\"RC-22\"}").getMessage());
        assertEquals("未找到红字确认单RC-9，请先将红字确认单下载到发票云。",
                Api.call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"25440300000000000010\",\"infoCode\":\"RC-9\"}").getMessage());
        // Red-flushing the cancelled row 11 fails with no data.
        CustomApiResult<String> voided = Api.call("VEHICLE.INVOICE.RED", "{\"invoiceNo\":\"25440300000000000011\"}");
        assertEquals(null, Api.data(voided));
        assertFalse(voided.isStatus());
    }

    @Test
    void queryAnswersTheSellersVehicleInvoices() {
        open("VEH-1");
        open("VEH-2");
        // Filtering by serial number finds only VEH-2, issued second as 00000003.
        JSONArray found = JSON.parseArray(Api.data(Api.call("VEHICLE.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"serialNo\":\"VEH-2\",\"pageNo\":1,\"pageSize\":10}")));
        assertEquals(1, found.size());
        assertEquals("00000003", found.getJSONObject(0).getString("invoiceNo"));
        assertEquals(2, JSON.parseArray(Api.data(Api.call("VEHICLE.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"pageNo\":1,\"pageSize\":10}"))).size());
        // A tax number with no invoices answers the empty array text "[]", not a refusal.
        assertEquals("[]", Api.data(Api.call("VEHICLE.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"91110108MA01000002\",\"pageNo\":1,\"pageSize\":10}")));
        assertEquals("纳税人识别号未传入值", Api.call("VEHICLE.INVOICE.QUERY", "{\"serialNo\":\"VEH-1\"}").getMessage());
        // Giving only the start of the date range is refused.
        assertEquals("开票日期起止不能只填写一个", Api.call("VEHICLE.INVOICE.QUERY", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceDateS\":\"2026-01-01\"}").getMessage());
    }

    @Test
    void printPageLinkCarriesACachedKeyOfTheInvoice() {
        JSONObject invoice = open("VEH-1");
        String url = JSON.parseObject(Api.data(Api.call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceCode\":\"" + invoice.getString("invoiceCode") + "\",\"invoiceNo\":\"00000002\"}"))).getString("url");
        assertTrue(url.startsWith("http://127.0.0.1/ierp/index.html?userId=Guest&formId=sim_vatinvoice_vehicles&vechiclePrint="), url);
        // 14 is the length of "vechiclePrint=", so the key is the text from there up to
        // "&accountId"; CacheHelper maps that key to the invoice row's id.
        String key = url.substring(url.indexOf("vechiclePrint=") + 14, url.indexOf("&accountId"));
        assertEquals(String.valueOf(Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0).getLong("id")), kd.imc.bdm.common.util.CacheHelper.get(key));

        // A code alone is refused as an empty invoice; an unmatched number alone is refused as not
        // found.
        assertEquals(ApiErrCodeEnum.VEHICLE_INVOICE_EMPTY_INVOICE.getMsg(), Api.call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceCode\":\"1\"}").getMessage());
        assertEquals(ApiErrCodeEnum.VEHICLE_INVOICE_PRINT_NO_INVOICE.getMsg(), Api.call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceNo\":\"9\"}").getMessage());
        Api.seed(dir, "bdm_imc_config", "[]");
        // The cached ImcSystemBaseUrl is dropped along with the emptied config table, so the next
        // lookup finds no base URL.
        kd.imc.bdm.common.util.ImcConfigUtil.removeCache("ImcSystemBaseUrl");
        // The number 00000002 alone is enough to find the invoice, so the call reaches the
        // base-URL check and fails there.
        assertEquals("未配置机动车打印页baseUrl,请先联系管理员进行配置", Api.call("VEHICLE.INVOICE.PRINT.PAGE", "{\"invoiceNo\":\"00000002\"}").getMessage());
    }

    @Test
    void paperVehicleInvoiceIsPrintedOnTheDevice() throws Exception {
        String code = open("VEH-1").getString("invoiceCode");
        // The general INVOICE.PRINT job with type 005 prints this vehicle invoice; the row's
        // printflag becomes "1" and the device lists the number as printed.
        assertEquals("成功", Api.data(Api.call("INVOICE.PRINT", "{\"sellerTaxpayerId\":\"" + SELLER + "\",\"invoiceType\":\"005\","
                + "\"invoiceCode\":\"" + code + "\",\"invoiceNumber\":\"00000002\",\"inventoryFlag\":0}")));
        assertEquals("1", Api.records(dir, "sim_vatinvoice_vehicles").getJSONObject(0).getString("printflag"));
        assertEquals("00000002", device(dir).getJSONArray("printed").getJSONObject(0).getString("fphm"));
    }

    @Test
    void vehicleInfoIsQueriedAtTheTaxBureauByChassisNumber() {
        // The chassis number is looked up at the tax bureau, which answers the brand model.
        JSONObject vehicle = JSON.parseObject(Api.data(Api.call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + SELLER + "\",\"chassisNo\":\"LSVAA4182E2000001\"}")));
        assertEquals("示例牌SV7000", vehicle.getString("brandModel"));
        // An unknown chassis number is refused with a message that names it.
        assertEquals("数电发票查询失败:车架号LSVAA4182E2000009无车辆信息",
                Api.call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + SELLER + "\",\"chassisNo\":\"LSVAA4182E2000009\"}").getMessage());
        assertEquals(ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getMsg(), Api.call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + SELLER + "\"}").getMessage());
        // The doubled 34-character chassis number is refused for its length; a missing tax number
        // and type 005 each have their own refusal.
        assertEquals(ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getMsg(), Api.call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + SELLER + "\",\"chassisNo\":\"LSVAA4182E2000001LSVAA4182E2000001\"}").getMessage());
        assertEquals(ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getMsg(), Api.call("VEHICLE.INFO.QUERY", "{\"chassisNo\":\"LSVAA4182E2000001\"}").getMessage());
        assertEquals(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg(), Api.call("VEHICLE.INFO.QUERY", "{\"taxNo\":\"" + SELLER + "\",\"chassisNo\":\"L\",\"invoiceType\":\"005\"}").getMessage());
    }
}
