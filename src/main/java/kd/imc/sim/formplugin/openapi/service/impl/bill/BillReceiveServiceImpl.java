package kd.imc.sim.formplugin.openapi.service.impl.bill;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 业务单据导入
 *
 */
public class BillReceiveServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        return null;
    }
}
