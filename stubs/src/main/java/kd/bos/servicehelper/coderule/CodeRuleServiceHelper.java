// Stand-in for the platform's code rules: the next number per entity into the rows' "number" field.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;

public final class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> NEXT = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** Numbers like "TAXCALREPORT-000001" for rows without one; counting on from the rows already stored. */
    public static void injectNumbers(String entityName, List<DynamicObject> objects) {
        String key = Values.key(entityName);
        AtomicLong next = NEXT.computeIfAbsent(key, k -> new AtomicLong(EntityStore.count(k, null)));
        String prefix = key.substring(key.indexOf('_') + 1).toUpperCase();
        for (DynamicObject row : objects) {
            if (row.getString("number") == null || row.getString("number").isEmpty()) {
                row.set("number", String.format("%s-%06d", prefix, next.incrementAndGet()));
            }
        }
    }
}
