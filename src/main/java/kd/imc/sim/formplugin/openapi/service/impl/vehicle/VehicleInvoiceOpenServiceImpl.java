/*
 * Handles an open-API request to issue a motor-vehicle or used-car invoice. processer parses the
 * JSON payload into a DTO and returns a fail result early on bad input. For a serial number that
 * already has an issued invoice, it returns that invoice; otherwise it builds a
 * sim_vatinvoice_vehicles record. fillInInvoiceData, which ends in buildMainData, and then
 * fillUsedCarIssueInfo fill that record from the seller's SaleInfo and the DTO, and
 * fillInNullValue keeps values the caller supplied. The record is saved through the "openinvoice"
 * operation and passed to the vehicle issue service, whose response decides between returning the
 * invoice data and returning a submit-success code.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.file.util.Handle;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.VehicleInvoiceOpenDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;
import kd.imc.sim.mq.consumer.service.IssueVehicleInvoiceServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

public class VehicleInvoiceOpenServiceImpl implements OpenApiService {

    protected static final Log log = LogFactory.getLog(VehicleInvoiceOpenServiceImpl.class);

    /**
     * Checks run in a fixed order and each returns its own error code: seller tax number, used-car
     * info, duplicate serial number, invoice type and copy type, system source length, then the
     * issuing account. The duplicate check runs before the type defaulting, so an issued invoice
     * is returned whatever type the new request carries.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        String data = requestVo.getData();
        VehicleInvoiceOpenDTO vehicleInvoice = JSONObject.parseObject(data, VehicleInvoiceOpenDTO.class);
        // The system source comes from the request's business system code, replacing any value in
        // the payload, and is length-checked later.
        vehicleInvoice.setSystemSource(requestVo.getBusinessSystemCode());
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]调用机动车开票传入参数[%s]", requestVo.getBusinessSystemCode(), data));
        }

        if (StringUtils.isBlank(vehicleInvoice.getSalerTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERTAXPAYERID.getMsg());
        }

        // A used-car type must carry usedCarInfo, because fillUsedCarIssueInfo reads its seller
        // fields and properties without null checks.
        if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType())
                && null == vehicleInvoice.getUsedCarInfo()) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_USEDCAR_NULL.getCode(), ApiErrCodeEnum.ALLE_USEDCAR_NULL.getMsg());
        }

        // 销方信息
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNo(vehicleInvoice.getSalerTaxNo());

        //订单号查重
        DynamicObject invoice = queryInvoiceByBillNo(saleInfo.getOrgId(), vehicleInvoice.getSerialNo());
        // A record with this org and serial number that has both an invoice code and a number is
        // returned as a success without issuing again. A record missing either one is kept
        // non-null, so it skips the build block below and goes straight to issuing.
        if (invoice != null && StringUtils.isNotBlank(invoice.getString("invoicecode")) && StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            return ResponseVo.success(ResManager.loadKDString("开票成功", "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice)));
        }

        // A blank type defaults to the paper vehicle invoice before the supported-type check, so
        // an omitted type never fails that check.
        if (StringUtils.isBlank(vehicleInvoice.getInvoiceType())) {
            vehicleInvoice.setInvoiceType(InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode()); //机动车纸质发票
        }

        // 仅支持机动车发票和二手车发票
        if (InvoiceUtils.isVehicleInvoice(vehicleInvoice.getInvoiceType()) || InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType())) {

            if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(vehicleInvoice.getInvoiceType()) ||
                    InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode().equals(vehicleInvoice.getInvoiceType())) {

                // Only the two all-electronic normal vehicle types keep a copy type, and it must
                // be blank or "6"; every other type has it cleared.
                if (StringUtils.isNotBlank(vehicleInvoice.getInvoiceCopyType()) && !"6".equals(vehicleInvoice.getInvoiceCopyType())) {
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_LIANCI_ERROR.getCode(), ApiErrCodeEnum.ALLE_LIANCI_ERROR.getMsg());
                }

            } else {
                vehicleInvoice.setInvoiceCopyType("");
            }

            // String.valueOf turns a null source into "null", which is four characters, so a
            // missing source passes this limit.
            if (String.valueOf(vehicleInvoice.getSystemSource()).length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SYSTEM_SOURCE_ERROR.getCode(), ApiErrCodeEnum.ALLE_SYSTEM_SOURCE_ERROR.getMsg());
            }
            String account = vehicleInvoice.getAccount();
            // An explicit account is checked against the seller tax number, and any non-blank
            // message from the check rejects the request with that text.
            if (StringUtils.isNotBlank(account)) {
                String taxNo = vehicleInvoice.getSalerTaxNo();
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                //根据税号查询电子账号
                account = AllEleAuthHelper.getEleAccount(vehicleInvoice.getSalerTaxNo(), true);
                //配置了全电mock服务，账号可以为空
                boolean isVirtual = StringUtils.isNotBlank(ImcConfigUtil.getValue("all_ele_mock_invoice", vehicleInvoice.getSalerTaxNo()));
                // A blank default account is tolerated only when the mock configuration has a
                // value for this tax number; the account then stays empty.
                if (StringUtils.isEmpty(account) && !isVirtual) {
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
                }
            }
            // The account is set for every supported type, but fillInInvoiceData nulls it on the
            // record for paper types.
            vehicleInvoice.setAccount(account);
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg());
        }


        // Only a new record is built, validated and saved. An existing unissued record is issued
        // as it is stored, and the values in this request are not applied to it.
        if (invoice == null) {
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
            //购方性质为空时默认为0
            if (InvoiceUtils.isAllEVehicleInv(vehicleInvoice.getInvoiceType()) && StringUtils.isEmpty(vehicleInvoice.getBuyerProperty())) {
                vehicleInvoice.setBuyerProperty("0");
            }
            // 入参转发票实体对象
            DynamicObjectUtil.bean2DynamicObject(vehicleInvoice, invoice);
            //二手车对象
            if (InvoiceUtils.isUsedCarInvoice(vehicleInvoice.getInvoiceType())) {
                // Used-car info is copied second, after the main DTO, onto the same record.
                DynamicObjectUtil.bean2DynamicObject(vehicleInvoice.getUsedCarInfo(), invoice);
            }

            // Only MsgException becomes a fail result here. KDBizException thrown by buildMainData
            // or fillUsedCarIssueInfo propagates out of processer.
            try {
                //校验邮箱phone
                if (StringUtils.isNotEmpty(vehicleInvoice.getBuyerEmail())) {
                    VehicleInvoiceValidator.checkEmail(vehicleInvoice.getBuyerEmail());
                }
                if (StringUtils.isNotEmpty(vehicleInvoice.getRecipientPhone())) {
                    VehicleInvoiceValidator.checkPhone(vehicleInvoice.getRecipientPhone());
                }

                //填充信息，校验信息
                fillInInvoiceData(invoice, saleInfo);
                //填充二手车发票开票方信息
                fillUsedCarIssueInfo(invoice, saleInfo,vehicleInvoice);

                // The device check applies only to paper vehicle types. jqbh holds the caller's
                // value, or the seller's default device if the caller left it blank. The request
                // fails if no authorized device with that number exists under the seller tax
                // number, or if the device is not in the seller's device list, or if disen is "0".
                if (!InvoiceUtils.isAllEVehicleInv(invoice.getString("invoicetype")) && !InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
                    //校验开票设备
                    QFilter filter = new QFilter("equipmentno", "=", invoice.getString("jqbh"));
                    filter.and("authstatus", "=", "1");
                    filter.and("epinfo.number", "=", saleInfo.getSaleTaxNo());
                    DynamicObject taxEquipment = QueryServiceHelper
                            .queryOne("bdm_tax_equipment", "id,disen", filter.toArray());
                    if (taxEquipment == null) {
                        throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), String
                                .format(ResManager.loadKDString("销方税号[%1$s]下不存在设备编号[%2$s]", "VehicleInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]),
                                        saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                    }
                    // The device exists and is authorized, but it is not among SaleInfo's devices,
                    // so the same not-found message is used.
                    if (!saleInfo.getDevNoList().contains(taxEquipment.getLong("id"))) {
                        throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), String
                                .format(ResManager.loadKDString("销方税号[%1$s]下不存在设备编号[%2$s]", "VehicleInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]),
                                        saleInfo.getSaleTaxNo(), invoice.getString("jqbh")));
                    }
                    if ("0".equalsIgnoreCase(taxEquipment.getString("disen"))) {
                        throw new MsgException(ApiErrCodeEnum.INVOICE_DEV_DISABLE.getCode(), String
                                .format(ResManager.loadKDString("设备编号[%s]已被禁用", "VehicleInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]),
                                        invoice.getString("jqbh")));
                    }
                }

                // Saves the record through the openinvoice operation. On failure the operation's
                // messages are returned and nothing is issued.
                OperationResult operationResult = OperationServiceHelper.executeOperate("openinvoice",
                        "sim_vatinvoice_vehicles", new DynamicObject[]{invoice}, null);
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_PARAM_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
            } catch (MsgException e) {
                return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
            }
        }

        // 开具发票
        VehicleInvoiceIssueResponseDTO response = IssueVehicleInvoiceServiceImpl.issueAllVehicleInvoice(invoice);
        // The issue response is applied to the invoice record before the result is chosen, so the
        // record's fields reflect this attempt.
        IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, invoice);

        // Only the success error code returns the invoice data. Any other code still yields a
        // success result carrying the submit-success code rather than a failure.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            return ResponseVo.success(ResManager.loadKDString("开票成功", "VehicleInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]),
                    SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(invoice)));
        }
        return ResponseVo.success(ApiErrCodeEnum.VEHICLE_INVOICE_SUBMIT_SUCCESS.getCode(),
                ApiErrCodeEnum.VEHICLE_INVOICE_SUBMIT_SUCCESS.getMsg());
    }

    /**
     * The first load passes an empty property list and serves only to find the id. The reload by
     * primary key gives a fully loaded record for conversion and issuing. The method returns null
     * when no record matches the org and bill number.
     */
    private DynamicObject queryInvoiceByBillNo(long orgId, String billNo) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles", "",
                new QFilter("orgid", "=", orgId).and("billno", "=", billNo).toArray());

        if (invoice != null) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice_vehicles");
        }
        return invoice;
    }

    /**
     * Fills buyer and seller details where they are blank, clears the device or account by invoice
     * type, derives the tax and net amounts, and then applies buildMainData.
     */
    private void fillInInvoiceData(DynamicObject invoice, SaleInfo saleInfo) {
        // 填充信息，或者校验
        String buyerName = invoice.getString("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            // 根据抬头名称查询抬头，并且填充
            DynamicObject buyerObj = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                    String.join(",", "name", "buyertype", "idcode", "taxno"),
                    new QFilter("name", "=", buyerName).toArray());
            if (buyerObj != null) {
                // The title is matched by exact name. Buyer type "2" takes idcode as the buyer tax
                // number, and any other type takes taxno; a tax number the caller supplied is
                // never replaced.
                String taxNo = "2".equals(buyerObj.getString("buyertype")) ? buyerObj.getString("idcode")
                        : buyerObj.getString("taxno");
                fillInNullValue(invoice, "buyertaxno", taxNo);
            }
        }

        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(
                saleInfo.getSaleBankAndBankAcc());
        // SaleInfo's combined bank-and-account and address-and-phone strings are split into two
        // parts each, and each part fills only a blank seller field.
        fillInNullValue(invoice, "salerbankname", bankAndAccPair.getKey());
        fillInNullValue(invoice, "saleraccount", bankAndAccPair.getValue());
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(
                saleInfo.getSaleAddrAndPhone());
        fillInNullValue(invoice, "saleraddress", addrPhonePair.getKey());
        fillInNullValue(invoice, "salerphone", addrPhonePair.getValue());

        // All-electronic and used-car types never keep a device number. Paper types get the
        // seller's default device when theirs is blank, and their account is cleared.
        if (InvoiceUtils.isAllEVehicleInv(invoice.getString("invoicetype")) || InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
            //全电不需要填充jqbh字段
            invoice.set("jqbh", null);
        } else {
            fillInNullValue(invoice, "jqbh", saleInfo.getDefaultDev());
            //纸票不需要电子账号
            invoice.set("account", null);
        }
        //根据税率计算税额
        BigDecimal totalAmount = invoice.getBigDecimal("totalamount");
        String taxRateStr = invoice.getString("taxrate");
        // A blank or non-numeric rate skips the calculation, and a non-zero totaltax from the
        // caller is kept in place of the computed tax.
        if (StringUtils.isNotBlank(taxRateStr) && BigDecimalUtil.isNumber(taxRateStr)) {
            BigDecimal tax = TaxCalcUtil.calTax(totalAmount, BigDecimal.ZERO, taxRateStr, true);
            BigDecimal totalTax = invoice.getBigDecimal("totaltax");
            if (MathUtils.isNullOrZero(totalTax)) {
                invoice.set("totaltax", tax);
            }
        }

        // The net amount is the gross total minus the tax, for example 113.00 − 13.00 = 100.00.
        // This assumes both fields hold values.
        invoice.set("invoiceamount", invoice.getBigDecimal("totalamount").subtract(invoice.getBigDecimal("totaltax")));

        // 主数据默认值
        buildMainData(invoice, saleInfo);

    }

    /**
     * Overwrites org, issue type, source, creation time and order number, and resets every
     * issue-result field so the record starts unissued. A type outside vehicle and used-car
     * invoices throws KDBizException.
     */
    private void buildMainData(DynamicObject invoice, SaleInfo saleInfo) {
        // The org is a new object with only its id set, used as a reference on the invoice.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", saleInfo.getOrgId());
        invoice.set("orgid", org);

        invoice.set("issuetype", "0");
        // 发票来源

        invoice.set("billsource", "4");
        // 提交申请时间
        invoice.set("createtime", new Date());
        // 外部单号

        invoice.set("orderno", "vehicle_" + UUID.next());
        if (StringUtils.isBlank(invoice.getString("invoicetype"))) {
            invoice.set("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
        } else {
            String invoiceType = invoice.getString("invoicetype");
            if (!InvoiceUtils.isVehicleInvoice(invoiceType) && !InvoiceUtils.isUsedCarInvoice(invoiceType)) {
                throw new KDBizException(ResManager.loadKDString("发票种类不合法", "VehicleInvoiceOpenServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
        }
        // Used-car invoices keep their remark; only vehicle invoices get this fixed text.
        if (InvoiceUtils.isVehicleInvoice(invoice.getString("invoicetype"))) {
            invoice.set("remark", "一车一票");
        }
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());//开票状态为空待提交
        invoice.set("checkcode", "");//校验码
        invoice.set("invaliddate", null);//作废日期
        invoice.set("invoicestatus", "");//发票状态
        invoice.set("issuetime", null);//发票开票日期
        invoice.set("invoicecode", "");//发票代码
        invoice.set("invoiceno", "");//发票号码
        invoice.set("originalinvoicecode", "");//原始票代码
        invoice.set("originalinvoiceno", "");//原始票号码
        invoice.set("originalissuetime", null);//原始票开票日期

        // 购方证件号为空时取购方税号
        if ("0".equals(invoice.get("version"))) {
            // Only records whose version is "0" have a blank buyer card number filled from the
            // buyer tax number.
            fillInNullValue(invoice, "buyercardno", invoice.getString("buyertaxno"));
        }
    }

    /**
     * Blank covers null, empty and whitespace-only values. A non-blank value is left untouched, so
     * caller input always wins over a default.
     */
    private void fillInNullValue(DynamicObject invoice, String key, String value) {
        String invoiceValue = invoice.getString(key);
        if (StringUtils.isBlank(invoiceValue)) {
            invoice.set(key, value);
        }
    }

    /**
     * Does nothing for non-used-car types. It copies the current seller fields into the issuer
     * fields, fills issuer blanks from SaleInfo, replaces the seller fields with the used-car
     * seller, then validates the properties and resolves nationalities.
     */
    private void fillUsedCarIssueInfo(DynamicObject invoice, SaleInfo saleInfo,VehicleInvoiceOpenDTO vehicleInvoice) {
        if (!InvoiceUtils.isUsedCarInvoice(invoice.getString("invoicetype"))) {
            return;
        }
        //获取二手车企业性质
        String usedCarEnterpriseNature = getUsedCarEnterpriseNature(saleInfo.getOrgId());
        invoice.set("usedcarenterprisenature", usedCarEnterpriseNature);
        // 填充信息，或者校验
        Pair<String, String> bankAndAccPair = AddressSplitHelper.splitBankAndName(saleInfo.getSaleBankAndBankAcc());
        Pair<String, String> addrPhonePair = AddressSplitHelper.splitAddressAndTel(saleInfo.getSaleAddrAndPhone());

        // The issuer copy must happen before the seller fields are overwritten from usedCarInfo
        // below; otherwise the issuer would become the used-car seller.
        invoice.set("issuename", invoice.getString("salername"));
        invoice.set("issuetaxno", invoice.getString("salertaxno"));
        invoice.set("issueaddress", invoice.getString("saleraddress"));
        invoice.set("issuephone", invoice.getString("salerphone"));
        invoice.set("issuebankname", invoice.getString("salerbankname"));
        invoice.set("issuebankaccount", invoice.getString("saleraccount"));

        fillInNullValue(invoice, "issueaddress", addrPhonePair.getKey());
        fillInNullValue(invoice, "issuephone", addrPhonePair.getValue());
        fillInNullValue(invoice, "issuebankname", bankAndAccPair.getKey());
        fillInNullValue(invoice, "issuebankaccount", bankAndAccPair.getValue());
        // 填充销方信息
        invoice.set("salername", vehicleInvoice.getUsedCarInfo().getSellerName());
        invoice.set("salertaxno", vehicleInvoice.getUsedCarInfo().getSellerTaxNo());
        invoice.set("saleraddress", vehicleInvoice.getUsedCarInfo().getSellerrAddress());
        invoice.set("salerphone", vehicleInvoice.getUsedCarInfo().getSellerPhone());

        //开票方式默认正向
        if(Handle.isEmpty(invoice.getString("issueway"))){
            // A blank issue way defaults to "0", and the rules below compare it with "0" and "1".
            invoice.set("issueway", "0");
        }

        //校验性质
        String salerProperty = vehicleInvoice.getUsedCarInfo().getSellerProperty();
        String buyerProperty = vehicleInvoice.getUsedCarInfo().getBuyerProperty();

        // Both properties are required. The exception leaves this record unsaved, because the save
        // happens only after this method returns.
        if (StringUtils.isEmpty(salerProperty)) {
            throw new KDBizException(ResManager.loadKDString("卖方性质不能为空", "VehicleInvoiceOpenServiceImpl_5", "imc-sim-webapi", new Object[0]));
        }

        if (StringUtils.isEmpty(buyerProperty)) {
            throw new KDBizException(ResManager.loadKDString("买方性质不能为空", "VehicleInvoiceOpenServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        //08企业资质二手车经销企业
        //正向开票时销方为企业，反向开票时买方为企业
        if("08".equals(usedCarEnterpriseNature)){
            // Nature "08" requires the seller property to be "0" when the issue way is "0", and
            // the buyer property to be "0" when the issue way is "1".
            if("0".equals(invoice.getString("issueway")) && !"0".equals(salerProperty)){
                throw new KDBizException(ResManager.loadKDString("企业资质是二手车经销企业时正向开票卖方性质只能为企业", "VehicleInvoiceOpenServiceImpl_7", "imc-sim-webapi", new Object[0]));
            }
            if("1".equals(invoice.getString("issueway")) && !"0".equals(buyerProperty)){
                throw new KDBizException(ResManager.loadKDString("企业资质是二手车经销企业时反向开票买方性质只能为企业", "VehicleInvoiceOpenServiceImpl_8", "imc-sim-webapi", new Object[0]));
            }
        }
        //156 中国
        DynamicObject[] defaultNations = InvoiceUtils.queryNations("156");
        String salerNation = vehicleInvoice.getUsedCarInfo().getSellerNation();
        //个人若国籍为空赋默认值，不为空就随传
        if("1".equals(salerProperty)){
            // For a seller property of "1", the nation is looked up from the given code, or from
            // the default when the code is empty, and the first match is used. For any other
            // property the nation is cleared.
            if(StringUtils.isNotEmpty(salerNation)){
                DynamicObject[] nations = InvoiceUtils.queryNations(salerNation);
                invoice.set("nation",nations[0]);
            }else{
                invoice.set("nation",defaultNations[0]);
            }
        }else {
            invoice.set("nation", null);
        }

        if("1".equals(buyerProperty)){
            // buyernation first holds the code copied from the DTO and is then replaced by the
            // matching nation object, or by the default when it is empty.
            if(StringUtils.isNotEmpty(invoice.getString("buyernation"))){
                DynamicObject[] nations = InvoiceUtils.queryNations(invoice.getString("buyernation"));
                invoice.set("buyernation",nations[0]);
            }else{
                invoice.set("buyernation",defaultNations[0]);
            }
        }else {
            invoice.set("buyernation", null);
        }
    }

    /**
     * Loads the org, finds the enterprise info linked through its epinfo, and maps tobaccomark "8"
     * to "08" and "9" to "07". A missing org or enterprise info, or any other mark, leaves the
     * value null and ends in KDBizException.
     */
    private String getUsedCarEnterpriseNature(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        String usedCarEnterpriseNature = null;
        if (null != org) {
            //获取授权的企业资质
            QFilter qf = new QFilter("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
            DynamicObject[] epInfos = BusinessDataServiceHelper.load(
                    "bdm_enterprise_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info", true), qf.toArray());
            // Only the first loaded enterprise record's mark is considered.
            if (epInfos.length > 0 ) {
                String tobaccoMark = epInfos[0].getString("tobaccomark");
                if ("8".equals(tobaccoMark)) {
                    usedCarEnterpriseNature = "08";
                }
                if ("9".equals(tobaccoMark)) {
                    usedCarEnterpriseNature = "07";
                }
            }
        }
        // Only a non-null nature reaches the return; a null one falls through to the exception.
        if (null != usedCarEnterpriseNature && (!"07".equals(usedCarEnterpriseNature) || !"08".equals(usedCarEnterpriseNature))) {
            return usedCarEnterpriseNature;
        }
        throw new KDBizException(ResManager.loadKDString("该企业不支持开二手车发票", "VehicleInvoiceOpenServiceImpl_4", "imc-sim-webapi", new Object[0]));
    }

}
