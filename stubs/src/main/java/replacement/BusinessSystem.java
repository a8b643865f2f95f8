// Replacement of the business systems (ERP, POS, hotel and parking systems) that push bills to the module
// and take its callbacks. Its data file replacement/business.json holds, per system code, the bills the
// system has (BillVo-shaped, with billNo), and the records of all it was sent.
// POST /<system code>/<message type>; answers {success, message, data}:
//   GET.ORDER {billNo}: that bill            GET.BILLS {conditions}: the bills whose fields equal the
//   GET.QRCODE {billNo}: the receipt QR code of that bill (recorded)     given non-blank conditions
//   any other type (ORDER.STATUS, INVOICE.STATUS, CALLBACK.STATUS, APPROVAL.START, ...): recorded under
//   "records" with a receipt number.
// An unknown system or bill is refused.
package replacement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class BusinessSystem extends Replacement {

    public BusinessSystem(Path dataDir) {
        super(dataDir, "business.json");
    }

    @Override
    protected JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        int slash = path.indexOf('/');
        String systemCode = slash < 0 ? path : path.substring(0, slash);
        String msgType = slash < 0 ? "" : path.substring(slash + 1);
        JSONObject systems = data.getJSONObject("systems");
        JSONObject system = systems == null ? null : systems.getJSONObject(systemCode);
        if (system == null) {
            return answer(false, "未知业务系统" + systemCode, null);
        }
        JSONArray bills = system.getJSONArray("bills") == null ? new JSONArray() : system.getJSONArray("bills");
        switch (msgType) {
            case "GET.ORDER":
                JSONObject order = find(bills, "billNo", body.getString("billNo"));
                return order == null ? answer(false, "订单" + body.getString("billNo") + "不存在", null) : answer(true, "成功", order);
            case "GET.BILLS":
                JSONArray found = new JSONArray();
                for (int i = 0; i < bills.size(); i++) {
                    if (matches(bills.getJSONObject(i), body)) {
                        found.add(bills.getJSONObject(i));
                    }
                }
                return answer(true, "成功", found);
            case "GET.QRCODE":
                JSONObject bill = find(bills, "billNo", body.getString("billNo"));
                if (bill == null) {
                    return answer(false, "订单" + body.getString("billNo") + "不存在", null);
                }
                JSONObject qr = new JSONObject();
                qr.put("qrCode", systemCode + ":" + bill.getString("billNo") + ":" + md5(systemCode + bill.getString("billNo")));
                record(systemCode, msgType, body);
                return answer(true, "成功", qr);
            default:
                if (msgType.isEmpty()) {
                    return answer(false, "缺少消息类型", null);
                }
                JSONObject receipt = new JSONObject();
                receipt.put("receiptNo", record(systemCode, msgType, body));
                return answer(true, "已接收", receipt);
        }
    }

    /** The conditions of the front systems' requests that name a bill field otherwise. */
    private static final Map<String, String> FIELDS = new java.util.HashMap<>();

    static {
        for (String orderNo : new String[]{"OrderNO", "ddh", "checkNumber", "codeNo", "FPHM"}) {
            FIELDS.put(orderNo, "billNo");
        }
        FIELDS.put("date", "billDate");
        FIELDS.put("businessDate", "billDate");
        FIELDS.put("phoneNumber", "buyerRecipientPhone");
        FIELDS.put("location", "orgCode");
        FIELDS.put("SYJH", "terminalNo");
    }

    /** A bill matches when it meets every condition. */
    private static boolean matches(JSONObject bill, JSONObject conditions) {
        for (Map.Entry<String, Object> condition : conditions.entrySet()) {
            if (!meets(bill, FIELDS.getOrDefault(condition.getKey(), condition.getKey()), condition.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A list (or its JSON text, as DaoKong's billNo) is met by one of its items: a set of conditions that names a
     * field of the bill (a sub-bill number list is not met by a bill without sub-bill number), or a value of the
     * field. A value is met by the field that equals it (a date by the day of the field); a blank value, or a field
     * that the bill has not, sets no condition.
     */
    private static boolean meets(JSONObject bill, String field, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        if (text.startsWith("[")) {
            JSONArray items = JSONArray.parseArray(text);
            for (Object item : items) {
                if (item instanceof JSONObject ? named(bill, (JSONObject) item) && matches(bill, (JSONObject) item)
                        : meets(bill, field, item)) {
                    return true;
                }
            }
            return items.isEmpty();
        }
        String own = bill.getString(field);
        return blank(text) || !bill.containsKey(field) || text.equals(own) || own != null && own.startsWith(text + " ");
    }

    private static boolean named(JSONObject bill, JSONObject conditions) {
        return conditions.keySet().stream().anyMatch(key -> bill.containsKey(FIELDS.getOrDefault(key, key)));
    }

    private long record(String systemCode, String msgType, JSONObject body) {
        long receiptNo = next("receiptNo");
        JSONObject record = new JSONObject(true);
        record.put("receiptNo", receiptNo);
        record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        record.put("systemCode", systemCode);
        record.put("msgType", msgType);
        record.put("body", body);
        list("records").add(record);
        save();
        return receiptNo;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(boolean success, String message, Object value) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("message", message);
        answer.put("data", value);
        return answer;
    }
}
