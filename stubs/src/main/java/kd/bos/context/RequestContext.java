// Stand-in for the platform's request context: per thread, copied into worker threads.
package kd.bos.context;

import java.util.UUID;

public class RequestContext implements Cloneable {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;

    private String traceId = UUID.randomUUID().toString().replace("-", "");

    /** The thread's context; a default one (user 1, a new trace id) when none is set. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void copyAndSet(RequestContext ctx) {
        if (ctx != null) {
            try {
                CURRENT.set((RequestContext) ctx.clone());
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
