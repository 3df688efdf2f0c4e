package unnamed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Threading helper class that uses a thread pool to run Tasks in the background.
 */
public class TaskExecutor {

    // Static class stuff
    private static TaskExecutor instance;

    // Task work queue
    private final BlockingQueue<Runnable> workQueue;

    // Thread factory
    private final ThreadFactory threadFactory;

    // Thread pool executor
    private final ThreadPoolExecutor executor;

    // TimeUnit representing "seconds"
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * All callers share one lazily created executor. The lock keeps two threads from creating two
     * instances.
     */
    public static synchronized TaskExecutor getInstance() {
        if (null == instance) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public TaskExecutor() {
        workQueue = new LinkedBlockingQueue<>();
        threadFactory = new NamedThreadFactory();
        // The queue is unbounded, so it never rejects a task. Tasks beyond the three core threads
        // wait in the queue, and the pool never grows toward five. The 10-second keep-alive
        // applies only to threads above the core size.
        executor = new ThreadPoolExecutor(
                3,                              // Core thread pool size
                5,                              // Maximum thread pool size
                10,                             // Keep alive
                keepAliveUnit,                  // Keep alive time unit
                workQueue,                      // Task work queue
                threadFactory                   // Thread factory to create threads
        );
    }

    /**
     * Post a task to be run in the background.
     *
     * @param task The task to be posted
     * @throws IllegalArgumentException if task is null
     */
    public void execute(Runnable task) throws IllegalArgumentException {
        // Rejects null with IllegalArgumentException before the pool sees the task.
        if (null == task) {
            throw new IllegalArgumentException("Runnable to execute cannot be null");
        }
        executor.execute(task);
    }


    /**
     * Returns a custom named thread.
     */
    static class NamedThreadFactory implements ThreadFactory {
        private int threadCount;

        private NamedThreadFactory() {
            threadCount = 0;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "android_" + threadCount++);
        }
    }
}
