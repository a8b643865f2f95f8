/*
 * Drives the data repair form with Api.form. Events set the business type and its fields, and each
 * btnok click runs one repair whose notifications go to the output log. Tests seed invoice, file,
 * red confirm and match records into the temporary folder, then read them back through record or
 * Api.records to check what the repair wrote. Config caches are cleared before each test, since
 * one test switches a repair on through config.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.testutil.Api;

/** The data repair form: btnok runs the repair of the chosen business type, as the form mode drives it. */
class DataRepairPluginTest {

    /**
     * One blue invoice with a single item whose remaining red amount, tax and quantity still equal
     * its full 1000, 130 and 100; tests derive variants of it with replace.
     */
    private static final String INVOICE = "{\"id\":1,\"invoicecode\":\"C1\",\"invoiceno\":\"N1\",\"orderno\":\"O1\",\"issuesource\":\"1\","
            + "\"issuestatus\":\"0\",\"invoicetype\":\"007\",\"buyertype\":\"1\",\"issuetime\":\"2025-07-01 09:00:00\",\"invoiceamount\":1000,"
            + "\"remainredamount\":1000,\"ofdstatus\":\"0\",\"uploadismcstatus\":\"0\",\"fileurl\":\"f.pdf\",\"snapshoturl\":\"s.png\","
            + "\"items\":[{\"id\":11,\"seq\":1,\"amount\":1000,\"tax\":130,\"num\":100,\"unitprice\":10,\"goodscode\":\"109\","
            + "\"itemremainredamount\":1000,\"itemremainredtax\":130,\"itemremainrednum\":100}]}";
    /**
     * A red confirm on that invoice, with source 2 and so not match-pushed. Its one item points at
     * line seq 1 and reverses 300 of amount, 39 of tax and 30 of quantity.
     */
    private static final String RED_CONFIRM = "{\"id\":5,\"number\":\"RC5\",\"source\":\"2\",\"issuestatus\":\"0\",\"originalinvoicecode\":\"C1\","
            + "\"originalinvoiceno\":\"N1\",\"createtime\":\"2025-07-05 09:00:00\",\"items\":[{\"id\":51,\"originseq\":1,\"amount\":-300,"
            + "\"tax\":-39,\"num\":-30}]}";

    @TempDir
    Path dir;

    @BeforeEach
    void freshConfig() {
        // All five config types are cleared so that a row seeded, or a value read, by one test
        // does not carry into the next.
        for (String type : new String[]{"repairtInvoiceFile", "repairInvoiceFileTaxedType", "invoicefile_config", "sim_config", "red_config"}) {
            ImcConfigUtil.removeCache(type);
        }
    }

    /**
     * All events run in order in one form session, so a field value set earlier stays in place for
     * later clicks.
     */
    private String repair(String... events) {
        return Api.form(dir, "sim_data_repair", DataRepairPlugin.class, events);
    }

    /**
     * Scans an entity's stored records for the id and returns null when none matches. Callers
     * chain calls on the result, so a missing record fails the test with an exception.
     */
    private JSONObject record(String entity, long id) {
        for (Object record : Api.records(dir, entity)) {
            if (((JSONObject) record).getLongValue("id") == id) {
                return (JSONObject) record;
            }
        }
        return null;
    }

    @Test
    void pdfRecreationResetsTheFilesKeepsARepairRecordAndCleansBlankOnes() {
        // The repair record with a blank order number is seeded to show it is removed: afterwards
        // the only repair record is the new one.
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]",
                "sim_vatinvoice_file", "[{\"id\":2,\"invoiceid\":1,\"remotefilestatus\":\"1\",\"localfilestatus\":\"1\"}]",
                "sim_repair_invoice", "[{\"id\":3,\"orderno\":\" \"}]");
        String out = repair("set:businesstype=0", "set:invoicecode=C1", "set:invoiceno=N1", "click:btnok");
        assertTrue(out.contains("success notification: 数据修复成功，请稍后查看发票文件的生成情况"), out);
        // Recreating the PDF resets the local file status to -1.
        assertEquals("-1", record("sim_vatinvoice_file", 2).getString("localfilestatus"));
        JSONArray repairs = Api.records(dir, "sim_repair_invoice");
        assertEquals(1, repairs.size());
        assertEquals("0", repairs.getJSONObject(0).getString("businesstype"));
        assertEquals(1L, repairs.getJSONObject(0).getLongValue("invoicepk"));
    }

    @Test
    void eachRepairRefusesWhatItsFieldsLack() {
        // With issuesource 13 the invoice is refused by type 0, which only takes invoices issued
        // from tax control devices.
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE.replace("\"issuesource\":\"1\"", "\"issuesource\":\"13\"") + "]");
        // Each click meets the next missing or bad field: no type, no code and number, the unknown
        // number N9, the refused source, N9 among two numbers for type 4, no start time, a 44-day
        // span, no red confirm number, and the unknown RC9.
        String out = repair("click:btnok", "set:businesstype=0", "click:btnok", "set:invoicecode=C1", "set:invoiceno=N9", "click:btnok",
                "set:invoiceno=N1", "click:btnok", "set:businesstype=4", "set:invoiceno=N1,N9", "click:btnok",
                "set:businesstype=2", "click:btnok", "set:starttime=2025-06-01", "set:endtime=2025-07-15", "click:btnok",
                "set:businesstype=10", "click:btnok", "set:redconfirmbillno=RC9", "click:btnok");
        assertTrue(out.contains("error: 请选择业务类型"), out);
        assertTrue(out.contains("error notification: 数据修复失败：发票代码、发票号码必填"), out);
        assertTrue(out.contains("error notification: 数据修复失败：系统里没有找到对应的发票"), out);
        assertTrue(out.contains("error notification: 数据修复失败：税控盘或则金税盘开具的发票才可以进行此类型的修复"), out);
        // Type 4 reports only the numbers it could not find, so N1 is not named.
        assertTrue(out.contains("error notification: 发票号码[\"N9\"]没有找到发票"), out);
        assertTrue(out.contains("error: 开始时间必填"), out);
        assertTrue(out.contains("error: 查询起止日期不能大于30天"), out);
        assertTrue(out.contains("tip notification: 红字确认单编号必填。"), out);
        assertTrue(out.contains("tip notification: 红字确认单不存在。"), out);
    }

    @Test
    void timePeriodRepairsRecreateFilesOrResetRemainingAmounts() {
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]",
                "sim_vatinvoice_file", "[{\"id\":2,\"invoiceid\":1,\"remotefilestatus\":\"1\"}]");
        // The second click repeats type 2 over the same period, and that run repairs nothing; type
        // 3 then resets remaining amounts.
        String out = repair("set:businesstype=2", "set:starttime=2025-07-01", "set:endtime=2025-07-02", "set:invoicetype=007",
                "set:buyertype=1", "click:btnok", "click:btnok", "set:businesstype=3", "click:btnok");
        assertTrue(out.contains("success notification: 数据修复总数：1,成功：1,失败：0"), out);
        assertTrue(out.contains("success notification: 数据修复总数：0,成功：0,失败：0"), out);
        assertTrue(out.contains("success notification: 修复成功"), out);
        // Only one repair record is written, and it carries businesstype 1 even though the form
        // chose 2.
        assertEquals(1, Api.records(dir, "sim_repair_invoice").size());
        assertEquals("1", Api.records(dir, "sim_repair_invoice").getJSONObject(0).getString("businesstype"));
        // The remote file status is reset to -1, and a wide record is written for invoice 1.
        assertEquals("-1", record("sim_vatinvoice_file", 2).getString("remotefilestatus"));
        assertEquals(1L, Api.records(dir, "sim_vatinvoice_wide").getJSONObject(0).getLongValue("invoiceid"));
    }

    @Test
    void fileAndSnapshotUrlsPushTheInvoiceNotYetUploadedAndListTheUrls() {
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]");
        // Type 4 lists the file url and type 5 the snapshot url of the same invoice into bigtext.
        String out = repair("set:businesstype=4", "set:invoicecode=C1", "set:invoiceno=N1", "click:btnok", "set:businesstype=5", "click:btnok");
        // Each url is written followed by a newline.
        assertTrue(out.contains("value bigtext = \"f.pdf\\n\""), out);
        assertTrue(out.contains("value bigtext = \"s.png\\n\""), out);
        // The invoice, seeded with ofdstatus 0, is named among those without a layout file.
        assertTrue(out.contains("error notification: 版式文件没有生成的：[\"N1\"]"), out);
        // uploadismcstatus goes from 0 to 1, marking the invoice as pushed.
        assertEquals("1", record("sim_vatinvoice", 1).getString("uploadismcstatus"));
    }

    @Test
    void redConfirmRepairBuildsTheItemsOfAMatchPushedBillFromItsMatchBill() {
        // RC6 has source 10 and a relation row linking its detail 61 to sub-entry 82 of match bill
        // 8; RC5, taken from RED_CONFIRM, has source 2.
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]",
                "sim_red_confirm_bill", "[{\"id\":6,\"number\":\"RC6\",\"source\":\"10\",\"originalinvoicecode\":\"C1\",\"originalinvoiceno\":\"N1\"},"
                        + RED_CONFIRM + "]",
                "sim_match_inv_relation", "[{\"id\":7,\"sbillid\":8,\"tbillid\":6,\"sdetailid\":81,\"ssubdetailid\":82,\"tdetailid\":61}]",
                "sim_match_bill", "[{\"id\":8,\"sim_original_bill_item\":[{\"id\":81,\"subentryentity\":[{\"id\":82,\"oriitemid\":11,"
                        + "\"oriitemseq\":1,\"oriitemamount\":200,\"oriitemtax\":26,\"oriitemnum\":20}]}]}]");
        String out = repair("set:businesstype=10", "set:redconfirmbillno=RC6,RC5", "click:btnok");
        // RC5 is refused as not match-pushed, while RC6 in the same request is still repaired.
        assertTrue(out.contains("红字确认单编号RC5非匹配推送。"), out);
        assertTrue(out.contains("红字确认单编号RC6修复成功。"), out);
        JSONObject item = record("sim_red_confirm_bill", 6).getJSONArray("items").getJSONObject(0);
        assertEquals(61L, item.getLongValue("id"));
        // Worked example: the sub-entry holds amount 200, tax 26 and quantity 20. The rebuilt item
        // takes id 61 from tdetailid, amount -200, taxamount -(200+26) = -226 and quantity -20.
        assertEquals(-200, item.getIntValue("amount"));
        assertEquals(-226, item.getIntValue("taxamount"));
        assertEquals(-20, item.getIntValue("num"));
        // The original invoice item id comes from the sub-entry's oriitemid, 11.
        assertEquals(11L, item.getLongValue("originalinvoiceitemid"));
    }

    @Test
    void aBlankNumberOrAMissingMatchBillIsReportedAndTheOtherRedConfirmsStillRepaired() {
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]",
                "sim_red_confirm_bill", "[{\"id\":4,\"number\":\"RC4\",\"source\":\"10\",\"originalinvoicecode\":\"C1\",\"originalinvoiceno\":\"N1\"},"
                        + "{\"id\":6,\"number\":\"RC6\",\"source\":\"10\",\"originalinvoicecode\":\"C1\",\"originalinvoiceno\":\"N1\"}]",
                "sim_match_inv_relation", "[{\"id\":7,\"sbillid\":8,\"tbillid\":6,\"sdetailid\":81,\"ssubdetailid\":82,\"tdetailid\":61}]",
                "sim_match_bill", "[{\"id\":8,\"sim_original_bill_item\":[{\"id\":81,\"subentryentity\":[{\"id\":82,\"oriitemid\":11,"
                        + "\"oriitemseq\":1,\"oriitemamount\":200,\"oriitemtax\":26,\"oriitemnum\":20}]}]}]");
        // Type 4 with a code but no number gives a plain error, not a notification. Then RC4 has
        // no relation row, so its match bill cannot be found.
        String out = repair("set:businesstype=4", "set:invoicecode=C1", "click:btnok",
                "set:businesstype=10", "set:redconfirmbillno=RC4,RC6", "click:btnok");
        assertTrue(out.contains("error: 发票代码、发票号码必填"), out);
        assertTrue(out.contains("红字确认单编号RC4对应匹配单不存在。"), out);
        assertTrue(out.contains("红字确认单编号RC6修复成功。"), out);
        // RC6 still gets exactly one rebuilt item despite RC4's failure.
        assertEquals(1, record("sim_red_confirm_bill", 6).getJSONArray("items").size());
    }

    @Test
    void remainingRedAmountsFromRedConfirmsAreWrittenOnceOntoTheBlueInvoice() {
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]", "sim_red_confirm_bill", "[" + RED_CONFIRM + "]");
        // Two clicks: the first writes one red confirm onto the invoice and the second finds none
        // left, so the amounts are taken off only once.
        String out = repair("set:businesstype=12", "click:btnok", "click:btnok");
        assertTrue(out.contains("success notification: 修复成功1张红字确认单的原蓝票已开信息"), out);
        assertTrue(out.contains("success notification: 修复成功0张红字确认单的原蓝票已开信息"), out);
        JSONObject invoice = record("sim_vatinvoice", 1);
        // Worked example: the remaining red amount of 1000 minus the confirm's 300 gives 700, and
        // the item quantity of 100 minus 30 gives 70.
        assertEquals(700, invoice.getIntValue("remainredamount"));
        assertEquals(70, invoice.getJSONArray("items").getJSONObject(0).getIntValue("itemremainrednum"));
        // The confirm item, seeded with only originseq 1, is linked to item 11, the invoice line
        // with seq 1.
        assertEquals(11L, record("sim_red_confirm_bill", 5).getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        // The callback log's invoiceno holds 5, the red confirm's id.
        assertEquals("5", Api.records(dir, "invsm_botp_callback_log").getJSONObject(0).getString("invoiceno"));
    }

    @Test
    void remainingInvoiceAmountIsRecountedFromItsRedConfirms() {
        Api.seed(dir, "sim_vatinvoice", "[" + INVOICE + "]", "sim_red_confirm_bill", "[" + RED_CONFIRM + "]");
        // Business types are strings as well as digits. The permisson type dispatches a biz
        // service call rather than changing records.
        String out = repair("set:businesstype=repairinvoiceremainamount", "set:invoiceno=N1", "click:btnok",
                "set:businesstype=11", "click:btnok", "set:businesstype=permisson", "click:btnok");
        assertTrue(out.contains("success notification: success"), out);
        assertTrue(out.contains("dispatched: invokeBizService imc/sim/SimPermissonTransferUpgradeImpl.afterExecuteSqlWithResult"), out);
        JSONObject invoice = record("sim_vatinvoice", 1);
        assertEquals(700, invoice.getIntValue("remainredamount"));
        // Worked example: tax of 130 less the confirm's 39 leaves 91 that can still be reversed,
        // beside the remaining amount of 700.
        assertEquals(91, invoice.getIntValue("canredtaxamount"));
        // With 300 of the 1000 reversed, invoicestatus is set to 2.
        assertEquals("2", invoice.getString("invoicestatus"));
    }

    @Test
    void invoiceFileRepairSwitchedOnByConfigRunsInsteadOfTheChosenType() {
        // The repairtInvoiceFile config set to 1 makes btnok run the invoice file repair even
        // though the business type is blank.
        Api.seed(dir, "bdm_imc_config", "[{\"id\":1,\"configtype\":\"repairtInvoiceFile\",\"configkey\":\"repairtInvoiceFile\",\"configvalue\":\"1\"}]",
                "sim_vatinvoice", "[{\"id\":1,\"invoiceno\":\"N1\",\"taxedtype\":\"3\",\"issuesource\":\"13\",\"deduction\":1234.565,"
                        + "\"remark\":\"R\",\"issuetime\":\"2025-03-01 00:00:00\"},{\"id\":2,\"invoiceno\":\"N2\",\"taxedtype\":\"3\","
                        + "\"issuesource\":\"13\",\"deduction\":5,\"remark\":\"扣除额：5。\",\"issuetime\":\"2025-03-01 00:00:00\"}]",
                "sim_repair_invoice", "[{\"id\":3,\"orderno\":\" \"}]");
        String out = repair("set:businesstype=", "click:btnok");
        assertTrue(out.contains("repairInvoiceFileSucceess"), out);
        assertFalse(out.contains("请选择业务类型"), out);
        // Worked example: deduction 1234.565 is rounded to two places, 1234.57, and its line goes
        // before the old remark R, joined by the line separator.
        assertEquals("扣除额：1234.57。" + System.lineSeparator() + "R", record("sim_vatinvoice", 1).getString("remark"));
        // A remark that already holds its deduction line is left as it was.
        assertEquals("扣除额：5。", record("sim_vatinvoice", 2).getString("remark"));
        JSONArray files = Api.records(dir, "sim_vatinvoice_file");
        // Four file records are written for the two invoices, the first with callback type remote.
        assertEquals(4, files.size());
        assertEquals("remote", files.getJSONObject(0).getString("callbacktype"));
        assertEquals(1, Api.records(dir, "sim_repair_invoice").size());
    }
}
