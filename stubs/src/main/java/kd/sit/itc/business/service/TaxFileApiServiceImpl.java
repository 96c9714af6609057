// Stand-in for the tax app's tax file service (itcTaxFileApiService), over the entity store.
package kd.sit.itc.business.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;

/**
 * Tax files are itc_taxfile history versions (boid, bsed..bsled, iscurrentversion false); the version
 * of a file for a period is the one with the latest bsed that overlaps the period.
 */
public class TaxFileApiServiceImpl {

    static final String APP = "itc";

    static final String TAX_FILE = APP + "_taxfile";

    /** Boid -> the file version in effect within start..end; files without one are absent. */
    static Map<Long, DynamicObject> versions(Collection<Long> boids, Date start, Date end) {
        Map<Long, DynamicObject> result = new HashMap<>();
        if (boids == null || boids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("boid", "in", boids);
        filter.and("bsed", "<=", end);
        filter.and("bsled", ">=", start);
        BaseDataHisHelper.addHisVerFilter(filter);
        for (DynamicObject row : EntityStore.load(TAX_FILE, filter.toArray(), "bsed desc")) {
            result.putIfAbsent(row.getLong("boid"), row);
        }
        return result;
    }

    /**
     * {"data": boid -> {prop -> value of the version, plus id, boid, bsed}} for the files with a version
     * in the period. A prop is a path of the file row; a leading "itc_taxfile." is dropped.
     */
    public Map<String, Object> matchCalTaxFiles(Collection<Long> taxFileBoIds, TaxPeriodEntity period, Set<?> props) {
        Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
        versions(taxFileBoIds, period.getStartDate(), period.getEndDate()).forEach((boid, file) -> {
            Map<String, Object> values = new HashMap<>();
            if (props != null) {
                for (Object prop : props) {
                    String path = String.valueOf(prop);
                    values.put(path, file.get(path.startsWith(TAX_FILE + ".") ? path.substring(TAX_FILE.length() + 1) : path));
                }
            }
            values.put("id", file.getLong("id"));
            values.put("boid", boid);
            values.put("bsed", file.getDate("bsed"));
            data.put(boid, values);
        });
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
