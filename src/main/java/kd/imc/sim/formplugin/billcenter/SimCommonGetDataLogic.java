/*
 * Turns incoming bills into original bills and returns those still awaiting confirmation.
 * dealSpecialSystemCodeMethod folds several system codes into two group names.
 * dealPushGenerateBillMethod first rejects empty input or any error item. It then stamps each bill
 * with source "2" and the user id, and queries sim_original_bill by bill number and system source.
 * Only bills not yet stored are pushed through BillPushServiceImpl. It then re-queries and
 * returns, as a JSON array, the bills whose confirmstate is "0". Business exceptions become
 * failure results carrying their message, and any other exception is logged and returned as a
 * generic failure.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.BillCenterSystemEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * Description: 获取相关单据数据的公共处理逻辑方法类
 */
public class SimCommonGetDataLogic {
	
	private static Log logger = LogFactory.getLog(SimCommonGetDataLogic.class);
	
	/**
	 * 处理特殊的系统得推送编码转换成特殊的方法
	 */
	public String dealSpecialSystemCodeMethod(String systemCode) {
		// Matching ignores case. A code outside both groups is returned unchanged.
		if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_JIE_SHUN_GZPK.getCode(),
				BillCenterSystemEnum.SYSTEM_JIE_SHUN_ZHPK.getCode())) {
			systemCode = "JieShun";
		} else if (StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_GALA_GZPW.getCode(),
				BillCenterSystemEnum.SYSTEM_GALA_ZHPW.getCode(), BillCenterSystemEnum.SYSTEM_NEW_TAX.getCode(),
				BillCenterSystemEnum.SYSTEM_NEW_GZPWN.getCode(), BillCenterSystemEnum.SYSTEM_NEW_ZHPWN.getCode())) {
			systemCode = "PW";
		}
		return systemCode;
	}
	
	public ApiResult dealPushGenerateBillMethod(List<BillVo> list, String userId, String systemCode) {
		try {
			if (list == null || list.isEmpty()) {
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据不存在", "SimCommonPushBillLogic_0", "imc-sim-webapi"));
			}
			BillPushServiceImpl impl ;
			RequestVo request ;
			for(BillVo billVo:list) {
				// The first item that is a BillErrorVo with a non-empty message ends the whole
				// call with that message, before any bill is stamped or stored.
				if (billVo instanceof BillErrorVo) {
					final BillErrorVo billErrorVo = (BillErrorVo) billVo;
					if (billErrorVo != null && StringUtils.isNotEmpty(billErrorVo.getErrorMsg())) {
						return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), billErrorVo.getErrorMsg());
					}
				}
			}
			List<String> queryNos = new ArrayList<>(8);
			for(BillVo vo : list) {
				// These stamps change the caller's objects, so the bills pushed below carry them
				// too.
				vo.setBillSource("2");
				vo.setWxId(userId);
				queryNos.add(vo.getBillNo());
			}
			QFilter filter1  = new QFilter("billno","in",queryNos);
			QFilter filter2  = new QFilter("systemsource","=",systemCode);
			DynamicObjectCollection collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{filter1, filter2});
			// Maps bill number to confirm state. A number missing from the result, or stored with
			// a null state, yields null and is treated as new.
			Map<String,String> statusMap = new HashMap<>(collect.size());
			for(DynamicObject billObj:collect) {
				statusMap.put(billObj.getString("billno"), billObj.getString("confirmstate"));
			}
			// 原始账单表没有数据，需要调用接口进行收票
			List<BillVo> newList = new ArrayList<>(8);
			List<String> newNoList = new ArrayList<>(8);
			for(String billNo:queryNos) {
				String status = statusMap.get(billNo);
				if(status==null) {
					newNoList.add(billNo);
				}
			}
			// For example, with bills A and B where only A is stored, only B is sent to the push
			// service and A is not resent.
			for(BillVo vo : list) {
				if(statusMap.get(vo.getBillNo())==null) {
					newList.add(vo);
				}
			}
			if(!newList.isEmpty()) {
				impl = new BillPushServiceImpl();
				request = new RequestVo();
				request.setBusinessSystemCode(systemCode);
				request.setData(JSONArray.toJSONString(newList));
				ApiResult result = impl.processer(request);
				// Any result whose error code is not "0" is returned as is, so nothing is listed
				// after a failed push.
				if(!"0".equals(result.getErrorCode())) {
					return result;
				}
			}
			List<Long> billIdList = new ArrayList<>(collect.size());
			// The query runs again with the same filters so that bills created by the push are
			// included.
			collect = QueryServiceHelper.query("sim_original_bill", "id,confirmstate,billno", new QFilter[]{filter1,filter2});
			for(DynamicObject billObj:collect) {
				billIdList.add(billObj.getLong("id"));
			}
			if(!billIdList.isEmpty()) {
				DynamicObject[] allList = BusinessDataServiceHelper.load(billIdList.toArray(),EntityMetadataCache.getDataEntityType("sim_original_bill"));
				JSONArray array = new JSONArray();
				for(DynamicObject originalBill : allList) {
					if("0".equals(originalBill.getString("confirmstate"))) { //0待确认才可以再次下推到开票中心确认。
						BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class,originalBill);
						billVo.setSystemSource(systemCode);
						// The creator is cleared and the bill date is formatted as text before the
						// bill goes into the response.
						billVo.setCreator("");
						String invoiceType = originalBill.getString("invoicetype");
						billVo.setInvoiceTypes(invoiceType,originalBill.getString("salertaxno"),originalBill.getString("jqbh"));
						billVo.setBillDate(DateUtils.format(originalBill.getDate("billdate"),"yyyy-MM-dd HH:mm:ss"));
						array.add(billVo);
					}
				}
				return ResponseVo.success(array.toJSONString());
			}
			// Reached when neither the existing records nor the push produced any
			// sim_original_bill row for these numbers.
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "SimCommonPushBillLogic_1", "imc-sim-webapi"));
        }catch(KDBizException e){
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }catch(Exception e){
        	logger.error("QRGetBill Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), ScanApiErrCodeEnum.ERROR.getMsg());
        }
	}
	
}
