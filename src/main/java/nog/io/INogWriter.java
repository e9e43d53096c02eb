/*
 * Topic-based publisher; publish delegates to publishTopic with a fixed empty topic string.
 */
package nog.io;

public interface INogWriter<L> {


    default void publish(L log) {
        publishTopic("", log);
    }

    void publishTopic(String topic, L log);
}
