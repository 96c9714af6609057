// Stand-in for the SDK's built-in insurance base item resolvers (insurance items, fetch items, file fields).
package kd.sdk.sit.sitbp.service.spi;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;

final class SInsurCalItemResolver implements SInsurCalItemUniCodeResolver {

    private final String group;

    SInsurCalItemResolver(String group) {
        this.group = group;
    }

    @Override
    public String uniCode(String field) {
        return TaxCalItemUniCodeResolver.uniCode(group, field);
    }

    @Override
    public String getUnicodeName(String uniCode) {
        String code = TaxCalItemUniCodeResolver.bizCode(uniCode).getValue();
        DynamicObject row = "II".equals(group) ? byId("sitbs_insuranceitem", code)
            : "FI".equals(group) ? byId("sitbs_basefetchitem", code) : null;
        return row == null ? code : row.getString("name");
    }

    private static DynamicObject byId(String entity, String id) {
        if (id == null || !id.matches("-?\\d+")) {
            return null;
        }
        DynamicObject[] rows = EntityStore.load(entity, new QFilter[] {new QFilter("id", "=", Long.valueOf(id))}, null);
        return rows.length == 0 ? null : rows[0];
    }

    @Override
    public void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fields, Date bsed) {
        for (DynamicObject file : files) {
            paramIdToParamMap.computeIfAbsent(String.valueOf(file.getLong("id")), k -> new HashMap<>());
        }
        if ("II".equals(group)) {
            fetchItems(paramIdToParamMap, files, fields, bsed);
        } else if ("FI".equals(group)) {
            for (String field : fields) {
                fetchOther(paramIdToParamMap, fetchErrMap, files, field, bsed);
            }
        } else {
            for (DynamicObject file : files) {
                for (String field : fields) {
                    put(paramIdToParamMap, file.getLong("id"), field, file.get(field));
                }
            }
        }
    }

    private void put(Map<String, Map<String, Object>> values, long fileId, String field, Object value) {
        if (value != null) {
            values.get(String.valueOf(fileId)).put(uniCode(field), value);
        }
    }

    /** Insurance items: the numvalue of the file's base version valid at bsed. */
    private void fetchItems(Map<String, Map<String, Object>> values, DynamicObjectCollection files, Set<String> fields,
        Date bsed) {
        List<Long> fileIds = files.stream().map(f -> f.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("datastatus", "in", Arrays.asList("0", "1", "2"));
        filter.and("bsed", "<=", bsed);
        filter.and("bsled", ">=", bsed);
        for (DynamicObject row : EntityStore.query("hcsi_sinsurbase",
            "sinsurfile,entryentity.insuranceitem,entryentity.numvalue", new QFilter[] {filter}, null)) {
            String item = String.valueOf(row.getLong("entryentity.insuranceitem"));
            if (fields.contains(item)) {
                put(values, row.getLong("sinsurfile"), item, row.get("entryentity.numvalue"));
            }
        }
    }

    /**
     * A fetch item (sitbs_basefetchitem) names a source entity (srcentity), its value field (srcfield)
     * and the field there that holds the person (personfield, default "person"); the row with the
     * latest bsed not after bsed (or any row when it has no bsed) gives the value.
     */
    private void fetchOther(Map<String, Map<String, Object>> values, Map<Long, Map<String, String>> errors,
        DynamicObjectCollection files, String field, Date bsed) {
        DynamicObject item = byId("sitbs_basefetchitem", field);
        String error = item == null ? "基数取值项目“" + field + "”不存在。" : null;
        Map<Long, Object> byPerson = new HashMap<>();
        if (item != null) {
            String personField = item.getString("personfield");
            personField = personField == null || personField.isBlank() ? "person" : personField;
            List<Long> persons = files.stream().map(f -> f.getLong("person.id")).collect(Collectors.toList());
            try {
                for (DynamicObject row : EntityStore.query(item.getString("srcentity"),
                    personField + "," + item.getString("srcfield") + ",bsed",
                    new QFilter[] {new QFilter(personField, "in", persons)}, "bsed desc")) {
                    Date from = row.getDate("bsed");
                    if (from == null || bsed == null || !from.after(bsed)) {
                        byPerson.putIfAbsent(row.getLong(personField), row.get(item.getString("srcfield")));
                    }
                }
            } catch (RuntimeException e) {
                error = item.getString("name") + ": " + e.getMessage();
            }
        }
        for (DynamicObject file : files) {
            long fileId = file.getLong("id");
            if (error != null) {
                errors.computeIfAbsent(fileId, k -> new HashMap<>()).put(uniCode(field), error);
            } else {
                Object value = byPerson.get(file.getLong("person.id"));
                put(values, fileId, field, value instanceof Number ? new BigDecimal(value.toString()) : value);
            }
        }
    }
}
