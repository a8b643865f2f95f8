/*
 * Drops the cached callback configuration "sim_invoice_call_back" whenever the list may have
 * changed it: on the delete item, when any child form closes, and when a confirm message box
 * returns.
 */
package kd.imc.sim.formplugin.invoice;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.imc.bdm.common.util.CacheHelper;

/**
 * 回调配置列表界面插件
 *
 */

public class InvoiceCallBackListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "delete":
                CacheHelper.remove("sim_invoice_call_back");
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }




    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //关闭回调监听
        CacheHelper.remove("sim_invoice_call_back");
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        //确定回调监听
        CacheHelper.remove("sim_invoice_call_back");

    }

}
