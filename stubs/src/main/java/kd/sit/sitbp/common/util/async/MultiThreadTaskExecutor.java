// Stand-in for the suite's executor of multi-thread tasks.
package kd.sit.sitbp.common.util.async;

import java.util.concurrent.Executor;

import kd.bos.context.RequestContext;
import kd.bos.host.PendingWork;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/** Runs a task's batches on the given pools under the caller's request context. */
public final class MultiThreadTaskExecutor {

    private MultiThreadTaskExecutor() {
    }

    /** Returns when the task is done, unless async: then it runs in the background, tracked as pending work. */
    public static void execute(AssignMultiThreadTask<?> task, boolean async, Executor preparePool,
                               Executor handlePool) {
        RequestContext context = RequestContext.get();
        Runnable work = () -> task.run(context, preparePool, handlePool);
        if (async) {
            new Thread(PendingWork.track(work), "multi-thread-task").start();
        } else {
            work.run();
        }
    }
}
