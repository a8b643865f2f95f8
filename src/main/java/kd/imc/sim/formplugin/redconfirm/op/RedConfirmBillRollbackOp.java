/*
 * Rolls back red confirmation bills. Each input is used only for its primary key and is reloaded
 * in full. A bill that was uploaded, has a number and is not in a voided status is first revoked
 * through the all-electronic invoice service. Every bill that was found is then deleted in one
 * batch. A failed revocation throws out of the loop before the delete runs, so in that case no
 * bill from the batch is deleted.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单回退：已在税局生效的确认单先向税局撤销，然后删除确认单
 */
public class RedConfirmBillRollbackOp {

    private static final Log LOG = LogFactory.getLog(RedConfirmBillRollbackOp.class);

    public void rollBackRedConfirms(DynamicObject[] redConfirms) {
        List<Object> ids = new ArrayList<>(redConfirms.length);
        for (DynamicObject partial : redConfirms) {
            // The full bill is needed to read the upload status, number, confirm status, identity
            // and tax numbers; keys that no longer exist are skipped and never reach the delete.
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(partial.getPkValue(), "sim_red_confirm_bill");
            if (redConfirm == null) {
                continue;
            }
            // Revocation is needed only when uploadstatus is "1", a number exists and the confirm
            // status is not in the voided set; any other bill is only deleted locally.
            if ("1".equals(redConfirm.getString("uploadstatus")) && StringUtils.isNotBlank(redConfirm.getString("number"))
                    && !RedConfirmStatusEnum.voidedConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                revoke(redConfirm);
            }
            ids.add(redConfirm.getPkValue());
        }
        if (!ids.isEmpty()) {
            // One delete with an id-in filter covers all collected keys; it is skipped for an
            // empty input or when no bill was found.
            DeleteServiceHelper.delete("sim_red_confirm_bill", new QFilter("id", "in", ids).toArray());
        }
        LOG.info("rollBackRedConfirms, 回退红字确认单:" + ids.size());
    }

    private void revoke(DynamicObject redConfirm) {
        String enterIdentity = redConfirm.getString("enteridentity");
        // The tax number follows the entering identity: the buyer's for a buyer-entered bill,
        // otherwise the seller's, including when enteridentity is blank.
        String taxNo = RedConfirmRevokeRequestDTO.EnterIdentityEnum.BUYER_ENTER.equals(enterIdentity)
                ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno");
        RedConfirmRevokeRequestDTO revokeRequest = new RedConfirmRevokeRequestDTO();
        revokeRequest.setNumber(redConfirm.getString("number"));
        // A blank identity is sent as seller-entered, which matches the seller tax number chosen
        // above.
        revokeRequest.setEnteridentity(StringUtils.defaultIfBlank(enterIdentity, RedConfirmRevokeRequestDTO.EnterIdentityEnum.SELLER_ENTER));
        revokeRequest.setTaxNo(taxNo);
        revokeRequest.setAccount(redConfirm.getString("account"));
        revokeRequest.setQrlx(RedConfirmRevokeRequestDTO.qrlxEnum.REVOKE_LX);
        JSONObject request = (JSONObject) JSON.toJSON(revokeRequest);
        // The DTO is turned into JSON so the interface route can be added under request_path next
        // to the DTO fields; the same tax number also selects the account for doPost.
        request.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE.getRequestPath());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // An unsuccessful response throws with the bill number and the response description (empty
        // text when it is null), which aborts the whole rollback before any delete.
        if (!response.getSuccess()) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%1$s撤销失败：%2$s", "RedConfirmBillRollbackOp_0",
                    "imc-sim-webapi", new Object[0]), redConfirm.getString("number"), StringUtils.defaultString(response.getDescription())));
        }
        LOG.info("红字确认单已撤销:" + redConfirm.getString("number"));
    }
}
