/*
 * Validates a motor-vehicle information query (chassis number, tax number, optional invoice type
 * and issuing account), resolves and login-checks the issuing account, then posts the request
 * through AllEleServiceHelper.doPost and returns the response data as JSON. Validation stops at
 * the first failing rule and returns a ResponseVo failure carrying the matching ApiErrCodeEnum
 * code. The request DTO is changed in place: the account, the invoice type and the request path
 * are filled in before it is sent.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 根据车架号查询机动车信息
 */
public class VehicleInfoQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(VehicleInfoQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi"));
        }
        AllEleVehicleRequestDTO requestDto = JSON.parseObject(requestVo.getData(), AllEleVehicleRequestDTO.class);
        if (null == requestDto) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi"));
        }
        // The chassis number must be non-empty and at most 30 characters as counted by
        // String.length.
        if (StringUtils.isEmpty(requestDto.getChassisNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getMsg());
        }
        if (requestDto.getChassisNo().length() > 30) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getMsg());
        }
        if (StringUtils.isEmpty(requestDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getMsg());
        }
        // A supplied invoice type must be one that InvoiceUtils accepts as an all-electronic
        // vehicle type; when it is absent it defaults to the normal all-electronic vehicle type,
        // so the mapping below always has a value to test.
        if (StringUtils.isNotBlank(requestDto.getInvoiceType())) {
            if (!InvoiceUtils.isAllEVehicleInv(requestDto.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg());
            }
        } else {
            requestDto.setInvoiceType(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
        }
        // An explicit account is verified against the tax number; otherwise the taxpayer's default
        // account is looked up, and the request fails if there is none.
        String account = requestDto.getAccount();
        if (StringUtils.isNotBlank(account)) {
            String taxNo = requestDto.getTaxNo();
            // 开票账号不为空,则校验该开票账号
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            // 开票账号为空,获取该纳税人下的默认账号
            account = AllEleAuthHelper.getEleAccount(requestDto.getTaxNo(), true);
            if (StringUtils.isEmpty(account)) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
            }
        }
        // A non-null result means the login check failed, and that result is returned directly;
        // null lets the query proceed.
        ApiResult result = ApiAllEHelper.alleLoginCheck(requestDto.getTaxNo(), account);
        if (result != null) {
            // 判断账号有效性,无效则提示
            return result;
        }
        // Set after the login check so the outgoing request carries the resolved account,
        // including a default account looked up above.
        requestDto.setAccount(account);

        // The internal type code is replaced by the code sent to the service: "12" for the normal
        // all-electronic vehicle type and "83" for any other type that passed validation.
        String invoiceType =  InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(requestDto.getInvoiceType()) ?"12":"83";
        requestDto.setInvoiceType(invoiceType);
        requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());

        AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(requestDto.getTaxNo(), requestDto, AllEleVehicleResponseDTO.class);
        // Only the SUCCESS error code counts as success; any other code fails with the
        // query-failure message followed by the service's description.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            return ResponseVo.success(SerializationUtils.toJsonString(response.getData()));
        }
        return ResponseVo.fail(ApiErrCodeEnum.ALLE_QUERY_FAIL.getCode(), ApiErrCodeEnum.ALLE_QUERY_FAIL.getMsg() + response.getDescription());
    }
}
