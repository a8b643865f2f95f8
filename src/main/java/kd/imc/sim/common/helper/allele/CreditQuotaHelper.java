/*
 * Queries the credit quota of a tax number through AllEleServiceHelper and returns the full
 * response when it succeeds with data.
 */
package kd.imc.sim.common.helper.allele;

import kd.imc.bdm.common.dto.allele.AllEleBaseRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleCreditQuotaResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 数电授信额度查询
 */
public class CreditQuotaHelper {

    private static final String CREDIT_QUOTA_PATH = "credit/quota";

    /**
     * 查询税号的授信额度，渠道失败时抛出带渠道描述的异常
     */
    public static AllEleResponseDTO<AllEleCreditQuotaResponseDTO> queryCreditQuota(String taxNo) {
        AllEleBaseRequestDTO request = new AllEleBaseRequestDTO();
        request.setRequest_path(CREDIT_QUOTA_PATH);
        AllEleResponseDTO<AllEleCreditQuotaResponseDTO> response = AllEleServiceHelper.doPost(taxNo, request, AllEleCreditQuotaResponseDTO.class);
        // A successful reply without data is treated as a failure too. The MsgException carries
        // the channel's errcode and description unchanged.
        if (!response.getSuccess() || response.getData() == null) {
            throw new MsgException(response.getErrcode(), response.getDescription());
        }
        return response;
    }
}
