// Stand-in for the platform's database: the one in-memory store of entity rows behind every data service.
package kd.bos.orm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Rows per entity, stored as plain maps (lower-case names, references as ids, entries as lists of maps) and
 * handed out as copies. Which field is a reference or an entry comes from the dictionary entities.txt.
 */
public final class EntityStore {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * Rows live only in these static maps, so they last only while this class stays loaded and are
     * gone when the JVM exits, unlike a database, which keeps them; nothing in this store offers
     * transactions or rollback.
     */
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new ConcurrentHashMap<>();

    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000L);

    static {
        readDictionary();
    }

    private EntityStore() {
    }

    /** The type of the entity (an empty one when the dictionary does not name it). */
    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(Values.key(entity), MainEntityType::new);
    }

    /** The next id of the one sequence behind DB and ORM. */
    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Values.key(entity), k -> new ConcurrentHashMap<>());
    }

    public static DynamicObject newRow(String entity) {
        return new DynamicObject(type(entity));
    }

    /** The referenced row, or a row holding only the id when the store has none. */
    public static DynamicObject ref(String entity, long id) {
        Map<String, Object> m = table(entity).get(id);
        if (m != null) {
            return toRow(type(entity), m);
        }
        DynamicObject row = newRow(entity);
        row.getValues().put("id", id);
        return row;
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = type(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> m : table(entity).values()) {
            DynamicObject row = toRow(type, m);
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        rows.sort(order(orderBy));
        return rows.toArray(new DynamicObject[0]);
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Order like "bsed desc,id"; always ending with id. */
    private static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> c = (a, b) -> 0;
        String spec = (orderBy == null ? "" : orderBy) + ",id";
        for (String part : spec.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Comparator<DynamicObject> one = (a, b) -> {
                Object x = a.get(words[0]);
                Object y = b.get(words[0]);
                Integer r = x == null || y == null ? Integer.valueOf((x == null ? 0 : 1) - (y == null ? 0 : 1))
                        : Values.compare(x, y);
                return r == null ? 0 : r;
            };
            c = c.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return c;
    }

    /** Flat rows: values under the select names, one row per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        MainEntityType flatType = new MainEntityType(type(entity).getName());
        DynamicObjectCollection out = new DynamicObjectCollection(flatType, null);
        boolean all = selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim());
        for (DynamicObject row : load(entity, filters, orderBy)) {
            List<String[]> fields = new ArrayList<>();
            if (all) {
                row.getValues().forEach((k, v) -> {
                    if (!(v instanceof Collection)) {
                        fields.add(new String[] {k, k});
                    }
                });
            } else {
                for (String f : selectFields.split(",")) {
                    String[] pathAs = f.trim().split("(?i)\\s+as\\s+");
                    fields.add(new String[] {pathAs[0], pathAs[pathAs.length - 1]});
                }
            }
            for (Map<String, Object> m : flat(row, fields)) {
                DynamicObject r = new DynamicObject(flatType);
                m.forEach((k, v) -> r.getValues().put(Values.key(k), v));
                r.getDataEntityState().setFromDatabase(true);
                out.add(r);
            }
        }
        return out;
    }

    private static List<Map<String, Object>> flat(DynamicObject row, List<String[]> fields) {
        Map<String, Object> plain = new LinkedHashMap<>();
        Map<String, List<String[]>> entries = new LinkedHashMap<>();
        for (String[] f : fields) {
            String path = Values.key(f[0]);
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            if (row.getDynamicObjectType().getEntryType(head) != null
                    || row.getValues().get(head) instanceof DynamicObjectCollection) {
                entries.computeIfAbsent(head, k -> new ArrayList<>())
                        .add(new String[] {dot < 0 ? "id" : path.substring(dot + 1), f[1]});
            } else {
                Object raw = row.getValues().get(path);
                Object v = raw != null && row.getDynamicObjectType().getRefEntity(path) != null ? raw : row.get(path);
                plain.put(f[1], v instanceof DynamicObject ? (Object) ((DynamicObject) v).getLong("id")
                        : v instanceof Collection ? null : v);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        out.add(plain);
        for (Map.Entry<String, List<String[]>> e : entries.entrySet()) {
            List<Map<String, Object>> sub = new ArrayList<>();
            for (DynamicObject r : row.getDynamicObjectCollection(e.getKey())) {
                sub.addAll(flat(r, e.getValue()));
            }
            if (sub.isEmpty()) {
                Map<String, Object> empty = new LinkedHashMap<>();
                e.getValue().forEach(f -> empty.put(f[1], null));
                sub.add(empty);
            }
            List<Map<String, Object>> next = new ArrayList<>();
            for (Map<String, Object> a : out) {
                for (Map<String, Object> b : sub) {
                    Map<String, Object> m = new LinkedHashMap<>(a);
                    m.putAll(b);
                    next.add(m);
                }
            }
            out = next;
        }
        return out;
    }

    /** Inserts or updates by id (id 0 gets a new id); entries are replaced, other unset fields kept. */
    public static DynamicObject[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row == null) {
                continue;
            }
            long id = row.getLong("id");
            if (id == 0L) {
                id = nextId();
                row.set("id", id);
            }
            Map<String, Object> m = toMap(row.getDynamicObjectType(), row.getValues(), row, true);
            table(row.getDataEntityType().getName()).merge(id, m, (old, n) -> {
                Map<String, Object> merged = new LinkedHashMap<>(old);
                merged.putAll(n);
                return merged;
            });
            row.getDataEntityState().setFromDatabase(true);
        }
        return rows;
    }

    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : load(entity, filters, null)) {
            n += table(entity).remove(row.getLong("id")) == null ? 0 : 1;
        }
        return n;
    }

    public static int count(String entity, QFilter[] filters) {
        return load(entity, filters, null).length;
    }

    /** Puts a row given as plain values (references as ids, entries as lists of maps). */
    public static void put(String entity, Map<String, Object> row) {
        Map<String, Object> m = toMap(type(entity), row, null, true);
        long id = Values.toLong(m.get("id"));
        if (id == 0L) {
            id = nextId();
            m.put("id", id);
        }
        table(entity).put(id, m);
    }

    /** The stored rows of the entity in id order, as plain values. */
    public static List<Map<String, Object>> dump(String entity) {
        List<Map<String, Object>> rows = new ArrayList<>(table(entity).values());
        rows.sort(Comparator.comparingLong(m -> Values.toLong(m.get("id"))));
        return rows;
    }

    /** A row as plain values (references as ids, entries as lists of maps), the row left unchanged. */
    public static Map<String, Object> plain(DynamicObject row) {
        return toMap(row.getDynamicObjectType(), row.getValues(), null, false);
    }

    private static DynamicObject toRow(DynamicObjectType type, Map<String, Object> m) {
        DynamicObject row = new DynamicObject(type);
        m.forEach((k, v) -> {
            if (v instanceof List && (type.getEntryType(k) != null
                    || !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map)) {
                DynamicObjectCollection c = new DynamicObjectCollection(type.entryType(k), row);
                for (Object e : (List<?>) v) {
                    c.add(toRow(c.getDynamicObjectType(), cast(e)));
                }
                row.getValues().put(k, c);
            } else {
                row.getValues().put(k, v);
            }
        });
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    /** Stored form of a row's values; new entry rows get ids (a multi-basedata row: its data id). */
    private static Map<String, Object> toMap(DynamicObjectType type, Map<String, ?> values, DynamicObject src,
            boolean store) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Map.Entry<String, ?>> pairs;
        synchronized (values) {
            pairs = new ArrayList<>(values.entrySet());
        }
        for (Map.Entry<String, ?> e : pairs) {
            String k = Values.key(e.getKey());
            Object v = e.getValue();
            if (v instanceof Collection && (v instanceof DynamicObjectCollection || type.getEntryType(k) != null
                    || !((Collection<?>) v).isEmpty() && ((Collection<?>) v).iterator().next() instanceof Map)) {
                DynamicObjectType et = type.entryType(k);
                List<Map<String, Object>> list = new ArrayList<>();
                for (Object o : (Collection<?>) v) {
                    DynamicObject r = o instanceof DynamicObject ? (DynamicObject) o : null;
                    Map<String, Object> em = toMap(et, r != null ? r.getValues() : cast(o), r, store);
                    if (store && Values.toLong(em.get("id")) == 0L) {
                        long fid = Values.toLong(em.getOrDefault("fbasedataid", em.get("fbasedataid_id")));
                        em.put("id", fid != 0L ? fid : nextId());
                        if (r != null) {
                            r.getValues().put("id", em.get("id"));
                        }
                    }
                    list.add(em);
                }
                v = list;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getLong("id");
            } else if (v instanceof LocaleString) {
                v = v.toString();
            } else if (v instanceof Map && type.getRefEntity(k) != null) {
                v = Values.toLong(cast(v).getOrDefault("id", cast(v).get("ID")));
            } else if (v != null && ("id".equals(k) || type.getRefEntity(k) != null)) {
                BigDecimal d = Values.numberOrNull(v);
                v = d == null ? v : (Object) d.longValue();
            }
            if (store && "id".equals(k)) {
                SEQUENCE.accumulateAndGet(Values.toLong(v), Math::max);
            }
            m.put(k, v);
        }
        return m;
    }

    /**
     * Reads entities.txt: one entity per line, then its fields: "field>entity" a reference, "field>>entity" a
     * multi-basedata entry (rows with fbasedataid>entity), "entry[ ... ]" an entry with its fields, "@group"
     * the fields of a line "@group ...".
     */
    private static void readDictionary() {
        InputStream in = EntityStore.class.getClassLoader().getResourceAsStream("entities.txt");
        if (in == null) {
            return;
        }
        List<String> statements = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                int hash = line.indexOf('#');
                String text = hash < 0 ? line : line.substring(0, hash);
                if (text.isBlank()) {
                    continue;
                }
                if (Character.isWhitespace(text.charAt(0)) && !statements.isEmpty()) {
                    statements.set(statements.size() - 1, statements.get(statements.size() - 1) + " " + text);
                } else {
                    statements.add(text);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("entities.txt unreadable", e);
        }
        Map<String, String> groups = new LinkedHashMap<>();
        for (String statement : statements) {
            for (Map.Entry<String, String> g : groups.entrySet()) {
                statement = statement.replaceAll("(?<=\\s)" + g.getKey() + "(?=\\s|$)", g.getValue());
            }
            String[] tokens = statement.replace("[", " [ ").replace("]", " ] ").trim().split("\\s+");
            if (tokens[0].startsWith("@")) {
                groups.put(tokens[0], statement.trim().substring(tokens[0].length()));
                continue;
            }
            Deque<DynamicObjectType> stack = new ArrayDeque<>();
            stack.push(type(tokens[0]));
            String last = null;
            for (int i = 1; i < tokens.length; i++) {
                String t = tokens[i];
                if ("[".equals(t)) {
                    stack.push(stack.peek().entryType(last));
                } else if ("]".equals(t)) {
                    stack.pop();
                } else if (t.contains(">>")) {
                    stack.peek().entryType(t.substring(0, t.indexOf('>'))).addRef("fbasedataid", t.substring(t.indexOf('>') + 2));
                } else if (t.contains(">")) {
                    stack.peek().addRef(t.substring(0, t.indexOf('>')), t.substring(t.indexOf('>') + 1));
                } else {
                    last = t;
                }
            }
        }
    }
}
