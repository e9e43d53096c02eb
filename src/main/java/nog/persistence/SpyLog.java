/*
 * Records per-identity string events into UTC time buckets and reads them back for reports. push
 * reaches the Entry for a timestamp's bucket through get, which keeps one live Entry per TimeUnit
 * in cache, loads or creates it in nog's data storage and saves whichever entry it evicts. Each
 * Entry maps categories to the strings pushed under them and is stored under a key built from
 * identity, interval and bucket start. Report walks bucket starts between two timestamps and
 * gathers copies that cannot save, so reading leaves the cache and stored documents unchanged.
 */
package nog.persistence;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;

import nog.Nog;

public class SpyLog {

  /**
   * One bucket for one identity and interval; time is the bucket start in epoch milliseconds, as
   * produced by snapTime.
   */
  public static class Entry {
    public HashMap<String, SubEntry> byCategory = new HashMap<>();
    /**
     * Total pushes over all categories, not the number of categories; Report skips entries where
     * it is zero.
     */
    int count;
    double min = Double.MAX_VALUE;
    double max = Double.MIN_VALUE;
    public long time;
    String identity;
    TimeUnit interval;
    /**
     * Set by _load and _get after loading or creating; both save methods need it.
     */
    transient Nog nog;

    public Entry() {}

    public Entry(String identity, long time, TimeUnit interval) {

      this.identity = identity;
      this.time = time;
      this.interval = interval;
    }

    /**
     * For example identity u1, Day and time 0 give spy_u1_Day_0.
     */
    static String key(String identity, TimeUnit interval, long time) {
      return "spy" + SEP + identity + SEP + interval + SEP + time;
    }

    /**
     * Only queues the save; saveNow writes at once, both with the same key and expiry.
     */
    public void lazySave() {
      nog.dataStorage()
          .queueSaveDocument(key(identity, interval, time), this, nog.expiryTime());
    }

    public void saveNow() {
      nog.dataStorage().saveDocument(key(identity, interval, time), this, nog.expiryTime());
    }

    /**
     * Creates the category's list on first use, so strings keep push order and duplicates are
     * kept.
     */
    protected void push(String category, String data) {
      byCategory.computeIfAbsent(category, o -> new SubEntry()).push(data);
      count++;
    }

    /**
     * Counts categories, not strings: each category becomes a name through whichAspect, then a
     * group, and adds 1 to that group; three categories with two landing in A give {A=2, B=1}.
     */
    public Map<String, Long> countIntoGroup(BiFunction<Entry, String, String> whichAspect,
        Function<String, String> whichGroupBelongsTo) {
      Map<String, Long> m = new HashMap<>();
      for (String category : byCategory.keySet()) {
        String n = whichAspect.apply(this, category);
        m.merge(whichGroupBelongsTo.apply(n), 1L, Long::sum);
      }
      return m;
    }

    /**
     * Counts each pushed string across all categories; a string pushed twice under one category
     * counts 2.
     */
    public Map<String, Long> inverseCount() {
      Map<String, Long> m = new HashMap<>();
      for (String category : byCategory.keySet()) {
        for (String action : byCategory.get(category)) {
          m.merge(action, 1L, Long::sum);
        }
      }
      return m;
    }

    public Map<String, Map<String, Long>> inverseCountByAction() {
      Map<String, Map<String, Long>> m = new HashMap<>();
      for (String category : byCategory.keySet()) {
        for (String action : byCategory.get(category)) {
          m.computeIfAbsent(action, v -> new HashMap<>()).merge(category, 1L, Long::sum);
        }
      }
      return m;
    }
    public Map<String, List<String>> filterCategoryIntoGroup(BiFunction<Entry, String, String> whichAspect,
        Function<String, String> whichGroupBelongsTo) {
      Map<String, List<String>> m = new HashMap<>();
      for (String category : byCategory.keySet()) {
        String n = whichAspect.apply(this, category);
        m.computeIfAbsent(whichGroupBelongsTo.apply(n), l -> new ArrayList<>()).add(category);
      }
      return m;
    }

    /**
     * Returns a NoSaveEntry whose category lists are fresh SubEntry copies, so changing the copy's
     * lists leaves this entry alone and saving the copy does nothing; nog is shared.
     */
    public Entry copy() {
      Entry e = new NoSaveEntry();
      e.byCategory = new HashMap<>();
      for (Map.Entry<String, SubEntry> entry : byCategory.entrySet()) {
        String key = entry.getKey();
        SubEntry value = entry.getValue();
        e.byCategory.put(key, value.copy());
      }
      e.count = count;
      e.min = min;
      e.max = max;
      e.time = time;
      e.identity = identity;
      e.interval = interval;
      e.nog = nog;
      return e;
    }

    /**
     * Null when the category is absent or its list is empty, otherwise the latest string pushed
     * under it.
     */
    public String lastOf(String cat) {
      SubEntry strings = byCategory.get(cat);
      //noinspection ConstantConditions
      return strings == null || strings.isEmpty() ? null : strings.get(strings.size() - 1);
    }

    /**
     * Returned only by copy, so snapshots handed to Report cannot overwrite stored documents.
     */
    private static class NoSaveEntry extends Entry {
      @Override
      public void saveNow() {
        // skip save
      }

      @Override
      public void lazySave() {
        // skip save
      }
    }
  }

  public static class SubEntry extends ArrayList<String>{

    void push(String data) {
      this.add(data);
    }

    public SubEntry copy() {
      SubEntry strings = new SubEntry();
      strings.addAll(this);
      return strings;
    }
  }

  public enum TimeUnit {
    Hour {
      @Override
      LocalDateTime snap(long utc) {
        LocalDateTime date = convert(utc);
        return date.withMinute(0).withSecond(0).withNano(0);
      }

      @Override
      public long minimumInterval() {
        // 3,600,000 ms; Day is 24 of these and Month 28 days, so a timestamp less than this after
        // a bucket start lies in that bucket.
        return 1000L * 60 * 60;
      }

      @Override
      protected long next(LocalDateTime converted) {
        return converted.plusHours(1).toEpochSecond(ZoneOffset.UTC) * 1000;
      }
    },
    Day {
      @Override
      LocalDateTime snap(long utc) {
        LocalDateTime date = convert(utc);
        return date.withHour(0).withMinute(0).withSecond(0);
      }

      @Override
      public long minimumInterval() {
        return Hour.minimumInterval() * 24;
      }

      @Override
      protected long next(LocalDateTime converted) {
        return converted.plusDays(1).toEpochSecond(ZoneOffset.UTC) * 1000;
      }
    },
    Month {
      @Override
      LocalDateTime snap(long utc) {
        // Day's truncation, then day 1: the 17th at 15:00 becomes the 1st at 00:00.
        return Day.snap(utc).withDayOfMonth(1);
      }

      @Override
      public long minimumInterval() {
        return 28 * Day.minimumInterval();
      }

      @Override
      protected long next(LocalDateTime converted) {
        return converted.plusMonths(1).toEpochSecond(ZoneOffset.UTC) * 1000;
      }
    };

    private static LocalDateTime convert(long utc) {
      // Integer division drops the milliseconds before conversion.
      return LocalDateTime.ofEpochSecond(utc / 1000, 0, ZoneOffset.UTC);
    }

    abstract LocalDateTime snap(long utc);

    public abstract long minimumInterval();

    public static long next(long time, TimeUnit interval) {
      return interval.next(convert(time));
    }

    protected abstract long next(LocalDateTime converted);
  }

  static final String SEP = "_";
  public transient Nog nog;
  /**
   * One live entry per interval, whatever the identity; a push for another identity replaces it.
   */
  transient EnumMap<TimeUnit, Entry> cache = new EnumMap<>(TimeUnit.class);

  /**
   * With Hour, 10:30:15 becomes 10:00:00 of the same day, in epoch milliseconds.
   */
  private long snapTime(long utc, TimeUnit timeUnit) {
    return timeUnit.snap(utc).toEpochSecond(ZoneOffset.UTC) * 1000;
  }

  /**
   * Returns false when loading or saving fails; the failure is printed and otherwise ignored.
   */
  public boolean push(String identity, long utcTimestamp, TimeUnit interval, String category, String data) {

    try {
      Entry entry = get(identity, utcTimestamp, interval);
      entry.push(category, data);
      entry.lazySave();
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  protected Entry get(String identity, long utcTimestamp, TimeUnit interval) {

    Entry cached = cache.get(interval);
    // An entry cached for another identity counts as a miss, but cache.put still returns it below,
    // so it gets saved.
    if (cached != null && !Objects.equals(cached.identity, identity)) {
      cached = null;
    }
    // Fast path without snapping. A timestamp exactly at the bucket start, or a Month timestamp on
    // days 29 to 31, falls through to the comparison after snapping.
    if (cached != null && utcTimestamp > cached.time
        && utcTimestamp - cached.time < interval.minimumInterval()) {
      return cached;
    }

    long time = snapTime(utcTimestamp, interval);
    if (cached != null && cached.time == time) {
      return cached;
    }
    Entry e = _get(identity, interval, time);
    Entry pre = cache.put(interval, e);
    // Saved immediately because save() only reaches entries still in the cache.
    if (pre != null) {
      pre.saveNow();
    }
    return e;
  }

  /**
   * Same lookup as get, but returns copies, never changes the cache, and returns null instead of
   * creating an entry when nothing is stored.
   */
  protected Entry cloneNotPutCache(String identity, long utcTimestamp, TimeUnit interval) {

    Entry cached = cache.get(interval);
    if (cached != null && !Objects.equals(cached.identity, identity)) {
      cached = null;
    }
    if (cached != null && utcTimestamp > cached.time
        && utcTimestamp - cached.time < interval.minimumInterval()) {
      return cached.copy();
    }

    long time = snapTime(utcTimestamp, interval);
    if (cached != null && cached.time == time) {
      return cached.copy();
    }
    Entry e = _load(identity, interval, time);
    if (e == null) {
      return null;
    }
    return e.copy();
  }

  private Entry _get(String identity, TimeUnit interval, long time) {
    Entry e = _load(identity, interval, time);
    if (e == null) {
      e = new Entry(identity, time, interval);
      e.nog = nog;
    }
    return e;
  }

  private Entry _load(String identity, TimeUnit interval, long time) {
    Entry entry = nog.dataStorage().loadDocument(Entry.key(identity, interval, time), Entry.class);
    if (entry != null) {
      // Reattached because the field is transient.
      entry.nog = nog;
    }
    return entry;
  }

  public void save() {
    cache.values().forEach(v -> v.lazySave());
  }

  public Report report(String identity, long from, long to, TimeUnit interval) {
    return new Report(identity, from, to, interval);
  }

  /**
   * Inner class, so it reads through the enclosing SpyLog's cache and storage; created by report.
   */
  public class Report {

    HashSet<String> categories = new HashSet<>();
    HashMap<Long, Entry> batch;

    public Report(String identity, long fromTimestamp, long toTimestamp, TimeUnit interval) {

      HashMap<Long, Entry> r = new HashMap<>();
      long from = snapTime(fromTimestamp, interval);
      long to = snapTime(toTimestamp, interval);

      // Both bounds are snapped and the bucket holding toTimestamp is included; with Hour, 10:30
      // to 12:10 visits 10:00, 11:00 and 12:00. If from is after to, batch stays empty.
      for (long time = from; time <= to; time = TimeUnit.next(time, interval)) {
        Entry e = cloneNotPutCache(identity, time, interval);
        // Buckets never stored or with no pushes are left out, so batch can have gaps.
        if (e != null && e.count != 0) {
          categories.addAll(e.byCategory.keySet());
          r.putIfAbsent(e.time, e);
        }
      }
      this.batch = r;
    }

    /**
     * A bucket's map holds only the categories pushed in that bucket, not all of categories.
     */
    public <T extends Number> Map<Long, Map<String, T>> extractByCategory(
        BiFunction<Entry, String, T> func) {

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
