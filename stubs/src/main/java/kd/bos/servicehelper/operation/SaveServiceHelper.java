// Stand-in for the platform's save service: writes rows into the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        return objects == null ? new Object[0] : EntityStore.save(objects);
    }
}
