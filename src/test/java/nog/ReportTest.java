/*
 * Tests what reports read back from time buckets: plain figures, per-category figures, groupings
 * inside one bucket, combined-key reports that ignore a sub-key, and bucket keys at hour, day and
 * month size. Most tests fill buckets through a SameProcessNog, and twoBuckets is the shared
 * fixture. Every test must assign nog, even the one using Watch directly, because the AfterEach
 * method stops it.
 */
package nog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import nog.example.Example.GeoWatcher;
import nog.example.InMemoryDataStore;
import nog.persistence.CombinedKey;
import nog.persistence.ComcatWatch;
import nog.persistence.TimeUnit;
import nog.persistence.Watch;
import nog.threading.OneThreadForAll;
import nog.watcher.Triwatcher;

/**
 * What reports read back from the buckets: combined keys, figures, groupings and bucket stepping.
 */
class ReportTest {

    /**
     * DAY2 and DAY3 are successive Day bucket starts. DAY2 is never filled, so it shows how
     * reports treat an empty bucket.
     */
    static final long DAY1 = 1765929600000L;
    static final long DAY2 = DAY1 + TimeUnit.Day.minimumInterval();
    static final long DAY3 = DAY2 + TimeUnit.Day.minimumInterval();

    InMemoryDataStore store = new InMemoryDataStore();
    Nog.SameProcessNog nog;

    @AfterEach
    void stop() {
        nog.stop();
    }

    /**
     * DAY1 holds u1 1 and 3, u2 10 and u3 2 (sum 16, count 4), and DAY3 holds u1 5. The range ends
     * past DAY3 so its bucket is included.
     */
    Watch.Report twoBuckets() throws Exception {
        nog = NogTest.sameProcess(store, "t", new Triwatcher(TimeUnit.Day));
        nog.publishTrio("t", DAY1, "u1", 1);
        nog.publishTrio("t", DAY1 + 1, "u1", 3);
        nog.publishTrio("t", DAY1 + 2, "u2", 10);
        nog.publishTrio("t", DAY1 + 3, "u3", 2);
        nog.publishTrio("t", DAY3, "u1", 5);
        return nog.report("t", DAY1, DAY3 + 1000, TimeUnit.Day);
    }

    /**
     * With user ignored, users 1 and 2 in country A merge to 2 + 3 = 5.0, and the raw array
     * published for user 2 in B gives 4.0.
     */
    @Test
    void combinedReportMergesIgnoredSubKeyAndKeepsOverallFigures() throws Exception {
        nog = NogTest.sameProcess(store, "geo", new GeoWatcher());
        nog.publishCombined("geo", DAY1, new CombinedKey().with("user", "1").with("country", "A"), 2);
        nog.publishCombined("geo", DAY1, new CombinedKey().with("user", "2").with("country", "A"), 3);
        nog.publish("geo", new Object[]{DAY1, "2", "B", 4});

        ComcatWatch<CombinedKey>.CombinedReport combined =
                nog.reportCombined("geo", DAY1, DAY1, TimeUnit.Day, Set.of("user"));
        assertEquals(Map.of(DAY1, Map.of("country=A", 5.0, "country=B", 4.0)),
                combined.extractByCategory((entry, key) -> entry.sumBy(key.toString())));

        // The same five figures from the plain and the combined report must match: count 3, avg 9
        // / 3 = 3.0, min 2, max 4, sum 9. Ignoring a sub-key regroups categories but not overall
        // figures.
        Function<Watch.Entry, List<Object>> figures = e -> List.of(e.overallCount(), e.overallAvg(),
                e.overallMin(), e.overallMax(), e.overallSum());
        Map<Long, List<Object>> plain = nog.report("geo", DAY1, DAY1, TimeUnit.Day).extractOverall(figures);
        assertEquals(Map.of(DAY1, List.of(3, new BigDecimal("3.0"), 2.0, 4.0, new BigDecimal("9.0"))), plain);
        assertEquals(plain, combined.extractOverall(figures));
        // avgCount follows the merged categories: 3 values over country A and country B gives 3 /
        // 2 = 1.5, not 3 / 3.
        assertEquals(Map.of(DAY1, 1.5), combined.extractOverall(Watch.Entry::avgCount));
    }

    /**
     * DAY2 holds nothing, so it is missing from timeSet and from every overall map.
     */
    @Test
    void reportFiguresOverTwoBucketsLeaveOutTheEmptyOne() throws Exception {
        Watch.Report report = twoBuckets();

        assertEquals(Set.of(DAY1, DAY3), report.timeSet());
        assertEquals(Map.of(DAY1, new BigDecimal("16.0"), DAY3, new BigDecimal("5.0")), report.overallSum());
        assertEquals(Map.of(DAY1, new BigDecimal("4.0"), DAY3, new BigDecimal("5.0")), report.overallAvg());
        // avgOfAvg averages the per-user averages: (2 + 10 + 2) / 3 ≈ 4.67, shown as 4.7.
        // overallAvg instead gives 16 / 4 = 4.0.
        assertEquals(Map.of(DAY1, new BigDecimal("4.7"), DAY3, new BigDecimal("5.0")), report.avgOfAvg());
        assertEquals(Map.of(DAY1, 4 / 3.0, DAY3, 1.0), report.avgCount());
        assertEquals(Map.of(DAY1, 4, DAY3, 1), report.overallCount());
        assertEquals(Map.of(DAY1, 1.0, DAY3, 5.0), report.overallMin());
        assertEquals(Map.of(DAY1, 10.0, DAY3, 5.0), report.overallMax());
        assertEquals(Map.of(DAY1, 4.0, DAY3, 5.0), report.sumBy("u1"));
        // A user absent from an existing bucket yields 0 or 0.0 for that bucket rather than
        // dropping the key, unlike the empty DAY2.
        assertEquals(Map.of(DAY1, 1, DAY3, 0), report.countBy("u2"));
        assertEquals(Map.of(DAY1, 2.0, DAY3, 5.0), report.avgBy("u1"));
        assertEquals(Map.of(DAY1, 10.0, DAY3, 0.0), report.minBy("u2"));
        assertEquals(Map.of(DAY1, 3.0, DAY3, 5.0), report.maxBy("u1"));
        assertEquals(Map.of(DAY1, Map.of("u1", 2, "u2", 1, "u3", 1), DAY3, Map.of("u1", 1)),
                report.extractByCategory(Watch.Entry::countBy));
    }

    @Test
    void categoryGroupingsOfABucket() throws Exception {
        // Per-user sums in DAY1 are u1 4, u2 10 and u3 2, so only u2 is "big".
        Watch.Entry day1 = twoBuckets().extractOverall(Function.identity()).get(DAY1);
        Function<Number, String> bySize = n -> n.doubleValue() > 5 ? "big" : "small";

        assertEquals(1, day1.countCategoryThat(Watch.Entry::sumBy, n -> n.doubleValue() > 5));
        assertEquals(Map.of("big", 1L, "small", 2L), day1.countIntoGroup(Watch.Entry::sumBy, bySize));
        Map<String, List<String>> groups = day1.filterCategoryIntoGroup(Watch.Entry::sumBy, bySize);
        assertEquals(Set.of("u1", "u3"), new HashSet<>(groups.get("small")));
        assertEquals(List.of("u2"), groups.get("big"));
        // Grouping is by each user's count, but the summed value is the user's sum: u1 (count 2)
        // gives many = 4.0, and u2 plus u3 (count 1 each) give one = 10 + 2 = 12.0.
        assertEquals(Map.of("many", 4.0, "one", 12.0),
                day1.sumIntoGroup(Watch.Entry::countBy, n -> n.intValue() > 1 ? "many" : "one"));
    }

    @Test
    void oneWatchKeepsEachIdentityInItsOwnBucket() {
        // A plain Nog is built with no source, only so the Watch has a nog and the AfterEach
        // method has something to stop.
        Nog<Object[], Object[]> plain = new Nog<>(null, new OneThreadForAll(), Throwable::printStackTrace, 0, store);
        nog = new Nog.SameProcessNog(plain);
        Watch watch = new Watch();
        watch.nog = plain;
        // Identities "a" and "b" share the bucket time but stay apart: a = 1 + 4 = 5.0, b = 2.0.
        watch.push("a", DAY1, TimeUnit.Day, "u1", 1);
        watch.push("b", DAY1 + 1, TimeUnit.Day, "u1", 2);
        watch.push("a", DAY1 + 2, TimeUnit.Day, "u1", 4);

        assertEquals(Map.of(DAY1, 5.0), watch.report("a", DAY1, DAY1, TimeUnit.Day).sumBy("u1"));
        assertEquals(Map.of(DAY1, 2.0), watch.report("b", DAY1, DAY1, TimeUnit.Day).sumBy("u1"));
    }

    @Test
    void hourDayAndMonthBucketsStepAcrossAMonthEnd() throws Exception {
        long jan31 = Instant.parse("2026-01-31T23:30:00Z").toEpochMilli();
        long feb1 = Instant.parse("2026-02-01T00:10:00Z").toEpochMilli();
        long mar1 = Instant.parse("2026-03-01T00:00:00Z").toEpochMilli();
        nog = NogTest.sameProcess(store, "t", new Triwatcher());
        nog.publishTrio("t", jan31, "u1", 1);
        nog.publishTrio("t", feb1, "u1", 2);
        nog.publishTrio("t", mar1, "u1", 4);

        assertEquals(Map.of(Instant.parse("2026-01-01T00:00:00Z").toEpochMilli(), 1.0,
                        Instant.parse("2026-02-01T00:00:00Z").toEpochMilli(), 2.0, mar1, 4.0),
                nog.report("t", jan31, mar1, TimeUnit.Month).sumBy("u1"));
        assertEquals(Map.of(Instant.parse("2026-01-31T00:00:00Z").toEpochMilli(), 1.0,
                        Instant.parse("2026-02-01T00:00:00Z").toEpochMilli(), 2.0, mar1, 4.0),
                nog.report("t", jan31, mar1, TimeUnit.Day).sumBy("u1"));
        assertEquals(Map.of(Instant.parse("2026-01-31T23:00:00Z").toEpochMilli(), 1.0,
                        Instant.parse("2026-02-01T00:00:00Z").toEpochMilli(), 2.0, mar1, 4.0),
                nog.report("t", jan31, mar1, TimeUnit.Hour).sumBy("u1"));
    }
}
