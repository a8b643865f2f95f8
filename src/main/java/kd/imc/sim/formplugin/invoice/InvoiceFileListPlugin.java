/*
 * Refreshes the invoice file list after a successful "recreate" operation, so the regenerated
 * files show without a manual refresh. A failed recreate leaves the list as it is.
 */
package kd.imc.sim.formplugin.invoice;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 发票文件列表界面
 */
public class InvoiceFileListPlugin extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("recreate".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }

}
