/*
 * Feeds issue results to the ISMC.CALLBACK.INVOICE job. A success on a blue invoice writes its
 * number, statuses and check code. A success on a red invoice subtracts the red's amounts from the
 * blue it names by code and number, both in total and on the matched line. A result with issue
 * status 1 stores that status. Invoices are read back by stored position (0 is id 1, 1 is id 3, 2
 * is id 4), so the seeded order matters.
 */
package kd.imc.sim.formplugin.openapi.service.impl.ismc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.sim.testutil.Api;

/** The issue result that the invoice system calls back with, on a pending blue (O1) and red (O2, its line numbered apart from its blue line) invoice. */
class ISMCCallbackInvoiceServiceImplTest {

    @TempDir
    Path dir;

    @BeforeEach
    void seed() {
        // Blue C-B1 (id 4) has 300 and 39 left to flush, spread over lines of 200/26/2 and
        // 100/13/1. The red O2 of -100 and -13 names that blue; its one 电容 line carries seq 1,
        // while the blue's 电容 line is seq 2.
        Api.seed(dir, "sim_vatinvoice", ("[{'id':1,'orderno':'O1','issuestatus':'3','invoiceamount':200,"
                + "'items':[{'id':2,'seq':1,'rowtype':'2','amount':100,'tax':13,'num':10},{'id':8,'seq':2,'rowtype':'2','amount':100,'tax':13,'num':10}]},"
                + "{'id':3,'orderno':'O2','issuestatus':'3','invoiceamount':-100,'totaltax':-13,'originalinvoicecode':'C','originalinvoiceno':'B1',"
                + "'items':[{'id':5,'seq':1,'goodsname':'电容','amount':-100,'tax':-13,'num':-1}]},"
                + "{'id':4,'invoicecode':'C','invoiceno':'B1','issuestatus':'0','invoicestatus':'0','invoiceamount':300,'remainredamount':300,'canredtaxamount':39,"
                + "'items':[{'id':6,'seq':1,'goodsname':'电阻','itemremainredamount':200,'itemremainredtax':26,'itemremainrednum':2},"
                + "{'id':7,'seq':2,'goodsname':'电容','itemremainredamount':100,'itemremainredtax':13,'itemremainrednum':1}]}]")
                .replace('\'', '"'));
    }

    private JSONObject invoice(int index) {
        // The index is the record's position in stored order.
        JSONArray records = Api.records(dir, "sim_vatinvoice");
        return records.getJSONObject(index);
    }

    @Test
    void aSuccessWritesTheNumbersBackAndAFailureMarksTheInvoice() {
        assertTrue(Api.call("ISMC.CALLBACK.INVOICE", "{\"orderno\":\"O1\",\"issuestatus\":\"0\",\"invoicecode\":\"C\",\"invoiceno\":\"N1\","
                + "\"issuetime\":\"2025-07-02 10:00:00\",\"checkcode\":\"123\"}").isStatus());
        JSONObject blue = invoice(0);
        assertEquals("N1", blue.getString("invoiceno"));
        assertEquals("0", blue.getString("issuestatus"));
        assertEquals("0", blue.getString("invoicestatus"));
        assertEquals("123", blue.getString("checkcode"));
        // two lines marked discounted with no discount line between them are two plain lines
        assertEquals(0, blue.getBigDecimal("remainredamount").compareTo(new BigDecimal("200")));
        // A callback with issue status 1 still succeeds and stores that status on O2.
        assertTrue(Api.call("ISMC.CALLBACK.INVOICE", "{\"orderno\":\"O2\",\"issuestatus\":\"1\"}").isStatus());
        assertEquals("1", invoice(1).getString("issuestatus"));
    }

    @Test
    void aRedInvoiceReducesTheBlueOneAndBadResultsAreRefused() {
        // After the red succeeds, the blue has 300 - 100 = 200 left to flush and 39 - 13 = 26 of
        // tax, and its status becomes 2.
        Api.call("ISMC.CALLBACK.INVOICE", "{\"orderno\":\"O2\",\"issuestatus\":\"0\",\"invoiceno\":\"R1\"}");
        JSONObject blue = invoice(2);
        assertEquals(0, blue.getBigDecimal("remainredamount").compareTo(new BigDecimal("200")));
        assertEquals(0, blue.getBigDecimal("canredtaxamount").compareTo(new BigDecimal("26")));
        assertEquals("2", blue.getString("invoicestatus"));
        // The blue's seq-2 电容 line drops to 0/0/0 while its seq-1 line keeps its 26, so the red's
        // seq-1 line reduced the blue's seq-2 line.
        JSONObject line = blue.getJSONArray("items").getJSONObject(1);
        assertEquals("0|0|0", line.getIntValue("itemremainredamount") + "|" + line.getIntValue("itemremainredtax") + "|" + line.getIntValue("itemremainrednum"));
        assertEquals(26, blue.getJSONArray("items").getJSONObject(0).getIntValue("itemremainredtax"));
        assertEquals("流水号O9对应的发票不存在", Api.call("ISMC.CALLBACK.INVOICE", "{\"orderno\":\"O9\",\"issuestatus\":\"0\"}").getMessage());
        // A success result without an invoice number is refused.
        assertEquals("流水号O1的开具结果中没有发票号码", Api.call("ISMC.CALLBACK.INVOICE", "{\"orderno\":\"O1\",\"issuestatus\":\"0\"}").getMessage());
        // A blank body counts as empty.
        assertEquals("数据传入为空", Api.call("ISMC.CALLBACK.INVOICE", " ").getMessage());
    }
}
