// Stand-in for the suite's query helpers over the entity store.
package kd.sit.sitbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public final class SitDataServiceHelper {

    /** Fields left out of select lists by default. */
    public static final Set<String> DEFAULT_FILTER = ImmutableSet.of("multilanguagetext");

    private SitDataServiceHelper() {
    }

    /** The select list of the query description without the filtered fields, e.g. "*,entryentity.taxitem". */
    public static String toQueryProperties(PropertiesQueryInfo info, Set<String> filter) {
        return Arrays.stream(info.getSelectFields().split(","))
            .filter(f -> !f.isEmpty() && (filter == null || !filter.contains(f))).collect(Collectors.joining(","));
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return commonQuery(info, filters, null);
    }

    /** Structured rows of the described entity matching all filters. */
    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return info.load(filters, orderBy);
    }

    public static DynamicObject commonQueryOne(PropertiesQueryInfo info, QFilter[] filters) {
        DynamicObject[] rows = commonQuery(info, filters, null);
        return rows.length == 0 ? null : rows[0];
    }

    /** The bd_currency rows (id, name, amtprecision) of the ids that exist. */
    public static Map<Long, CurrencyEntity> loadCurrencyEntity(Set<Long> currencyIds) {
        Set<Long> ids = currencyIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<Long, CurrencyEntity> result = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject row : EntityStore.load("bd_currency", new QFilter[]{new QFilter("id", "in", ids)}, null)) {
                result.put(row.getLong("id"), CurrencyEntity.newInstance(row));
            }
        }
        return result;
    }
}
