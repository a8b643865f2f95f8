/*
 * Builds preview links for invoices that would be issued from one or more original invoicing
 * bills, without issuing anything. processer parses the payload, validates it with
 * checkBillPreview, resolves the organization and loads every requested bill, stopping at the
 * first bill that is missing or no longer open. billPreviewDataHandle runs each bill through the
 * merge helper and then the split helper, converts the resulting invoices into BillPreviewData and
 * formats their display fields. It then saves one preview record per distinct batchbelong value.
 * All records share the first record's id as originbillseq, and that id becomes the key at the end
 * of the returned URL.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillPreviewVo;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ConvertUpMoneyUtils;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;
import kd.imc.sim.common.billpreview.BillPreviewData;
import kd.imc.sim.common.helper.allele.AllEleInvoiceFileHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * 数电发票 - 生成预览链接 openApiService 实现
 *
 */
public class BillPreviewServiceImpl implements OpenApiService {


    /**
     * 生成预览链接,返回数据
     */
    @Override
    public ApiResult processer(RequestVo obj) {
        BillPreviewVo form = JSON.parseObject(obj.getData(), BillPreviewVo.class);
        // checkBillPreview returns null when every check passes; otherwise its failure result is
        // returned as is.
        ApiResult checkResult = checkBillPreview(form);
        if (checkResult != null) {
            return checkResult;
        }
        Long orgId = OrgHelper.getOrgIdByOrgCode(form.getOrgCode());
        if (orgId == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("组织编码填写错误", "BillPreviewServiceImpl_0", "imc-sim-webapi"));
        }
        QFilter orgFilter = new QFilter("orgid", "=", orgId);
        List<DynamicObject> bills = Lists.newArrayListWithCapacity(0);
        // Each bill number is looked up within the resolved organization only. The first bill that
        // fails a check returns at once, so no merge or split work runs on a partial list.
        for (String billNo : form.getBillNo()) {
            QFilter qFilter = new QFilter("billno", "=", billNo);
            DynamicObject data = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                    qFilter.and(orgFilter).toArray());
            if (null == data) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        String.format(ResManager.loadKDString("单据编号:[%s]填写有误", "BillPreviewServiceImpl_1", "imc-sim-webapi"), billNo));
            }
            // A bill is rejected when confirmstate is "2", when validstate is anything but "0", or
            // when surplusamount is exactly zero; all three cases give the same error message.
            if ("2".equals(data.getString("confirmstate")) ||
                    !"0".equals(data.getString("validstate")) ||
                    data.getBigDecimal("surplusamount").compareTo(BigDecimal.ZERO) == 0) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        String.format(ResManager.loadKDString("单据编号:[%s]已申请或已开票", "BillPreviewServiceImpl_2", "imc-sim-webapi"), billNo));
            }
            // Overwrites the orgid reference on the loaded bill with the referenced organization's
            // numeric id before the bill is handed to the merge and split helpers.
            data.set("orgid", data.getDynamicObject("orgid").getLong("id"));
            bills.add(data);
        }
        return billPreviewDataHandle(bills, form);
    }

    private ApiResult billPreviewDataHandle(List<DynamicObject> bills, BillPreviewVo form) {
        if (CollectionUtils.isNotEmpty(bills)) {
            List<DynamicObject> invoices = Lists.newArrayList();
            for (DynamicObject bill : bills) {
                DynamicObject mergerule = bill.getDynamicObject("mergerule");
                String splitrule = bill.getString("splitrule");
                // When the bill carries a merge rule, it is reloaded by primary key with every
                // property of bdm_merge_rule_strategy and written back onto the bill at the set
                // call below. The split rule is looked up by the number string in splitrule; if no
                // rule matches, null is passed to the split step.
                if (mergerule != null) {
                    mergerule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", PropertieUtil.getAllPropertiesSplitByComma("bdm_merge_rule_strategy", true),
                            new QFilter("id", "=", mergerule.getPkValue()).toArray());
                }
                DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_inv_split_rule_strate", PropertieUtil.getAllPropertiesSplitByComma("bdm_inv_split_rule_strate", true),
                        new QFilter("number", "=", splitrule).toArray());
                // The merge request wraps this one bill with mergeBill set to false. Detail lines
                // are merged only when isAutoMergeDetail equals "Y", ignoring case; null or empty
                // means no detail merge.
                bill.set("mergerule", mergerule);
                //合并规则执行
                MergeRequestDTO request = new MergeRequestDTO.Builder()
                        .bills(new DynamicObject[]{bill})
                        .mergeBill(false)
                        .mergeBillDetail(StringUtils.isNotEmpty(form.getIsAutoMergeDetail()) && form.getIsAutoMergeDetail().equalsIgnoreCase("Y"))
                        .setJqbh(bill.getString("jqbh"))
                        .build();
                try {
                    BillMergeHelper billMergeHelper = new BillMergeHelper();
                    MergeResponseDTO mergeResponseDTO = billMergeHelper.mergeBill(request);
                    //拆分
                    SplitRequestDTO splitRequest = new SplitRequestDTO();
                    // One SplitRequestDTO is reused, with bill, rule and billNoMap overwritten for
                    // each merged bill. Every split invoice is added to the shared invoices list,
                    // in order.
                    for (DynamicObject mergeBill : mergeResponseDTO.getBills()) {
                        splitRequest.setBill(mergeBill);
                        splitRequest.setRuleObj(rule);
                        splitRequest.setBillNoMap(mergeResponseDTO.getBillNoMap());
                        SplitResponseDTO splitResponseDTO = BillSplitHelper.splitBill(splitRequest, mergeBill.getString("jqbh"));
                        invoices.addAll(splitResponseDTO.getInvoices());
                    }
                } catch (Exception e) {
                    // Any exception from merging or splitting any bill stops the whole request;
                    // the exception message is returned under BILL_PREVIEW_CREATEURL_FAIL.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), e.getMessage());
                }
            }

            for (DynamicObject invoice : invoices) {
                // For fully digital e-invoice types, the remark is replaced by the remark of the
                // FullDigitalEInvoice model built from the invoice, so the preview shows that
                // remark.
                if (InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))) {
                    FullDigitalEInvoice eInvoice = AllEleInvoiceFileHelper.createFullDigitalEInvoice(invoice);
                    invoice.set("remark", eInvoice.getRemark());
                }
            }

            // The invoices go through JSON serialization to become BillPreviewData. The loop below
            // assumes datas[i] comes from invoices[i] and that estatesales rows keep the same
            // order and count.
            List<BillPreviewData> datas = JSON.parseArray(SerializationUtils.toJsonString(invoices), BillPreviewData.class);
            //补充E05/E06明细的面积单位和不动产编号
            for (int i = 0; i < datas.size(); i++) {
                // For specialtype E05 or E06, each estatesales row copies saleunit into areaunit
                // and saleestateid into estateId, matched by row index.
                if ("E05".equalsIgnoreCase(invoices.get(i).getString("specialtype")) || "E06".equalsIgnoreCase(invoices.get(i).getString("specialtype"))) {
                    for (int j = 0; j < datas.get(i).getEstatesales().size(); j++) {
                        datas.get(i).getEstatesales().get(j).setAreaunit(invoices.get(i).getDynamicObjectCollection("estatesales").get(j).getString("saleunit"));
                        datas.get(i).getEstatesales().get(j).setEstateId(invoices.get(i).getDynamicObjectCollection("estatesales").get(j).getString("saleestateid"));
                    }
                }
            }

            // The TreeSet drops duplicate batchbelong values and sorts them, so preview records
            // are saved in ascending batch order.
            Set<String> billNos = new TreeSet<>();
            for (BillPreviewData data : datas) {
                //数据格式转化
                data.setCrosscitysign(BillPreviewData.crossCityFormat(data.getCrosscitysign()));
                //转大写
                data.setTotalamountbig(ConvertUpMoneyUtils.toChinese(String.valueOf(data.getTotalamount())));
                //发票性质
                data.setBillproperties(data.getTotalamount().compareTo(BigDecimal.ZERO) < 0 ? -1 : 1);
                //E03地址特殊处理
                if ("E03".equalsIgnoreCase(data.getSpecialtype())) {
                    // For E03, simpleaddress holds JSON whose id points to an administrative
                    // division. If that division exists, its name replaces the JSON; otherwise the
                    // raw JSON text is kept and used to build address.
                    DynamicObject adminDiv = BusinessDataServiceHelper.loadSingle("bdm_admindivision", "name",
                            new QFilter("id", "=", JSON.parseObject(data.getSimpleaddress()).getLong("id")).toArray());
                    if (null != adminDiv) {
                        data.setSimpleaddress(adminDiv.getString("name"));
                    }
                    data.setAddress(BillPreviewData.addressFormat(data.getSimpleaddress(), data.getDetailaddress()));
                }
                for (BillPreviewData.items item : data.getItems()) {
                    item.setTaxrate(BillPreviewData.taxRateFormat(item.getTaxrate()));
                }
                //构建billNo
                billNos.add(data.getBatchbelong());

            }

            //制作预览链接
            // 是否需要密码
            boolean needPassword = true;
            // Only "N" or "n" turns the password off; null, blank, "Y" or "y" keep it on.
            if (form.getNeedPassword() != null && "N".equalsIgnoreCase(form.getNeedPassword())) {
                needPassword = false;
            }
            // The URL ends with "key=", and the shared originbillseq id is appended after all
            // records are saved.
            String url = RequestContext.getOrCreate().getClientFullContextPath() + "?formId=sim_invoicing_preview&userId=Guest&key=";
            String originBillSeq = "";
            String urlcode = "";
            if (needPassword) {
                //生成6位随机密码
                String randomString = RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
                urlcode = randomString;
            }
            for (String billNo : billNos) {
                // billSeq numbers the invoices of each batch from 0 in the order they appear in
                // datas. For example, three invoices in batch A get 0, 1 and 2.
                int InvoiceIndex = 0;
                List<BillPreviewData> list = new ArrayList<>();

                for (BillPreviewData datum : datas) {
                    if (billNo.equals(datum.getBatchbelong())) {
                        datum.setBillSeq(InvoiceIndex);
                        list.add(datum);
                        InvoiceIndex++;
                    }
                }
                //保存预览数据(多张发票)
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal totalTax = BigDecimal.ZERO;
                BigDecimal totalAmount = BigDecimal.ZERO;
                for (BillPreviewData data : list) {
                    // Totals add up only the invoices of the current batch. For example, invoice
                    // amounts of 100 and 200 give an amount of 300.
                    amount = amount.add(data.getInvoiceamount());
                    totalTax = totalTax.add(data.getTotaltax());
                    totalAmount = totalAmount.add(data.getTotalamount());
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_invoice_preview_data");
                dynamicObject.set("createtime", new Date());
                // Expiry defaults to one day from now; otherwise it is saveDate days from now,
                // which checkBillPreview has kept between 1 and 90.
                if (StringUtils.isBlank(form.getSaveDate())) {
                    dynamicObject.set("expiretime", DateUtils.addDay(new Date(), 1));
                } else {
                    dynamicObject.set("expiretime", DateUtils.addDay(new Date(), Integer.parseInt(form.getSaveDate())));
                }
                dynamicObject.set("jsonstring_tag", SerializationUtils.toJsonString(list));
                dynamicObject.set("amount", amount);
                dynamicObject.set("totalamount", totalAmount);
                dynamicObject.set("totaltax", totalTax);
                dynamicObject.set("billno", billNo);
                dynamicObject.set("password", urlcode);
                // 先保存以取得id，再回写originbillseq
                ImcSaveServiceHelper.save(dynamicObject);
                // The record must be saved once before its id exists. The first record's id
                // becomes originbillseq for this record and every later one, and each record is
                // saved again to store it. This lets one URL key reach the whole group.
                if (originBillSeq.isEmpty()) {
                    originBillSeq = dynamicObject.getString("id");
                }
                dynamicObject.set("originbillseq", originBillSeq);
                ImcSaveServiceHelper.save(dynamicObject);
            }
            // originBillSeq stays empty when no batch was saved, for example when merging and
            // splitting produced no invoices.
            if (originBillSeq.isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getCode(), ApiErrCodeEnum.BILL_PREVIEW_CREATEURL_FAIL.getMsg());
            }
            url = url + originBillSeq;
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(0);
            returnData.put("previewUrl", url);
            // Both branches return the same message; the only difference is that the password is
            // placed in the returned data when needPassword is true.
            if (needPassword) {
                returnData.put("password", urlcode);
                return ResponseVo.success(ResManager.loadKDString("链接生成成功", "BillPreviewServiceImpl_5", "imc-sim-webapi"), SerializationUtils.toJsonString(returnData));
            } else {
                return ResponseVo.success(ResManager.loadKDString("链接生成成功", "BillPreviewServiceImpl_5", "imc-sim-webapi"), SerializationUtils.toJsonString(returnData));
            }
        }
        // Reached only when the bills list is empty.
        return ResponseVo.fail("-10001", "PreviewMap is Empty");
    }

    /**
     * Returns null when the request is acceptable; otherwise it returns the failure for the first
     * rule broken.
     */
    private ApiResult checkBillPreview(BillPreviewVo form) {
        if (form.getBillNo().size() == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("单据号为空", "BillPreviewServiceImpl_3", "imc-sim-webapi"));
        }
        if (StringUtils.isEmpty(form.getOrgCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                    ResManager.loadKDString("组织编码不能为空", "BillPreviewServiceImpl_4", "imc-sim-webapi"));
        }
        // A non-blank needPassword must be exactly one character from Y, y, N or n. For example,
        // "YES" is rejected because of its length.
        if (StringUtils.isNotBlank(form.getNeedPassword()) && (form.getNeedPassword().length() != 1 || !"YyNn".contains(form.getNeedPassword()))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getCode(),
                    ApiErrCodeEnum.BILL_PREVIEW_NEED_PASSWORD_ENTER_WRONG.getMsg());
        }
        try {
            // A non-blank saveDate must parse to an integer from 1 to 90. A value such as "abc"
            // throws during parsing and is caught, giving the same error code as "0" or "91".
            if (StringUtils.isNotBlank(form.getSaveDate()) && (Integer.parseInt(form.getSaveDate()) > 90 || Integer.parseInt(form.getSaveDate()) < 1)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(),
                        ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());
            }
        } catch (Exception e) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getCode(),
                    ApiErrCodeEnum.BILL_PREVIEW_SAVETIME_LIMIT.getMsg());
        }
        return null;
    }


}
