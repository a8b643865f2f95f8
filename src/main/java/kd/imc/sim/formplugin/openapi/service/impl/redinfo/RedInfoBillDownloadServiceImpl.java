/*
 * Serves an open-API request that downloads red information bills. The JSON payload is parsed, and
 * then the taxpayer ids, device, invoice type, download scope and apply-date range are checked in
 * turn. A download request is then built and sent through RedInfoHelper. The returned bills are
 * converted to entity objects and persisted, and then mapped by transferRedInfoBill into the API
 * response together with the reported total. Validation failures, and errors raised inside the
 * download block, come back as ResponseVo failures rather than exceptions.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redinfo;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.openapi.InvoiceDetailVo;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.model.redinfo.Resp93007Fyxm;
import kd.imc.sim.common.model.redinfo.Resp93007Hzxxb;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.vo.openapi.RedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillDownloadVo;
import kd.imc.sim.common.vo.openapi.ResponseRedInfoBillVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @description:下载红字信息表
 */
public class RedInfoBillDownloadServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(RedInfoBillDownloadServiceImpl.class);

    /**
     * Checks run in a fixed order and the first failing one returns at once, so later checks are
     * never reached. For example, a disabled device is reported even when the invoice type is also
     * missing.
     */
    @Override
    public ApiResult processer(RequestVo vo) {
        RedInfoBillDownloadVo redInfoBillDownloadVo;
        try {
            // A malformed payload throws and is reported as invalid data. A payload that parses to
            // null is caught by the null check that follows, with the same message.
            redInfoBillDownloadVo = JSON.parseObject(vo.getData(), RedInfoBillDownloadVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法", "RedInfoBillDownloadServiceImpl_0", "imc-sim-webapi"));
        }
        if (null == redInfoBillDownloadVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入红字信息表下载业务数据不合法", "RedInfoBillDownloadServiceImpl_0", "imc-sim-webapi"));
        }
        // The applicant id is mandatory. The empty test short-circuits, so isNsrsbh only sees a
        // non-empty value.
        if (StringUtils.isEmpty(redInfoBillDownloadVo.getApplyTaxpayerId()) || !RegexUtil.isNsrsbh(redInfoBillDownloadVo.getApplyTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("申请方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_1", "imc-sim-webapi"), redInfoBillDownloadVo.getApplyTaxpayerId()));
        }
        // The device number is required because it feeds the disabled check, the device lookup and
        // both device fields of the download request.
        if (StringUtils.isEmpty(redInfoBillDownloadVo.getDeviceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), ResManager.loadKDString("设备编号未传入值", "RedInfoBillDownloadServiceImpl_2", "imc-sim-webapi"));
        }
        // The disabled check is keyed by applicant taxpayer id and device number. It runs before the
        // seller id format is checked.
        if (EquipmentHelper.isDisableJQBH(redInfoBillDownloadVo.getApplyTaxpayerId(), redInfoBillDownloadVo.getDeviceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_DEVICE.getCode(), String.format(ResManager.loadKDString("设备编号%s被禁用", "RedInfoBillDownloadServiceImpl_3", "imc-sim-webapi"), redInfoBillDownloadVo.getDeviceNo()));
        }
        if(StringUtils.isEmpty(redInfoBillDownloadVo.getInvoiceType())){
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_INVOICETYPE.getCode(), ResManager.loadKDString("发票种类未传入值", "RedInfoBillDownloadServiceImpl_4", "imc-sim-webapi"));
        }
        // Only the paper and electronic special invoice type codes pass. The message uses
        // positional placeholders: the rejected code first, then the paper code, then the
        // electronic code.
        if(!redInfoBillDownloadVo.getInvoiceType().equals(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()) && !redInfoBillDownloadVo.getInvoiceType().equals(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_NO_SUPPORT_INVOICETYPE.getCode(), String.format(ResManager.loadKDString("不支持的发票种类[%1$s],只支持纸质专票[%2$s],电子专票[%3$s]", "RedInfoBillDownloadServiceImpl_5", "imc-sim-webapi"), redInfoBillDownloadVo.getInvoiceType(),InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode()));
        }
        // Buyer and seller ids are optional and are format-checked only when present.
        if (StringUtils.isNotEmpty(redInfoBillDownloadVo.getBuyerTaxpayerId()) && !RegexUtil.isNsrsbh(redInfoBillDownloadVo.getBuyerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("购买方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_6", "imc-sim-webapi"), redInfoBillDownloadVo.getBuyerTaxpayerId()));
        }
        if (StringUtils.isNotEmpty(redInfoBillDownloadVo.getSellerTaxpayerId()) && !RegexUtil.isNsrsbh(redInfoBillDownloadVo.getSellerTaxpayerId())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("销售方纳税人识别号[%s]传入不合法", "RedInfoBillDownloadServiceImpl_7", "imc-sim-webapi"), redInfoBillDownloadVo.getSellerTaxpayerId()));
        }
        // An out-of-range scope is not rejected but reset to 0. For example, 5 becomes 0, and that
        // value is later sent as the string "0".
        if (0 != redInfoBillDownloadVo.getDownloadScope() && 1 != redInfoBillDownloadVo.getDownloadScope() && 2 != redInfoBillDownloadVo.getDownloadScope()) {
            redInfoBillDownloadVo.setDownloadScope(0);
        }

        // The dates are parsed only to check their format and order. The request carries the
        // original strings, not these Date objects. A new formatter is built for each parse, so no
        // SimpleDateFormat instance, which is not thread-safe, is shared. The default lenient
        // parsing rolls an out-of-range month or day over instead of failing.
        Date applyDateS = null;
        Date applyDateE = null;
        if (StringUtils.isNotEmpty(redInfoBillDownloadVo.getApplyDateS())
                ) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                applyDateS = sdf.parse(redInfoBillDownloadVo.getApplyDateS());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请日期格式不正确(yyyy-MM-dd)", "RedInfoBillDownloadServiceImpl_8", "imc-sim-webapi"));
            }

        }
        if (StringUtils.isNotEmpty(redInfoBillDownloadVo.getApplyDateE())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                applyDateE = sdf.parse(redInfoBillDownloadVo.getApplyDateE());
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请日期格式不正确(yyyy-MM-dd)", "RedInfoBillDownloadServiceImpl_8", "imc-sim-webapi"));
            }
        }
        // The order check runs only when both bounds are given. Equal start and end dates pass
        // because after() is strict.
        if(null != applyDateS && null != applyDateE){
            if(applyDateS.after(applyDateE)){
                return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERROR_DATEFORMAT.getCode(), ResManager.loadKDString("申请起始日期大于终止日期", "RedInfoBillDownloadServiceImpl_9", "imc-sim-webapi"));
            }
        }

        // The device record is used only to confirm that the applicant owns this device number;
        // none of its fields are read here.
        DynamicObject councilDy = DeviceUtil.getDeviceByTaxpayerIdAndDeviceNo(redInfoBillDownloadVo.getApplyTaxpayerId(),redInfoBillDownloadVo.getDeviceNo());
        if(null == councilDy){
            return ResponseVo.fail(ApiErrCodeEnum.REDINFOBILLDOWNLOAD_ERR_TAXPAYERID.getCode(), String.format(ResManager.loadKDString("纳税人%1$s设备%2$s不存在", "RedInfoBillDownloadServiceImpl_10", "imc-sim-webapi"), redInfoBillDownloadVo.getApplyTaxpayerId(), redInfoBillDownloadVo.getDeviceNo()));
        }
        // A KDException with a message returns that message. One with an empty message, or any
        // other exception, falls through to the generic timeout failure at the end.
        try {
            RedInfoDownloadRequestDTO redInfoDownloadRequestDTO = new RedInfoDownloadRequestDTO();
            // The device number fills both the jh and sbbh fields, the applicant id fills
            // kjf_nsrsbh and the seller id fills xhf_nsrsbh.
            redInfoDownloadRequestDTO.setKjf_jh(redInfoBillDownloadVo.getDeviceNo());
            redInfoDownloadRequestDTO.setKjf_nsrsbh(redInfoBillDownloadVo.getApplyTaxpayerId());
            redInfoDownloadRequestDTO.setKjf_sbbh(redInfoBillDownloadVo.getDeviceNo());
            redInfoDownloadRequestDTO.setQstkrq(redInfoBillDownloadVo.getApplyDateS());
            redInfoDownloadRequestDTO.setJstkrq(redInfoBillDownloadVo.getApplyDateE());
            redInfoDownloadRequestDTO.setXhf_nsrsbh(redInfoBillDownloadVo.getSellerTaxpayerId());
            redInfoDownloadRequestDTO.setGhf_nsrsbh(redInfoBillDownloadVo.getBuyerTaxpayerId());
            redInfoDownloadRequestDTO.setXxbbh(redInfoBillDownloadVo.getRedInfoBillNo());
            redInfoDownloadRequestDTO.setXzfw(String.valueOf(redInfoBillDownloadVo.getDownloadScope()));
            redInfoDownloadRequestDTO.setYqzt("N");
            redInfoDownloadRequestDTO.setFpzl(redInfoBillDownloadVo.getInvoiceType());
            // The guard keeps the request from being serialized to JSON when info logging is off.
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("下载红字信息表传入参数%s", JSON.toJSONString(redInfoDownloadRequestDTO)));
            }
            // The organisation id from the request context is passed both to the download and to
            // the conversion, so the saved records belong to the caller's organisation.
            Resp93007 resp93007 = RedInfoHelper.downloadRedInfo(redInfoDownloadRequestDTO, RequestContext.get().getOrgId());
            // The converter returns batches tagged with an operation name. Batches tagged "save"
            // go through the sim_red_info save operation, and all other batches are written
            // directly by ImcSaveServiceHelper. Saving happens before the response is built, so a
            // save error turns a successful download into a failure response.
            List<Pair<String, List<DynamicObject>>> dyList = RedInfoHelper.convertResp93007ToDynamicObject(resp93007.getHzxxb(), RequestContext.get().getOrgId(), redInfoBillDownloadVo.getDeviceNo());
            for (Pair<String, List<DynamicObject>> pair : dyList) {
                if ("save".equals(pair.getLeft())) {
                    OperationServiceHelper.executeOperate("save", "sim_red_info", pair.getRight().toArray(new DynamicObject[0]), OperateOption.create());
                } else {
                    ImcSaveServiceHelper.save(pair.getRight());
                }
            }
            // The response is mapped from the same bill list that was persisted. The total comes
            // from the download result's zjls, not from the list size.
            ResponseRedInfoBillDownloadVo responseRedInfoBillDownloadVo = transferRedInfoBill(resp93007.getHzxxb());
            responseRedInfoBillDownloadVo.setTotals(resp93007.getZjls());

            return ResponseVo.success(JSON.toJSONString(responseRedInfoBillDownloadVo));
        } catch (KDException e) {
            LOG.error("下载红字信息表失败", e);
            String message = e.getMessage();
            if (!StringUtils.isEmpty(message)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), message);
            }
        } catch (Exception e) {
            LOG.error("下载红字信息表失败", e);
        }
        // The fallback failure is reached when an exception was caught and no message was returned
        // earlier.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("下载红字信息表超时，请稍后重试!", "RedInfoBillDownloadServiceImpl_11", "imc-sim-webapi"));
    }

    /**
     * Maps each downloaded bill to a response bill and its detail lines, and sets the
     * multi-tax-rate flag. A null or empty list yields a response whose bill list is null, not an
     * empty list.
     */
    private ResponseRedInfoBillDownloadVo transferRedInfoBill(List<Resp93007Hzxxb> hzxxbList) {
        ResponseRedInfoBillDownloadVo vo = new ResponseRedInfoBillDownloadVo();
        if (null == hzxxbList || hzxxbList.isEmpty()) {
            vo.setRedInfoBills(null);
            return vo;
        }
        List<ResponseRedInfoBillVo> redInfoBills = new ArrayList<>(hzxxbList.size());
        //转化为返回参数
        for (Resp93007Hzxxb redInfoBill :
                hzxxbList) {
            //这里组装红字信息表主信息
            ResponseRedInfoBillVo billVo = new ResponseRedInfoBillVo(redInfoBill.getSqdh(), redInfoBill.getXxbbh(), redInfoBill.getXxbzt(), redInfoBill.getZtms(), redInfoBill.getFpdm(), redInfoBill.getFphm(), 0, "",
                    redInfoBill.getXfmc(), redInfoBill.getXfsh(), redInfoBill.getGfmc(), redInfoBill.getGfsh(), redInfoBill.getInvoicetype(), redInfoBill.getHjje(), redInfoBill.getHjse(), redInfoBill.getZhsj(), 0);
            // The apply date is formatted as yyyy-MM-dd only when the source bill has one;
            // otherwise it keeps the constructor's value.
            if(null != redInfoBill.getDate()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                billVo.setApplyDate(sdf.format(redInfoBill.getDate()));
            }
            if(null != redInfoBill.getFyxm() && !redInfoBill.getFyxm().isEmpty()){
                List<InvoiceDetailVo> redInfoBillDetailList = new ArrayList<>(redInfoBill.getFyxm().size());
                String preTaxRate = "";
                for (Resp93007Fyxm detail : redInfoBill.getFyxm()) {
                    // The detail is built with privilege flag 0. The flag is replaced only when
                    // yhzcbs is present and parses as an integer.
                    InvoiceDetailVo detailVo = new InvoiceDetailVo(detail.getSpmc(),
                            detail.getGgxh(), detail.getDw(), String.valueOf(detail.getSpsl()),String.valueOf(detail.getSpdj()), detail.getJe(), detail.getSl(), detail.getSe(), detail.getSpbm(),0, detail.getZzstsgl(), detail.getLslbs());
                    if(StringUtils.isNotEmpty(detail.getYhzcbs())){
                        try {
                            // A non-numeric yhzcbs is logged and skipped, so the detail keeps flag
                            // 0 and the remaining lines are still mapped.
                            detailVo.setPrivilegeFlag(Integer.parseInt(detail.getYhzcbs()));
                        } catch (Exception e) {
                            LOG.error("红字信息表下载异常：" + e.getMessage());
                        }
                    }
                    // The first non-empty rate becomes the reference, and any later detail whose
                    // rate differs from it sets the bill's multi-rate flag to 1. For example,
                    // rates 0.13, 0.13, 0.06 give flag 1. An empty first rate leaves the reference
                    // empty, so the next detail's rate takes its place.
                    if(StringUtils.isEmpty(preTaxRate)){
                        preTaxRate = detail.getSl();
                    } else {
                        if(!preTaxRate.equals(detail.getSl())){
                            billVo.setMultiTaxRateFlag(1);
                        }
                    }

                    redInfoBillDetailList.add(detailVo);
                }
                // Details are attached only when the source bill has at least one item line;
                // otherwise the response bill keeps whatever the constructor set.
                billVo.setRedInfoBillDetail(redInfoBillDetailList);
            }
            redInfoBills.add(billVo);
        }
        vo.setRedInfoBills(redInfoBills);
        return vo;
    }
}
