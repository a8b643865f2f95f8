/*
 * Reports whether the enterprise identified by taxpayerId can issue invoices through the
 * electronic tax bureau. It parses the request JSON, rejects a missing tax number, and then takes
 * one of two paths. Enterprises not on the Lqpt channel get a login-check request posted through
 * AllEleServiceHelper. Lqpt-channel enterprises get a fixed login response built locally. Both
 * paths feed one AllEleLoginResponseDTO into the same result JSON, which adds a derived
 * canOperateIssue flag. Every failure, including thrown exceptions, is returned as a
 * ResponseVo.fail result rather than thrown.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * @Description 数电电子税局登录检测
 */
public class AllELoginCheckServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(AllELoginCheckServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request is rejected here, before its data is read.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "AllELoginCheckServiceImpl_0", "imc-sim-webapi", new Object[0]));
        } else {
            try {
                // Malformed JSON in the data throws inside the try, so it ends in the generic
                // catch and yields the generic failure message.
                JSONObject jsonObject = JSON.parseObject(requestVo.getData());
                log.info("数电电子税局登录检测传输的参数为：{}", jsonObject.toJSONString());
                //获取开票企业税号
                String taxpayerId = jsonObject.getString("taxpayerId");
                if (StringUtils.isEmpty(taxpayerId)) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("开票企业税号为空", "AllELoginCheckServiceImpl_1", "imc-sim-webapi", new Object[0]));
                }
                AllEleLoginResponseDTO loginResponse;
                // Only the non-Lqpt branch calls the remote service. The else branch never leaves
                // the process.
                if (!EnterpriseHelper.isLqptChannel(taxpayerId)){
                    //登录检测数据
                    Boolean checkAuth = jsonObject.getBoolean("checkAuth");
                    // An absent checkAuth key defaults to false, so the request DTO always
                    // receives a non-null flag.
                    if (checkAuth == null) {
                        checkAuth = Boolean.FALSE;
                    }
                    AllEleLoginRequestDTO eleIssue = new AllEleLoginRequestDTO();
                    eleIssue.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
                    eleIssue.setLongLinkName("");
                    String account = jsonObject.getString("account");
                    // The account is checked against the taxpayer only when it is non-blank. A
                    // non-blank message from the check aborts with BILL_PUSH_BILL_ERROR instead of
                    // ERROR. A blank account still goes into the request unchanged.
                    if(StringUtils.isNotBlank(account)){
                        String msg = AllEleAuthHelper.checkIssueAccount(taxpayerId,account);
                        if(StringUtils.isNotBlank(msg)){
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                        }
                    }
                    eleIssue.setAccount(account);
                    eleIssue.setCheckAuth(checkAuth);
                    //调用
                    AllEleResponseDTO<AllEleLoginResponseDTO> result =
                            AllEleServiceHelper.doPost(taxpayerId,
                                    eleIssue, AllEleLoginResponseDTO.class);
                    // The whole remote response is logged before its success flag is inspected.
                    log.info("数电电子税局登录检测返回为：{}", JSON.toJSONString(result));
                    // On failure the remote description is returned when present. Otherwise the
                    // localized generic message is used.
                    if (!result.getSuccess()) {
                        String description = result.getDescription();
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isBlank(description) ? ResManager.loadKDString("数电电子税局登录检测失败", "AllELoginCheckServiceImpl_2", "imc-sim-webapi", new Object[0]) : description);
                    }
                    loginResponse = result.getData();
                }else {
                    //乐企渠道直接返回固定的登录状态
                    loginResponse = new AllEleLoginResponseDTO();
                    // The fixed values make the flag derived below come out true: needAuth is
                    // false and etaxAccountType 1 differs from -1.
                    loginResponse.setLoginType(1);
                    //不需要二次认证
                    loginResponse.setNeedAuth(Boolean.FALSE);
                    loginResponse.setLoginWebUrl("");
                    loginResponse.setEtaxAccountType(1);
                    loginResponse.setCompanyName("");
                    loginResponse.setTaxNo(taxpayerId);
                }
                //返回结果
                JSONObject json = new JSONObject();
                // canOperateIssue requires needAuth to be false, plus either an AUTO_LOGIN login
                // type or an account type other than -1. Example: needAuth false, a non-AUTO_LOGIN
                // type and account type -1 give false. Any response with needAuth true gives false
                // whatever the other fields are.
                json.put("canOperateIssue", !loginResponse.getNeedAuth() && (AllEleLonType.AUTO_LOGIN.equals(loginResponse.getLoginType())
                        || loginResponse.getEtaxAccountType() != -1));
                json.put("loginType", loginResponse.getLoginType());
                json.put("needAuth", loginResponse.getNeedAuth());
                json.put("loginWebUrl", loginResponse.getLoginWebUrl());
                json.put("etaxAccountType", loginResponse.getEtaxAccountType());
                json.put("companyName", loginResponse.getCompanyName());
                json.put("taxNo", loginResponse.getTaxNo());
                return ResponseVo.success(json.toJSONString());
            } catch (MsgException e) {
                // Messages carried by MsgException are embedded in the localized template. Other
                // exceptions are logged with their stack trace, and the caller sees only the
                // generic text.
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数电电子税局登录检测失败：%s", "AllELoginCheckServiceImpl_3", "imc-sim-webapi", new Object[0]), e.getErrorMsg()));
            } catch (Exception e) {
                log.error("数电电子税局登录检测失败", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数电电子税局登录检测失败", "AllELoginCheckServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }
        }
    }
}
