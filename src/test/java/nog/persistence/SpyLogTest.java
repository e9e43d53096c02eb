/*
 * Tests SpyLog, which records string actions per category in time buckets. A Nog is attached only
 * so pushes have a nog; stop runs before reporting, and the report reads per-day counts,
 * per-category histories and each category's last action.
 */
package nog.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import nog.Nog;
import nog.example.InMemoryDataStore;
import nog.example.InMemoryLogQueue;
import nog.threading.OneThreadForAll;

class SpyLogTest {

    static final long DAY = 1765929600000L;

    @Test
    void stringActionsPerDayAreCountedGroupedAndStored() {
        Nog<String, String> nog = new Nog<>(new InMemoryLogQueue(), new OneThreadForAll(),
                Throwable::printStackTrace, 0, new InMemoryDataStore());
        SpyLog spy = new SpyLog();
        spy.nog = nog;
        // On DAY: x opens twice and closes once, y opens once. On the next day y closes, and
        // "other" is a separate identity.
        spy.push("actions", DAY, SpyLog.TimeUnit.Day, "x", "open");
        spy.push("actions", DAY + 1, SpyLog.TimeUnit.Day, "y", "open");
        spy.push("actions", DAY + 2, SpyLog.TimeUnit.Day, "x", "open");
        spy.push("actions", DAY + 3, SpyLog.TimeUnit.Day, "x", "close");
        long nextDay = DAY + SpyLog.TimeUnit.Day.minimumInterval();
        spy.push("actions", nextDay, SpyLog.TimeUnit.Day, "y", "close");
        spy.push("other", nextDay + 1, SpyLog.TimeUnit.Day, "x", "buy");
        nog.stop();

        SpyLog.Report report = spy.report("actions", DAY, nextDay, SpyLog.TimeUnit.Day);
        SpyLog.Entry day = report.extractOverall(e -> e).get(DAY);
        // inverseCount counts each action over all categories (open 3, close 1);
        // inverseCountByAction splits those counts by category.
        assertEquals(Map.of("open", 3L, "close", 1L), day.inverseCount());
        assertEquals(Map.of("open", Map.of("x", 2L, "y", 1L), "close", Map.of("x", 1L)), day.inverseCountByAction());
        // lastOf takes each category's latest action: x ends with close and y with open, one in
        // each group.
        assertEquals(Map.of("open", 1L, "close", 1L), day.countIntoGroup(SpyLog.Entry::lastOf, last -> last));
        assertEquals(Map.of("open", List.of("y"), "close", List.of("x")),
                report.extractOverall(e -> e.filterCategoryIntoGroup(SpyLog.Entry::lastOf, last -> last)).get(DAY));
        assertEquals("close", report.extractOverall(e -> e.lastOf("y")).get(nextDay));
        assertNull(day.lastOf("z"));
        // The next day's bucket holds only y's close, so histories do not carry over between
        // buckets.
        assertEquals(Map.of("y", List.of("close")), report.extractOverall(e -> e.byCategory).get(nextDay));
        assertEquals(Map.of(nextDay, Map.of("x", List.of("buy"))),
                spy.report("other", nextDay, nextDay, SpyLog.TimeUnit.Day).extractOverall(e -> e.byCategory));
    }
}
