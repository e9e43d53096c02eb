/*
 * Gives each registered topic its own executor, so different topics run in parallel while each
 * topic's tasks stay in order.
 */
package nog.threading;

import java.util.Collection;
import java.util.HashMap;

public class OneThreadPerTopic extends INogThreadStrategy {

    HashMap<String, NogSingleThread> threads = new HashMap<>();

    public synchronized OneThreadPerTopic initTopics(Collection<String> topics) {
        for(String topic : topics) {
            threads.put(topic, new NogSingleThread());
        }
        return this;
    }

    @Override
    public NogSingleThread choose(String topic) {
        // Returns null for a topic that was never passed to initTopics.
        return threads.get(topic);
    }

    @Override
    public void shutdown() {
        // Signals every executor to stop before waiting on any, so their remaining tasks drain
        // concurrently rather than one executor after another.
        threads.forEach((topic, thread) -> thread.shutdownAsync());
        threads.forEach((topic, thread) -> thread.awaitTermination());
    }
}
