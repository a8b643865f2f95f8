/*
 * Deprecated invoice-create endpoint that accepts any request, ignores its data and always answers
 * success with an empty payload.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

@Deprecated
public class InvoiceCreateServiceImpl implements OpenApiService {

	private static final Log log = LogFactory.getLog(InvoiceCreateServiceImpl.class);

	@Override
	public ApiResult processer(RequestVo requestVo) {
		// Nothing is parsed, validated or saved; the request is ignored.
		return ApiResult.success("");
	}
}
