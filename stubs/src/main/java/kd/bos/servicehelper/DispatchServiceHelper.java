// Stand-in for the host platform (kd.bos): calls a service of another app. The services that the
// project names (imc/invsm EasCallBackConfigInitService, imc/sim SimPermissonTransferUpgradeImpl)
// are not in this project: the call is recorded (kd.bos.stub.Dispatched) and answers null.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import kd.bos.stub.Dispatched;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Dispatched.record("invokeBizService " + cloudId + "/" + appId + "/" + serviceName + "." + methodName + " "
                + JSON.toJSONString(params));
        return null;
    }
}
