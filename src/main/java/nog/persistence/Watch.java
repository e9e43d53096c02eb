/*
 * Aggregates numeric samples into time buckets per identity and TimeUnit, keeping overall and
 * per-category sum, count, min and max, and stores each bucket as a document through nog's data
 * storage. push goes through get, which keeps one live Entry per TimeUnit in a cache, loading or
 * creating the bucket and writing out any entry it evicts. Report walks a snapped time range and
 * takes copies of buckets through cloneNotPutCache, so reading neither changes the cache nor
 * writes anything back. nog must be assigned before any push or report, because every load and
 * save dereferences it.
 */
package nog.persistence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import nog.Nog;

public class Watch implements IWatch<String> {
	/**
	 * Joins the parts of a storage key in Entry.key.
	 */
	static final String SEP = "_";


	/**
	 * Transient, so it is not stored with the object; it supplies dataStorage() and expiryTime()
	 * for all loads and saves.
	 */
	public transient Nog nog;

	/**
	 * Holds the most recently used bucket for each TimeUnit, whatever its identity; get replaces
	 * it when the identity or bucket changes.
	 */
	transient EnumMap<TimeUnit, Entry> cache = new EnumMap<>(TimeUnit.class);


	/**
	 * The snapped date-time is read as UTC and turned back into epoch milliseconds, so any
	 * sub-second part is dropped.
	 */
	private long snapTime(long utc, TimeUnit timeUnit) {
		return timeUnit.snap(utc)
				.toEpochSecond(ZoneOffset.UTC) * 1000L;
	}

	@Override
	public boolean push(String identity, long utcTimestamp, TimeUnit interval, String category, double data) {
		// Any exception, from loading, pushing or queueing, is printed and reported as false; if
		// only lazySave fails, the sample is already counted in memory.
		try {
			Entry entry = get(identity, utcTimestamp, interval);
			entry.push(category, data);
			// A save is queued after every sample, so storage follows the cached entry without a
			// synchronous write each time.
			entry.lazySave();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the entry for the bucket holding utcTimestamp. The cache keeps one entry per
	 * TimeUnit, and moving to another bucket or identity evicts the old one.
	 */
	protected Entry get(String identity, long utcTimestamp, TimeUnit interval) {
		Entry cached = cache.get(interval);
		// An entry cached for another identity is treated as a miss, so alternating identities on
		// one TimeUnit reloads and evicts each time.
		if (cached != null && !Objects.equals(cached.identity, identity)) cached = null;
		// Fast path that skips snapping when the timestamp lies strictly after the bucket start
		// and within the unit's minimum interval; a timestamp equal to the start falls through and
		// is caught by the equality check below.
		if (cached != null && utcTimestamp > cached.time &&
				utcTimestamp - cached.time < interval.minimumInterval()) return cached;

		long time = snapTime(utcTimestamp, interval);
		if (cached != null && cached.time == time) return cached;

		// Loads the bucket from storage or creates an empty one.
		Entry e = _get(identity, interval, time);
		Entry pre = cache.put(interval, e);
		// The evicted entry is written synchronously so its data is not lost once it leaves the
		// cache.
		if (pre != null) pre.saveNow();
		return e;

	}

	/**
	 * Same lookup as get, but the cache is never changed and the result is a NoSaveEntry copy;
	 * returns null when the bucket is neither cached nor stored.
	 */
	protected Entry cloneNotPutCache(String identity, long utcTimestamp, TimeUnit interval) {
		Entry cached = cache.get(interval);
		if (cached != null && !Objects.equals(cached.identity, identity)) cached = null;
		if (cached != null && utcTimestamp > cached.time &&
				utcTimestamp - cached.time < interval.minimumInterval()) return cached.copy();

		long time = snapTime(utcTimestamp, interval);
		if (cached != null && cached.time == time) return cached.copy();

		Entry e = _load(identity, interval, time);
		if (e == null) return null;
		return e.copy();
	}

	/**
	 * A newly created entry exists only in memory until lazySave or saveNow writes it.
	 */
	private Entry _get(String identity, TimeUnit interval, long time) {
		Entry e = _load(identity, interval, time);
		if (e == null) {
			e = new Entry(identity, time, interval);
			e.nog = nog;
		}
		return e;
	}

	private Entry _load(String identity, TimeUnit interval, long time) {
		Entry entry = nog.dataStorage()
				.loadDocument(Entry.key(identity, interval, time),
						Entry.class);
		// nog is transient, so it is set again on every deserialized entry before its save methods
		// can work.
		if (entry != null) entry.nog = nog;
		return entry;
	}

	@Override
	public void save() {
		cache.values()
				.forEach(v -> v.lazySave());
	}

	@Override
	public void saveNow() {
		cache.values()
				.forEach(v -> v.saveNow());
	}

	@Override
	public Report report(String identity, long from, long to, TimeUnit interval) {
		return new Report(identity, from, to, interval);
	}

	/**
	 * Statistics for one category. min and max start at the opposite extremes, so the first push
	 * sets both.
	 */
	static class SubEntry {
		double sum;
		int count;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		void push(double data) {
			sum += data;
			count++;
			min = Math.min(min, data);
			max = Math.max(max, data);
		}


		public SubEntry copy() {
			SubEntry e = new SubEntry();
			e.sum = sum;
			e.count = count;
			e.max = max;
			e.min = min;
			return e;
		}

		public double avg() {
			// Math.max makes an empty SubEntry return 0 instead of NaN.
			return this.sum / Math.max(1, this.count);
		}

		/**
		 * Result never shares an input; for example {sum 3, count 2, min 1, max 2} merged with
		 * {sum 5, count 1, min 5, max 5} gives sum 8, count 3, min 1, max 5.
		 */
		public static SubEntry merge(SubEntry first, SubEntry second) {
			if (first == null && second == null) return new SubEntry();
			if (first == null) return second.copy();
			if (second == null) return first.copy();
			SubEntry e = new SubEntry();
			e.sum = first.sum + second.sum;
			e.count = first.count + second.count;
			e.max = Math.max(first.max, second.max);
			e.min = Math.min(first.min, second.min);
			return e;
		}

	}

	/**
	 * One bucket of samples. sum is a BigDecimal so that adding many doubles does not lose
	 * precision, while per-category values stay doubles.
	 */
	public static class Entry {
		BigDecimal sum = BigDecimal.ZERO;
		HashMap<String, SubEntry> byCategory = new HashMap<>();
		int count;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		long time;//UTC
		String identity;
		TimeUnit interval;
		transient Nog nog;

		public Entry() {
			time = 0L;
		}

		public Entry(String identity, long time, TimeUnit interval) {
			this.identity = identity;
			this.time = time;
			this.interval = interval;
		}

		/**
		 * For identity "u1" and time 3600000 this gives "we_u1_" followed by the interval's string
		 * form, "_3600000".
		 */
		static String key(String identity, TimeUnit interval, long time) {
			return "we" + SEP +
					identity + SEP +
					interval + SEP +
					time;
		}

		/**
		 * The document expires after nog.expiryTime(), which is passed along on every save.
		 */
		public void lazySave() {
			nog.dataStorage()
					.queueSaveDocument(key(identity, interval, time), this,
							nog.expiryTime());
		}

		public void saveNow() {
			nog.dataStorage()
					.saveDocument(key(identity, interval, time), this,
							nog.expiryTime());
		}


		/**
		 * Updates the overall figures and the category's SubEntry with the same value, so the
		 * category counts add up to count.
		 */
		protected void push(String category, double data) {
			sum = sum.add(BigDecimal.valueOf(data));
			min = Double.min(min, data);
			max = Double.max(max, data);
			byCategory.computeIfAbsent(category, o -> new SubEntry())
					.push(data);
			count++;
		}

		public BigDecimal overallSum() {
			return sum;
		}

		/**
		 * divide keeps the scale of sum, so a sum of 1.0 (scale 1) over 3 samples gives 0.3 under
		 * HALF_EVEN.
		 */
		public BigDecimal overallAvg() {
			return count == 0 ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(count),
					RoundingMode.HALF_EVEN);
		}

		/**
		 * Mean number of samples per category, e.g. 6 samples over 3 categories gives 2.0.
		 */
		public double avgCount() {
			return count == 0 ? 0 : count * 1.0 / Math.max(1, byCategory.size());
		}

		/**
		 * Unweighted mean of category averages: category a averaging 2 over 1 sample and b
		 * averaging 10 over 9 samples give 6, not the overall 9.2.
		 */
		public BigDecimal avgOfAvg() {
			if (byCategory.isEmpty()) return BigDecimal.ZERO;
			BigDecimal sumOfAvg = BigDecimal.ZERO;
			for (String cat : byCategory.keySet()) {
				sumOfAvg = sumOfAvg.add(BigDecimal.valueOf(avgBy(cat)));
			}
			return sumOfAvg.divide(BigDecimal.valueOf(byCategory.size()), RoundingMode.HALF_EVEN);
		}

		public int overallCount() {
			return count;
		}

		/**
		 * An entry with no samples returns the Double.MAX_VALUE starting value; overallMax returns
		 * -Double.MAX_VALUE likewise.
		 */
		public double overallMin() {
			return min;
		}

		public double overallMax() {
			return max;
		}

		/**
		 * sumBy, countBy and avgBy return 0 for a category absent from this bucket.
		 */
		public double sumBy(String category) {
			SubEntry subEntry = byCategory.get(category);
			return subEntry == null ? 0 : subEntry.sum;
		}

		public int countBy(String category) {
			SubEntry subEntry = byCategory.get(category);
			return subEntry == null ? 0 : subEntry.count;
		}

		public double avgBy(String category) {
			SubEntry subEntry = byCategory.get(category);
			return subEntry == null ? 0 : subEntry.avg();
		}

		/**
		 * Applies whichAspect to each category of this bucket and counts those whose value passes
		 * ifValueIs.
		 */
		public long countCategoryThat(BiFunction<Entry, String, Number> whichAspect,
		                              Predicate<Number> ifValueIs) {
			long					count=0;
			for (String category : byCategory.keySet()) {
				Number n = whichAspect.apply(this, category);
				if (ifValueIs.test(n)) count+=1;
			}
			return count;
		}

		/**
		 * Counts how many categories fall into each group label that whichGroupBelongsTo derives
		 * from the aspect value.
		 */
		public Map<String, Long> countIntoGroup(BiFunction<Entry, String, Number> whichAspect,
		                                 Function<Number, String> whichGroupBelongsTo) {
			Map<String, Long> m = new HashMap<>();
			for (String category : byCategory.keySet()) {
				Number n = whichAspect.apply(this, category);
				m.merge(whichGroupBelongsTo.apply(n), 1L, Long::sum);
			}
			return m;
		}

		/**
		 * Like countIntoGroup, but lists the category names per group, in HashMap iteration order.
		 */
		public Map<String, List<String>> filterCategoryIntoGroup(BiFunction<Entry, String, Number> whichAspect,
		                                 Function<Number, String> whichGroupBelongsTo) {
			Map<String, List<String>> m = new HashMap<>();
			for (String category : byCategory.keySet()) {
				Number n = whichAspect.apply(this, category);
				m.computeIfAbsent(whichGroupBelongsTo.apply(n),l->new ArrayList<>()).add(category);
			}
			return m;
		}

		/**
		 * The aspect only picks the group; the amount added is always the category's sum.
		 */
		public Map<String, Double> sumIntoGroup(BiFunction<Entry, String, Number> whichAspect,
		                                 Function<Number, String> whichGroupBelongsTo) {
			Map<String, Double> m = new HashMap<>();
			for (String category : byCategory.keySet()) {
				Number n = whichAspect.apply(this, category);
				m.merge(whichGroupBelongsTo.apply(n), sumBy(category), Double::sum);
			}
			return m;
		}

		/**
		 * Returns a NoSaveEntry, so saving a copy does nothing; SubEntries are copied one by one,
		 * while the BigDecimal sum can be shared since it is immutable.
		 */
		public Entry copy() {
			Entry e = new NoSaveEntry(identity, time, interval);
			e.sum = sum;
			e.byCategory = new HashMap<>();
			for (Map.Entry<String, SubEntry> entry : byCategory.entrySet()) {
				String key = entry.getKey();
				SubEntry value = entry.getValue();
				e.byCategory.put(key, value.copy());
			}
			e.count = count;
			e.min = min;
			e.max = max;
			e.nog = nog;
			return e;
		}

		/**
		 * Returns 0 for an absent category, not the -Double.MAX_VALUE starting value.
		 */
		public double maxBy(String s) {
			SubEntry subEntry = byCategory.get(s);
			return subEntry == null ? 0 : subEntry.max;
		}

		/**
		 * Entry whose save methods do nothing, used for the copies handed to reports.
		 */
		private static class NoSaveEntry extends Entry {
			public NoSaveEntry(String identity, long time, TimeUnit interval) {
				super(identity, time, interval);
			}

			@Override
			public void saveNow() {
			}

			@Override
			public void lazySave() {
			}
		}
	}

	/**
	 * Inner class, so it uses the enclosing Watch's snapTime and cloneNotPutCache and therefore
	 * its nog and cache.
	 */
	public class Report {

		/**
		 * Union of the category names across all buckets kept in batch.
		 */
		HashSet<String> categories = new HashSet<>();
		/**
		 * Bucket start time to copied entry; buckets with no samples are never added.
		 */
		HashMap<Long, Entry> batch;

		public Report(String identity, long _from, long _to, TimeUnit interval) {
			HashMap<Long, Entry> r = new HashMap<>();
			// Both ends are snapped, so the range covers the buckets containing _from and _to,
			// inclusive.
			long from = snapTime(_from, interval);
			long to = snapTime(_to, interval);

			for (long time = from; time <= to; ) {
				Entry e = cloneNotPutCache(identity, time, interval);
				// Missing or empty buckets are skipped, so timeSet can have gaps.
				if (e != null && e.count != 0) {
					this.categories.addAll(e.byCategory.keySet());
					// Keyed by the entry's own stored time; putIfAbsent keeps the first entry if
					// two steps map to the same time.
					r.putIfAbsent(e.time, e);
				}
				time = TimeUnit.next(time, interval);
			}

			this.batch = r;
		}

		/**
		 * Backed by the batch key set, with no order, so callers should sort if they need
		 * chronology.
		 */
		public Set<Long> timeSet() {
			return batch.keySet();
		}

		public Stream<Map.Entry<Long, Entry>> stream() {
			return batch.entrySet()
					.stream();
		}

		/**
		 * Each of these methods maps every bucket start to one figure of that bucket's Entry.
		 */
		public HashMap<Long, BigDecimal> overallSum() {
			HashMap<Long, BigDecimal> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.overallSum());
			}
			return r;
		}

		public HashMap<Long, BigDecimal> overallAvg() {
			HashMap<Long, BigDecimal> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.overallAvg());
			}
			return r;
		}

		public HashMap<Long, BigDecimal> avgOfAvg() {
			HashMap<Long, BigDecimal> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.avgOfAvg());
			}
			return r;
		}

		public HashMap<Long, Double> avgCount() {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.avgCount());
			}
			return r;
		}

		public HashMap<Long, Integer> overallCount() {
			HashMap<Long, Integer> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.overallCount());
			}
			return r;
		}

		/**
		 * Every kept bucket has count above zero, so the starting values never show up here.
		 */
		public HashMap<Long, Double> overallMin() {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.overallMin());
			}
			return r;
		}

		public HashMap<Long, Double> overallMax() {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.overallMax());
			}
			return r;
		}

		/**
		 * Buckets lacking the category map to 0, not to a missing key.
		 */
		public HashMap<Long, Double> sumBy(String category) {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.sumBy(category));
			}
			return r;
		}

		public HashMap<Long, Integer> countBy(String category) {
			HashMap<Long, Integer> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.countBy(category));
			}
			return r;
		}

		public HashMap<Long, Double> avgBy(String category) {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.avgBy(category));
			}
			return r;
		}

		/**
		 * Reads SubEntry.min directly, giving 0 when the bucket lacks the category.
		 */
		public HashMap<Long, Double> minBy(String category) {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				SubEntry subEntry = v.byCategory.get(category);
				r.putIfAbsent(k, subEntry == null ? 0 : subEntry.min);
			}
			return r;
		}

		public HashMap<Long, Double> maxBy(String category) {
			HashMap<Long, Double> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.putIfAbsent(k, v.maxBy(category));
			}
			return r;
		}

		/**
		 * Each inner map holds only the categories present in that bucket, so keys can differ
		 * between buckets.
		 */
		public <T extends Number> Map<Long, Map<String, T>> extractByCategory(BiFunction<Entry, String, T> func) {
			HashMap<Long, Map<String, T>> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				Map<String, T> m = new HashMap<>();

				for (String cat : v.byCategory.keySet()) {
					m.putIfAbsent(cat, func.apply(v, cat));
				}

				r.put(k, m);

			}
			return r;
		}

		/**
		 * Applies func once to each kept bucket and keys the result by its start time.
		 */
		public <T> Map<Long, T> extractOverall(Function<Entry, T> func) {
			HashMap<Long, T> r = new HashMap<>();
			for (Map.Entry<Long, Entry> entry : batch.entrySet()) {
				Long k = entry.getKey();
				Entry v = entry.getValue();
				r.put(k, func.apply(v));
			}
			return r;
		}

	}
}
