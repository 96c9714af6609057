// Stand-in for the suite's query media: filters, order and per-row folding of a data-get query.
package kd.sit.sitbp.common.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extension.Registry;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/** R: per-key result, T: context. Implementations are listed under META-INF/services and found by name(). */
public interface QueryMedia<R, T extends TaxDataGetContext> {

    String name();

    /** Folds one queried row into the key's result and returns it. */
    R accept(DynamicObject row, T context);

    /** A mutable list of the query's filters. */
    List<QFilter> getFilters(T context);

    String getOrderBy(T context);

    /** The message of a requested key that no row hit. */
    BizMessage messageNotHint();

    /** Fails every requested key that no row hit with messageNotHint(). */
    default void dealUnHintData(T context) {
        Set<String> keys = context.getSrcDataKeyList();
        if (keys != null) {
            for (String key : keys) {
                if (context.bizDataOf(key) == null) {
                    context.doBizFailByDataKey(messageNotHint(), key);
                }
            }
        }
    }

    /** The registered media whose name() equals the given name, or null. */
    @SuppressWarnings("rawtypes")
    static QueryMedia getByName(Object name) {
        if (name != null) {
            for (QueryMedia media : Registry.services(QueryMedia.class)) {
                if (name.toString().equals(media.name())) {
                    return media;
                }
            }
        }
        return null;
    }
}
