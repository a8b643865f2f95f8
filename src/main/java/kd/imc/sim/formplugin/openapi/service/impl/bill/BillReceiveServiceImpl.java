/*
 * Accepts bills pushed by a business system as a JSON array of BillVo, stores them through
 * ExternalSystemDataHandler.saveBillCenterData under the caller's business system code, and
 * reports how many were imported.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 业务单据导入
 *
 */
public class BillReceiveServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // 业务系统推送的单据存入账单中心数据，与从前置系统拉取的单据一样
        List<BillVo> bills = JSON.parseArray(requestVo.getData(), BillVo.class);
        // A null parse result or an empty array is rejected with the no-data error before anything
        // is saved.
        if (bills == null || bills.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ApiErrCodeEnum.BILL_PUSH_NO_DATA.getMsg());
        }
        ExternalSystemDataHandler.saveBillCenterData(requestVo.getBusinessSystemCode(), bills);
        // The count in the success message is the number of parsed bills, for example 3 for a
        // three-element array.
        return ResponseVo.success(String.format(ResManager.loadKDString("单据导入成功，数量：%s", "BillReceiveServiceImpl_0", "imc-sim-webapi", new Object[0]), bills.size()));
    }
}
