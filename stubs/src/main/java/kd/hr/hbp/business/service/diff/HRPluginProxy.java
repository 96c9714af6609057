// Stand-in for the HR base platform's extension-point proxy.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.extension.Registry;

/**
 * Runs a call on the extensions registered for the extension point (key "extension.<point key>" in a
 * registry.properties, or implementations of the point listed under META-INF/services), or on the
 * built-in implementation when none is registered.
 */
public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final Class<T> type;

    private final String key;

    HRPluginProxy(T defaultImpl, Class<T> type, String key) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.key = key;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> targets = new ArrayList<>(2);
        Object registered = Registry.instance("extension." + key);
        if (type.isInstance(registered)) {
            targets.add(type.cast(registered));
        }
        for (T ext : Registry.services(type)) {
            if (defaultImpl == null || ext.getClass() != defaultImpl.getClass()) {
                targets.add(ext);
            }
        }
        if (targets.isEmpty() && defaultImpl != null) {
            targets.add(defaultImpl);
        }
        List<R> results = new ArrayList<>(targets.size());
        for (T target : targets) {
            results.add(call.apply(target));
        }
        return results;
    }
}
