// Stand-in for the platform's data mutex service: lock rows of entity bos_datamutex in the store.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * A data mutex is a row of bos_datamutex (entitykey, dataobjid, opkey), written by the app that
 * starts an operation on a record.
 */
public final class MutexServiceHelper {

    static final String ENTITY = "bos_datamutex";

    private MutexServiceHelper() {
    }

    /** Removes the mutex rows of the record (of the operation when opKey is given). */
    public static boolean releaseForce(String entityName, String dataId, String opKey) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entitykey", "=", entityName));
        filters.add(new QFilter("dataobjid", "=", dataId));
        if (opKey != null && !opKey.isEmpty()) {
            filters.add(new QFilter("opkey", "=", opKey));
        }
        return EntityStore.delete(ENTITY, filters.toArray(new QFilter[0])) > 0;
    }
}
