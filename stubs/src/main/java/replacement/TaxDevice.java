// Replacement of the tax device component: a plain stand-in of the tax devices listed in its data file
// replacement/devices.json (device number, tax number, default printer, stock of blank invoices per invoice
// kind (kpzl) with its invoice code and next/last number, the invoices it issued, red-info tables).
// POST /<device number> with {czlx, hxbzdh, sjd}:
//   901 printer: sjd.default_printer        4 print an invoice it issued: errcode 5011 when printed
//   2 issue: allots code and number from its stock   3 cancel an invoice it issued
//   1 stock: the remaining blank invoices per kind    93006 red-info upload: allots the info number, keeps the table
//   93007 red-info download: the device's red-info tables that match the request's dates, number, buyer, seller, kind
// Answers {errcode ("0000" for success), description, sjd}; an unknown device or invoice is refused.
package replacement;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TaxDevice extends Replacement {

    public TaxDevice(Path dataDir) {
        super(dataDir, "devices.json");
    }

    @Override
    protected JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        JSONObject device = find(list("devices"), "deviceNo", path);
        if (device == null) {
            return answer("9001", "设备" + path + "不存在", null);
        }
        JSONObject sjd = body.getJSONObject("sjd") == null ? new JSONObject() : body.getJSONObject("sjd");
        String czlx = body.getString("czlx") == null ? "" : body.getString("czlx");
        switch (czlx) {
            case "901":
                JSONObject printer = new JSONObject();
                printer.put("default_printer", device.getString("printer"));
                return answer("0000", "成功", printer);
            case "4":
                return print(device, sjd);
            case "2":
                return issue(device, sjd);
            case "3":
                return cancel(device, sjd);
            case "1":
                return answer("0000", "成功", stock(device));
            case "93006":
                return uploadRedInfo(device, sjd);
            case "93007":
                JSONArray tables = new JSONArray();
                for (Object table : list(device, "redInfos")) {
                    if (matches((JSONObject) table, sjd)) {
                        tables.add(table);
                    }
                }
                JSONObject download = new JSONObject();
                download.put("hzxxb", tables.toJSONString());
                download.put("zjls", String.valueOf(tables.size()));
                return answer("0000", "成功", download);
            default:
                return answer("9002", "设备不支持的操作类型" + czlx, null);
        }
    }

    private JSONObject invoice(JSONObject device, JSONObject sjd) {
        JSONArray invoices = device.getJSONArray("invoices");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice.getString("fphm").equals(sjd.getString("fphm")) && invoice.getString("fpdm").equals(sjd.getString("fpdm"))) {
                return invoice;
            }
        }
        return null;
    }

    private JSONObject print(JSONObject device, JSONObject sjd) {
        JSONObject invoice = invoice(device, sjd);
        if (invoice == null) {
            return answer("9003", "设备中没有发票" + sjd.getString("fpdm") + "-" + sjd.getString("fphm"), null);
        }
        if (!device.getString("printer").equals(sjd.getString("printer_name"))) {
            return answer("9004", "打印机" + sjd.getString("printer_name") + "不存在", null);
        }
        JSONObject printed = new JSONObject(true);
        printed.put("fpdm", invoice.getString("fpdm"));
        printed.put("fphm", invoice.getString("fphm"));
        printed.put("print_type", sjd.getString("print_type"));
        printed.put("printer_name", sjd.getString("printer_name"));
        printed.put("time", now());
        list(device, "printed").add(printed);
        save();
        return answer("5011", "打印成功", null);
    }

    private JSONObject issue(JSONObject device, JSONObject sjd) {
        JSONObject stock = device.getJSONObject("stock") == null ? null : device.getJSONObject("stock").getJSONObject(sjd.getString("kpzl"));
        if (stock == null || stock.getLongValue("next") > stock.getLongValue("last")) {
            return answer("9005", "设备没有发票种类" + sjd.getString("kpzl") + "的空白发票", null);
        }
        if ("1".equals(sjd.getString("kplx"))) {
            JSONObject blue = new JSONObject();
            blue.put("fpdm", sjd.getString("yfpdm"));
            blue.put("fphm", sjd.getString("yfphm"));
            JSONObject original = invoice(device, blue);
            if (original == null || !"0".equals(original.getString("status"))) {
                return answer("9006", "原发票" + sjd.getString("yfpdm") + "-" + sjd.getString("yfphm") + "不存在或不能红冲", null);
            }
            original.put("status", "3");
        }
        long number = stock.getLongValue("next");
        stock.put("next", number + 1);
        JSONObject invoice = new JSONObject(true);
        invoice.putAll(sjd);
        invoice.put("fpdm", stock.getString("code"));
        invoice.put("fphm", String.format("%08d", number));
        invoice.put("kprq", now());
        invoice.put("status", "0");
        invoice.put("jym", checkCode(invoice.getString("fpdm") + invoice.getString("fphm") + invoice.getString("kprq")));
        list(device, "invoices").add(invoice);
        save();
        JSONObject issued = new JSONObject();
        issued.put("fpdm", invoice.getString("fpdm"));
        issued.put("fphm", invoice.getString("fphm"));
        issued.put("kprq", invoice.getString("kprq"));
        issued.put("jym", invoice.getString("jym"));
        return answer("0000", "开具成功", issued);
    }

    private JSONObject cancel(JSONObject device, JSONObject sjd) {
        JSONObject invoice = invoice(device, sjd);
        if (invoice == null) {
            return answer("9003", "设备中没有发票" + sjd.getString("fpdm") + "-" + sjd.getString("fphm"), null);
        }
        if (!"0".equals(invoice.getString("status"))) {
            return answer("9007", "发票状态为" + invoice.getString("status") + "，不能作废", null);
        }
        invoice.put("status", "2");
        invoice.put("zfr", sjd.getString("zfr"));
        invoice.put("zfyy", sjd.getString("zfyy"));
        invoice.put("zfrq", now());
        save();
        return answer("0000", "作废成功", null);
    }

    /**
     * Takes a red-info table (sjd: sqdh, fpdm, fphm, xfmc, xfsh, gfmc, gfsh, invoicetype, hjje, hjse, fyxm): refused
     * when its application number is blank or known; else allots the info number (the device's area, yyMM, a
     * counter), approves it and keeps it for 93007.
     */
    private JSONObject uploadRedInfo(JSONObject device, JSONObject sjd) {
        if (blank(sjd.getString("sqdh")) || find(list(device, "redInfos"), "sqdh", sjd.getString("sqdh")) != null) {
            return answer("9008", "申请单号" + sjd.getString("sqdh") + "为空或已上传", null);
        }
        String now = now();
        JSONObject table = new JSONObject(true);
        table.putAll(sjd);
        table.put("xxbbh", device.getString("taxNo").substring(2, 8) + now.substring(2, 4) + now.substring(5, 7)
                + String.format("%06d", next("redInfo")));
        table.put("xxbzt", "TZD0000");
        table.put("ztms", "审核通过");
        table.put("date", now);
        list(device, "redInfos").add(table);
        save();
        JSONObject uploaded = new JSONObject();
        uploaded.put("xxbbh", table.getString("xxbbh"));
        uploaded.put("xxbzt", table.getString("xxbzt"));
        uploaded.put("ztms", table.getString("ztms"));
        return answer("0000", "上传成功", uploaded);
    }

    /** Whether a red-info table answers the 93007 filters that the request sends (dates, number, buyer, seller, kind). */
    private static boolean matches(JSONObject table, JSONObject sjd) {
        String date = table.getString("date") == null ? "" : table.getString("date").substring(0, 10);
        return (blank(sjd.getString("qstkrq")) || date.compareTo(sjd.getString("qstkrq")) >= 0)
            && (blank(sjd.getString("jstkrq")) || date.compareTo(sjd.getString("jstkrq")) <= 0)
            && (blank(sjd.getString("xxbbh")) || sjd.getString("xxbbh").equals(table.getString("xxbbh")))
            && (blank(sjd.getString("ghf_nsrsbh")) || sjd.getString("ghf_nsrsbh").equals(table.getString("gfsh")))
            && (blank(sjd.getString("xhf_nsrsbh")) || sjd.getString("xhf_nsrsbh").equals(table.getString("xfsh")))
            && (blank(sjd.getString("fpzl")) || sjd.getString("fpzl").equals(table.getString("invoicetype")));
    }

    /** A 20-digit check code derived from the invoice. */
    private static String checkCode(String text) {
        String hex = BusinessSystem.md5(text);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            code.append(Character.digit(hex.charAt(i), 16) % 10);
        }
        return code.toString();
    }

    private static JSONObject stock(JSONObject device) {
        JSONObject remaining = new JSONObject(true);
        JSONObject stock = device.getJSONObject("stock");
        if (stock != null) {
            for (String kind : stock.keySet()) {
                JSONObject roll = stock.getJSONObject(kind);
                remaining.put(kind, Math.max(0, roll.getLongValue("last") - roll.getLongValue("next") + 1));
            }
        }
        return remaining;
    }

    private static JSONArray list(JSONObject device, String name) {
        JSONArray list = device.getJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            device.put(name, list);
        }
        return list;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject answer(String code, String description, JSONObject sjd) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", code);
        answer.put("description", description);
        if (sjd != null) {
            answer.put("sjd", sjd);
        }
        return answer;
    }
}
