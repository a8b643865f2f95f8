/*
 * Tells whether the enterprise registered under a tax number issues invoices through the channel
 * coded "1".
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 企业（纳税主体）信息
 */
public class EnterpriseHelper {

    /** 开票通道：乐企 */
    public static final String ISSUE_CHANNEL_LQPT = "1";

    /**
     * 税号对应企业的开票通道是否为乐企
     */
    public static boolean isLqptChannel(String taxNo) {
        // A blank tax number returns false without a query.
        if (StringUtils.isBlank(taxNo)) {
            return false;
        }
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "issuechannel",
                new QFilter("number", "=", taxNo).toArray());
        // A missing enterprise, or any other channel value, returns false.
        return enterprise != null && ISSUE_CHANNEL_LQPT.equals(enterprise.getString("issuechannel"));
    }
}
