/*
 * Clears the workbench cache entries that the given user holds on original bills of one org. The
 * org is looked up by number, and the comma-separated billNos are matched within that org in
 * sim_original_bill. For each bill, the cached user id under its pk plus "workbench" is compared
 * with userId. Every path returns an empty success.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class BillClearCacheServiceImpl implements OpenApiService {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        JSONObject json = JSONObject.parseObject(requestVo.getData());
        // An unknown orgNumber ends with success and nothing removed.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", new QFilter("number", "=", json.getString("orgNumber")).toArray());
        if (org == null) {
            return ResponseVo.success("");
        }
        // Splitter does not trim, so a space after a comma stays in the bill number and that bill
        // will not match.
        List<String> billNoList = Splitter.on(",").splitToList(json.getString("billNos"));
        QFilter qFilter = new QFilter("orgid", "=", org.getPkValue())
                .and("billno", "in", billNoList);
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill", "", qFilter.toArray());
        if (originalBills.length == 0) {
            return ResponseVo.success("");
        }

        // 只清除当前用户占用的单据工作台缓存
        String currentUserId = json.getString("userId");
        for (DynamicObject bill : originalBills) {
            String cacheUserId = CacheHelper.get(bill.getPkValue() + "workbench");
            // A missing userId removes nothing, and entries held by other users are kept.
            if (currentUserId != null && currentUserId.equals(cacheUserId)) {
                CacheHelper.remove(bill.getPkValue() + "workbench");
            }
        }

        return ResponseVo.success("");
    }
}
