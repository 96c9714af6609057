// Stand-in for the suite's multi-thread task that is assigned its keys up front.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * A task holding its keys in batches. Each batch is queried (queryData, on the prepare pool) and
 * the units found are handled (handleData, on the handle pool). Batches run one after another, so
 * the context the task shares is never touched by two of its threads at once.
 */
public abstract class AssignMultiThreadTask<T> {

    private static final Log LOGGER = LogFactory.getLog(AssignMultiThreadTask.class);

    private final List<List<?>> batches = new ArrayList<>();

    protected AssignMultiThreadTask() {
    }

    /** Loads the units of a batch of keys. */
    protected abstract List<T> queryData(String batchKey, List<?> keys);

    /** Handles the loaded units of a batch. */
    protected abstract BatchResult<T> handleData(DataBatch<T> batch);

    /** Stops the remaining batches when true. */
    protected boolean isTerminated() {
        return false;
    }

    /** Adds the keys, cut into batches of at most batchSize. */
    public void addData(int batchSize, List<?> keys) {
        for (int i = 0; keys != null && i < keys.size(); i += batchSize) {
            batches.add(new ArrayList<>(keys.subList(i, Math.min(i + batchSize, keys.size()))));
        }
    }

    /** Runs every batch on the pools under the given request context and returns when all are done. */
    public List<BatchResult<T>> run(RequestContext context, Executor preparePool, Executor handlePool) {
        List<BatchResult<T>> results = new ArrayList<>(batches.size());
        for (int i = 0; i < batches.size() && !isTerminated(); i++) {
            List<?> keys = batches.get(i);
            String batchKey = getClass().getSimpleName() + "#" + i;
            List<T> units = onPool(preparePool, context, () -> queryData(batchKey, keys));
            if (units == null || units.isEmpty()) {
                continue;
            }
            BatchResult<T> result = onPool(handlePool, context, () -> handleData(new DataBatch<>(units)));
            if (result != null) {
                LOGGER.info("{}: {} keys, {} handled, {} failed {}", batchKey, keys.size(), result.getSuccessResult().size(),
                        result.getFailResultOriginal().size(), result.isSuccess() ? "" : result.getMessage());
                result.getFailResultOriginal().forEach(item -> LOGGER.info("{} failed: {}", item.getData(), item.getMessage()));
                results.add(result);
            }
        }
        return results;
    }

    private static <R> R onPool(Executor pool, RequestContext context, Supplier<R> work) {
        try {
            return CompletableFuture.supplyAsync(() -> {
                if (context != null) {
                    RequestContext.copyAndSet(context);
                }
                return work.get();
            }, pool).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }
}
