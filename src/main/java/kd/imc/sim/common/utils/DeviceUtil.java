/*
 * Looks up a tax device record by device number and owning enterprise tax number.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备查询
 */
public class DeviceUtil {

    /**
     * 按企业税号与设备编号取税控设备，不存在时返回 null
     */
    public static DynamicObject getDeviceByTaxpayerIdAndDeviceNo(String taxpayerId, String deviceNo) {
        if (StringUtils.isBlank(taxpayerId) || StringUtils.isBlank(deviceNo)) {
            return null;
        }
        // Both conditions must hold. The tax number is matched against the number field of the
        // linked epinfo record. Only the listed fields are loaded.
        QFilter filter = new QFilter("equipmentno", "=", deviceNo).and("epinfo.number", "=", taxpayerId);
        return BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "id,equipmentno,equipmenttype,disen,epinfo",
                filter.toArray());
    }
}
