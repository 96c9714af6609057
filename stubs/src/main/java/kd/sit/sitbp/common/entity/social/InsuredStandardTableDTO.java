// Stand-in for the suite's insured standard table.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

/**
 * Results of a standard per dimension row. Dimension types: "0" keyed by registration type, "1" by
 * category. Rows are held as "registerTypeId,categoryId" (0 for an unused dimension) -> insurance
 * item id -> result, a shape that plain JSON can give.
 */
public class InsuredStandardTableDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Set<String> standardDimensionType = new HashSet<>();
    public Map<String, Map<Long, StandardDimensionResultDTO>> dimensionResults = new HashMap<>();

    public Set<String> getStandardDimensionType() {
        return standardDimensionType;
    }

    /** The rows as a table (registration type id, category id) -> item results. */
    public Table<Long, Long, Map<Long, StandardDimensionResultDTO>> getDimensionResultTable() {
        Table<Long, Long, Map<Long, StandardDimensionResultDTO>> table = HashBasedTable.create();
        dimensionResults.forEach((key, results) -> {
            String[] ids = key.split(",");
            table.put(Long.valueOf(ids[0].trim()), Long.valueOf(ids[1].trim()), results);
        });
        return table;
    }
}
