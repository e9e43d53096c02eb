/*
 * Source Nog polls: canRead gates reads, randomTopic picks a topic, readOne returns a log or null.
 */
package nog.io;

public interface INogSource<L> {
    L readOne(String topic);

    String randomTopic();

    boolean canRead();
}
