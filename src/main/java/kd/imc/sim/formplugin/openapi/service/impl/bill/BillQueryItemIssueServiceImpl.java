/*
 * Returns the issued amount and issued tax of each item line on one original bill, found by
 * organization number and bill number, as a JSON string. The query flattens the bill's item
 * entries, so each returned row is one item line with its billsourceid, issuedamount and
 * issuedtax.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * 查询明细的已开票金额及已开票税额
 */
public class BillQueryItemIssueServiceImpl implements OpenApiService {

    @Override
    public ApiResult processer(RequestVo obj) {
        JSONObject queryCondition = JSONObject.parseObject(obj.getData());
        String orgNumber = queryCondition.getString("orgNumber");
        QFilter filter_org = new QFilter("number", "=", orgNumber);
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org","id", filter_org.toArray());
        // An unknown organization number is not reported as an error: the call succeeds with an
        // empty string.
        if (org == null) {
            return ResponseVo.success("");
        }

        QFilter qFilter = new QFilter("orgid", "=", org.get("id"))
                .and("billno", "=", queryCondition.getString("billNo"));
        DynamicObjectCollection originalBills = QueryServiceHelper.query("sim_original_bill","sim_original_bill_item.billsourceid as billsourceid, sim_original_bill_item.issuedamount as issuedamount, sim_original_bill_item.issuedtax as issuedtax",qFilter.toArray());
        // When no item rows match, the result is also a success with an empty string, so callers
        // cannot tell this case apart from an unknown organization.
        if (originalBills.size() == 0) {
            return ResponseVo.success("");
        }
        return ResponseVo.success(SerializationUtils.toJsonString(originalBills));
    }
}
