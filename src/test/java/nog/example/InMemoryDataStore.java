package nog.example;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import nog.persistence.INogDataStore;

/**
 * The example caller's document store, not part of the library: each document is kept as Gson JSON
 * in a map under its key, so buckets round-trip through JSON as they would through a document store.
 * The expiry is not applied.
 */
public class InMemoryDataStore extends INogDataStore {

    private final Gson gson = new Gson();
    private final Map<String, String> documents = new ConcurrentHashMap<>();

    /**
     * Returns null for a key never saved.
     */
    @Override
    public <T> T loadDocument(String key, Type type) {
        String json = documents.get(key);
        return json == null ? null : gson.fromJson(json, type);
    }

    @Override
    public boolean saveDocument(String key, Object document, long expiry) {
        documents.put(key, gson.toJson(document));
        return true;
    }

    @Override
    public boolean queueSaveDocument(String key, Object document, long expiry) {
        return saveDocument(key, document, expiry);
    }
}
