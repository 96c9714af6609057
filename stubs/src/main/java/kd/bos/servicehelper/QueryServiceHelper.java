// Stand-in for the platform's query service: data sets over the entity store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return DataSet.of(EntityStore.query(entityName, selectFields, filters, orderBy));
    }
}
