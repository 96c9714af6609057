// Stand-in for the suite's person lock of the insurance base calculation: rows of hcsi_calpersonlock.
package kd.sit.sitbp.business.basecal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * A calculation locks the persons of its files (personindexid) with one hcsi_calpersonlock row each
 * (personindexid, op, record). A person already locked by any calculation fails its file.
 */
public final class BaseCalMutexUtils {

    static final String ENTITY = "hcsi_calpersonlock";

    private BaseCalMutexUtils() {
    }

    /** Locks the files' persons; files whose person is locked get an errMap entry. Returns the lock row ids. */
    public static Collection<Long> addCalMutexData(DynamicObjectCollection files, Map<Long, String> errMap, String op,
                                                   Long recordId) {
        Set<Long> personIds = new HashSet<>();
        files.forEach(f -> personIds.add(f.getLong("personindexid")));
        personIds.remove(0L);
        List<DynamicObject> rows = new ArrayList<>(personIds.size());
        synchronized (BaseCalMutexUtils.class) {
            Set<Long> locked = new HashSet<>();
            if (!personIds.isEmpty()) {
                for (DynamicObject lock : EntityStore.query(ENTITY, "personindexid",
                        new QFilter[]{new QFilter("personindexid", "in", personIds)}, null)) {
                    locked.add(lock.getLong("personindexid"));
                }
            }
            for (DynamicObject file : files) {
                long personId = file.getLong("personindexid");
                if (locked.contains(personId)) {
                    errMap.put(file.getLong("id"), "The person of file " + file.getString("number")
                            + " is being calculated by another operation; try again later.");
                } else if (personId != 0L && personIds.remove(personId)) {
                    DynamicObject row = EntityStore.newRow(ENTITY);
                    row.set("personindexid", personId);
                    row.set("op", op);
                    row.set("record", recordId);
                    rows.add(row);
                }
            }
            EntityStore.save(rows.toArray(new DynamicObject[0]));
        }
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    /** Removes the lock rows; null or empty removes nothing. */
    public static void deleteCalMutexData(Collection<Long> lockedIds) {
        if (lockedIds != null && !lockedIds.isEmpty()) {
            EntityStore.delete(ENTITY, new QFilter[]{new QFilter("id", "in", lockedIds)});
        }
    }
}
