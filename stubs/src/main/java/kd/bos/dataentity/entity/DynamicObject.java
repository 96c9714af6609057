// Stand-in for the platform's entity row: named values, references and entry collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;

/**
 * A row. Names match without regard to case; a reference holds a row or a bare id (read lazily as a row of
 * the referenced entity); dotted names walk references and entries; getters convert; identity equality.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    private final DataEntityState state = new DataEntityState();

    private volatile Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new MainEntityType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stored values by lower-case name (live). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String prop) {
        String key = Values.key(prop);
        if (values.containsKey(key)) {
            return resolve(key, values.get(key));
        }
        if (type.getEntryType(key) != null) {
            return getDynamicObjectCollection(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            String head = key.substring(0, dot);
            String rest = key.substring(dot + 1);
            Object raw = values.get(head);
            if ("id".equals(rest) && raw != null && !(raw instanceof DynamicObject) && !(raw instanceof Collection)) {
                return raw;
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()) {
                return ((DynamicObjectCollection) v).get(0).get(rest);
            }
            return values.containsKey(head + "_id") && "id".equals(rest) ? values.get(head + "_id") : null;
        }
        if (key.endsWith("_id") && key.length() > 3) {
            return get(key.substring(0, key.length() - 3) + ".id");
        }
        return values.get(key + ".id");
    }

    /** A bare id in a reference field reads as the referenced row (kept once read). */
    private Object resolve(String key, Object v) {
        String entity = type.getRefEntity(key);
        if (entity == null || v == null || v instanceof DynamicObject) {
            return v;
        }
        long id = Values.toLong(v);
        if (id == 0L) {
            return null;
        }
        DynamicObject row = EntityStore.ref(entity, id);
        values.put(key, row);
        return row;
    }

    public void set(String prop, Object value) {
        String key = Values.key(prop);
        if (!values.containsKey(key) && type.getEntryType(key) == null) {
            int dot = key.indexOf('.');
            if (dot > 0) {
                String head = key.substring(0, dot);
                String rest = key.substring(dot + 1);
                if ("id".equals(rest) && type.getRefEntity(head) != null) {
                    values.put(head, value);
                    return;
                }
                Object h = get(head);
                if (h instanceof DynamicObject) {
                    ((DynamicObject) h).set(rest, value);
                    return;
                }
            } else if (key.endsWith("_id") && type.getRefEntity(key.substring(0, key.length() - 3)) != null) {
                key = key.substring(0, key.length() - 3);
            }
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            c.adopt(type.entryType(key), this);
        }
        if (value instanceof Integer && "id".equals(key)) {
            // The id property is a long: an int set on it is stored as a Long.
            value = ((Integer) value).longValue();
        }
        values.put(key, value);
    }

    public String getString(String prop) {
        return Values.toStr(get(prop));
    }

    public long getLong(String prop) {
        return Values.toLong(get(prop));
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public boolean getBoolean(String prop) {
        return Boolean.TRUE.equals(Values.toBool(get(prop)));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal d = Values.toDecimal(get(prop));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String prop) {
        return Values.toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public LocaleString getLocaleString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return v instanceof Map ? LocaleString.fromMap(castMap(v)) : new LocaleString(v.toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> castMap(Object v) {
        return (Map<String, String>) v;
    }

    /** The entry collection of the field: live, created empty when unset, never null. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        String key = Values.key(prop);
        Object v = values.get(key);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v == null && key.indexOf('.') > 0 && get(key) instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) get(key);
        }
        DynamicObjectCollection c = new DynamicObjectCollection(type.entryType(key), this);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(key, c);
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
