/*
 * Records one interface call as a row in bdm_api_log. The constructor fixes the code, type,
 * request and start time, and saveLog adds the response and elapsed milliseconds, then saves a new
 * row.
 */
package kd.imc.bdm.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 接口调用日志，每次调用保存一条（bdm_api_log）
 */
public class ApiLogService {

    private final String interfaceCode;

    private final String type;

    private final String request;

    /**
     * Set at construction, so build the service just before the call it times. costtime is
     * measured from this moment, and each saveLog call saves a further row.
     */
    private final Date startTime = new Date();

    public ApiLogService(String interfaceCode, String type, String request) {
        this.interfaceCode = interfaceCode;
        this.type = type;
        this.request = request;
    }

    public void saveLog(String response) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bdm_api_log");
        log.set("interfacecode", interfaceCode);
        log.set("type", type);
        log.set("request", request);
        log.set("response", response);
        log.set("createtime", startTime);
        log.set("costtime", System.currentTimeMillis() - startTime.getTime());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
