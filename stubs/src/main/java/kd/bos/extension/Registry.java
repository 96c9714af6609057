// Stand-in for the host's registration lookup: reads the module's and the stand-ins' registration files.
package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Registrations of the loaded modules: keys given from outside (extension keys, queues, src types)
 * come from registry.properties (the module's) and stubs-registry.properties (the stand-ins'); classes that name themselves come from META-INF/services.
 */
public final class Registry {

    private static final Properties PROPERTIES = load();

    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Registry() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try {
            for (String name : new String[]{"registry.properties", "stubs-registry.properties"}) {
                Enumeration<URL> urls = Registry.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        properties.load(in);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("registry.properties unreadable", e);
        }
        return properties;
    }

    /** The class name registered under the key, or null. */
    public static String className(String key) {
        return PROPERTIES.getProperty(key);
    }

    /** One shared instance of the class registered under the key, or null when nothing is registered. */
    @SuppressWarnings("unchecked")
    public static <T> T instance(String key) {
        String className = className(key);
        if (className == null) {
            return null;
        }
        return (T) INSTANCES.computeIfAbsent(className.trim(), Registry::newInstance);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + className + ": " + e);
        }
    }

    /** The implementations of the type listed under META-INF/services. */
    public static <S> Iterable<S> services(Class<S> type) {
        return ServiceLoader.load(type);
    }
}
