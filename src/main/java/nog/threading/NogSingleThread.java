/*
 * Wraps one single-thread executor, so tasks submitted through it run one at a time in submission
 * order. shutdown stops new tasks and then blocks until the queued ones finish.
 */
package nog.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NogSingleThread {
    private ExecutorService _thread = Executors.newSingleThreadExecutor();

    public Future<?> submit(Runnable runnable) {
        return _thread.submit(runnable);
    }

    public <V> Future<V> submit(Callable<V> callable) {
        return _thread.submit(callable);
    }

    /**
     * Stops accepting tasks but returns at once; call awaitTermination to wait for the rest.
     */
    public void shutdownAsync() {
        _thread.shutdown();
    }

    public void shutdown() {
        _thread.shutdown();
        awaitTermination();
    }

    public void awaitTermination() {
        try {
            // Waits in one-minute slices until every queued task is done. On interrupt it restores
            // the thread's interrupt flag and returns, possibly before the executor has
            // terminated.
            while (!_thread.isTerminated()) {
                _thread.awaitTermination(1, TimeUnit.MINUTES);
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }
}
