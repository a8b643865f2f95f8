// Replacement of the tax authority's invoicing channel (the e-tax bureau reached by RPA, and the lqpt
// platform). Its data file replacement/taxbureau.json holds the taxpayers it knows (tax number, name,
// credit total, encryption key of the account check, e-tax accounts), cross-city tax matters, vehicles,
// and what it has issued: invoices (numbers it allots, and codes of paper ones), red-confirm bills
// (numbers and uuids it allots).
// Requests:
//   POST /allele/<path>?taxNo=  login/check, credit/quota, invoice/issue, vehicle/invoice/issue,
//        invoice/issue/query (by orderNo), invoice/abolish, invoice/query, redconfirm/apply,
//        redconfirm/revoke, redconfirm/confirm (the other side's confirmation), redconfirm/query,
//        redconfirm/detail, crosscity/query, vehicle/info
//   POST /aws/account_check?taxNo=  the taxpayer's accounts, each account AES/ECB-encrypted with its key
//   POST /lqpt/<api type>  KQYSSSXCX, KQYSSSXPLCX, HZQRXXLBCX, HZQRXXXQCX, FPZTXXCX
// Answers are {errcode ("0000" for success), description, data}; an unknown taxpayer, account, invoice or
// bill is refused. Invoice status: 0 normal, 2 void, 3 fully red-flushed. Red-confirm status: 01 no
// confirmation needed, 02 entered by seller awaiting buyer, 03 entered by buyer awaiting seller,
// 04 confirmed by both, 05/06 refused by the buyer/seller, 08 revoked before, 09 after confirmation.
package replacement;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TaxBureau extends Replacement {

    private static final String OK = "0000";

    public TaxBureau(Path dataDir) {
        super(dataDir, "taxbureau.json");
    }

    @Override
    protected JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        if (path.startsWith("lqpt/")) {
            return lqpt(path.substring(5), body);
        }
        String taxNo = query.get("taxNo");
        JSONObject taxpayer = find(list("taxpayers"), "taxNo", taxNo);
        if (taxpayer == null) {
            JSONObject refused = fail("1001", "纳税人" + taxNo + "未在税局登记");
            if (path.startsWith("aws/")) {
                refused.put("data", new JSONArray());
            }
            return refused;
        }
        if ("aws/account_check".equals(path)) {
            return accountCheck(taxpayer);
        }
        switch (path.startsWith("allele/") ? path.substring(7) : path) {
            case "login/check":
                return loginCheck(taxpayer, body.getString("account"));
            case "credit/quota":
                JSONObject quota = new JSONObject();
                quota.put("totalVolume", amount(taxpayer, "creditTotal"));
                quota.put("availableVolume", available(taxpayer));
                return ok(quota);
            case "invoice/issue":
            case "vehicle/invoice/issue":
                return issue(taxpayer, body);
            case "invoice/issue/query":
                JSONObject issuedInvoice = blank(body.getString("orderNo")) ? null
                        : find(list("invoices"), "orderNo", body.getString("orderNo"));
                if (issuedInvoice == null || !taxNo.equals(issuedInvoice.getString("salerTaxNo"))) {
                    return ok(null);
                }
                JSONObject result = new JSONObject();
                result.put("fplsh", issuedInvoice.getString("orderNo"));
                result.put("fpdm", issuedInvoice.getString("invoiceCode"));
                result.put("fphm", issuedInvoice.getString("invoiceNo"));
                result.put("kprq", issuedInvoice.getString("invoiceDate"));
                result.put("totalAmount", issuedInvoice.get("totalAmount") != null ? issuedInvoice.get("totalAmount") : issuedInvoice.get("totalamount"));
                return ok(result);
            case "invoice/abolish":
                return abolish(taxNo, body);
            case "invoice/query":
                return queryInvoices(taxNo, body.getJSONObject("searchOpt"));
            case "redconfirm/apply":
                return applyRedConfirm(taxpayer, body);
            case "redconfirm/confirm":
                return confirmRedConfirm(taxNo, body.getString("action"), body);
            case "redconfirm/revoke":
                return confirmRedConfirm(taxNo, "revoke", body);
            case "redconfirm/query":
                return queryRedConfirms(taxNo, body);
            case "redconfirm/detail":
                JSONObject bill = find(list("redConfirms"), "govRedConfirmBillUuid", body.getString("govRedConfirmBillUuid"));
                return bill == null || !concerns(bill, taxNo) ? fail("1010", "红字确认单不存在") : ok(bill);
            case "crosscity/query":
                return queryCrossCity(taxNo, body);
            case "vehicle/info":
                JSONObject vehicle = find(list("vehicles"), "chassisNo", body.getString("chassisNo"));
                return vehicle == null ? fail("1006", "车架号" + body.getString("chassisNo") + "无车辆信息") : ok(vehicle);
            default:
                return fail("9404", "不支持的接口" + path);
        }
    }

    private JSONObject account(JSONObject taxpayer, String account) {
        JSONArray accounts = taxpayer.getJSONArray("accounts");
        if (accounts == null) {
            return null;
        }
        if (blank(account)) {
            return find(accounts, "isDefault", "1");
        }
        return find(accounts, "account", account);
    }

    private JSONObject loginCheck(JSONObject taxpayer, String accountNo) {
        JSONObject account = account(taxpayer, accountNo);
        if (account == null) {
            return fail("1002", "电子税局账号" + (accountNo == null ? "" : accountNo) + "不存在");
        }
        if (!"1".equals(account.getString("isEnable"))) {
            return fail("1003", "电子税局账号" + account.getString("account") + "已停用");
        }
        JSONObject login = new JSONObject();
        login.put("loginType", account.getIntValue("loginType"));
        login.put("needAuth", account.getBooleanValue("needAuth"));
        login.put("loginWebUrl", "");
        login.put("etaxAccountType", account.getIntValue("accountType"));
        login.put("companyName", taxpayer.getString("name"));
        login.put("taxNo", taxpayer.getString("taxNo"));
        return ok(login);
    }

    private JSONObject accountCheck(JSONObject taxpayer) {
        JSONArray result = new JSONArray();
        JSONArray accounts = taxpayer.getJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            JSONObject plain = new JSONObject();
            plain.put("account", account.getString("account"));
            JSONObject item = new JSONObject();
            item.put("etaxAccount", encrypt(plain.toJSONString(), taxpayer.getString("encryptKey")));
            item.put("etaxAccountType", account.getString("accountType"));
            item.put("defaultFlag", account.getString("isDefault"));
            item.put("defaultType", account.getString("defaultBusiness"));
            item.put("isEnable", account.getString("isEnable"));
            result.add(item);
        }
        JSONObject answer = ok(result);
        answer.put("description", "查询成功");
        return answer;
    }

    private BigDecimal available(JSONObject taxpayer) {
        BigDecimal used = BigDecimal.ZERO;
        JSONArray invoices = list("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (taxpayer.getString("taxNo").equals(invoice.getString("salerTaxNo")) && !"2".equals(invoice.getString("invoiceStatus"))) {
                used = used.add(amount(invoice, "invoiceAmount"));
            }
        }
        return amount(taxpayer, "creditTotal").subtract(used);
    }

    private JSONObject issue(JSONObject taxpayer, JSONObject body) {
        BigDecimal invoiceAmount = body.containsKey("invoiceAmount") ? amount(body, "invoiceAmount") : amount(body, "invoiceamount");
        String orderNo = body.containsKey("orderNo") ? body.getString("orderNo") : body.getString("orderno");
        if (!blank(orderNo) && find(list("invoices"), "orderNo", orderNo) != null) {
            return fail("1021", "流水号" + orderNo + "已开具");
        }
        if (invoiceAmount.signum() > 0 && available(taxpayer).compareTo(invoiceAmount) < 0) {
            return fail("1020", "授信额度不足，可用额度" + available(taxpayer).toPlainString());
        }
        JSONObject redConfirm = null;
        if (invoiceAmount.signum() < 0) {
            String redNo = body.containsKey("redConfirmBillNo") ? body.getString("redConfirmBillNo") : body.getString("infocode");
            redConfirm = find(list("redConfirms"), "redConfirmBillNo", redNo);
            if (redConfirm == null || !taxpayer.getString("taxNo").equals(redConfirm.getString("salerTaxNo"))) {
                return fail("1011", "红字确认单" + redNo + "不存在");
            }
            String status = redConfirm.getString("redConfirmBillStatus");
            if (!"01".equals(status) && !"04".equals(status) || !blank(redConfirm.getString("redInvoiceNo"))) {
                return fail("1012", "红字确认单" + redConfirm.getString("redConfirmBillNo") + "状态为" + status + "，不能开具红字发票");
            }
            if (invoiceAmount.negate().compareTo(amount(redConfirm, "redInvoiceAmount").abs()) != 0) {
                return fail("1013", "红字发票金额与红字确认单不一致");
            }
        }
        String now = now("yyyy-MM-dd HH:mm:ss");
        String area = taxpayer.getString("areaCode") == null ? "0000" : taxpayer.getString("areaCode");
        String invoiceNo = now.substring(2, 4) + area + String.format("%014d", next("invoiceNo"));
        // a paper invoice (the paper vehicle invoice 12xdp) has a code as well: 1, area, year, counter
        String invoiceCode = "12xdp".equals(body.getString("invoicetype"))
            ? "1" + area + now.substring(2, 4) + String.format("%05d", next("paperInvoiceCode")) : "";
        JSONObject invoice = new JSONObject(true);
        invoice.putAll(body);
        invoice.remove("request_path");
        invoice.put("orderNo", orderNo);
        invoice.put("invoiceAmount", invoiceAmount);
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceCode", invoiceCode);
        invoice.put("invoiceDate", now);
        invoice.put("invoiceStatus", "0");
        invoice.put("accountingStatus", "01");
        invoice.put("salerTaxNo", taxpayer.getString("taxNo"));
        invoice.put("salerName", taxpayer.getString("name"));
        list("invoices").add(invoice);
        if (redConfirm != null) {
            redConfirm.put("redInvoiceNo", invoiceNo);
            redConfirm.put("redInvoiceDate", now);
            JSONObject blue = find(list("invoices"), "invoiceNo", redConfirm.getString("blueInvoiceNo"));
            if (blue != null && redAmount(blue).compareTo(amount(blue, "invoiceAmount")) >= 0) {
                blue.put("invoiceStatus", "3");
            }
        }
        save();
        JSONObject issued = new JSONObject();
        issued.put("invoiceNo", invoiceNo);
        issued.put("invoiceCode", invoiceCode);
        issued.put("invoiceDate", now);
        issued.put("issueTime", now);
        return ok(issued);
    }

    private JSONObject abolish(String taxNo, JSONObject body) {
        JSONObject invoice = find(list("invoices"), "invoiceNo", body.getString("invoiceNo"));
        if (invoice == null || !taxNo.equals(invoice.getString("salerTaxNo"))) {
            return fail("1005", "发票" + body.getString("invoiceNo") + "不存在");
        }
        if (!"0".equals(invoice.getString("invoiceStatus"))) {
            return fail("1004", "发票" + body.getString("invoiceNo") + "状态为" + invoice.getString("invoiceStatus") + "，不能作废");
        }
        invoice.put("invoiceStatus", "2");
        invoice.put("abolishReason", body.getString("abolishReason"));
        invoice.put("abolishDate", now("yyyy-MM-dd HH:mm:ss"));
        save();
        return ok(null);
    }

    private JSONObject queryInvoices(String taxNo, JSONObject opt) {
        if (opt == null) {
            return fail("1030", "缺少查询条件");
        }
        String number = blank(opt.getString("qdInvoiceNo")) ? opt.getString("invoiceNo") : opt.getString("qdInvoiceNo");
        JSONArray found = new JSONArray();
        JSONArray invoices = list("invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            String date = invoice.getString("invoiceDate").substring(0, 10);
            if (taxNo.equals(invoice.getString("salerTaxNo"))
                    && (blank(number) || number.equals(invoice.getString("invoiceNo")))
                    && (blank(opt.getString("invoiceCode")) || opt.getString("invoiceCode").equals(invoice.getString("invoiceCode")))
                    && (blank(opt.getString("invoiceType")) || opt.getString("invoiceType").equals(invoice.getString("invoiceType")))
                    && (blank(opt.getString("startTime")) || date.compareTo(opt.getString("startTime").substring(0, 10)) >= 0)
                    && (blank(opt.getString("endTime")) || date.compareTo(opt.getString("endTime").substring(0, 10)) <= 0)) {
                found.add(invoice);
            }
        }
        return page(found, opt.getIntValue("pageNo"), opt.getIntValue("pageSize"));
    }

    private BigDecimal redAmount(JSONObject blue) {
        BigDecimal red = BigDecimal.ZERO;
        JSONArray bills = list("redConfirms");
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String status = bill.getString("redConfirmBillStatus");
            if (blue.getString("invoiceNo").equals(bill.getString("blueInvoiceNo")) && status.compareTo("05") < 0) {
                red = red.add(amount(bill, "redInvoiceAmount").abs());
            }
        }
        return red;
    }

    private JSONObject applyRedConfirm(JSONObject taxpayer, JSONObject body) {
        String taxNo = taxpayer.getString("taxNo");
        String blueNo = body.getString("originalInvoiceNo");
        JSONObject blue = find(list("invoices"), "invoiceNo", blueNo);
        if (blue == null || !taxNo.equals(blue.getString("salerTaxNo")) && !taxNo.equals(blue.getString("buyerTaxNo"))) {
            return fail("1014", "蓝字发票" + blueNo + "不存在");
        }
        if (!"0".equals(blue.getString("invoiceStatus"))) {
            return fail("1015", "蓝字发票状态为" + blue.getString("invoiceStatus") + "，不能申请红字确认单");
        }
        BigDecimal red = amount(body, "totalAmount").abs();
        BigDecimal remain = amount(blue, "invoiceAmount").subtract(redAmount(blue));
        if (red.signum() == 0 || red.compareTo(remain) > 0) {
            return fail("1016", "红冲金额超过蓝字发票可红冲金额" + remain.toPlainString());
        }
        boolean bySeller = taxNo.equals(blue.getString("salerTaxNo"));
        String other = bySeller ? blue.getString("buyerTaxNo") : blue.getString("salerTaxNo");
        String status = blank(other) || find(list("taxpayers"), "taxNo", other) == null ? "01" : bySeller ? "02" : "03";
        String now = now("yyyy-MM-dd HH:mm:ss");
        JSONObject bill = new JSONObject(true);
        bill.put("govRedConfirmBillUuid", UUID.randomUUID().toString().replace("-", ""));
        bill.put("redConfirmBillNo", taxNo.substring(Math.max(0, taxNo.length() - 6)) + now("yyyyMMdd") + String.format("%06d", next("redConfirmBillNo")));
        bill.put("redConfirmBillStatus", status);
        bill.put("redConfirmEnterDate", now);
        bill.put("enterDate", now);
        bill.put("enterIdentity", bySeller ? "0" : "1");
        bill.put("redReason", body.getString("redReason"));
        bill.put("salerTaxNo", blue.getString("salerTaxNo"));
        bill.put("salerName", blue.getString("salerName"));
        bill.put("buyerTaxNo", blue.getString("buyerTaxNo"));
        bill.put("buyerName", blue.getString("buyerName"));
        bill.put("blueInvoiceType", blue.getString("invoiceType"));
        bill.put("blueInvoiceCode", blue.getString("invoiceCode"));
        bill.put("blueInvoiceNo", blue.getString("invoiceNo"));
        bill.put("blueInvoiceDate", blue.getString("invoiceDate"));
        bill.put("blueInvoiceAmount", amount(blue, "invoiceAmount"));
        bill.put("blueTaxAmount", amount(blue, "totalTaxAmount"));
        bill.put("redInvoiceAmount", red.negate());
        bill.put("redTaxAmount", amount(body, "totalTax").abs().negate());
        JSONArray items = new JSONArray();
        JSONArray requested = body.getJSONArray("items");
        for (int i = 0; requested != null && i < requested.size(); i++) {
            JSONObject row = requested.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("index", row.getString("seq"));
            item.put("blueInvoiceItemIndex", row.getString("originalSeq"));
            item.put("goodsCode", row.getString("goodsCode"));
            item.put("goodsName", row.getString("goodsName"));
            item.put("specModel", row.getString("specification"));
            item.put("unit", row.getString("unit"));
            item.put("num", row.getBigDecimal("num"));
            item.put("unitPrice", row.getBigDecimal("unitPrice"));
            item.put("detailAmount", row.getBigDecimal("amount"));
            item.put("taxRate", row.getBigDecimal("taxRate"));
            item.put("taxAmount", row.getBigDecimal("tax"));
            items.add(item);
        }
        bill.put("items", items);
        list("redConfirms").add(bill);
        save();
        return ok(bill);
    }

    private JSONObject confirmRedConfirm(String taxNo, String action, JSONObject body) {
        JSONObject bill = find(list("redConfirms"), "redConfirmBillNo", body.getString("number"));
        if (bill == null || !concerns(bill, taxNo)) {
            return fail("1010", "红字确认单不存在");
        }
        String status = bill.getString("redConfirmBillStatus");
        boolean enteredBySelf = "0".equals(bill.getString("enterIdentity")) == taxNo.equals(bill.getString("salerTaxNo"));
        String target;
        if ("revoke".equals(action) && enteredBySelf && ("01".equals(status) || "02".equals(status) || "03".equals(status)
                || "04".equals(status)) && blank(bill.getString("redInvoiceNo"))) {
            target = "04".equals(status) ? "09" : "08";
        } else if ("confirm".equals(action) && !enteredBySelf && ("02".equals(status) || "03".equals(status))) {
            target = "04";
        } else {
            return fail("1017", "红字确认单状态为" + status + "，不能" + action);
        }
        bill.put("redConfirmBillStatus", target);
        bill.put("confirmDate", now("yyyy-MM-dd HH:mm:ss"));
        save();
        return ok(bill);
    }

    private static boolean concerns(JSONObject bill, String taxNo) {
        return taxNo.equals(bill.getString("salerTaxNo")) || taxNo.equals(bill.getString("buyerTaxNo"));
    }

    /** identity "0": the taxpayer is the seller, "1": the buyer; dates bound the entry date. */
    private JSONArray redConfirms(String taxNo, String identity, String billNo, String start, String end, String status) {
        JSONArray found = new JSONArray();
        JSONArray bills = list("redConfirms");
        for (int i = 0; i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String date = bill.getString("redConfirmEnterDate").substring(0, 10);
            boolean party = "1".equals(identity) ? taxNo.equals(bill.getString("buyerTaxNo"))
                    : "0".equals(identity) ? taxNo.equals(bill.getString("salerTaxNo")) : concerns(bill, taxNo);
            if (party && (blank(billNo) || billNo.equals(bill.getString("redConfirmBillNo")))
                    && (blank(start) || date.compareTo(start.substring(0, 10)) >= 0)
                    && (blank(end) || date.compareTo(end.substring(0, 10)) <= 0)
                    && (blank(status) || status.equals(bill.getString("redConfirmBillStatus")))) {
                found.add(bill);
            }
        }
        return found;
    }

    private JSONObject queryRedConfirms(String taxNo, JSONObject body) {
        JSONArray found = redConfirms(taxNo, body.getString("identity"), body.getString("redConfirmBillNo"),
                body.getString("startDate"), body.getString("endDate"), null);
        JSONArray heads = new JSONArray();
        for (int i = 0; i < found.size(); i++) {
            JSONObject head = new JSONObject();
            head.put("govRedConfirmBillUuid", found.getJSONObject(i).getString("govRedConfirmBillUuid"));
            head.put("redConfirmBillNo", found.getJSONObject(i).getString("redConfirmBillNo"));
            head.put("salerTaxNo", found.getJSONObject(i).getString("salerTaxNo"));
            heads.add(head);
        }
        return page(heads, body.getIntValue("page"), body.getIntValue("pageSize"));
    }

    private JSONObject queryCrossCity(String taxNo, JSONObject body) {
        JSONArray found = crossCity(taxNo, body.getString("crossCityTaxVerifyNo"), body.getString("conOtherSideTaxNo"),
                body.getString("conOtherSideTaxName"), body.getString("crossCityAreaCode"), body.getString("startDate"),
                body.getString("endDate"));
        return page(found, body.getIntValue("page"), body.getIntValue("pageSize"));
    }

    /** The taxpayer's cross-city tax matters; the dates bound the validity period. */
    private JSONArray crossCity(String taxNo, String verifyNo, String otherTaxNo, String otherName, String area, String start, String end) {
        JSONArray found = new JSONArray();
        JSONArray matters = list("crossCity");
        for (int i = 0; i < matters.size(); i++) {
            JSONObject matter = matters.getJSONObject(i);
            if (taxNo.equals(matter.getString("taxNo"))
                    && (blank(verifyNo) || verifyNo.equals(matter.getString("crossCityTaxVerifyNo")))
                    && (blank(otherTaxNo) || otherTaxNo.equals(matter.getString("conOtherSideTaxNo")))
                    && (blank(otherName) || otherName.equals(matter.getString("conOtherSideTaxName")))
                    && (blank(area) || area.equals(matter.getString("crossCityAreaCode")))
                    && (blank(start) || matter.getString("taxValidityEndDate").compareTo(day(start)) >= 0)
                    && (blank(end) || matter.getString("taxValidityStartDate").compareTo(day(end)) <= 0)) {
                found.add(matter);
            }
        }
        return found;
    }

    /** The day of a date that may carry a time ("yyyy-MM-dd HH:mm:ss"). */
    private static String day(String date) {
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    private JSONObject lqpt(String apiType, JSONObject body) {
        String taxNo = body.getString("nsrsbh");
        if (find(list("taxpayers"), "taxNo", taxNo) == null) {
            return fail("1001", "纳税人" + taxNo + "未在税局登记");
        }
        switch (apiType) {
            case "KQYSSSXCX":
                JSONArray one = crossCity(taxNo, body.getString("kqysssxbyglbh"), null, null, null, null, null);
                return one.isEmpty() ? fail("1040", "跨区域涉税事项" + body.getString("kqysssxbyglbh") + "不存在")
                        : ok(lqCrossCity(one.getJSONObject(0)));
            case "KQYSSSXPLCX":
                JSONArray matters = crossCity(taxNo, null, body.getString("htdfnsrsbh"), body.getString("htdfnsrmc"),
                        body.getString("kqyjyxzqh"), body.getString("kqysssxyxqq"), body.getString("kqysssxyxqz"));
                JSONObject paged = page(matters, body.getIntValue("pageNumber"), body.getIntValue("pageSize"));
                JSONArray lqList = new JSONArray();
                for (int i = 0; i < paged.getJSONArray("data").size(); i++) {
                    lqList.add(lqCrossCity(paged.getJSONArray("data").getJSONObject(i)));
                }
                JSONObject batch = new JSONObject();
                batch.put("total", paged.getIntValue("totalElement"));
                batch.put("pageNumber", paged.getIntValue("pageNo"));
                batch.put("kqysssxsjList", lqList);
                return ok(batch);
            case "HZQRXXLBCX":
                String identity = body.getString("lrfsf");
                JSONArray bills = redConfirms(taxNo, identity, body.getString("hzfpxxqrdbh"), body.getString("lrrqq"),
                        body.getString("lrrqz"), body.getString("hzqrxxztDm"));
                JSONObject page = page(bills, body.getIntValue("pageNumber"), body.getIntValue("pageSize"));
                JSONArray heads = new JSONArray();
                for (int i = 0; i < page.getJSONArray("data").size(); i++) {
                    JSONObject bill = page.getJSONArray("data").getJSONObject(i);
                    JSONObject head = new JSONObject();
                    head.put("uuid", bill.getString("govRedConfirmBillUuid"));
                    head.put("hzfpxxqrdbh", bill.getString("redConfirmBillNo"));
                    head.put("xsfnsrsbh", bill.getString("salerTaxNo"));
                    head.put("gmfnsrsbh", bill.getString("buyerTaxNo"));
                    head.put("hzqrxxztDm", bill.getString("redConfirmBillStatus"));
                    head.put("lrrq", bill.getString("redConfirmEnterDate"));
                    heads.add(head);
                }
                JSONObject list = new JSONObject();
                list.put("total", page.getIntValue("totalElement"));
                list.put("pageNumber", page.getIntValue("pageNo"));
                list.put("pageSize", page.getIntValue("pageSize"));
                list.put("list", heads);
                return ok(list);
            case "HZQRXXXQCX":
                JSONObject bill = find(list("redConfirms"), "govRedConfirmBillUuid", body.getString("uuid"));
                if (bill == null) {
                    bill = find(list("redConfirms"), "redConfirmBillNo", body.getString("hzqrdbh"));
                }
                return bill == null || !concerns(bill, taxNo) ? fail("1010", "红字确认单不存在") : ok(lqRedConfirm(bill));
            case "FPZTXXCX":
                JSONObject invoice = find(list("invoices"), "invoiceNo", body.getString("fphm"));
                if (invoice == null || !blank(body.getString("fpdm")) && !body.getString("fpdm").equals(invoice.getString("invoiceCode"))
                        || !taxNo.equals(invoice.getString("salerTaxNo")) && !taxNo.equals(invoice.getString("buyerTaxNo"))) {
                    return fail("1005", "发票" + body.getString("fphm") + "不存在");
                }
                JSONObject status = new JSONObject();
                status.put("fpdm", invoice.getString("invoiceCode"));
                status.put("fphm", invoice.getString("invoiceNo"));
                status.put("kprq", invoice.getString("invoiceDate").substring(0, 10).replace("-", ""));
                status.put("fpyt", invoice.getString("invoiceStatus"));
                status.put("xfsyt", "0");
                status.put("rzzt", invoice.getString("accountingStatus"));
                return ok(status);
            default:
                return fail("9404", "不支持的接口" + apiType);
        }
    }

    private static JSONObject lqCrossCity(JSONObject matter) {
        JSONObject lq = new JSONObject();
        lq.put("kqysssxbyglbh", matter.getString("crossCityTaxVerifyNo"));
        lq.put("gcxmmc", matter.getString("projectName"));
        lq.put("kqyjyxzqh", matter.getString("crossCityAreaCode"));
        lq.put("kqyjyxzjd", matter.getString("crossCityStreet"));
        lq.put("kqyjydz", matter.getString("crossCityAddress"));
        lq.put("kqysssxyxqq", matter.getString("taxValidityStartDate"));
        lq.put("kqysssxyxqz", matter.getString("taxValidityEndDate"));
        return lq;
    }

    private static JSONObject lqRedConfirm(JSONObject bill) {
        JSONObject lq = new JSONObject();
        lq.put("uuid", bill.getString("govRedConfirmBillUuid"));
        lq.put("hzfpxxqrdbh", bill.getString("redConfirmBillNo"));
        lq.put("lrfsf", bill.getString("enterIdentity"));
        lq.put("hzqrxxztDm", bill.getString("redConfirmBillStatus"));
        lq.put("lrrq", bill.getString("redConfirmEnterDate"));
        lq.put("chyyDm", bill.getString("redReason"));
        lq.put("xsfnsrsbh", bill.getString("salerTaxNo"));
        lq.put("xsfmc", bill.getString("salerName"));
        lq.put("gmfnsrsbh", bill.getString("buyerTaxNo"));
        lq.put("gmfmc", bill.getString("buyerName"));
        lq.put("lzfppzDm", bill.getString("blueInvoiceType"));
        lq.put("lzfpdm", bill.getString("blueInvoiceCode"));
        lq.put("lzfphm", bill.getString("blueInvoiceNo"));
        lq.put("lzkprq", bill.getString("blueInvoiceDate"));
        lq.put("lzhjje", bill.getBigDecimal("blueInvoiceAmount"));
        lq.put("lzhjse", bill.getBigDecimal("blueTaxAmount"));
        lq.put("hzcxje", bill.getBigDecimal("redInvoiceAmount"));
        lq.put("hzcxse", bill.getBigDecimal("redTaxAmount"));
        lq.put("hzfphm", bill.getString("redInvoiceNo"));
        lq.put("hzkprq", bill.getString("redInvoiceDate"));
        JSONArray items = new JSONArray();
        JSONArray billItems = bill.getJSONArray("items");
        for (int i = 0; billItems != null && i < billItems.size(); i++) {
            JSONObject item = billItems.getJSONObject(i);
            JSONObject lqItem = new JSONObject();
            lqItem.put("xh", item.getString("index"));
            lqItem.put("lzmxxh", item.getString("blueInvoiceItemIndex"));
            lqItem.put("sphfwssflhbbm", item.getString("goodsCode"));
            lqItem.put("hwhyslwfwmc", item.getString("goodsName"));
            lqItem.put("ggxh", item.getString("specModel"));
            lqItem.put("dw", item.getString("unit"));
            lqItem.put("fpspsl", item.getBigDecimal("num"));
            lqItem.put("fpspdj", item.getBigDecimal("unitPrice"));
            lqItem.put("je", item.getBigDecimal("detailAmount"));
            lqItem.put("sl", item.getBigDecimal("taxRate"));
            lqItem.put("se", item.getBigDecimal("taxAmount"));
            items.add(lqItem);
        }
        lq.put("hzqrdmxList", items);
        return lq;
    }

    /** One page of the list (pages from 1; a page size of 0 gives all), with totalElement, pageNo and pageSize. */
    private static JSONObject page(JSONArray all, int pageNo, int pageSize) {
        int page = Math.max(pageNo, 1);
        int size = pageSize <= 0 ? Math.max(all.size(), 1) : pageSize;
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            rows.add(all.get(i));
        }
        JSONObject answer = ok(rows);
        answer.put("totalElement", all.size());
        answer.put("pageNo", page);
        answer.put("pageSize", size);
        return answer;
    }

    private static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("account encryption failed", e);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static JSONObject ok(Object value) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", OK);
        answer.put("description", "成功");
        answer.put("data", value);
        return answer;
    }

    private static JSONObject fail(String code, String description) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", code);
        answer.put("description", description);
        return answer;
    }
}
