// Stand-in for the host platform (kd.bos): deletes records of the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject[] found : Query.find(entityName, null, filters, null, 0, 0)) {
            ids.add(found[0].getPkValue());
        }
        return Store.delete(entityName, ids);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
