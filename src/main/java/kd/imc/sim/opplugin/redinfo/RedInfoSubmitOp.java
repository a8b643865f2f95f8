/*
 * Runs inside the submit operation's transaction. Each selected red-info record is uploaded in
 * turn, and then all of them are saved in one call, so the values each upload wrote onto its
 * record are persisted.
 */
package kd.imc.sim.opplugin.redinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.helper.RedInfoHelper;

/**
 * 红字信息表提交（sim_red_info 的 btn_submit）：逐张上传到开票设备，保存设备返回的信息表编号、状态和状态描述
 */
public class RedInfoSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject redInfo : e.getDataEntities()) {
            RedInfoHelper.uploadRedInfo(redInfo);
        }
        // The save comes after the loop, so an upload that throws part way stops the operation
        // before anything is saved.
        ImcSaveServiceHelper.save(e.getDataEntities());
    }
}
