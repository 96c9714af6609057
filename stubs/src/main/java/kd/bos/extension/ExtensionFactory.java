// Stand-in for the platform's extension lookup: implementations registered as "extension.<key>".
package kd.bos.extension;

import kd.bos.exception.KDBizException;

public final class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    public T getExtension(String name) {
        Object ext = Registry.instance("extension." + name);
        if (ext == null) {
            throw new KDBizException("no extension registered: " + name);
        }
        return type.cast(ext);
    }
}
