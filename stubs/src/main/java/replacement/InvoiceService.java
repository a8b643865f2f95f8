// Replacement of the invoice system that takes the invoices the module pushes (ISMC). It keeps the pushed
// invoices in replacement/ismc.json, one per invoice number (a later push replaces it).
// POST /invoice/push with {repair, invoice}; answers {errcode, description}; an invoice without number is
// refused.
package replacement;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class InvoiceService extends Replacement {

    public InvoiceService(Path dataDir) {
        super(dataDir, "ismc.json");
    }

    @Override
    protected JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        JSONObject answer = new JSONObject();
        JSONObject invoice = body.getJSONObject("invoice");
        if (!"invoice/push".equals(path) || invoice == null || blank(invoice.getString("invoiceno"))) {
            answer.put("errcode", "9001");
            answer.put("description", "invoice/push".equals(path) ? "发票号码为空" : "不支持的接口" + path);
            return answer;
        }
        JSONObject invoices = data.getJSONObject("invoices");
        if (invoices == null) {
            invoices = new JSONObject(true);
            data.put("invoices", invoices);
        }
        JSONObject kept = new JSONObject(true);
        kept.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        kept.put("repair", body.getBooleanValue("repair"));
        kept.put("invoice", invoice);
        invoices.put(invoice.getString("invoiceno"), kept);
        save();
        answer.put("errcode", "0000");
        answer.put("description", "成功");
        return answer;
    }
}
