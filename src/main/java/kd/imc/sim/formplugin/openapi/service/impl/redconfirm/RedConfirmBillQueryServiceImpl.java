/*
 * Answers an open-API query for red confirmation bills of one seller organization and returns a
 * JSON page of bills with their line items. processer parses the request, validates or defaults
 * paging in checkAndInitQueryParam, and resolves the seller through getSaleInfo. It then branches
 * on whether the seller's tax number is on the Lqpt channel. The non-Lqpt path settles the
 * account, checks login and calls downloadRedConfirmBill; the Lqpt path calls
 * downloadRedConfirmByLq and may sleep to pace calls. Both paths pass the fetched details to
 * RedConfirmBillHelper.download and map them through formatResultArray, and a MsgException from
 * any step becomes a failure response.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmItemDownLoadRequestDTO;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.result.redconfirm.AllEleRedConfirmItemQueryResponseVo;
import kd.imc.sim.common.result.redconfirm.AllEleRedConfirmQueryResponseVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmQueryRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Holds no per-request state besides the static logger; every call builds its own request and
 * result objects.
 */
public class RedConfirmBillQueryServiceImpl implements OpenApiService {

    private static final Log log = LogFactory.getLog(RedConfirmBillQueryServiceImpl.class);

    /**
     * Returns a success ApiResult whose payload is the JSON from one download path, or a failure
     * result. Only MsgException is caught, so any other runtime exception reaches the caller.
     */
    @SuppressWarnings("unchecked")
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]查询红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }

        try {
            RedConfirmQueryRequestDTO requestDTO = JSONObject.parseObject(
                    requestVo.getData(), RedConfirmQueryRequestDTO.class);

            //检查查询参数
            checkAndInitQueryParam(requestDTO);

            //获取销售方信息
            SaleInfo saleInfo = getSaleInfo(requestDTO);

            // 非乐企渠道处理
            if (!EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo())) {

                // Only with a bill number: the stored bill's gov UUID and seller tax number are
                // copied onto the request, so downloadRedConfirmBill takes its single-bill branch.
                // setGovUuid throws if no stored bill with a UUID is found.
                if(StringUtils.isNotEmpty(requestDTO.getRedInfoBillNo())){
                    setGovUuid(saleInfo.getOrgId(), requestDTO);
                }

                String account = requestDTO.getAccount();
                String taxNo = saleInfo.getSaleTaxNo();
                // A supplied account is checked against the tax number, and any non-blank message
                // ends the call with BILL_PUSH_BILL_ERROR. Without an account, getEleAccount picks
                // one, and the request then carries the chosen account.
                if (StringUtils.isNotBlank(account)) {
                    // 若传入account，则校验
                    String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                    if (StringUtils.isNotBlank(msg)) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                    }

                } else {
                    account = AllEleAuthHelper.getEleAccount(taxNo, true);
                }
                requestDTO.setAccount(account);

                ApiResult result ;
                // A non-null result is taken as a failed login and rethrown, so the catch block
                // below builds the failure from its code and message.
                result = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), requestDTO.getAccount());
                if(result != null){
                    throw new MsgException(result.getErrorCode(), result.getMessage());
                }
                return ResponseVo.success(SerializationUtils.toJsonString(downloadRedConfirmBill(requestDTO, saleInfo)));
            }

            // The bill number is mirrored into redConfirmBillNo before the Lqpt request is built
            // from the DTO.
            requestDTO.setRedConfirmBillNo(requestDTO.getRedInfoBillNo());
            //自定义每分钟查询次数
            long queryTimes  = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_lqpt_redfirm","query_times")).longValue();
            // maxTime is the minimum time per call in ms, set from the configured queries per
            // minute. Example: query_times 12 gives 60000 / 12 = 5000 ms, and 7 gives 8571 by
            // integer division. A setting of 0 or 1 leaves maxTime at 0, so no wait happens.
            long maxTime = 0;
            //按1分钟内的查询次数计算查询间隔
            if(queryTimes>1){
                maxTime = 60_000 / queryTimes;
            }
            // The timestamp is taken just before the download, so costTime covers only the Lqpt
            // work and its persistence.
            long statrt = System.currentTimeMillis();
            ApiResult result = ResponseVo.success( SerializationUtils.toJsonString(downloadRedConfirmByLq(requestDTO, saleInfo)));
            //剩余等待时间
            long costTime = System.currentTimeMillis()-statrt;
            // The call is padded with a sleep up to maxTime, and the 10 ms margin skips tiny
            // waits. Example: maxTime 5000 and cost 1200 sleeps 3800 ms, while cost 4995 fails
            // 4995 < 4990 and returns at once. Any exception from sleep is ignored and the result
            // is still returned.
            if(costTime < maxTime-10){
                log.info("红字确认单查询等待{}",(maxTime-costTime));
                try {
                    Thread.sleep(maxTime-costTime);
                } catch (Exception ignored) {
                }
            }
            return result;
        } catch (MsgException e) {
            log.error("红字确认单查询接口返回参数为：", e);
            // An empty error code falls back to the generic ERROR code, and an empty message falls
            // back to the localized default text.
            return ResponseVo.fail(StringUtils.isEmpty(e.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : e.getErrorCode(),
                    StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("查询红字确认单出错", "RedConfirmBillQueryServiceImpl_0", "imc-sim-webapi", new Object[0]) : e.getMessage());
        }
    }

    /**
     * Loads the full sim_red_confirm_bill record for this bill number and organization. It
     * requires a non-empty govuuid, else it throws ILLEGAL_PARAM telling the caller the bill must
     * first be stored locally. On success it mutates param in place.
     */
    private void setGovUuid(Long orgPk, RedConfirmQueryRequestDTO param) {

        // 从发票云查询UUID
        QFilter filter = RedConfirmHelper.getFilter(param.getRedInfoBillNo(), orgPk);
        DynamicObject recConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false), filter.toArray());

        if (null != recConfirm && !StringUtils.isEmpty(recConfirm.getString("govuuid"))) {
            param.setGovRedConfirmBillUuid(recConfirm.getString("govuuid"));
            param.setSellerTaxpayerId(recConfirm.getString("salertaxno"));
        } else {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("RPA不支持按红字确认单编号下载，如需获取确认单最新状态，请先将确认单下载至发票云",
                    "RedConfirmBillQueryServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Reads only govuuid and salertaxno with the same filter shape as setGovUuid, and returns null
     * when no bill number was given. Unlike setGovUuid it does not check that govuuid is
     * non-empty. A non-null row sends downloadRedConfirmByLq to its single-detail branch.
     */
    private DynamicObject queryGovUuuid(Long orgPk, RedConfirmQueryRequestDTO param) {
        if (StringUtils.isNotBlank(param.getRedInfoBillNo())) {
            QFilter filter = RedConfirmHelper.getFilter(param.getRedInfoBillNo(), orgPk);

            // 从发票云查询UUID
            DynamicObject recConfirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "govuuid,salertaxno", filter.toArray());
            return recConfirm;
        }
        return null;
    }

    /**
     * Commons BeanUtils.copyProperties takes the destination first, so same-named properties flow
     * from the query DTO into the download DTO. orgId, page and pageSize are then set explicitly.
     * Any copy failure is logged and rethrown as MsgException with the generic ERROR code.
     */
    private AllEleRedConfirmDownLoadRequestDTO formatDownloadParam(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        try {
            AllEleRedConfirmDownLoadRequestDTO param = new AllEleRedConfirmDownLoadRequestDTO();
            BeanUtils.copyProperties(param, requestDTO);
            param.setOrgId(saleInfo.getOrgId());
            param.setPage(requestDTO.getPage());

            param.setPageSize(requestDTO.getPageSize());
            return param;
        } catch (Exception e) {
            log.error("赋值异常(formatDownloadParam)：", e);
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("格式化参数异常",
                        "RedConfirmBillQueryServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * Works in two modes. With a stored bill it makes one detail call and reports fixed paging.
     * Without one it runs a list query and then a detail call per listed bill. Fetched details are
     * saved through RedConfirmBillHelper.download before the mapped page is returned.
     */
    private JSONObject downloadRedConfirmByLq(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {

        AllEleRedConfirmDownLoadRequestDTO downLoadRequestDTO = formatDownloadParam(requestDTO, saleInfo);
        downLoadRequestDTO.setSalerTaxNo(saleInfo.getSaleTaxNo());

        DynamicObject redConfirm = queryGovUuuid(saleInfo.getOrgId(), requestDTO);

        JSONObject resultJson = new JSONObject();
        if (redConfirm != null) {
            //走获取单张红字确认单详情接口
            RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
            // Seller tax number and UUID come from the stored row, while nsrsbh is always the
            // resolved seller's own tax number.
            lqDetailRequest.setXsfnsrsbh(redConfirm.getString("salertaxno"));
            lqDetailRequest.setUuid(redConfirm.getString("govuuid"));
            lqDetailRequest.setHzqrdbh(requestDTO.getRedInfoBillNo());
            lqDetailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
            RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(lqDetailRequest);
            // Paging here is the string constants "1", "1" and "10", whereas the list branch
            // copies the values from the response. A null detail gives an empty page with
            // totalElement "0" and nothing saved.
            if (detailResponse != null) {
                resultJson.put("totalElement", "1");
                resultJson.put("pageNo", "1");
                resultJson.put("pageSize", "10");

                List<AllEleRedConfirmDownLoadResponseDTO> list = new ArrayList<>(1);
                list.add(RedConfirmBillHelper.parseDownloadResponse(detailResponse));
                resultJson.put("dataList", this.formatResultArray(list));

                // The single parsed detail is saved before the response is returned.
                new RedConfirmBillHelper().download(downLoadRequestDTO, list);

                return resultJson;
            } else {
                resultJson.put("totalElement", "0");
                resultJson.put("pageNo", "1");
                resultJson.put("pageSize", "10");
                resultJson.put("dataList", Collections.EMPTY_LIST);
                return resultJson;
            }
        }

        // List mode: the query is built from the request and seller, and the totals and paging
        // reported by the response are copied into the result unchanged.
        RedConfirmDownloadHeadRequest lqRequest = RedConfirmBillHelper.formatLqRequest(requestDTO, saleInfo);
        RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);

        List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
        resultJson.put("totalElement", lqResponse.getTotal());
        resultJson.put("pageNo", lqResponse.getPageNumber());
        resultJson.put("pageSize", lqResponse.getPageSize());

        // A null or empty list returns early with paging metadata only, skipping detail calls and
        // saving.
        if (lqList == null || lqList.isEmpty()) {
            resultJson.put("dataList", Collections.EMPTY_LIST);
            return resultJson;
        }

        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>(lqList.size());
        // Detail requests go out one by one, in list order, each using that item's own seller tax
        // number, UUID and bill number.
        for (RedConfirmDownloadHeadItem lqObj : lqList) {
            RedConfirmDetailRequest lqDetailRequest = new RedConfirmDetailRequest();
            lqDetailRequest.setXsfnsrsbh(lqObj.getXsfnsrsbh());
            lqDetailRequest.setUuid(lqObj.getUuid());
            lqDetailRequest.setHzqrdbh(lqObj.getHzfpxxqrdbh());
            lqDetailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
            RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(lqDetailRequest);
            responseLists.add(RedConfirmBillHelper.parseDownloadResponse(detailResponse));
        }
        // Saving runs only when at least one detail was collected.
        if (!CollectionUtils.isEmpty(responseLists)) {
            new RedConfirmBillHelper().download(downLoadRequestDTO, responseLists);
        }
        resultJson.put("dataList", this.formatResultArray(responseLists));
        return resultJson;
    }

    /**
     * Non-Lqpt download. A gov UUID already on the request skips the list query, otherwise the
     * list endpoint supplies the bills. Either way every bill is then fetched in detail and the
     * successful ones are saved and mapped.
     */
    @SuppressWarnings("unchecked")
    private JSONObject downloadRedConfirmBill(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        final String dataList_tag = "dataList";
        JSONObject resultJson = new JSONObject();
        AllEleRedConfirmDownLoadRequestDTO downLoadRequestDTO = this.formatDownloadParam(requestDTO, saleInfo);

        List<AllEleRedConfirmDownLoadResponseDTO> responseList = null;
        //有UUID直接走单张下载接口
        if (StringUtils.isNotEmpty(requestDTO.getGovRedConfirmBillUuid())) {
            // This is the UUID branch: a stub holding only UUID and seller tax number stands in
            // for the list result, and the detail loop fills in the rest. Paging echoes the
            // request, which defaults to 1 and 5 when a bill number was given.
            resultJson.put("totalElement", 1);
            resultJson.put("pageNo", requestDTO.getPage());
            resultJson.put("pageSize", requestDTO.getPageSize());
            responseList = new ArrayList<>(1);
            AllEleRedConfirmDownLoadResponseDTO responseEntity = new AllEleRedConfirmDownLoadResponseDTO();
            responseEntity.setGovRedConfirmBillUuid(requestDTO.getGovRedConfirmBillUuid());
            responseEntity.setSalerTaxNo(requestDTO.getSellerTaxpayerId());
            responseList.add(responseEntity);
        } else {
            // The list endpoint is chosen by request path. An unsuccessful response aborts with a
            // MsgException that carries the service's description.
            downLoadRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_QUERY.getRequestPath());
            AllEleResponseListDTO<AllEleRedConfirmDownLoadResponseDTO> response = AllEleServiceHelper.doPostList(saleInfo.getSaleTaxNo(), downLoadRequestDTO, AllEleRedConfirmDownLoadResponseDTO.class);
            if (!response.getSuccess()) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("税局下载发票失败：%s",
                        "RedConfirmBillQueryServiceImpl_3", "imc-sim-webapi", new Object[0]), response.getDescription()));
            }

            resultJson.put("totalElement", response.getTotalElement());
            resultJson.put("pageNo", response.getPageNo());
            resultJson.put("pageSize", response.getPageSize());

            responseList = response.getData();
            // Null data returns the paging metadata with an empty dataList and makes no detail
            // calls.
            if (responseList == null) {
                resultJson.put(dataList_tag, Collections.EMPTY_LIST);
                return resultJson;
            }
        }

        List<AllEleRedConfirmDownLoadResponseDTO> responseLists = new ArrayList<>(responseList.size());
        // One item request is reused for every bill, and each pass overwrites both per-bill fields
        // before posting.
        AllEleRedConfirmItemDownLoadRequestDTO itemRequest = new AllEleRedConfirmItemDownLoadRequestDTO();
        itemRequest.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_DETAIL_QUERY.getRequestPath());
        for (int i = 0; i < responseList.size(); i++) {
            itemRequest.setGovRedConfirmBillUuid(responseList.get(i).getGovRedConfirmBillUuid());
            itemRequest.setSalerTaxNo(responseList.get(i).getSalerTaxNo());
            AllEleResponseDTO<AllEleRedConfirmDownLoadResponseDTO> detail = AllEleServiceHelper.doPost(saleInfo.getSaleTaxNo(), itemRequest, AllEleRedConfirmDownLoadResponseDTO.class);
            AllEleRedConfirmDownLoadResponseDTO data = detail.getData();
            // Failed detail calls are dropped, so dataList can be shorter than the page. Example:
            // five listed bills with one failed detail give four entries while totalElement still
            // reports the service's count.
            if (detail.getSuccess()) {
                responseLists.add(data);
            }
        }

        if (!CollectionUtils.isEmpty(responseLists)) {
            // The seller tax number is put on the download DTO only here, just before saving,
            // whereas the Lqpt path sets it up front.
            downLoadRequestDTO.setSalerTaxNo(saleInfo.getSaleTaxNo());
            new RedConfirmBillHelper().download(downLoadRequestDTO, responseLists);
        }
        resultJson.put(dataList_tag, this.formatResultArray(responseLists));

        return resultJson;
    }

    /**
     * Maps each download DTO to one response VO, renaming fields to the API's names. Each DTO's
     * items list must be non-null, since its size is read directly.
     */
    @SuppressWarnings("unchecked")
    private List<AllEleRedConfirmQueryResponseVo> formatResultArray(List<AllEleRedConfirmDownLoadResponseDTO> responseLists) {

        List<AllEleRedConfirmQueryResponseVo> resultList = new ArrayList<>(responseLists.size());
        responseLists.stream().forEach(data -> {
            AllEleRedConfirmQueryResponseVo resultObj = new AllEleRedConfirmQueryResponseVo();
            resultObj.setGovRedConfirmBillUuid(data.getGovRedConfirmBillUuid());
            resultObj.setRedConfirmBillStatus(data.getRedConfirmBillStatus());
            // redConfirmBillNo is exposed as redInfoBillNo, the same name callers use to query by
            // bill number.
            resultObj.setRedInfoBillNo(data.getRedConfirmBillNo());
            resultObj.setRedConfirmEnterDate(data.getRedConfirmEnterDate());
            resultObj.setRedReason(data.getRedReason());

            resultObj.setBuyerName(data.getBuyerName());
            resultObj.setBuyerTaxpayerId(data.getBuyerTaxNo());
            resultObj.setSellerName(data.getSalerName());
            resultObj.setSellerTaxpayerId(data.getSalerTaxNo());

            // invoiceNo and invoiceNum both carry the red invoice number.
            resultObj.setInvoiceNo(data.getRedInvoiceNo());
            resultObj.setInvoiceNum(data.getRedInvoiceNo());
            resultObj.setTotalAmount(data.getRedInvoiceAmount());
            resultObj.setTotalTaxAmount(data.getRedTaxAmount());
            resultObj.setInvoiceDate(data.getRedInvoiceDate());

            // The blue-invoice fields describe the original invoice being reversed and are exposed
            // under original* names.
            resultObj.setOriginalInvoiceType(data.getBlueInvoiceType());
            resultObj.setOriginalInvoiceCode(data.getBlueInvoiceCode());
            resultObj.setOriginalInvoiceNumber(data.getBlueInvoiceNo());
            resultObj.setEnterIdentity(data.getEnterIdentity());
            resultObj.setOriginalInvoiceAmount(data.getBlueInvoiceAmount());
            resultObj.setOriginalTotalTaxAmount(data.getBlueTaxAmount());
            resultObj.setOriginalIssueTime(data.getBlueInvoiceDate());

            // Item renames: goodsCode becomes revenueCode, specModel becomes specification, num
            // becomes quantity and unitPrice becomes price.
            List<AllEleRedConfirmItemQueryResponseVo> resultDetailList = new ArrayList<>(data.getItems().size());
            data.getItems().forEach((dataItemObj) -> {
                AllEleRedConfirmItemQueryResponseVo resultDetailObj = new AllEleRedConfirmItemQueryResponseVo();
                resultDetailObj.setBlueInvoiceItemIndex(dataItemObj.getBlueInvoiceItemIndex());
                resultDetailObj.setIndex(dataItemObj.getIndex());
                resultDetailObj.setRevenueCode(dataItemObj.getGoodsCode());
                resultDetailObj.setGoodsName(dataItemObj.getGoodsName());
                resultDetailObj.setSpecification(dataItemObj.getSpecModel());

                resultDetailObj.setQuantity(dataItemObj.getNum());
                resultDetailObj.setPrice(dataItemObj.getUnitPrice());
                resultDetailObj.setUnits(dataItemObj.getUnit());
                resultDetailObj.setAmount(dataItemObj.getDetailAmount());
                resultDetailObj.setTaxAmount(dataItemObj.getTaxAmount());

                resultDetailObj.setTaxRate(dataItemObj.getTaxRate());
                resultDetailList.add(resultDetailObj);
            });

            resultObj.setInvoiceDetail(resultDetailList);
            resultList.add(resultObj);
        });

        return resultList;
    }

    /**
     * 检查查询参数
     */
    private void checkAndInitQueryParam(RedConfirmQueryRequestDTO requestDTO) {
        // Without a bill number, the query needs identity "0" or "1", both dates, non-zero page
        // and pageSize, and pageSize at most 50. With a bill number none of these are checked and
        // only the paging defaults apply. A null DTO is rejected with ILLEGAL_PARAM.
        if (requestDTO != null) {
            //若参数中没传红字信息表编号,则判断
            if (StringUtils.isEmpty(requestDTO.getRedInfoBillNo())) {
                //若参数中没传发票所有方身份,则抛出异常
                if (StringUtils.isEmpty(requestDTO.getIdentity())) {
                    throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("购销身份参数必须传输",
                            "RedConfirmBillQueryServiceImpl_5", "imc-sim-webapi", new Object[0]));

                    //如果发票所有方身份不是0或1,则抛出异常
                } else if (!StringUtils.equals(requestDTO.getIdentity(), "0") && !StringUtils.equals(requestDTO.getIdentity(), "1")) {
                    throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("购销身份枚举值错误，请检查数据",
                            "RedConfirmBillQueryServiceImpl_6", "imc-sim-webapi", new Object[0]));
                }

                //若开始时间、结束时间不存在则抛出异常
                if (StringUtils.isEmpty(requestDTO.getStartDate()) || StringUtils.isEmpty(requestDTO.getEndDate())) {
                    throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("开始时间、结束时间为必填项，请检查数据",
                            "RedConfirmBillQueryServiceImpl_7", "imc-sim-webapi", new Object[0]));
                }

                //若分页参数不存在则抛出异常
                if (requestDTO.getPage() == 0 || requestDTO.getPageSize() == 0) {
                    throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("分页参数为必填项，请检查数据",
                            "RedConfirmBillQueryServiceImpl_8", "imc-sim-webapi", new Object[0]));
                }

                //若分页参数大于50抛出异常
                if (requestDTO.getPageSize() > 50) {
                    throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("分页最大为50，请检查数据",
                            "RedConfirmBillQueryServiceImpl_9", "imc-sim-webapi", new Object[0]));
                }

                //设置默认值
            } else {
                // Example: {"redInfoBillNo":"X"} with no paging becomes page 1, pageSize 5.
                if (requestDTO.getPage() == 0) {
                    requestDTO.setPage(1);
                }
                if (requestDTO.getPageSize() == 0) {
                    requestDTO.setPageSize(5);
                }
            }
        } else {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager.loadKDString("查询请求参数不能为空",
                    "RedConfirmBillQueryServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
    }

    /**
     * 获取销售方信息
     */
    private SaleInfo getSaleInfo(RedConfirmQueryRequestDTO requestDTO) {
        // An organization code takes precedence over the taxpayer ID. A blank orgCode falls
        // through to taxpayerId, which is only tested for emptiness. With neither present the call
        // fails with NON_SELLER_INFO.
        DynamicObject orgDynamicObject;
        if (StringUtils.isNotBlank(requestDTO.getOrgCode())) {
            // 获取对应的组织
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(requestDTO.getOrgCode());
        } else if (StringUtils.isNotEmpty(requestDTO.getTaxpayerId())) {
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(requestDTO.getTaxpayerId());
        } else {
            throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ResManager.loadKDString("企业税号为空，请检查数据",
                    "RedConfirmBillQueryServiceImpl_10", "imc-sim-webapi", new Object[0]));
        }
        return TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
    }
}
