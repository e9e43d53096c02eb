/*
 * Tests for Nog in its two modes. In the polling mode, logs go from an InMemoryLogQueue through a
 * comma-splitting transformer to one CsvWatcher per topic. In the same-process mode, publish calls
 * feed Triwatchers directly. JUnit creates a fresh instance per test method, so store, queue and
 * errors start empty in each test. Persistence is checked by opening a second SameProcessNog over
 * the same store, with no handlers, after stop or saveAll and reading its day sums. The error
 * tests check that failures reach the exception handler while the remaining logs are still
 * processed.
 */
package nog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import nog.example.Example.CsvWatcher;
import nog.example.InMemoryDataStore;
import nog.example.InMemoryLogQueue;
import nog.persistence.TimeUnit;
import nog.persistence.Watch;
import nog.threading.OneThreadForAll;
import nog.threading.OneThreadPerTopic;
import nog.transform.SplitToStrArr;
import nog.watcher.INogWatcher;
import nog.watcher.Triwatcher;

/**
 * The polling pipeline, same-process publishing, persistence across Nogs and the error paths.
 */
class NogTest {

    /**
     * Bucket start shared by the assertions: Day reports here key a whole day's values by this
     * exact value, so logs at DAY + 5 or DAY + 1 land under it.
     */
    static final long DAY = 1765929600000L;

    InMemoryDataStore store = new InMemoryDataStore();
    InMemoryLogQueue queue = new InMemoryLogQueue();
    /**
     * Every throwable handed to pollingNog's exception handler ends up here, so tests can assert
     * it stays empty or holds exactly the expected messages.
     */
    List<Throwable> errors = new ArrayList<>();

    /**
     * Only topics in threadTopics get a thread, and only keys of watchers get a handler. The split
     * turns "time,user,value" into the String[] CsvWatcher reads. The tests read the watchers
     * right after start and stop, relying on stopOnNoMoreLog to end the run once the queue is
     * drained.
     */
    Nog<String, String[]> pollingNog(List<String> threadTopics, Map<String, CsvWatcher> watchers) {
        Nog<String, String[]> nog = new Nog<>(queue, new OneThreadPerTopic().initTopics(threadTopics),
                errors::add, 10, store);
        nog.transformer(SplitToStrArr.create(","));
        watchers.forEach(nog::handler);
        return nog.stopOnNoMoreLog(true);
    }

    /**
     * A null watcher leaves the handler map empty, giving a reader that only loads and reports
     * what earlier Nogs saved in the store.
     */
    static Nog.SameProcessNog sameProcess(InMemoryDataStore store, String topic, INogWatcher<Object[]> watcher) {
        Map<String, INogWatcher<Object[]>> handlers = new HashMap<>();
        if (watcher != null) handlers.put(topic, watcher);
        return Nog.sameProcess(store, handlers, Throwable::printStackTrace);
    }

    /**
     * Sum per Day bucket as BigDecimal, keyed by bucket start, for buckets in [from, to].
     */
    static Map<Long, BigDecimal> daySums(Nog.SameProcessNog nog, String topic, long from, long to) throws Exception {
        return nog.report(topic, from, to, TimeUnit.Day).overallSum();
    }

    @Test
    void pollingRoutesEachTransformedLogToItsTopicWatcherAndStopSaves() throws Exception {
        // The same scenario runs once through start and once through sync().mainLoop(). The store
        // is replaced each pass so the second pass's saved sums do not add to the first. The queue
        // needs no reset because the first pass drains it, while errors accumulate over both
        // passes and are checked once at the end.
        for (boolean sync : new boolean[]{false, true}) {
            store = new InMemoryDataStore();
            queue.publishTopic("buy", DAY + ",u1,3");
            queue.publishTopic("buy", (DAY + 5) + ",u2,4");
            queue.publishTopic("play", DAY + ",u1,30");
            Map<String, CsvWatcher> watchers = Map.of("buy", new CsvWatcher(), "play", new CsvWatcher());
            Nog<String, String[]> nog = pollingNog(List.of("buy", "play"), watchers);

            if (sync) nog.sync().mainLoop(); else nog.start();
            nog.stop();

            // u1's 3 and u2's 4 share the DAY bucket because DAY + 5 falls in the same day.
            Watch.Report buy = watchers.get("buy").getWatch().report("buy", DAY, DAY, TimeUnit.Day);
            assertEquals(Map.of(DAY, 3.0), buy.sumBy("u1"));
            assertEquals(Map.of(DAY, 4.0), buy.sumBy("u2"));
            assertEquals(Map.of(DAY, 1), watchers.get("play").getWatch().report("play", DAY, DAY, TimeUnit.Day).overallCount());
            // A reader with no handlers still sees 3 + 4 = 7.0 for buy, which it can only get from
            // the store, so stop must have saved the bucket.
            Nog.SameProcessNog reader = sameProcess(store, null, null);
            assertEquals(Map.of(DAY, new BigDecimal("7.0")), daySums(reader, "buy", DAY, DAY));
            reader.stop();
        }
        assertTrue(errors.isEmpty());
    }

    @Test
    void sameProcessPublishesRegistersOnceAndReports() throws Exception {
        Triwatcher score = new Triwatcher(TimeUnit.Day);
        Nog.SameProcessNog nog = sameProcess(store, "score", score);
        // publish with an array and publishTrio reach the same watcher: 2 + 3 = 5.0 in the DAY
        // bucket.
        nog.publish("score", new Object[]{DAY, "u1", 2});
        nog.publishTrio("score", DAY + 1, "u2", 3);

        // The first call registers "fresh" with its watcher. The second call's watcher is not
        // registered again, yet its value still lands in the same bucket: count 2, and after
        // saving, sum 6.0.
        nog.publishTrio("fresh", new Triwatcher(TimeUnit.Day), DAY, "u1", 5);
        nog.publishTrio("fresh", new Triwatcher(TimeUnit.Day), DAY, "u1", 1);
        // publishTrioNow stamps the current time, so a report over [before, now] is the window
        // that contains u3's single value.
        long before = System.currentTimeMillis();
        nog.publishTrioNow("score", "u3", 4);
        long now = System.currentTimeMillis();

        assertEquals(Map.of(DAY, new BigDecimal("5.0")), daySums(nog, "score", DAY, DAY));
        assertEquals(Map.of(DAY, 2), nog.report("fresh", DAY, DAY, TimeUnit.Day).overallCount());
        assertEquals(List.of(4.0), new ArrayList<>(nog.report("score", before, now, TimeUnit.Day).sumBy("u3").values()));
        // Without saveAll, the reader below could not see the fresh bucket, which is still in
        // memory.
        nog.saveAll();
        nog.stop();

        Nog.SameProcessNog reader = sameProcess(store, null, null);
        assertEquals(Map.of(DAY, new BigDecimal("6.0")), daySums(reader, "fresh", DAY, DAY));
        reader.stop();
    }

    @Test
    void bucketPushedPastIsStoredAndAFreshNogContinuesFromIt() throws Exception {
        // The second publish is one full interval later, so it opens the next Day bucket and
        // pushes the DAY bucket into the store.
        Nog.SameProcessNog nog = sameProcess(store, "t", new Triwatcher(TimeUnit.Day));
        nog.publishTrio("t", DAY, "u1", 2);
        nog.publishTrio("t", DAY + TimeUnit.Day.minimumInterval(), "u1", 7);
        nog.stop();

        // A new Nog over the same store continues the stored DAY bucket: 2 + 1 = 3.0. The next
        // bucket, 7.0, was saved by the first Nog's stop.
        Nog.SameProcessNog fresh = sameProcess(store, "t", new Triwatcher(TimeUnit.Day));
        fresh.publishTrio("t", DAY + 10, "u2", 1);
        long next = DAY + TimeUnit.Day.minimumInterval();
        assertEquals(Map.of(DAY, new BigDecimal("3.0"), next, new BigDecimal("7.0")), daySums(fresh, "t", DAY, next));
        fresh.stop();
    }

    /**
     * "nohandler" has a thread but no watcher, while "nothread" has a watcher-less topic missing
     * from the thread list. Each produces one error, and the two "ok" logs are still counted. The
     * messages are sorted because thread order is not fixed.
     */
    @Test
    void missingHandlerOrThreadGoesToTheExceptionHandlerAndTheLoopGoesOn() {
        queue.publishTopic("nohandler", DAY + ",u1,1");
        queue.publishTopic("nothread", DAY + ",u1,1");
        queue.publishTopic("ok", DAY + ",u1,1");
        queue.publishTopic("ok", DAY + ",u1,2");
        CsvWatcher ok = new CsvWatcher();
        Nog<String, String[]> nog = pollingNog(List.of("ok", "nohandler"), Map.of("ok", ok));

        nog.start();
        nog.stop();

        assertEquals(List.of("No handler found for topic: nohandler", "No thread found for topic: nothread"),
                errors.stream().map(Throwable::getMessage).sorted().collect(Collectors.toList()));
        assertEquals(Map.of(DAY, 2), ok.getWatch().report("ok", DAY, DAY, TimeUnit.Day).overallCount());
    }

    /**
     * The exception handler fires during the run, because "orphan" has no handler. From inside it,
     * the test tries to register another handler; the single-element list lets the lambda reach
     * the Nog being constructed. Exactly one refusal is expected, and "late" must not appear among
     * the topics.
     */
    @Test
    void handlerAfterStartIsRefused() {
        List<RuntimeException> refused = new ArrayList<>();
        List<Nog<String, String[]>> started = new ArrayList<>();
        queue.publishTopic("orphan", DAY + ",u1,1");
        started.add(new Nog<>(queue, new OneThreadForAll(), e -> {
            try {
                started.get(0).handler("late", new CsvWatcher());
            } catch (RuntimeException refusal) {
                refused.add(refusal);
            }
        }, 10, store));

        started.get(0).stopOnNoMoreLog(true).start();
        started.get(0).stop();

        assertEquals(1, refused.size());
        assertFalse(started.get(0).topicList().contains("late"));
    }

    @Test
    void triwatcherRejectsADoubleTime() {
        Triwatcher watcher = new Triwatcher(TimeUnit.Day);
        assertThrows(Nog.InvalidDataType.class, () -> watcher.handle("t", new Object[]{1.5, "u1", 1}));
    }
}
