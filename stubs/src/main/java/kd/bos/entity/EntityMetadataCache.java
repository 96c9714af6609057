// Stand-in for the platform's metadata cache: entity types from the entity dictionary.
package kd.bos.entity;

import kd.bos.orm.EntityStore;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityStore.type(entityName);
    }
}
