/*
 * Shows a caller feeding Nog in two ways. pollingPipeline fills an InMemoryLogQueue with CSV
 * lines, runs one thread per topic that splits each line for a CsvWatcher, then prints day sums
 * read from each watcher's own Watch. sameProcess publishes arrays straight to a Triwatcher and a
 * GeoWatcher, then prints a plain report and a combined report grouped by country. CsvWatcher and
 * GeoWatcher also serve as fixtures for the other tests.
 */
package nog.example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nog.Nog;
import nog.persistence.CombinedKey;
import nog.persistence.ComcatWatch;
import nog.persistence.TimeUnit;
import nog.persistence.Watch;
import nog.threading.OneThreadPerTopic;
import nog.transform.SplitToStrArr;
import nog.watcher.INogWatcher;
import nog.watcher.Overwatcher;
import nog.watcher.Triwatcher;
import nog.watcher.UserWatcher;

/**
 * A caller of the library: it hands nog its log queue, its document store and its exception handler.
 */
public class Example {

    /**
     * 2025-12-17T00:00:00Z in epoch millis.
     */
    static final long DAY = 1765929600000L;

    /**
     * Watches logs of the form time,user,value once they are split into an array.
     */
    public static class CsvWatcher extends UserWatcher<String[]> {
        public CsvWatcher() {
            super(TimeUnit.Day);
        }

        @Override
        protected long time(String[] log) {
            // Positions follow the split of "time,user,value"; a non-numeric time throws
            // NumberFormatException.
            return Long.parseLong(log[0]);
        }

        @Override
        protected String userIdOrCategory(String[] log) {
            return log[1];
        }

        @Override
        protected double data(String[] log) {
            // Parsed as double, so fractional values such as 4.5 are accepted.
            return Double.parseDouble(log[2]);
        }
    }

    /**
     * Watches logs of time, user, country and value under the key user,country.
     */
    public static class GeoWatcher extends Overwatcher<Object[]> {
        public GeoWatcher() {
            super(TimeUnit.Day);
        }

        @Override
        protected long time(Object[] log) {
            // The time must arrive boxed as a Long; an Integer in slot 0 throws
            // ClassCastException.
            return (Long) log[0];
        }

        @Override
        protected CombinedKey combinedKey(Object[] log) {
            // Two sub-keys let reportCombined ignore "user" and group by country alone.
            return new CombinedKey().with("user", (String) log[1]).with("country", (String) log[2]);
        }

        @Override
        protected double data(Object[] log) {
            // Any Number is accepted, so Integer values such as 4 work.
            return ((Number) log[3]).doubleValue();
        }
    }

    public static void main(String[] args) throws Exception {
        pollingPipeline();
        sameProcess();
    }

    /**
     * Every log falls within one day of DAY, so each topic fills a single Day bucket: purchase
     * gives alice 3 + 2 = 5 and bob 4.5.
     */
    static void pollingPipeline() {
        InMemoryLogQueue queue = new InMemoryLogQueue();
        queue.publishTopic("purchase", DAY + ",alice,3");
        queue.publishTopic("purchase", (DAY + 60_000) + ",bob,4.5");
        queue.publishTopic("purchase", (DAY + 120_000) + ",alice,2");
        queue.publishTopic("playtime", DAY + ",alice,30");
        queue.publishTopic("playtime", (DAY + 3_600_000) + ",bob,45");

        List<String> topics = List.of("purchase", "playtime");
        Nog<String, String[]> nog = new Nog<>(queue,
                                              new OneThreadPerTopic().initTopics(topics),
                                              Throwable::printStackTrace,
                                              100,
                                              new InMemoryDataStore());
        nog.transformer(SplitToStrArr.create(","));
        Map<String, CsvWatcher> watchers = new HashMap<>();
        for (String topic : topics) {
            watchers.put(topic, new CsvWatcher());
            nog.handler(topic, watchers.get(topic));
        }
        // Must be set before start, so start returns once both topics are drained rather than
        // waiting for more logs.
        nog.stopOnNoMoreLog(true);
        nog.start();
        nog.stop();

        for (String topic : topics) {
            // Reads the watcher's in-memory Watch, so no store round trip is needed.
            Watch.Report report = watchers.get(topic).getWatch().report(topic, DAY, DAY, TimeUnit.Day);
            System.out.println(topic + " overallSum " + report.overallSum()
                    + " sumBy(alice) " + report.sumBy("alice") + " sumBy(bob) " + report.sumBy("bob"));
        }
    }

    static void sameProcess() throws Exception {
        Map<String, INogWatcher<Object[]>> handlers = new HashMap<>();
        handlers.put("score", new Triwatcher(TimeUnit.Day));
        handlers.put("geo", new GeoWatcher());
        // One handler map serves both topics, so each watcher must accept Object[] logs.
        Nog.SameProcessNog nog = Nog.sameProcess(new InMemoryDataStore(), handlers, Throwable::printStackTrace);

        nog.publishTrio("score", DAY, "alice", 10);
        nog.publish("score", new Object[]{DAY + 1000L, "bob", 5});
        nog.publishCombined("geo", DAY, new CombinedKey().with("user", "1").with("country", "A"), 2);
        nog.publishCombined("geo", DAY, new CombinedKey().with("user", "2").with("country", "A"), 3);
        nog.publish("geo", new Object[]{DAY, "2", "B", 4});

        Watch.Report score = nog.report("score", DAY, DAY, TimeUnit.Day);
        System.out.println("score overallSum " + score.overallSum() + " sumBy(alice) " + score.sumBy("alice"));
        ComcatWatch<CombinedKey>.CombinedReport geo =
                nog.reportCombined("geo", DAY, DAY, TimeUnit.Day, Set.of("user"));
        // Ignoring "user" gives country A = 2 + 3 and country B = 4, while the overall sum stays
        // 9.
        System.out.println("geo by country " + geo.extractByCategory((entry, key) -> entry.sumBy(key.toString()))
                + " overallSum " + geo.extractOverall(Watch.Entry::overallSum));
        nog.stop();
    }
}
