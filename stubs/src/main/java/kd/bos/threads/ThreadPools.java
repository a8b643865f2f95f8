// Stand-in for the host platform (kd.bos): makes thread pools and runs one-off tasks. A task runs
// at once on the caller's thread (so it has the caller's RequestContext, and what it saves is saved
// when the call returns); a failure is logged, as a pool thread would, and does not reach the caller.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task " + name + " failed", e);
        }
    }
}
