// Stand-in for the suite's service lookup by name.
package kd.sit.sitbp.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.extension.Registry;
import kd.sit.sitbp.common.api.BizService;

/**
 * Finds the BizService listed under META-INF/services whose name() is the given name. Each class
 * is created once, and only when needed: a service created here may look up other services from
 * its field initialisers, which then find the classes not yet created.
 */
public final class BizServiceFactory {

    private static final Map<String, BizService> BY_NAME = new ConcurrentHashMap<>();

    private static final Set<Class<?>> CREATED = new HashSet<>();

    private BizServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BizService> T lookup(String name) {
        BizService service = BY_NAME.get(name);
        if (service == null) {
            synchronized (CREATED) {
                ServiceLoader<BizService> loader = (ServiceLoader<BizService>) Registry.services(BizService.class);
                Iterable<ServiceLoader.Provider<BizService>> providers = loader.stream()::iterator;
                for (ServiceLoader.Provider<BizService> provider : providers) {
                    if (BY_NAME.containsKey(name)) {
                        break;
                    }
                    if (CREATED.add(provider.type())) {
                        BizService created = provider.get();
                        BY_NAME.putIfAbsent(created.name(), created);
                    }
                }
                service = BY_NAME.get(name);
            }
            if (service == null) {
                throw new KDBizException("no service named " + name);
            }
        }
        return (T) service;
    }
}
