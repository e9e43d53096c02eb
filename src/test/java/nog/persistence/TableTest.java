/*
 * Tests Table, which reads JSON rows of ActionId, timestamp and uid and answers per-day user sets,
 * plus its UTC day comparison.
 */
package nog.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

class TableTest {

    static final long DAY = 1765929600000L;
    static final long ONE_DAY = 86_400_000L;

    static String row(String action, long timestamp, int uid) {
        return "{\"ActionId\":\"" + action + "\",\"timestamp\":" + timestamp + ",\"uid\":" + uid + "}";
    }

    @Test
    void newActiveAndReturningUsersFromJsonRows() {
        JsonArray rows = JsonParser.parseString("[" + String.join(",",
                row("NewUser", DAY, 1), row("NewUser", DAY + 5, 2),
                row("PlayerInfoLogin", DAY + ONE_DAY, 2), row("PlayerInfoLogin", DAY + ONE_DAY + 5, 3),
                row("PlayerInfoLogin", DAY + 2 * ONE_DAY, 1)) + "]").getAsJsonArray();
        Table table = new Table(rows);

        // NewUser rows on DAY give users 1 and 2; logins one day later give 2 and 3.
        assertEquals(Set.of(1, 2), table.N1(DAY));
        assertEquals(Set.of(2, 3), table.A1(DAY + ONE_DAY));
        // Only user 2 is both new the previous day and logging in on this day. User 1 logs in two
        // days after joining, so RR1 for that later day is empty.
        assertEquals(Set.of(2), table.RR1(DAY + ONE_DAY));
        assertEquals(Set.of(), table.RR1(DAY + 2 * ONE_DAY));
    }

    @Test
    void sameDayEndsAtUtcMidnight() {
        // Days break at multiples of ONE_DAY from epoch zero, and equal time of day a year apart
        // is still a different day.
        assertTrue(Table.isSameDay(0, ONE_DAY - 1));
        assertFalse(Table.isSameDay(0, ONE_DAY));
        assertFalse(Table.isSameDay(DAY, DAY + 365 * ONE_DAY));
    }
}
