// Stand-in for the tax app's tax file service (itcTaxFileApiService), over the entity store.
package kd.sit.itc.business.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;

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
     * {"data": boid -> {prop -> value, plus id, boid, bsed of the version}} for the files with a version in
     * the period. Props as TaxFileInfoServiceFactory reads them: "path" of the version, "entity$path" of the
     * record the version refers to by the field named after the entity (itc_employment: employment).
     */
    public Map<String, Object> matchCalTaxFiles(Collection<Long> taxFileBoIds, TaxPeriodEntity period, Set<?> props) {
        Map<Long, DynamicObject> files = versions(taxFileBoIds, period.getStartDate(), period.getEndDate());
        Map<String, Map<String, String>> propGroups = TaxFileInfoServiceFactory.propGroup(props, APP);
        propGroups.computeIfAbsent(TAX_FILE, k -> new LinkedHashMap<>(4));
        Map<String, Set<Long>> idGroups = new HashMap<>(8);
        propGroups.keySet().forEach(entity -> {
            String ref = entity.equals(TAX_FILE) ? "id" : entity.substring(entity.indexOf('_') + 1);
            idGroups.put(entity, files.values().stream().map(file -> file.getLong(ref)).collect(Collectors.toSet()));
        });
        Map<Long, Map<String, Object>> data = TaxFileInfoServiceFactory.findPropOfTaxFileResultByFile(APP, idGroups, propGroups);
        data.forEach((boid, values) -> {
            values.put("id", files.get(boid).getLong("id"));
            values.put("boid", boid);
            values.put("bsed", files.get(boid).getDate("bsed"));
        });
        Map<String, Object> result = new HashMap<>(2);
        result.put("data", data);
        return result;
    }
}
