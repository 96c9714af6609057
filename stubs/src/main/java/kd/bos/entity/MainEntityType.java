// Stand-in for the platform's main entity type: the entity with all its entry types.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity itself and every entry type (nested ones too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new HashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        type.getEntryTypes().forEach((name, entry) -> {
            all.put(name, entry);
            collect(entry, all);
        });
    }
}
