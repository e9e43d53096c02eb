/*
 * Abstract keyed document store with expiry; loads take a reflective Type, and the static
 * instance() returns null.
 */
package nog.persistence;

import java.lang.reflect.Type;

public abstract class INogDataStore {

    INogDataStore instance;

    public static INogDataStore instance() {
        return null;
    }

    public abstract <T> T loadDocument(String key, Type type);

    public abstract boolean saveDocument(String key, Object document, long expiry);

    public abstract boolean queueSaveDocument(String key, Object document, long expiry);
}
