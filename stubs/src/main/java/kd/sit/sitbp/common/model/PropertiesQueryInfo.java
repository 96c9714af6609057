// Stand-in for the suite's query description (entity, listed fields, sub-entity fields), run against the entity store.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * new PropertiesQueryInfo(entity) asks for the whole entity, special(entity, props) for the listed
 * fields; subProp/addSubProp add fields of an entry or reference ("sub.prop"). load() returns whole
 * structured rows, which hold every field asked for.
 */
public class PropertiesQueryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Set<String> props = new LinkedHashSet<>();
    private final Map<String, Set<String>> subProps = new LinkedHashMap<>();
    private final Set<String> ignoreProps = new LinkedHashSet<>();

    public PropertiesQueryInfo(String entityName) {
        this.entityName = entityName;
    }

    public static PropertiesQueryInfo special(String entityName, String... props) {
        PropertiesQueryInfo info = new PropertiesQueryInfo(entityName);
        info.props.addAll(Arrays.asList(props));
        return info;
    }

    public PropertiesQueryInfo subProp(String sub, String... props) {
        subProps.computeIfAbsent(sub, k -> new LinkedHashSet<>()).addAll(Arrays.asList(props));
        return this;
    }

    public PropertiesQueryInfo addSubProp(String sub, String... props) {
        return subProp(sub, props);
    }

    public PropertiesQueryInfo ignoreProp(String... props) {
        ignoreProps.addAll(Arrays.asList(props));
        return this;
    }

    /** The fields asked for, comma separated ("id,name,entryentity.taxitem"); "*" first when the whole entity is asked for. */
    public String getSelectFields() {
        StringJoiner fields = new StringJoiner(",");
        if (props.isEmpty()) {
            fields.add("*");
        }
        props.stream().filter(p -> !ignoreProps.contains(p)).forEach(fields::add);
        subProps.forEach((sub, subFields) -> subFields.forEach(p -> fields.add(sub + "." + p)));
        return fields.toString();
    }

    /** Rows of the entity matching every filter (null elements skipped), ordered by orderBy (null or "" for none). */
    public DynamicObject[] load(QFilter[] filters, String orderBy) {
        return EntityStore.load(entityName, filters == null ? new QFilter[0] : filters, orderBy);
    }

    @Override
    public String toString() {
        return entityName + "(" + getSelectFields() + ")";
    }
}
