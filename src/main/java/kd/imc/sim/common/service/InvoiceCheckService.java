/*
 * Runs pre-issue checks on a sim_vatinvoice object in two styles. checkParams returns the first
 * failure as localized text, and an empty string when everything passes. checkEleSpecialType
 * throws MsgException with the ALLE_BUILD_INFO_NULL code. checkEleSpecialType reads a BaseInvoice,
 * so invoiceDynamicObject2Invoice must convert the invoice before it is called.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 待开发票（sim_vatinvoice）开具前校验
 */
public class InvoiceCheckService {

    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String APP = "imc-sim-common";

    /**
     * 表头与明细的必填项和长度校验，返回错误信息，通过时为空串
     *
     * @param checkItems  是否校验明细
     * @param checkDevice 是否要求设备编号（税控开票）
     */
    public static String checkParams(DynamicObject invoice, boolean checkItems, boolean checkDevice) {
        // Each check returns at the first failure, so only one message comes back even when
        // several fields are wrong.
        if (StringUtils.isBlank(invoice.getString("buyername"))) {
            return ResManager.loadKDString("购方名称不能为空", "InvoiceCheckService_0", APP, new Object[0]);
        }
        // Length is measured by GBKUtils.getGBKLength against a limit that the message states in
        // bytes.
        if (GBKUtils.getGBKLength(invoice.getString("buyername")) > 100) {
            return ResManager.loadKDString("购方名称不能超过100个字节", "InvoiceCheckService_1", APP, new Object[0]);
        }
        if (StringUtils.isBlank(invoice.getString("salertaxno"))) {
            return ResManager.loadKDString("销方税号不能为空", "InvoiceCheckService_2", APP, new Object[0]);
        }
        if (StringUtils.isBlank(invoice.getString("invoicetype"))) {
            return ResManager.loadKDString("发票类型不能为空", "InvoiceCheckService_3", APP, new Object[0]);
        }
        String phone = invoice.getString("buyerphone");
        // The phone number is optional. Only a non-blank value is format-checked, and the message
        // echoes it.
        if (StringUtils.isNotBlank(phone) && !StringUtils.isPhoneNumberValid(phone)) {
            return String.format(ResManager.loadKDString("购方电话[%s]格式有误", "InvoiceCheckService_4", APP,
                    new Object[0]), phone);
        }
        // The device number is required only when checkDevice is true.
        if (checkDevice && StringUtils.isBlank(invoice.getString("jqbh"))) {
            return ResManager.loadKDString("设备编号不能为空", "InvoiceCheckService_5", APP, new Object[0]);
        }
        // With checkItems false, the header checks alone decide and the item list is never read.
        if (!checkItems) {
            return "";
        }
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // A missing or empty item collection fails, so an invoice needs at least one item.
        if (items == null || items.isEmpty()) {
            return ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_6", APP, new Object[0]);
        }
        // Rows are reported one-based. Each row checks name, name length, tax rate and then
        // amount, stopping at the first failure.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                return String.format(ResManager.loadKDString("第%s行明细商品名称不能为空", "InvoiceCheckService_7", APP,
                        new Object[0]), i + 1);
            }
            // The goods name limit is 300, measured the same way as the buyer name.
            if (GBKUtils.getGBKLength(item.getString("goodsname")) > 300) {
                return String.format(ResManager.loadKDString("第%s行明细商品名称超长", "InvoiceCheckService_8", APP,
                        new Object[0]), i + 1);
            }
            // Only blankness is tested here, not the rate's value.
            if (StringUtils.isBlank(item.getString("taxrate"))) {
                return String.format(ResManager.loadKDString("第%s行明细税率不能为空", "InvoiceCheckService_9", APP,
                        new Object[0]), i + 1);
            }
            // Only presence is tested, so zero and negative amounts pass.
            if (item.getBigDecimal("amount") == null) {
                return String.format(ResManager.loadKDString("第%s行明细金额不能为空", "InvoiceCheckService_10", APP,
                        new Object[0]), i + 1);
            }
        }
        return "";
    }

    /**
     * 发票对象转为校验用模型
     */
    public static BaseInvoice invoiceDynamicObject2Invoice(DynamicObject invoice) {
        // Builds a new BaseInvoice from the object's properties through
        // DynamicObjectUtil.dynamicObject2Bean.
        return DynamicObjectUtil.dynamicObject2Bean(BaseInvoice.class, invoice);
    }

    /**
     * 数电特定业务校验：建筑服务（E03）须有建筑服务发生地、详细地址、项目名称与跨地市标志
     */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        // Only building service (E03) is checked. Every other special type, and a null type,
        // returns at once.
        if (!"E03".equals(invoice.getSpecialtype())) {
            return;
        }
        // Fields are checked in order: place, address, project name, then cross-city sign. The
        // first blank one throws.
        if (StringUtils.isBlank(invoice.getSimpleaddress())) {
            throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                    ResManager.loadKDString("建筑服务发生地不能为空", "InvoiceCheckService_11", APP, new Object[0]));
        }
        if (StringUtils.isBlank(invoice.getDetailaddress())) {
            throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                    ResManager.loadKDString("建筑服务详细地址不能为空", "InvoiceCheckService_12", APP, new Object[0]));
        }
        if (StringUtils.isBlank(invoice.getBuildingname())) {
            throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                    ResManager.loadKDString("建筑项目名称不能为空", "InvoiceCheckService_13", APP, new Object[0]));
        }
        String crossCitySign = invoice.getCrosscitysign();
        // Only the presence of the cross-city sign is checked, not its value.
        if (StringUtils.isBlank(crossCitySign)) {
            throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(),
                    ResManager.loadKDString("跨地（市）标志不能为空", "InvoiceCheckService_14", APP, new Object[0]));
        }
    }
}
