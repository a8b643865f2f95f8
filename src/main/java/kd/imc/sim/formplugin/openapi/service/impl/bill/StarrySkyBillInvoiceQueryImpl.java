/*
 * Validates a bill-invoice query and passes it to the inherited billInvoiceQuery with the flag set
 * to false; for one specific business system code, the org number is first mapped through
 * ThirdOrgHelper.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.starrysky.StarrySkyBillInvoiceQueryRequestVo;

/**
 * 程序接口，金蝶星空业务单据查询发票号接口
 *
 */
public class StarrySkyBillInvoiceQueryImpl extends AbstractKingdeeBillInvoiceQueryImpl {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        StarrySkyBillInvoiceQueryRequestVo queryVo = SerializationUtils.fromJsonString(requestVo.getData(), StarrySkyBillInvoiceQueryRequestVo.class);
        // A blank org number or empty bill numbers fail with PARAM_EMPTY; this check runs on the
        // org number as sent, before any mapping.
        if (StringUtils.isBlank(queryVo.getOrgNumber()) || CollectionUtils.isEmpty(queryVo.getBillNos())) {
            return ResponseVo.fail(ApiErrCodeEnum.PARAM_EMPTY);
        }
        // Only this exact code triggers the mapping; for every other caller the org number is used
        // as sent.
        if ("KINGDEECLOUD".equals(requestVo.getBusinessSystemCode())) {
            queryVo.setOrgNumber(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(queryVo.getOrgNumber()));
        }
        return billInvoiceQuery(queryVo, false);
    }
}
