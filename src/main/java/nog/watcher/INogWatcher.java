/*
 * A watcher is bound to a Nog and a topic, fed logs, and flushed with saveNow.
 */
package nog.watcher;

import nog.Nog;
import nog.persistence.IWatch;

public interface INogWatcher<T> {

    void handle(String topic, T log);
    void initWith(Nog nog, String topic);
    void saveNow();
    IWatch getWatch();
}
