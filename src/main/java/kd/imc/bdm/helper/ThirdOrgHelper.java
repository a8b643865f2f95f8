/*
 * Translates a third-party org number through bdm_third_org, and falls back to the input when no
 * mapping is found.
 */
package kd.imc.bdm.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 第三方系统组织编码与开票组织编码的对照
 */
public class ThirdOrgHelper {

    /**
     * 第三方组织编码对应的开票组织编码，没有对照时原样返回
     */
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        if (StringUtils.isBlank(thirdOrgNumber)) {
            return thirdOrgNumber;
        }
        DynamicObject mapping = QueryServiceHelper.queryOne("bdm_third_org", "org.number",
                new QFilter("thirdorgnumber", "=", thirdOrgNumber).toArray());
        // A missing mapping row and a blank org.number both return the input, so nonblank input
        // never gives a null result.
        return mapping == null || StringUtils.isBlank(mapping.getString("org.number"))
                ? thirdOrgNumber : mapping.getString("org.number");
    }
}
