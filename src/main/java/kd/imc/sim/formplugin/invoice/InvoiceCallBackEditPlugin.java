/*
 * Clears the cached callback configuration "sim_invoice_call_back" when the toolbar save item is
 * clicked, so the next read loads the saved values again. Other toolbar items do nothing.
 */
package kd.imc.sim.formplugin.invoice;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 回调配置编辑插件
 * 保存时清除回调配置缓存
 *
 */

public class InvoiceCallBackEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // The click listener is added on "toolbarap"; without it itemClick is never called.
        this.addItemClickListeners("toolbarap");
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "save":
                CacheHelper.remove("sim_invoice_call_back");
                break;
            default:
                break;
        }
    }
}
