/*
 * Base watcher that reduces each log to a time, a user-or-category string and a numeric value. It
 * pushes that sample into one Watch once for each time window.
 */
package nog.watcher;

import java.util.Arrays;
import java.util.List;

import nog.Nog;
import nog.persistence.TimeUnit;
import nog.persistence.Watch;

public abstract class UserWatcher<T> implements INogWatcher<T> {
    protected String 		topic;
    protected Watch 		watch 			= new Watch();
    List<TimeUnit> 			timeWindows;

    public UserWatcher(TimeUnit...  _timeWindow) {
        timeWindows = Arrays.asList(_timeWindow);
    }

    public UserWatcher() {
        // Defaults to every TimeUnit constant.
        timeWindows = Arrays.asList(TimeUnit.values());
    }

    @Override
    public void handle(String topic, T log) {
        // Arguments are evaluated left to right: time, then id, then data. An invalid slot throws
        // before anything is pushed.
        handleRaw(topic, time(log), userIdOrCategory(log), data(log));
    }

    public void handleRaw(String topic, long time, String userId, double data) {
        // Each window receives the same time, id and value.
        for (TimeUnit timeWindow : timeWindows)
            watch.push(topic, time, timeWindow, userId, data);
    }

    protected abstract String userIdOrCategory(T log);
    protected abstract double data(T log);

    protected abstract long time(T log);

    @Override
    public void initWith(Nog nog, String topic) {
        // Binds the watch to its Nog. handle ignores the stored topic and uses the one passed on
        // each call.
        this.topic = topic;
        watch.nog = nog;
    }

    @Override
    public void saveNow() {
        watch.saveNow();
    }

    @Override
    public Watch getWatch() {
        return watch;
    }
}
