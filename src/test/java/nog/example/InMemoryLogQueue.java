package nog.example;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import nog.io.INogSource;
import nog.io.INogWriter;

/**
 * The example caller's log queue, not part of the library: logs written under a topic are read back
 * from that topic in order.
 */
public class InMemoryLogQueue implements INogSource<String>, INogWriter<String> {

    private final Map<String, Queue<String>> queues = new ConcurrentHashMap<>();
    private final Random random = new Random();

    @Override
    public void publishTopic(String topic, String log) {
        queues.computeIfAbsent(topic, t -> new ConcurrentLinkedQueue<>()).add(log);
    }

    /**
     * Null when the topic has nothing left.
     */
    @Override
    public String readOne(String topic) {
        Queue<String> queue = queues.get(topic);
        return queue == null ? null : queue.poll();
    }

    /**
     * A random topic among those holding logs; with none left, the empty topic, whose read gives null
     * once its logs are gone.
     */
    @Override
    public String randomTopic() {
        List<String> pending = queues.keySet().stream()
                .filter(topic -> !queues.get(topic).isEmpty())
                .collect(Collectors.toList());
        return pending.isEmpty() ? "" : pending.get(random.nextInt(pending.size()));
    }

    /**
     * The queue is always open.
     */
    @Override
    public boolean canRead() {
        return true;
    }
}
