// Stand-in for the suite's wrapper of one basic record (tax data or raw data) with its category rows and their item entries.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class TaxDataWrapper implements Serializable {
    private DynamicObject basic;
    // Category id -> category row (xxx_taxdata / xxx_taxrawdata); loaded from the store on first use.
    private Map<Long, DynamicObject> categories;

    public TaxDataWrapper(DynamicObject basic) {
        this.basic = basic;
    }

    void setBasicData(DynamicObject basic) {
        this.basic = basic;
    }

    /** Id of a reference held as a row or as a bare id. */
    static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
    }

    public DynamicObject getBasicData() {
        return basic;
    }

    public Object getBasicProp(String prop) {
        return basic == null ? null : basic.get(prop);
    }

    public void setBasicProp(String prop, Object value) {
        basic.set(prop, value);
    }

    /** Id of the record of the given entity (e.g. itc_taxfile) referenced by the basic field named after it (taxfile). */
    public Long getIdFromBasic(String entity) {
        return idOf(getBasicProp(entity.substring(entity.indexOf('_') + 1)));
    }

    /** Live map category id -> row. A stored basic brings its stored category rows (entity name without "basic"). */
    public Map<Long, DynamicObject> getCategoryData() {
        if (categories == null) {
            categories = new LinkedHashMap<>(8);
            String entity = basic == null ? null : basic.getDataEntityType().getName();
            if (entity != null && entity.endsWith("basic") && basic.getDataEntityState().getFromDatabase()) {
                QFilter filter = new QFilter("taxdatabasic.id", "=", basic.getLong("id"));
                for (DynamicObject row : EntityStore.load(entity.substring(0, entity.length() - 5), new QFilter[]{filter}, "id")) {
                    categories.put(idOf(row.get("taxcategory")), row);
                }
            }
        }
        return categories;
    }

    public DynamicObject getCategory(Long taxCategoryId) {
        return getCategoryData().get(taxCategoryId);
    }

    public void addCategoryData(DynamicObject category) {
        getCategoryData().put(idOf(category.get("taxcategory")), category);
    }

    private static DynamicObjectCollection items(DynamicObject category) {
        return category.getDynamicObjectCollection("entryentity");
    }

    /** Empties one category's items (the first time the run touches it). */
    public void clearCategoryAtFirst(Long taxCategoryId) {
        DynamicObject category = getCategory(taxCategoryId);
        if (category != null) {
            items(category).clear();
        }
    }

    /** Empties the items of every category; they are rebuilt by the run. */
    public void clearItems() {
        getCategoryData().values().forEach(category -> items(category).clear());
    }

    public DynamicObject getItem(Long taxItemId, Long taxCategoryId) {
        DynamicObject category = getCategory(taxCategoryId);
        if (category != null && taxItemId != null) {
            for (DynamicObject item : items(category)) {
                if (idOf(item.get("taxitem")) == taxItemId) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The item row, or a new entry row of the category; null without the category. */
    public DynamicObject getOrAddItem(Long taxItemId, Long taxCategoryId) {
        DynamicObject item = getItem(taxItemId, taxCategoryId);
        DynamicObject category = getCategory(taxCategoryId);
        if (item == null && category != null) {
            item = items(category).addNew();
            item.set("taxitem", taxItemId);
        }
        return item;
    }

    /** Registers an item row with its category (added to the entries when not there yet). */
    public void addItem(DynamicObject item, Long taxCategoryId) {
        DynamicObject category = getCategory(taxCategoryId);
        if (category != null && !items(category).contains(item)) {
            items(category).add(item);
        }
    }
}
