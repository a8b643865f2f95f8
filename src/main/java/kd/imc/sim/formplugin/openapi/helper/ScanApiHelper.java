/*
 * Loads two kinds of records for the scan-to-invoice interface by business number: a QR setting
 * that must exist, and an original bill that may be absent. Both loads request every property of
 * their entity, and they differ only in how a missing record is reported: an exception for the
 * setting, null for the bill.
 */
package kd.imc.sim.formplugin.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫码开票接口的数据读取
 */
public class ScanApiHelper {

    /**
     * 按二维码编号（qrKey）加载扫码开票设置，不存在时抛出异常
     */
    public static DynamicObject getQrKeyDynamicObject(String qrKey) {
        DynamicObject qrKeyDO = null;
        // A blank key skips the query and leaves qrKeyDO null, so it falls into the same not-found
        // exception as an unknown key.
        if (StringUtils.isNotBlank(qrKey)) {
            qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"), new QFilter("number", "=", qrKey).toArray());
        }
        if (qrKeyDO == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "二维码%s不存在或已失效", "ScanApiHelper_0", "imc-sim-webapi", new Object[0]), qrKey));
        }
        return qrKeyDO;
    }

    /**
     * 按单据编号加载开票申请单（含明细），不存在时返回null
     */
    public static DynamicObject getOriginalBillDynamicObject(String billNo) {
        // A blank number returns null before any query, the same result as a number with no bill,
        // so callers must handle null in both cases.
        if (StringUtils.isBlank(billNo)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("billno", "=", billNo).toArray());
    }
}
