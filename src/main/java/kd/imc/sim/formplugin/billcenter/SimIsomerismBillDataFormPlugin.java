/*
 * Guards the push operation and carries out update_match_goods on this bill form. Before push, a
 * bill whose pushstatus is "-2" and whose invoice_status is "-1" is blocked with a message naming
 * its bill number. After update_match_goods, each selected row in sim_isomerism_item_data gets its
 * product name, specification and unit from the goods info found by system code, org code and
 * product code. The bill is then saved and the view refreshed.
 */
package kd.imc.sim.formplugin.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.billcenter.BillCenterInvoiceCommonService;

/**
 * Description: 自定义的异构系统账单数据操作插件
 */
public class SimIsomerismBillDataFormPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(SimIsomerismBillDataFormPlugin.class);
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		// Only the push operation is checked, and other keys pass through untouched.
		if ("push".equals(operate.getOperateKey())) { // 下推操作前校验
			this.dealCheckPushDataMethod(operate);
		}
	}

	private void dealCheckPushDataMethod(FormOperate operate) {
		final DynamicObject dynamicObject = operate.getView().getModel().getDataEntity();
		if (dynamicObject != null) {
			final String billNo = dynamicObject.getString("billno");
            final String pushstatus = dynamicObject.getString("pushstatus");
            final String invoice_status = dynamicObject.getString("invoice_status");
            // Both values must match together, so either one alone does not block the push.
            if ("-2".equals(pushstatus) && "-1".equals(invoice_status)) {
            	final String tipMsg = String.format(ResManager.loadKDString("此账单编号：%1$s，对应的账单可开票总金额为0，不允许下推操作！", "SimIsomerismBillData_7", "imc-sim-webapi"), billNo);
            	throw new KDBizException(tipMsg);
            }
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String opKey = afterDoOperationEventArgs.getOperateKey();
		if ("update_match_goods".equals(opKey)) { // 同步商品匹配信息
			EntryGrid entryGrid = this.getControl("sim_isomerism_item_data");
			int[] selectRows = entryGrid.getSelectRows();
			// With no selected rows, the user gets an error notice and nothing is changed or
			// saved.
			if (selectRows == null || selectRows.length ==0) {
				this.getView().showErrorNotification(ResManager.loadKDString("未勾选商品明细体数据，不能够操作更新开票项！", "SimIsomerismBillData_24", "imc-sim-webapi"));
				return;
			}
			final DynamicObject billCenterObject = this.getModel().getDataEntity();
			final String systemCode = billCenterObject.getString("system_code");
			final String orgCode = billCenterObject.getString("org_code");
			logger.info("update_match_goods, systemCode:{}, orgCode:{}", systemCode, orgCode);
			BillCenterInvoiceCommonService billCenterInvoiceCommonService = new BillCenterInvoiceCommonService();
			final DynamicObjectCollection itemObjectCollection = this.getModel().getEntryEntity("sim_isomerism_item_data");
			int count = 0;
			for (int selectRow : selectRows) {
				// Selected indexes are used directly as positions in the model's entry collection.
				final DynamicObject itemObject = (DynamicObject) itemObjectCollection.get(selectRow);
				final String productCode = itemObject.getString("product_code");
				final DynamicObject bdmGoodsInfoObject = billCenterInvoiceCommonService.getBdmGoodsInfoObject(systemCode, orgCode, productCode);
				// One unmatched product code aborts the loop with an exception. Rows already
				// updated in memory during this pass are not saved, because the save comes after
				// the loop.
				if (bdmGoodsInfoObject == null) {
					final String errorMsg = String.format(ResManager.loadKDString("该商品编码:%s，未匹配到开票项，请前往基础资料进行配置", "SimIsomerismBillData_25", "imc-sim-webapi"), productCode);
					throw new KDBizException(errorMsg);
				}
				itemObject.set("product_name", bdmGoodsInfoObject.getString("name"));
				itemObject.set("specification", bdmGoodsInfoObject.getString("specifications"));
				itemObject.set("product_unit", bdmGoodsInfoObject.getString("unit"));
				count ++;
			}
			// Here count equals the number of selected rows, because each row either increments it
			// or throws.
			if (count > 0) {
				final String tipMsg = String.format(ResManager.loadKDString("%s条明细行的信息更新成功", "SimIsomerismBillData_26", "imc-sim-webapi"), count);
				this.getView().showSuccessNotification(tipMsg);
				// The data entity is saved before the refresh so that the reload shows the updated
				// rows.
				SaveServiceHelper.update(billCenterObject);
				this.getView().invokeOperation("refresh");
			}
		}
	}
}
