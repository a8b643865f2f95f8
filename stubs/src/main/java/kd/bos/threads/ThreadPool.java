// Stand-in for the host platform (kd.bos): a named thread pool. Each task runs at once on the
// caller's thread, under the caller's RequestContext, so its work is done when submit returns.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ThreadPool {

    /** Runs the task; its result or failure is in the future. */
    public <T> Future<T> submit(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        future.run();
        return future;
    }
}
