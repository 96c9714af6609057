// Stand-in for the platform's database id service: ids from the entity store's sequence.
package kd.bos.db;

import kd.bos.orm.EntityStore;

public final class DB {

    private DB() {
    }

    public static long genLongId(String entityName) {
        return EntityStore.nextId();
    }

    public static long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }
}
