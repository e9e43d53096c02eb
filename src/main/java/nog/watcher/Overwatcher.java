/*
 * Base watcher that reduces each log to a time, a combined key and a numeric value. It pushes that
 * sample into a ComcatWatch once for each configured time window.
 */
package nog.watcher;

import java.util.Arrays;
import java.util.List;

import nog.Nog;
import nog.persistence.CombinedKey;
import nog.persistence.ComcatWatch;
import nog.persistence.TimeUnit;

public abstract class Overwatcher<T> implements INogWatcher<T> {
	protected String topic;
	protected ComcatWatch watch = new ComcatWatch<>();
	List<TimeUnit> timeWindows;
	
	public Overwatcher(TimeUnit...  _timeWindow) {
	    timeWindows = Arrays.asList(_timeWindow);
	}

	/**
	 * Defaults to every TimeUnit constant.
	 */
	public Overwatcher() {
		timeWindows = Arrays.asList(TimeUnit.values());
	}

	@Override
	public void handle(String topic, T log) {
		handleRaw(topic, time(log), combinedKey(log), data(log));
	}
	
	/**
	 * Example: with three windows, one log produces three pushes that share the same time, key and
	 * value.
	 */
	public void handleRaw(String topic, long time, CombinedKey combinedKey, double data) {
		for (TimeUnit timeWindow : timeWindows)
			watch.push(topic, time, timeWindow, combinedKey, data);
	}

	protected abstract CombinedKey combinedKey(T log);
	protected abstract double data(T log);

    protected abstract long time(T log);

	@Override
	public void initWith(Nog nog, String topic) {
		this.topic = topic;
		this.watch.setNog(nog);
	}

	@Override
	public void saveNow() {
		watch.saveNow();
	}

	@Override
	public ComcatWatch getWatch() {
		return watch;
	}


}
