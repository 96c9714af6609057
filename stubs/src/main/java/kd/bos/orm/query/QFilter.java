// Stand-in for the platform's query filter: a condition on a (dotted) property, extended in place.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Values;

/**
 * property cp value, with further conditions joined left to right by {@link #and} / {@link #or}, which change
 * this filter. Dotted paths walk references and entries; an entry path matches when any entry row matches.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter other) {
        if (other != null && other != this) {
            nests.add(new Object[] {Boolean.TRUE, other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null && other != this) {
            nests.add(new Object[] {Boolean.FALSE, other});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the row meets this filter and the conditions joined to it. */
    public boolean test(DynamicObject row) {
        // Filters are checked in memory row by row here, whereas the platform turns them into a
        // database query.
        boolean result = self(row);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and ? result : !result) {
                result = ((QFilter) nest[1]).test(row);
            }
        }
        return result;
    }

    private boolean self(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, Values.key(property), found);
        boolean negative = cp.startsWith("not ") || "!=".equals(cp) || "<>".equals(cp);
        for (Object v : found) {
            if (match(v)) {
                return !negative;
            }
        }
        return negative;
    }

    /** The values at the path, one per entry row passed on the way. */
    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            }
            ((DynamicObjectCollection) cur).forEach(r -> collect(r, path, out));
            return;
        }
        if (cur == null) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) cur;
        if (!row.getValues().containsKey(path)) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            String rest = dot < 0 ? "id" : path.substring(dot + 1);
            Object h = row.getDynamicObjectType().getEntryType(head) != null
                    || row.getValues().get(head) instanceof DynamicObjectCollection ? row.getDynamicObjectCollection(head)
                    : dot > 0 && !"id".equals(rest) ? row.get(head) : null;
            if (h instanceof DynamicObject || h instanceof DynamicObjectCollection) {
                collect(h, rest, out);
                return;
            }
        }
        out.add(row.get(path));
    }

    /** The positive form of the operator on one value (negative operators are inverted by the caller). */
    private boolean match(Object v) {
        switch (cp) {
            case "=":
            case "==":
            case "!=":
            case "<>":
                return Values.same(v, value);
            case ">":
            case "<":
            case ">=":
            case "<=":
                Integer c = Values.compare(v, value);
                return c != null && ((cp.startsWith(">") ? c > 0 : c < 0) || cp.endsWith("=") && c == 0);
            case "in":
            case "not in":
                return in(v);
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null;
            case "like":
            case "not like":
                return v != null && Values.toStr(v).matches(
                        ("\\Q" + Values.toStr(value) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private boolean in(Object v) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (Values.same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (Values.same(v, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return Values.same(v, value);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + (value != null && value.getClass().isArray()
                ? java.util.Arrays.deepToString(new Object[] {value}) : value));
        nests.forEach(n -> s.append((Boolean) n[0] ? " and (" : " or (").append(n[1]).append(')'));
        return s.toString();
    }
}
