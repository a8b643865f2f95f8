/*
 * Validates a bill-invoice query for one org and a list of bill numbers, then passes it to the
 * inherited billInvoiceQuery with the flag set to true.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.starrysky.StarrySkyBillInvoiceQueryRequestVo;

/**
 * 程序接口，EAS云查询发票号接口
 *
 */
public class EasBillInvoiceQueryImpl extends AbstractKingdeeBillInvoiceQueryImpl {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        StarrySkyBillInvoiceQueryRequestVo queryVo = SerializationUtils.fromJsonString(requestVo.getData(), StarrySkyBillInvoiceQueryRequestVo.class);
        // A blank org number or a null or empty bill number list fails with PARAM_EMPTY before any
        // query runs.
        if (StringUtils.isBlank(queryVo.getOrgNumber()) || CollectionUtils.isEmpty(queryVo.getBillNos())) {
            return ResponseVo.fail(ApiErrCodeEnum.PARAM_EMPTY);
        }
        return billInvoiceQuery(queryVo, true);
    }
}
