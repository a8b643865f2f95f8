// Stand-in for the host platform (kd.bos): queries of the in-memory store as data sets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length) {
        return new DataSet(Query.query(entityName, selectFields, filters, orderBys, from, length));
    }
}
