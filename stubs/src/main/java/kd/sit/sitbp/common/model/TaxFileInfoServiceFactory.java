// Stand-in for the suite's tax-file information service: properties of tax files and of records linked to them.
package kd.sit.sitbp.common.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Props are "path" (a field of the app's tax file, e.g. "number", "taxunit.id") or "entity$path"
 * (a field of a record linked to the tax file, e.g. "itc_employment$taxpayertype.id"); results are
 * keyed by the prop as requested. A record is linked to a tax file by its "taxfile" reference or by
 * the tax file's reference named after the entity ("employment" for itc_employment).
 */
public final class TaxFileInfoServiceFactory {

    private static final String SEP = "$";

    private TaxFileInfoServiceFactory() {
    }

    /** Entity -> (result key -> field path), mutable. */
    public static Map<String, Map<String, String>> propGroup(Set<?> props, String appId) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>(4);
        if (props != null) {
            for (Object p : props) {
                String prop = p == null ? "" : p.toString().trim();
                int i = prop.indexOf(SEP);
                if (!prop.isEmpty()) {
                    groups.computeIfAbsent(i < 0 ? appId + "_taxfile" : prop.substring(0, i), k -> new LinkedHashMap<>(8))
                            .put(prop, prop.substring(i + 1));
                }
            }
        }
        return groups;
    }

    /** Tax file boid -> result key -> value, for the tax files (version ids) and linked records (ids) of idGroups. */
    public static Map<Long, Map<String, Object>> findPropOfTaxFileResultByFile(String appId, Map<String, Set<Long>> idGroups,
            Map<String, Map<String, String>> propGroups) {
        String fileEntity = appId + "_taxfile";
        Map<String, Iterable<DynamicObject>> rows = new HashMap<>(8);
        idGroups.forEach((entity, ids) -> {
            Map<String, String> props = propGroups.get(entity);
            if (ids != null && !ids.isEmpty() && props != null) {
                StringBuilder select = new StringBuilder(entity.equals(fileEntity) ? "id,boid" : "id,taxfile");
                if (entity.equals(fileEntity)) {
                    propGroups.keySet().forEach(e -> select.append(',').append(shortName(e)));
                }
                props.values().forEach(path -> select.append(',').append(path));
                rows.put(entity, EntityStore.query(entity, select.toString(), new QFilter[]{new QFilter("id", "in", ids)}, null));
            }
        });
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject file : rows.getOrDefault(fileEntity, Set.of())) {
            Map<String, Object> values = result.computeIfAbsent(file.getLong("boid"), k -> new LinkedHashMap<>(16));
            propGroups.get(fileEntity).forEach((key, path) -> values.put(key, file.get(path)));
            rows.forEach((entity, linkedRows) -> {
                for (DynamicObject row : entity.equals(fileEntity) ? Set.<DynamicObject>of() : linkedRows) {
                    long id = row.getLong("id");
                    if (id != 0L && (row.getLong("taxfile") == file.getLong("id") || file.getLong(shortName(entity)) == id)) {
                        propGroups.get(entity).forEach((key, path) -> values.put(key, row.get(path)));
                    }
                }
            });
        }
        return result;
    }

    private static String shortName(String entity) {
        return entity.substring(entity.indexOf('_') + 1);
    }
}
