/*
 * Platform request keyed by kqysssxbyglbh, sent as the KQYSSSXCX interface, with replies typed as
 * CrossCityTaxVerifyNoQueryResponse.
 */
package kd.imc.bdm.lqpt.model.request.base.build;

import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.base.build.CrossCityTaxVerifyNoQueryResponse;

/**
 * 跨区域涉税事项（按报验管理编号）查询
 */
public class CrossCityTaxVerifyNoQueryRequest extends LqptRequest {

    /**
     * The only field this request adds; it stays null until set.
     */
    private String kqysssxbyglbh;

    @Override
    public String apiType() {
        return "KQYSSSXCX";
    }

    @Override
    public Class<?> responseType() {
        return CrossCityTaxVerifyNoQueryResponse.class;
    }

    public String getKqysssxbyglbh() {
        return kqysssxbyglbh;
    }

    public void setKqysssxbyglbh(String kqysssxbyglbh) {
        this.kqysssxbyglbh = kqysssxbyglbh;
    }

}
