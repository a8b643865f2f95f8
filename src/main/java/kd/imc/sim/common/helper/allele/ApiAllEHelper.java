/*
 * Decides whether a fully digital invoice API call may proceed. checkIssueInvoicePermission tests
 * whether an enterprise holds an authorized invoicing service. alleLoginCheck tests whether the
 * tax number's tax bureau account can issue now, returning null to let the call go on and a
 * ResponseVo failure otherwise. It runs the blank tax number, channel, account and login-status
 * checks in that order and stops at the first failure.
 */
package kd.imc.sim.common.helper.allele;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 数电开放接口公共校验：开票服务授权、电子税局登录状态
 */
public class ApiAllEHelper {

    private static final Log LOGGER = LogFactory.getLog(ApiAllEHelper.class);

    /**
     * 企业是否已开通并授权开票服务
     */
    public static boolean checkIssueInvoicePermission(DynamicObject epInfo) {
        // A null enterprise counts as having no permission. Otherwise a bdm_invoice_permission row
        // must exist for this enterprise's primary key with authstate "1" and the issue-invoice
        // service group.
        if (epInfo == null) {
            return false;
        }
        QFilter filter = new QFilter("epinfo", "=", epInfo.getPkValue()).and("authstate", "=", "1")
                .and("servergroup", "=", PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());
        return QueryServiceHelper.exists("bdm_invoice_permission", filter.toArray());
    }

    /**
     * 电子税局登录检测：账号可开票时返回 null，否则返回失败结果。乐企渠道无需登录。
     * 账号为空时取该税号的默认开票账号。
     */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        if (StringUtils.isBlank(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("开票企业税号为空", "ApiAllEHelper_0", "imc-sim-common", new Object[0]));
        }
        if (EnterpriseHelper.isLqptChannel(taxNo)) {
            return null;
        }
        String loginAccount = account;
        // A blank account falls back to the tax number's default account. A given account is
        // instead checked by checkIssueAccount, and any non-blank message it returns becomes the
        // failure text.
        if (StringUtils.isBlank(loginAccount)) {
            loginAccount = AllEleAuthHelper.getEleAccount(taxNo, true);
            if (StringUtils.isBlank(loginAccount)) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(),
                        ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
            }
        } else {
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, loginAccount);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        }
        AllEleLoginRequestDTO request = new AllEleLoginRequestDTO();
        request.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        request.setLongLinkName("");
        request.setAccount(loginAccount);
        // checkAuth is sent as false; the needAuth flag in the reply is checked after the call.
        request.setCheckAuth(Boolean.FALSE);
        AllEleResponseDTO<AllEleLoginResponseDTO> result = AllEleServiceHelper.doPost(taxNo, request,
                AllEleLoginResponseDTO.class);
        // A null result or an unsuccessful call fails with the channel's description, or with a
        // default message when that is blank. The reason is logged together with the tax number
        // and account.
        if (result == null || !result.getSuccess()) {
            String description = result == null ? null : result.getDescription();
            LOGGER.info(String.format("电子税局登录检测失败，税号:%s，账号:%s，原因:%s", taxNo, loginAccount, description));
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isBlank(description)
                    ? ResManager.loadKDString("数电电子税局登录检测失败", "ApiAllEHelper_1", "imc-sim-common", new Object[0])
                    : description);
        }
        AllEleLoginResponseDTO login = result.getData();
        // A successful login still fails when needAuth is TRUE; null data or a null flag passes.
        if (login != null && Boolean.TRUE.equals(login.getNeedAuth())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "开票账号%s需要在电子税局完成身份认证后才能开票", "ApiAllEHelper_2", "imc-sim-common", new Object[0]),
                    loginAccount));
        }
        return null;
    }
}
