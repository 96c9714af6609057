// Stand-in for the platform's ORM id service: ids from the entity store's sequence.
package kd.bos.orm;

import kd.bos.db.DB;

public final class ORM {

    private static final ORM INSTANCE = new ORM();

    private ORM() {
    }

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
