// Stand-in for the host platform (kd.bos): converts a data set into rows.
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {

    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        return dataSet.getRows();
    }
}
