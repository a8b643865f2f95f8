/*
 * Drives each fully digital e-invoice job through Api.call with a job code and a JSON body, then
 * checks the answer and the records the job left in the store under the temporary directory.
 * Before each test, seed writes a linked enterprise, org, permission, account, tax rate code,
 * config, division, API service and one issued invoice Q-4010, and then starts the outside
 * services on that directory; stop shuts them after each test. Tests that change state load a
 * record with BusinessDataServiceHelper, edit it and save it before the next call, so the order of
 * calls inside a test matters.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.testutil.Api;
import replacement.Replacements;

/** The fully digital e-invoice web API jobs, each posted as the host does, on a seeded store and the tax bureau replacement. */
class AllEJobsTest {

    /**
     * Tax number shared by the seeded enterprise (number), the e-invoice account (taxno) and
     * invoice Q-4010 (salertaxno); the jobs reach the seller through it.
     */
    static final String SELLER = "91440300MA5G000001";
    /**
     * Baseline issue request that the error tests alter with String.replace, so each replaced
     * token must occur once in it: for example '02' appears only as invoiceType and 13800000001
     * only as account. Its single line of 1000 with a discount of 100 at rate 0.06 gives the 900
     * amount and 54 tax checked in the issue test.
     */
    static final String ISSUE = "{'serialNo':'ALLE-4001','sellerTaxpayerId':'" + SELLER + "','sellerBankAccount':'6222','account':'13800000001',"
            + "'buyerTaxpayerId':'91110108MA01000002','buyerName':'示例采购有限公司','invoiceType':'02','remark':'备注4001','invoiceDetail':"
            + "[{'goodsName':'软件开发','revenueCode':'3040201000000000000','taxRate':'0.06','amount':1000,'discountAmount':100}]}";

    /**
     * JUnit makes a fresh directory for each test, so seeded records, saved records and queue
     * files never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Turns every single quote into a double quote so the JSON here can be written without
     * escapes; a value holding an apostrophe would therefore break the JSON.
     */
    static String q(String json) {
        return json.replace('\'', '"');
    }

    static CustomApiResult<String> call(String code, String json) {
        return Api.call(code, q(json));
    }

    /**
     * Runs before each test so every test starts from the same records; the ids link them, for
     * example org 4001 and permission 4002 both point to enterprise 4001 through epinfo.
     */
    @BeforeEach
    void seed() {
        // Account entry 4005 (13800000002) is seeded disabled for the refusal tests, and invoice
        // Q-4010 is seeded as issued with one row of 100 plus 6 tax for the query, serial number
        // and red tests.
        Api.seed(dir, "bdm_enterprise_baseinfo", q("[{'id':4001,'number':'" + SELLER + "','name':'示例销售有限公司','org':4001,'issuechannel':'0'}]"),
                "bdm_org", q("[{'id':4001,'number':'ORG4','epinfo':4001,'enterprisemainorg':'1'}]"),
                "bdm_invoice_permission", q("[{'id':4002,'epinfo':4001,'orginfo':4001,'authstate':'1','servergroup':'1'}]"),
                "bdm_einvoice_account", q("[{'id':4003,'taxno':'" + SELLER + "','enable':'1','entryentity':[{'id':4004,'account':'13800000001',"
                        + "'accounttype':'1','isenable':'1','isdefault':'1','drawer':'张三'},{'id':4005,'account':'13800000002','isenable':'0'}]}]"),
                "bdm_taxrate_code", q("[{'id':4006,'number':'3040201000000000000','simplename':'信息技术服务','taxrate':'0.06','enable':'1'}]"),
                "bdm_imc_config", q("[{'id':4007,'configtype':'bdm_aws_config','configkey':'default','configvalue':'a1b2c3d4e5f6a7b8'}]"),
                "bdm_admindivision", q("[{'id':4009,'name':'北京市海淀区'}]"),
                "open_apiservice_new", q("[{'id':4008,'number':'imc_api','appid':'0QHC5B1PZ/Z3','enable':'1'}]"),
                "sim_vatinvoice", q("[{'id':4010,'orgid':4001,'billno':'Q-4010','invoiceno':'25440300000000004010','invoicetype':'10xdp',"
                        + "'issuestatus':'0','invoicestatus':'0','issuetime':'2025-06-10 10:00:00','salertaxno':'" + SELLER + "',"
                        + "'buyertaxno':'91110108MA01000002','specialtype':'00','invoiceamount':100,'totaltax':6,'items':[{'id':4011,'seq':1,'rowtype':'0',"
                        + "'goodscode':'3040201000000000000','goodsname':'*信息技术服务*软件开发','taxrate':'0.06','num':1,'unitprice':100,'amount':100,'tax':6,"
                        + "'itemremainredamount':100}]}]"));
        // Started only after seeding, on the same directory the records were written to.
        Api.startOutside(dir);
    }

    @AfterEach
    void stop() {
        // Stops what startOutside began, so the next test can start its own.
        Replacements.stop();
    }

    /**
     * Linear scan for the first record whose billno matches; it returns null when none does, so a
     * caller that reads the result then fails with a NullPointerException rather than an assertion
     * message.
     */
    static JSONObject saved(JSONArray records, String billNo) {
        for (int i = 0; i < records.size(); i++) {
            if (billNo.equals(records.getJSONObject(i).getString("billno"))) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Switches the seeded enterprise's issuechannel from its seeded "0" and saves it; the
     * cross-city and login tests pass "1" so the jobs take the other channel.
     */
    void setChannel(String channel) {
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(4001L, "bdm_enterprise_baseinfo");
        enterprise.set("issuechannel", channel);
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
    }

    // ---- one test per job

    @Test
    void issueSavesTheWaitingInvoiceWithItsDiscountRowAndQueuesIt() throws Exception {
        // The job answers with the serial number it saved the invoice under.
        CustomApiResult<String> result = call("INVOICE.OPEN.ALLE", ISSUE);
        assertEquals("ALLE-4001", Api.data(result));
        JSONObject invoice = saved(Api.records(dir, "sim_vatinvoice"), "ALLE-4001");
        // Status 3 is the waiting state the job saves before issuing; the serial number tests
        // below meet it as an invoice still being processed.
        assertEquals("3", invoice.getString("issuestatus"));
        assertEquals("10xdp", invoice.getString("invoicetype"));
        assertEquals("备注4001", invoice.getString("remark"));
        assertEquals("张三", invoice.getString("drawer"));
        // The request names no org, so orgid comes from the seller tax number through enterprise
        // 4001.
        assertEquals(4001L, invoice.getLongValue("orgid"));
        // 1000 less the 100 discount gives 900, and 900 × 0.06 gives the 54 tax.
        assertEquals(0, invoice.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("900")));
        assertEquals(0, invoice.getBigDecimal("totaltax").compareTo(new java.math.BigDecimal("54")));
        JSONArray items = invoice.getJSONArray("items");
        assertEquals("*信息技术服务*软件开发", items.getJSONObject(0).getString("goodsname"));
        // Rows are numbered from 0: the goods row gets seq 0 and the discount row seq 1, with
        // rowtype 1 and amount -100.
        assertEquals(0, items.getJSONObject(0).getIntValue("seq"));
        assertEquals(1, items.getJSONObject(1).getIntValue("seq"));
        assertEquals("1", items.getJSONObject(1).getString("rowtype"));
        assertEquals(-100, items.getJSONObject(1).getIntValue("amount"));
        // Each queued message is one JSON line, so the file holds the JSON-quoted orderno followed
        // by a line break that trim removes.
        String queued = new String(Files.readAllBytes(dir.resolve("mq/imc/imc.sim.sim_queue.jsonl")), StandardCharsets.UTF_8);
        assertEquals(JSON.toJSONString(invoice.getString("orderno")), queued.trim());
    }

    @Test
    void invoiceQueryAnswersTheSellersInvoice() {
        // Serial number, invoice number and seller are given together; the seeded Q-4010 has one
        // item, hence one invoiceDetail entry.
        JSONObject invoice = JSON.parseObject(Api.data(call("ALLE.INVOICE.QUERY",
                "{'serialNo':'Q-4010','invoiceNum':'25440300000000004010','sellerTaxpayerId':'" + SELLER + "'}")));
        assertEquals("Q-4010", invoice.getString("serialNo"));
        assertEquals("2025-06-10 10:00:00", invoice.getString("invoiceDate"));
        assertEquals(1, invoice.getJSONArray("invoiceDetail").size());
    }

    @Test
    void batchQueryAnswersThePageOfTheSellersInvoices() {
        // Both date bounds are the seeded issue day and the status list 0,6 includes the seeded
        // status 0, so the first entry of the page is the seeded invoice.
        JSONArray invoices = JSON.parseArray(Api.data(call("ALLE.INVOICE.BATCH.QUERY", "{'sellerTaxpayerId':'" + SELLER
                + "','invoiceType':'02','invoiceDateS':'2025-06-10','invoiceDateE':'2025-06-10','invoiceStatus':'0,6'}")));
        assertEquals("25440300000000004010", invoices.getJSONObject(0).getString("invoiceNum"));
    }

    @Test
    void loginCheckAsksTheTaxBureau() {
        // On channel 0 the answer comes through the tax bureau, and the company name matches the
        // seeded enterprise name.
        JSONObject login = JSON.parseObject(Api.data(call("ALLE.LOGIN.CHECK", "{'taxpayerId':'" + SELLER + "','account':'13800000001'}")));
        assertTrue(login.getBooleanValue("canOperateIssue"));
        assertEquals("示例销售有限公司", login.getString("companyName"));
    }

    @Test
    void creditQuotaIsWhatTheBureauGrantedLessWhatItIssued() {
        // The granted total is 1000000 and the available amount 999000, so 1000 counts as already
        // used.
        JSONObject quota = JSON.parseObject(Api.data(call("ALLE.QUERY.CREDIT.QUOTA", "{'taxpayerId':'" + SELLER + "'}")));
        assertEquals(1000000, quota.getIntValue("totalVolume"));
        assertEquals(0, quota.getBigDecimal("availableVolume").compareTo(new java.math.BigDecimal("999000")));
    }

    @Test
    void crossCityQueryAnswersTheBureausMatters() {
        // toatl is the field name the job answers with; one matter is expected for ORG4 within the
        // given dates.
        JSONObject page = JSON.parseObject(Api.data(call("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'orgCode':'ORG4',"
                + "'reportIssueStartDate':'2025-01-01','reportIssueEndDate':'2025-12-31','taxValidityStartDate':'2025-12-31'}")));
        assertEquals(1, page.getIntValue("toatl"));
        assertEquals("44030025000001", page.getJSONArray("list").getJSONObject(0).getString("crossCityTaxVerifyNo"));
    }

    @Test
    void addOrgAndCompanyOpensTheEnterpriseAndAnswersTheSameAppAgain() {
        // The tax number is not seeded, so the first call creates a second enterprise, account and
        // permission, and the repeated call must not make a new key.
        String request = "{'systemSource':'apifpy','taxNo':'91330100MA2K004001','companyName':'新开企业','productName':'1',"
                + "'taxUserList':[{'etaxAccount':'13700004001'}]}";
        JSONObject app = JSON.parseObject(Api.data(call("ALLE.ADD.ORG.AND.COMPANY", request)));
        assertEquals("91330100MA2K004001", app.getString("businessSystemCode"));
        // Index 1 is the new enterprise, since index 0 is the seeded 4001.
        JSONObject enterprise = Api.records(dir, "bdm_enterprise_baseinfo").getJSONObject(1);
        assertEquals("0", enterprise.getString("issuechannel"));
        assertEquals("13700004001", Api.records(dir, "bdm_einvoice_account").getJSONObject(1).getString("alleinvoiceaccount"));
        assertEquals(app.getString("aesKey"), Api.records(dir, "invsm_app_access_config").getJSONObject(0).getString("aes_pwds"));
        // One seeded permission plus the one the job adds.
        assertEquals(2, Api.records(dir, "bdm_invoice_permission").size());
        // Repeating the same request returns the same aesKey rather than a new one.
        assertEquals(app.getString("aesKey"), JSON.parseObject(Api.data(call("ALLE.ADD.ORG.AND.COMPANY", request))).getString("aesKey"));
    }

    @Test
    void rpaAccountCheckDecryptsTheBureausAccounts() {
        // Without isXKData the answer lists the bureau's accounts; with isXKData 1 the second
        // entry reports isEnable 0, as the second seeded account entry is disabled.
        JSONArray accounts = JSON.parseArray(Api.data(call("RPA.CHECK.TAX.ACCOUNT", "{'taxNo':'" + SELLER + "'}")));
        assertEquals("13800000001", accounts.getJSONObject(0).getString("etaxAccount"));
        accounts = JSON.parseArray(Api.data(call("RPA.CHECK.TAX.ACCOUNT", "{'taxNo':'" + SELLER + "','isXKData':'1'}")));
        assertEquals("0", accounts.getJSONObject(1).getString("isEnable"));
    }

    // ---- rules, branches and error paths

    static String message(String code, String json) {
        // Returns only the error message, for tests that expect a refusal.
        return call(code, json).getMessage();
    }

    @Test
    void aRequiredFieldLeftEmptyAnswersItsError() {
        // Each case empties one required value of ISSUE; emptying the account gives the drawer
        // error, as the drawer is taken from the account entry when the request names none.
        assertEquals("订单号为空", message("INVOICE.OPEN.ALLE", ISSUE.replace("ALLE-4001", "")));
        assertEquals("销方银行账号为空", message("INVOICE.OPEN.ALLE", ISSUE.replace("6222", "")));
        assertEquals("开票人为空", message("INVOICE.OPEN.ALLE", ISSUE.replace("13800000001", "")));
        assertEquals("购方名称为空", message("INVOICE.OPEN.ALLE", ISSUE.replace("示例采购有限公司", "")));
        assertEquals("开票企业税号为空", message("ALLE.LOGIN.CHECK", "{'taxpayerId':''}"));
        assertEquals("开票企业税号为空", message("ALLE.QUERY.CREDIT.QUOTA", "{'taxpayerId':''}"));
        // The invoice query needs a serial or an invoice number plus the seller, the batch query
        // needs the tax number, and cross-city needs an org code or a tax number and then the end
        // of the report period.
        assertEquals("流水号和发票号码不能同时为空", message("ALLE.INVOICE.QUERY", "{'sellerTaxpayerId':'" + SELLER + "'}"));
        assertEquals("销方纳税人识别号不能为空", message("ALLE.INVOICE.QUERY", "{'serialNo':'Q-4010'}"));
        assertEquals("纳税人识别号未传入值", message("ALLE.INVOICE.BATCH.QUERY", "{'invoiceType':'02'}"));
        assertEquals("组织编号和企业税号不能同时为空", message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'reportIssueStartDate':'2025-01-01'}"));
        assertEquals("查询条件报告开具期限止必填", message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "','reportIssueStartDate':'2025-01-01'}"));
        // Add-org checks the company name before the e-tax account, so the last case supplies a
        // name to reach the account check.
        assertEquals("企业名称不能为空", message("ALLE.ADD.ORG.AND.COMPANY", "{'taxNo':'91330100MA2K004001','productName':'1'}"));
        assertEquals("电子税局账号不能为空", message("ALLE.ADD.ORG.AND.COMPANY", "{'taxNo':'9133','companyName':'a','productName':'1'}"));
    }

    @Test
    void issueRefusesWhatItsRulesForbid() {
        // The buyer's tax number has no permission record, so using it as seller is refused as
        // unauthorised.
        assertEquals("税号91110108MA01000002未授权，请先完成授权", message("INVOICE.OPEN.ALLE", ISSUE.replace("'sellerTaxpayerId':'" + SELLER, "'sellerTaxpayerId':'91110108MA01000002")));
        assertEquals("开票账号13800000002已禁用", message("INVOICE.OPEN.ALLE", ISSUE.replace("13800000001", "13800000002")));
        // An unknown orgCode stops the lookup even though the seller tax number is valid.
        assertEquals("未找到销方税号对应的企业", message("INVOICE.OPEN.ALLE", ISSUE.replace("{'serialNo'", "{'orgCode':'NONE','serialNo'")));
        assertEquals("数电发票种类有误", message("INVOICE.OPEN.ALLE", ISSUE.replace("'02'", "'03'")));
        assertEquals("蓝票开具类型有误", message("INVOICE.OPEN.ALLE", ISSUE.replace("'invoiceType'", "'invoiceProperty':1,'invoiceType'")));
        // At 0.06 on 1000 the tax should be 60; 70 falls outside the allowed error.
        assertEquals("第1行税额误差超出限制", message("INVOICE.OPEN.ALLE", ISSUE.replace("'discountAmount':100", "'taxAmount':70")));
        // Quantity 3 without a price is refused: both must be given or both left out.
        assertEquals("第1行单价和数量必须同时为空或者同时有值", message("INVOICE.OPEN.ALLE", ISSUE.replace("'discountAmount':100", "'quantity':'3'")));
        assertEquals("免税或不征税税率不合法", message("INVOICE.OPEN.ALLE", ISSUE.replace("'discountAmount':100", "'privilegeType':'03'")));
        // Special type 03 with build info that lacks a project name is refused.
        assertEquals("建筑项目名称不能为空", message("INVOICE.OPEN.ALLE", ISSUE.replace("'invoiceType'",
                "'specialType':'03','buildInfo':{'simpleAddress':'北京市海淀区','detailAddress':'路1号','crossCitySign':'1'},'invoiceType'")));
        // None of the refused calls saved anything, so only the seeded Q-4010 remains.
        assertEquals(1, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void issuingASerialNumberAgainFollowsTheEarlierAttempt() {
        // Reuses Q-4010, the seeded invoice's bill number, as the serial number.
        String again = ISSUE.replace("ALLE-4001", "Q-4010");
        // The seeded invoice has no systemsource, so the number counts as an existing order
        // number.
        assertEquals("订单号重复", message("INVOICE.OPEN.ALLE", again));
        DynamicObject earlier = BusinessDataServiceHelper.loadSingle(4010L, "sim_vatinvoice");
        // Once the record carries Api.BASE64_SYSTEM as its source, the same number is reported as
        // an existing serial instead.
        earlier.set("systemsource", Api.BASE64_SYSTEM);
        SaveServiceHelper.save(new DynamicObject[]{earlier});
        assertEquals("流水号已存在", message("INVOICE.OPEN.ALLE", again));
        // Status 2 lets the job issue again: it replaces the earlier record in place, keeping one
        // record and taking the new remark.
        earlier.set("issuestatus", "2");
        SaveServiceHelper.save(new DynamicObject[]{earlier});
        assertEquals("Q-4010", Api.data(call("INVOICE.OPEN.ALLE", again)));
        JSONObject replaced = saved(Api.records(dir, "sim_vatinvoice"), "Q-4010");
        assertEquals("备注4001", replaced.getString("remark"));
        assertEquals(1, Api.records(dir, "sim_vatinvoice").size());
        // The replaced record is now waiting (3), so a further call is refused as still
        // processing.
        assertEquals("单据正在处理中，请稍后重试", message("INVOICE.OPEN.ALLE", again));

        earlier = BusinessDataServiceHelper.loadSingle(replaced.getLong("id"), "sim_vatinvoice");
        // Status 1 on the replaced record lets a call through again, and that call sets it back to
        // 3.
        earlier.set("issuestatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{earlier});
        assertEquals("Q-4010", Api.data(call("INVOICE.OPEN.ALLE", again)));
        assertEquals("3", saved(Api.records(dir, "sim_vatinvoice"), "Q-4010").getString("issuestatus"));
        // Back to 1, then the same orderno is issued straight at the bureau, so the job finds the
        // bureau's invoice and answers with its number instead of issuing.
        earlier.set("issuestatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{earlier});
        JSONObject issue = JSON.parseObject(q("{'request_path':'invoice/issue','invoiceAmount':900}"));
        issue.put("orderNo", earlier.getString("orderno"));
        String invoiceNo = AllEleServiceHelper.doPost(SELLER, issue, JSONObject.class).getData().getString("invoiceNo");
        assertTrue(message("INVOICE.OPEN.ALLE", again).contains("已在税局开具发票，发票号码" + invoiceNo));
    }

    @Test
    void issuingASerialNumberAgainLeavesAnotherOrgsInvoiceOfThatNumber() {
        // Org 4001's invoice is made reissuable while another record with the same bill number
        // belongs to org 4999.
        DynamicObject earlier = BusinessDataServiceHelper.loadSingle(4010L, "sim_vatinvoice");
        earlier.set("systemsource", Api.BASE64_SYSTEM);
        earlier.set("issuestatus", "2");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        other.set("billno", "Q-4010");
        other.set("orgid", 4999L);
        SaveServiceHelper.save(new DynamicObject[]{earlier, other});
        // The reissue succeeds; the other org's record stays first and the count is two, so only
        // org 4001's record was replaced.
        assertEquals("Q-4010", Api.data(call("INVOICE.OPEN.ALLE", ISSUE.replace("ALLE-4001", "Q-4010"))));
        assertEquals(4999L, Api.records(dir, "sim_vatinvoice").getJSONObject(0).getLongValue("orgid"));
        assertEquals(2, Api.records(dir, "sim_vatinvoice").size());
    }

    @Test
    void queriesShowOnlyTheCallersInvoicesAndCheckTheirFilters() {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(4010L, "sim_vatinvoice");
        // Special type 02 hides the seeded invoice from the query, just as an unknown serial does.
        invoice.set("specialtype", "02");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        assertEquals("发票不存在", message("ALLE.INVOICE.QUERY", "{'serialNo':'Q-4010','sellerTaxpayerId':'" + SELLER + "'}"));
        assertEquals("发票不存在", message("ALLE.INVOICE.QUERY", "{'serialNo':'Q-4011','sellerTaxpayerId':'" + SELLER + "'}"));
        // Likewise another seller's tax number hides it from SELLER's query.
        invoice.set("issuestatus", "1");
        invoice.set("salertaxno", "91110108MA01000003");
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        assertEquals("发票不存在", message("ALLE.INVOICE.QUERY", "{'serialNo':'Q-4010','sellerTaxpayerId':'" + SELLER + "'}"));
        // Left open so each case appends its own fields and closing brace.
        String batch = "{'sellerTaxpayerId':'" + SELLER + "','invoiceType':'02'";
        assertEquals("开票日期起格式不正确(yyyy-MM-dd)", message("ALLE.INVOICE.BATCH.QUERY", batch + ",'invoiceDateS':'x','invoiceDateE':'2025-06-10'}"));
        assertEquals("开票日期起止不能只填写一个", message("ALLE.INVOICE.BATCH.QUERY", batch + ",'invoiceDateS':'2025-06-10'}"));
        // Status 6 alone, or type 01, matches nothing; type 03, or no type at all, is refused as a
        // wrong kind.
        assertEquals("查询发票结果为空", message("ALLE.INVOICE.BATCH.QUERY", batch + ",'invoiceStatus':'6'}"));
        assertEquals("查询发票结果为空", message("ALLE.INVOICE.BATCH.QUERY", batch.replace("'02'", "'01'") + "}"));
        assertEquals("数电发票种类有误", message("ALLE.INVOICE.BATCH.QUERY", batch.replace("'02'", "'03'") + "}"));
        assertEquals("数电发票种类有误", message("ALLE.INVOICE.BATCH.QUERY", "{'sellerTaxpayerId':'" + SELLER + "'}"));
    }

    @Test
    void crossCityQueryChecksItsInputAndTakesTheLqptChannel() {
        String dates = "'reportIssueStartDate':'2025-01-01','reportIssueEndDate':'2025-12-31'";
        // ORG4 belongs to SELLER, so pairing it with tax number 9111 is refused.
        assertEquals("组织编号ORG4与传入的销方税号不匹配", message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'orgCode':'ORG4','taxNo':'9111'," + dates + "}"));
        assertEquals("查询条件每页数量最大为50", message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "','pageSize':51," + dates + "}"));
        assertEquals("日期格式错误，正确格式为yyyy-MM-dd", message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "'," + dates.replace("2025-01-01", "abc") + "}"));
        // From here enterprise 4001 is on channel 1, and lookups by verify number and by area
        // code, and a failed lookup, all go through it.
        setChannel("1");
        JSONObject one = JSON.parseObject(Api.data(call("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "','crossCityTaxVerifyNo':'44030025000001'}")));
        assertEquals("示例厂房建设项目", one.getJSONArray("list").getJSONObject(0).getString("projectName"));
        JSONObject page = JSON.parseObject(Api.data(call("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "','crossCityAreaCode':'110108'," + dates + "}")));
        assertEquals(1, page.getIntValue("toatl"));
        // An unknown verify number comes back as a failure message with this prefix.
        assertTrue(message("ALLE.CROSS.CITY.TAX.VERIFY.NO.QUERY", "{'taxNo':'" + SELLER + "','crossCityTaxVerifyNo':'1'}").startsWith("跨区域涉税查询失败："));
    }

    @Test
    void loginCheckRefusesAccountsAndAnswersTheLqptChannelItself() {
        // Account 13800000002 is seeded disabled.
        assertEquals("开票账号13800000002已禁用", message("ALLE.LOGIN.CHECK", "{'taxpayerId':'" + SELLER + "','account':'13800000002'}"));
        assertEquals("纳税人91110108MA01000009未在税局登记", message("ALLE.LOGIN.CHECK", "{'taxpayerId':'91110108MA01000009'}"));
        // On channel 1 the job answers itself: issuing is allowed, but the company name comes back
        // empty.
        setChannel("1");
        JSONObject login = JSON.parseObject(Api.data(call("ALLE.LOGIN.CHECK", "{'taxpayerId':'" + SELLER + "'}")));
        assertTrue(login.getBooleanValue("canOperateIssue"));
        assertEquals("", login.getString("companyName"));
        // Credit quota refuses a tax number that has no permission record.
        assertEquals("税号91110108MA01000002未授权，请先完成授权", message("ALLE.QUERY.CREDIT.QUOTA", "{'taxpayerId':'91110108MA01000002'}"));
    }

    @Test
    void addOrgKeepsOneGroupPerSourceAndRefusesAnotherGroupsTaxNumber() {
        // Two tax numbers under the same systemSource share one app key and one access config
        // whose code is that source.
        String company = "{'systemSource':'apijdy','taxNo':'91330100MA2K00400X','companyName':'A','productName':'2','taxUserList':[{'etaxAccount':'1'}]}";
        String key = JSON.parseObject(Api.data(call("ALLE.ADD.ORG.AND.COMPANY", company))).getString("aesKey");
        assertEquals(key, JSON.parseObject(Api.data(call("ALLE.ADD.ORG.AND.COMPANY", company.replace("00X", "00Y")))).getString("aesKey"));
        assertEquals("apijdy", Api.records(dir, "invsm_app_access_config").getJSONObject(0).getString("code"));
        // Index 2 is the 00Y enterprise, after the seeded one and the 00X one.
        assertEquals("4", Api.records(dir, "bdm_enterprise_baseinfo").getJSONObject(2).getString("authtype"));
        // Reusing 00X under another source, or with no source, is refused because the number
        // already belongs to the apijdy group.
        assertEquals("税号已存在，传入systemSource与税号所属组织不一致",
                message("ALLE.ADD.ORG.AND.COMPANY", company.replace("apijdy", "apixingcheng")));
        assertEquals("税号已存在，传入systemSource与税号所属组织不一致",
                message("ALLE.ADD.ORG.AND.COMPANY", company.replace("'systemSource':'apijdy',", "")));
        // A source equal to an org number, with a new tax number, is refused as not registered
        // through this API.
        assertEquals("税号未通过此api注册，无业务系统信息",
                message("ALLE.ADD.ORG.AND.COMPANY", company.replace("apijdy", "ORG4").replace("00X", "00Z")));
        // Product name 3 is refused as no such product, while 1 and 2 pass elsewhere in this
        // class.
        assertEquals("订阅产品不存在", message("ALLE.ADD.ORG.AND.COMPANY", company.replace("'2'", "'3'")));
    }

    @Test
    void aRedLineFindsItsBlueRowByTheZeroBasedRowNumber() {
        // originalSeq 0 must reach the seeded row 4011, whose seq is 1, so originalSeq counts from
        // zero; the call's answer is ignored and only the saved bill is checked.
        call("ALLE.INVOICE.RED", "{'invoiceNo':'25440300000000004010','serialNo':'RED-4010','invoiceType':'82','redReason':'02',"
                + "'invoiceDetail':[{'originalSeq':'0','goodsName':'软件开发','taxRate':'0.06','amount':-30}]}");
        assertEquals(1, Api.records(dir, "sim_red_confirm_bill").size());
        JSONObject bill = Api.records(dir, "sim_red_confirm_bill").getJSONObject(0);
        assertEquals(4011L, bill.getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        assertEquals(-30, bill.getIntValue("invoiceamount"));
    }

    @Test
    void rpaAccountCheckAnswersWhatIsMissing() {
        // With isXKData 1 an unknown tax number finds no accounts; without it the bureau does not
        // know the taxpayer.
        assertEquals("账号信息为空", message("RPA.CHECK.TAX.ACCOUNT", "{'taxNo':'9111','isXKData':'1'}"));
        assertEquals("纳税人9111未在税局登记", message("RPA.CHECK.TAX.ACCOUNT", "{'taxNo':'9111'}"));
    }
}
