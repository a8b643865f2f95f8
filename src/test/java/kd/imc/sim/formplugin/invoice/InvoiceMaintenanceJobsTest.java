/*
 * Exercises three invoice maintenance plugins through Api.form and the stored records. The item
 * sequence task list takes uploaded tasks and runs them to renumber invoice lines or recount
 * remaining red amounts. The callback config edit and list forms clear that config's cache. The
 * invoice file list refreshes after a recreate only when the recreate succeeds.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.testutil.Api;

/** The invoice maintenance lists and forms: line sequence update, callback config, invoice files. */
class InvoiceMaintenanceJobsTest {

    /**
     * Invoice 1 stores its lines out of seq order, invoice 2 has buyertype 1, and invoice 3's
     * remaining red amount of 60 disagrees with its line's 40.
     */
    private static final String INVOICES = "[{\"id\":1,\"salertaxno\":\"T1\",\"buyertype\":\"15\",\"items\":[{\"id\":12,\"seq\":2},{\"id\":11,\"seq\":1},"
            + "{\"id\":13,\"seq\":3}]},{\"id\":2,\"salertaxno\":\"T1\",\"buyertype\":\"1\",\"items\":[{\"id\":22,\"seq\":1},{\"id\":21,\"seq\":2}]},"
            + "{\"id\":3,\"salertaxno\":\"T1\",\"invoiceamount\":100,\"remainredamount\":60,\"items\":[{\"id\":31,\"amount\":100,\"tax\":13,"
            + "\"num\":1,\"unitprice\":100,\"itemremainredamount\":40,\"itemremainredtax\":5}]}]";

    @TempDir
    Path dir;

    @Test
    void uploadedTasksRenumberItemsOrRecountRemainingAmounts() throws Exception {
        Api.seed(dir, "sim_vatinvoice", INVOICES, "sim_itemseq_update", "[{\"id\":5,\"taxno\":\"T1\",\"startid\":0,\"status\":\"0\"}]");
        Path file = dir.resolve("tasks.json");
        // The uploaded task file holds two tasks, the second without a tax number.
        Files.write(file, "[{\"taxno\":\"T1\",\"startid\":0},{\"startid\":1}]".getBytes(StandardCharsets.UTF_8));
        // select:5 picks the seeded task for start, and then an empty selection comes before
        // start_remain.
        String out = Api.form(dir, "sim_itemseq_update", ItemSeqUpdateListPlugin.class, "upload:" + file,
                "select:5", "item:start", "select:", "item:start_remain");
        assertTrue(out.contains("tip notification: 成功"), out);
        JSONArray tasks = Api.records(dir, "sim_itemseq_update");
        assertEquals(2, tasks.size());
        for (Object task : tasks) {
            assertEquals("1", ((JSONObject) task).getString("status"));
        }
        assertEquals(1L, tasks.getJSONObject(0).getLongValue("startid"));
        assertEquals(3L, tasks.getJSONObject(1).getLongValue("startid"));
        JSONArray invoices = Api.records(dir, "sim_vatinvoice");
        JSONArray items = invoices.getJSONObject(0).getJSONArray("items");
        // Invoice 1's lines keep their stored order and each seq drops by one, so 1, 2 and 3
        // become 0, 1 and 2.
        assertEquals("12:1,11:0,13:2", items.getJSONObject(0).getString("id") + ":" + items.getJSONObject(0).getString("seq") + ","
                + items.getJSONObject(1).getString("id") + ":" + items.getJSONObject(1).getString("seq") + ","
                + items.getJSONObject(2).getString("id") + ":" + items.getJSONObject(2).getString("seq"));
        // Invoice 2's line keeps seq 1.
        assertEquals(1, invoices.getJSONObject(1).getJSONArray("items").getJSONObject(0).getIntValue("seq"));
        // Worked example: the invoice's remaining red amount is recounted from 60 to its line's
        // 40, and its status becomes 2.
        assertEquals(40, invoices.getJSONObject(2).getIntValue("remainredamount"));
        assertEquals("2", invoices.getJSONObject(2).getString("invoicestatus"));
        // The uploaded file is not kept in the attachment upload folder.
        assertFalse(Files.exists(dir.resolve("files/attachment/upload/tasks.json")));
    }

    @Test
    void savingDeletingOrClosingTheCallbackConfigClearsItsCache() {
        Api.seed(dir);
        // A value is put into the cache first so that its removal can be seen.
        CacheHelper.put("sim_invoice_call_back", "cached");
        String edit = Api.form(dir, "sim_invoice_call_back", InvoiceCallBackEditPlugin.class, "item:save");
        assertTrue(edit.contains("dispatched: cache remove sim_invoice_call_back"), edit);
        assertNull(CacheHelper.get("sim_invoice_call_back"));
        String list = Api.form(dir, "sim_invoice_call_back", InvoiceCallBackListPlugin.class, "item:delete", "confirm:delete",
                "closed:edit", "item:refresh");
        // The -1 limit keeps trailing empty pieces, so the number of pieces minus one is the
        // number of removals: three across the four list events.
        assertEquals(3, list.split("cache remove sim_invoice_call_back", -1).length - 1, list);
    }

    @Test
    void onlyASuccessfulRecreateRefreshesTheFileList() {
        Api.seed(dir);
        String done = Api.form(dir, "sim_vatinvoice_file", InvoiceFileListPlugin.class, "op:recreate");
        // A failed recreate followed by a save brings no refresh.
        String failed = Api.form(dir, "sim_vatinvoice_file", InvoiceFileListPlugin.class, "op:recreate=fail", "op:save");
        assertTrue(done.contains("invoke operation refresh"), done);
        assertFalse(failed.contains("invoke operation refresh"), failed);
    }
}
