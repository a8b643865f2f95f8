// Replacement of the message services: the mobile invoice service (imac) and mail/SMS (msg). It records
// everything it is sent in replacement/messages.json and answers from the request:
//   imac: POST <path> with {identifytype, msgType, reqData}; msgType createWeChatUrl checks each request's
//         md5 (of qrKey followed by billNo), allots a scan link per bill and answers
//         {errorCode "0000", respData {url_link, links}}; a wrong md5 or another msgType is refused.
//   msg:  POST /email or /sms with {recipients, subject, invoice fields}; answers {errcode, description,
//         results: one {recipient, status ("1" sent, "0" refused), message} per recipient}; an address
//         that is not a mail address (or an 11-digit mobile number) is refused.
package replacement;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpHandler;

public class MessageService extends Replacement {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    private String imacBase = "";

    public MessageService(Path dataDir) {
        super(dataDir, "messages.json");
    }

    /** The handler of the mobile invoice service, sharing this service's records. */
    public HttpHandler imac() {
        MessageService owner = this;
        return new Replacement(file.getParent().getParent(), "messages.json") {
            @Override
            public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
                imacBase = "http://" + exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort()
                        + exchange.getHttpContext().getPath();
                super.handle(exchange);
            }

            @Override
            protected JSONObject answer(String path, Map<String, String> query, JSONObject body) {
                synchronized (owner) {
                    return owner.imacAnswer(body);
                }
            }
        };
    }

    private JSONObject imacAnswer(JSONObject body) {
        JSONObject answer = new JSONObject();
        if (!"createWeChatUrl".equals(body.getString("msgType"))) {
            answer.put("errorCode", "9404");
            answer.put("errorMsg", "不支持的消息类型" + body.getString("msgType"));
            return answer;
        }
        JSONArray requests = body.getJSONArray("reqData") == null ? new JSONArray() : body.getJSONArray("reqData");
        JSONArray links = new JSONArray();
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String billNo = request.getString("billNo");
            if (!BusinessSystem.md5(request.getString("qrKey") + billNo).equals(request.getString("md5"))) {
                answer.put("errorCode", "9001");
                answer.put("errorMsg", "单据" + billNo + "的签名不正确");
                return answer;
            }
            JSONObject link = new JSONObject();
            link.put("billNo", billNo);
            link.put("url_link", imacBase + "/scan/" + next("scanLink"));
            links.add(link);
        }
        record("imac", body, links);
        JSONObject respData = new JSONObject();
        respData.put("url_link", links.isEmpty() ? null : links.getJSONObject(0).getString("url_link"));
        respData.put("links", links);
        answer.put("errorCode", "0000");
        answer.put("errorMsg", "成功");
        answer.put("respData", respData);
        return answer;
    }

    @Override
    protected synchronized JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        Pattern pattern = "email".equals(path) ? EMAIL : "sms".equals(path) ? MOBILE : null;
        JSONObject answer = new JSONObject();
        if (pattern == null) {
            answer.put("errcode", "9404");
            answer.put("description", "不支持的接口" + path);
            return answer;
        }
        JSONArray recipients = body.getJSONArray("recipients") == null ? new JSONArray() : body.getJSONArray("recipients");
        JSONArray results = new JSONArray();
        int refused = 0;
        for (int i = 0; i < recipients.size(); i++) {
            String recipient = recipients.getString(i);
            boolean valid = recipient != null && pattern.matcher(recipient).matches();
            JSONObject result = new JSONObject(true);
            result.put("recipient", recipient);
            result.put("status", valid ? "1" : "0");
            result.put("message", valid ? "已发送" : "地址无效");
            results.add(result);
            refused += valid ? 0 : 1;
        }
        record(path, body, results);
        answer.put("errcode", "0000");
        answer.put("description", String.format("发送%d条，失败%d条", recipients.size(), refused));
        answer.put("results", results);
        return answer;
    }

    private void record(String channel, JSONObject body, JSONArray results) {
        JSONObject record = new JSONObject(true);
        record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        record.put("channel", channel);
        record.put("request", body);
        record.put("results", results);
        list("records").add(record);
        save();
    }
}
