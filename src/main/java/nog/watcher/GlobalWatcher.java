/*
 * A user watcher that files every log under the same key, giving one shared series.
 */
package nog.watcher;

public abstract class GlobalWatcher<T> extends UserWatcher<T> {
    @Override
    final protected String userIdOrCategory(T log) {
        return "";
    }
}
