// Stand-in for the platform's row type: an entity or entry name with its reference and entry fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.Values;

/** Row type as the entity dictionary declares it; undeclared fields are plain values. */
public class DynamicObjectType {

    private final String name;

    private final Map<String, String> refs = new ConcurrentHashMap<>();

    private final Map<String, EntityType> entries = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A new empty row of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The entity a reference field points to, or null. */
    public String getRefEntity(String field) {
        return refs.get(Values.key(field));
    }

    /** The row type of an entry field, or null. */
    public EntityType getEntryType(String field) {
        return entries.get(Values.key(field));
    }

    /** The row type of an entry field, declared now when unknown. */
    public EntityType entryType(String field) {
        return entries.computeIfAbsent(Values.key(field), EntityType::new);
    }

    public Map<String, EntityType> getEntryTypes() {
        return entries;
    }

    public void addRef(String field, String entity) {
        refs.put(Values.key(field), Values.key(entity));
    }

    @Override
    public String toString() {
        return name;
    }
}
