/*
 * Completes buyer details on bills in place, and only when title mapping is on and a setting
 * object is given. One pass supplies a missing buyer tax number by looking up the buyer name; the
 * other fills a blank name, bank account or address from the title matching the tax number. Each
 * qualifying bill costs one single-record query. Because the second pass skips bills without a tax
 * number, a number filled by the first pass lets the second pass act on that bill.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;

/**
 * 推单时的发票抬头映射（发票抬头设置中开启"单据推送抬头映射"时生效）
 */
public class InvTitleMatchHelper {

    /**
     * 往来单位：购方税号为空时，按购方名称从抬头策略（bdm_invice_title_strate）取税号（个人取证件号）
     */
    public static void setAsstactInfo(List<BillVo> bills, boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        if (!isOpenTitleMapping || invTitleSetting == null) {
            return;
        }
        for (BillVo bill : bills) {
            // Only bills with a buyer name but no tax number are looked up. A found strategy with
            // buyer type "2" supplies its idcode; any other type supplies its taxno.
            if (StringUtils.isNotBlank(bill.getBuyerTaxpayerId()) || StringUtils.isBlank(bill.getBuyerName())) {
                continue;
            }
            DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                    "name,buyertype,idcode,taxno", new QFilter("name", "=", bill.getBuyerName()).toArray());
            if (title != null) {
                bill.setBuyerTaxpayerId("2".equals(title.getString("buyertype")) ? title.getString("idcode")
                        : title.getString("taxno"));
            }
        }
    }

    /**
     * 按购方税号匹配开票抬头（bdm_inv_issue_title），保留原购方信息后以抬头的名称、开户行及账号、地址电话补全空值
     */
    public static void matchInvTitle(List<BillVo> bills, boolean isOpenTitleMapping, DynamicObject invTitleSetting) {
        if (!isOpenTitleMapping || invTitleSetting == null) {
            return;
        }
        for (BillVo bill : bills) {
            if (StringUtils.isBlank(bill.getBuyerTaxpayerId())) {
                continue;
            }
            DynamicObject title = BusinessDataServiceHelper.loadSingle("bdm_inv_issue_title",
                    "name,taxno,openingbank,addr", new QFilter("taxno", "=", bill.getBuyerTaxpayerId()).toArray());
            if (title == null) {
                continue;
            }
            // The originals are copied even when none of the three fields ends up changed.
            bill.setOriBuyerName(bill.getBuyerName());
            bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
            bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
            if (StringUtils.isBlank(bill.getBuyerName())) {
                bill.setBuyerName(title.getString("name"));
            }
            if (StringUtils.isBlank(bill.getBuyerBankAndAccount())) {
                bill.setBuyerBankAndAccount(title.getString("openingbank"));
            }
            if (StringUtils.isBlank(bill.getBuyerAddressAndTel())) {
                bill.setBuyerAddressAndTel(title.getString("addr"));
            }
        }
    }
}
