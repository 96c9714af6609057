// Stand-in for the HR base platform's per-entity data service, over the in-memory entity store.
package kd.hr.hbp.business.servicehelper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Reads and writes the rows of one entity. query/queryOne/load give structured rows (references
 * readable as rows, entries as collections); queryOriginalCollection gives flat rows keyed by the
 * selected names. Stateless, so instances may be shared by threads.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /**
     * The fields argument is ignored in this stub, so each row comes back with every property; the
     * platform's helper loads only the properties named in fields.
     */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, filters, orderBy);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = query(fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return queryOne(fields, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, fields, filters, orderBy);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityStore.newRow(entityName);
    }

    public DynamicObject[] save(DynamicObject[] rows) {
        return rows == null || rows.length == 0 ? rows : EntityStore.save(rows);
    }

    public DynamicObject[] save(Collection<DynamicObject> rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public DynamicObject saveOne(DynamicObject row) {
        return save(new DynamicObject[]{row})[0];
    }

    public void updateOne(DynamicObject row) {
        saveOne(row);
    }

    public int deleteByFilter(QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public int count(String entityName, QFilter[] filters) {
        return EntityStore.count(entityName, filters);
    }
}
