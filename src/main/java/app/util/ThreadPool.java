/*
 * A fixed-size thread pool whose threads all run at one chosen priority. After shutdownPool,
 * execute ignores new tasks; shutdownPool waits briefly, then interrupts any tasks still running.
 */
package app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class ThreadPool {

    private ExecutorService executor;

    public ThreadPool(int numThreads) {
        this(numThreads, Thread.NORM_PRIORITY);
    }

    public ThreadPool(int numThreads, int priority) {

        // Tasks beyond numThreads wait in the pool's unbounded queue.
        executor = Executors.newFixedThreadPool(numThreads, createThreadFactory(priority));
    }

    private ThreadFactory createThreadFactory(final int priority) {

        return r -> {
            Thread t = new Thread(r);
            // priority must lie between Thread.MIN_PRIORITY and MAX_PRIORITY, or setPriority
            // throws when a thread is created.
            t.setPriority(priority);
            return t;
        };
    }

    public void shutdownPool() {

        if (executor != null && !executor.isShutdown()) {

            // shutdown refuses new tasks but lets queued ones run; awaitTermination then waits at
            // most 100 ms.
            executor.shutdown();

            try {

                // force shutdown if tasks are still running after the timeout
                if (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }

            } catch (InterruptedException ignored) {}
        }
    }

    public void execute(Runnable task) {

        // After shutdown, the task is silently dropped instead of raising
        // RejectedExecutionException.
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }
}
