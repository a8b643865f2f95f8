// Stand-in for the host platform (kd.bos): hands out platform services. The user service keeps
// users as bos_user records (number, name, username) in the store.
package kd.bos.service;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.IUserService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Dispatched;

public class ServiceFactory {

    /**
     * Only IUserService is served here; any other type throws, though the platform's factory hands
     * out many other services.
     */
    public static <T> T getService(Class<T> type) {
        Dispatched.record("getService " + type.getName());
        if (type == IUserService.class) {
            return type.cast(new UserService());
        }
        throw new IllegalArgumentException("no such service: " + type.getName());
    }

    private static class UserService implements IUserService {

        @Override
        public void addOrUpdate(List<UserParam> params) {
            for (UserParam param : params) {
                Map<String, Object> data = param.getDataMap();
                DynamicObject user = param.getId() == 0L ? BusinessDataServiceHelper.newDynamicObject("bos_user")
                        : BusinessDataServiceHelper.loadSingle("bos_user", "id,number,name,username",
                        new QFilter("id", "=", param.getId()).toArray());
                for (String field : new String[]{"number", "name", "username"}) {
                    if (data.containsKey(field)) {
                        user.set(field, data.get(field));
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{user});
                param.setId(Long.parseLong(String.valueOf(user.getPkValue())));
                param.setSuccess(true);
            }
        }
    }
}
