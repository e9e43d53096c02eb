/*
 * Gives every topic the same executor, so the tasks of all topics run serially in one queue.
 */
package nog.threading;

public class OneThreadForAll extends INogThreadStrategy {
    NogSingleThread thread = new NogSingleThread();

    @Override
    public NogSingleThread choose(String topic) {
        return thread;
    }

    @Override
    public void shutdown() {
        thread.shutdown();
    }
}
