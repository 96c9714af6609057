// Stand-in for the platform's data set row: values by column name (case-insensitive).
package kd.bos.algo;

import java.util.Map;

import kd.bos.orm.Values;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(Values.key(column));
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(String column) {
        Object v = get(column);
        return v == null ? null : (int) Values.toLong(v);
    }

    Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
