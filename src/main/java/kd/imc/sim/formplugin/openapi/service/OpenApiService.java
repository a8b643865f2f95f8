/*
 * Contract for a single open-interface handler: it takes the request wrapper and returns the API
 * result.
 */
package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

/**
 * 开放接口业务处理，按接口编码由OpenApiPlugin选用
 */
public interface OpenApiService {

    ApiResult processer(RequestVo requestVo);
}
