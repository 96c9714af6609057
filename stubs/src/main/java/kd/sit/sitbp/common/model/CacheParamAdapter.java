// Stand-in for the suite's param adapter that keeps request contexts in the app cache per operation key.
package kd.sit.sitbp.common.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.Map;

import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.ParamAdapter;

/**
 * adapt: the context cached under cacheKey (restored by the handler) or a new one; the request's
 * params into it; the config's standard validation; decorateParamContext; then, while the request
 * has not failed, prepareHead and prepareBody. A successful context is cached again in serialized
 * form, so only what it does not hold as transient carries over to the next request of the operation.
 */
public abstract class CacheParamAdapter<R, S, T extends ApiParam<?>> implements ParamAdapter<R, S, T> {

    private static final Log LOG = LogFactory.getLog(CacheParamAdapter.class);

    protected abstract IAppCache cache();

    /** The cache key of the request; null or empty: not cached. */
    protected abstract String cacheKey(Map<String, Object> rawParam);

    /** Moves request values onto the context; called after validation, also when it failed. */
    protected abstract void decorateParamContext(T context, Map<String, Object> rawParam);

    @Override
    public T adapt(BaseMapRootConfig<T> config, Map<String, Object> rawParam, BizHandler<R, S, T> handler) {
        String key = cacheKey(rawParam);
        IAppCache cache = key == null || key.isEmpty() ? null : cache();
        T context = cache == null ? null : thaw(cache, key, handler.paramClass());
        if (context != null) {
            handler.recoveryFromCache(context, rawParam);
        } else {
            context = handler.newParam(rawParam);
        }
        config.fill(context, rawParam);
        config.standardValidate(context);
        try {
            decorateParamContext(context, rawParam);
        } catch (RuntimeException e) {
            if (context.isSuccess()) {
                throw e;
            }
            LOG.info("decorateParamContext skipped after failed validation: " + e);
        }
        if (context.isSuccess()) {
            handler.prepareHead(context);
        }
        if (context.isSuccess()) {
            handler.prepareBody(context);
        }
        if (cache != null && context.isSuccess()) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(context);
                }
                cache.put(key, Base64.getEncoder().encodeToString(bytes.toByteArray()));
            } catch (IOException e) {
                LOG.info("context of " + key + " not cached: " + e);
            }
        }
        return context;
    }

    private static <X> X thaw(IAppCache cache, String key, Class<? extends X> type) {
        try {
            String frozen = cache.get(key, String.class);
            if (frozen == null) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(frozen)))) {
                Object context = in.readObject();
                return type.isInstance(context) ? type.cast(context) : null;
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LOG.info("cached context of " + key + " not readable: " + e);
            return null;
        }
    }
}
