// Stand-in for the platform's data set: rows in memory with distinct and group-by counting.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Values;

public class DataSet implements Iterable<Row> {

    private final List<Row> rows;

    DataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** A data set over flat rows (their values by column name). */
    public static DataSet of(Iterable<DynamicObject> flatRows) {
        List<Row> rows = new ArrayList<>();
        flatRows.forEach(r -> rows.add(new Row(new LinkedHashMap<>(r.getValues()))));
        return new DataSet(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /** Releases the rows. */
    public void close() {
        rows.clear();
    }

    /** Drops rows equal over all columns to an earlier one. */
    public DataSet distinct() {
        Map<List<Object>, Row> seen = new LinkedHashMap<>();
        rows.forEach(r -> seen.putIfAbsent(new ArrayList<>(r.values().values()), r));
        return new DataSet(new ArrayList<>(seen.values()));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(groupFields);
    }

    /** The grouping builder: one row per distinct combination of the group columns. */
    public class GroupbyDataSet {

        private final String[] fields;

        private final List<String> counts = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        /** Adds a column with the number of rows in each group. */
        public GroupbyDataSet count(String alias) {
            counts.add(alias);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row r : rows) {
                List<Object> key = new ArrayList<>();
                for (String f : fields) {
                    key.add(r.get(f));
                }
                Map<String, Object> g = groups.computeIfAbsent(key, k -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (String f : fields) {
                        m.put(Values.key(f), r.get(f));
                    }
                    return m;
                });
                counts.forEach(c -> g.merge(Values.key(c), 1, (a, b) -> (Integer) a + 1));
            }
            List<Row> out = new ArrayList<>();
            groups.values().forEach(m -> out.add(new Row(m)));
            return new DataSet(out);
        }
    }
}
