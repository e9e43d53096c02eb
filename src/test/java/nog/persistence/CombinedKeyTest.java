/*
 * Tests CombinedKey's length-prefixed string form and how it parses back, equality with and
 * without ignored sub-keys, and refusal of a repeated sub-key.
 */
package nog.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import nog.Nog;

class CombinedKeyTest {

    @Test
    void toStringParsesBackWithBracketsAndNullValues() {
        CombinedKey key = new CombinedKey().with("user", "<3>a>b").with("country", null);

        // Each name and value is written as <length>text, so "<3>a>b" (6 characters) becomes
        // <6><3>a>b and parses back unchanged despite its brackets. A null value is written as
        // "null" yet parses back as a present key holding null.
        assertEquals("<4>user<6><3>a>b<7>country<4>null", key.toString());
        CombinedKey parsed = CombinedKey.parse(key.toString());
        assertEquals("<3>a>b", parsed._map.get("user"));
        assertTrue(parsed._map.containsKey("country"));
        assertNull(parsed._map.get("country"));
        assertEquals(key, parsed);
        assertEquals(key.hashCode(), parsed.hashCode());
        assertEquals("user=<3>a>b,country=null", key.name());
    }

    @Test
    void equalityAndIgnoredSubKeys() {
        CombinedKey userA = new CombinedKey().with("user", "1").with("country", "A");
        CombinedKey country = new CombinedKey().with("country", "A");

        assertNotEquals(userA, country);
        assertNotEquals(userA, new CombinedKey().with("user", "1").with("country", "B"));
        // Parsing with "user" ignored drops that sub-key, leaving a key equal to the country-only
        // one.
        assertEquals(country, CombinedKey.parse(userA.toString(), Set.of("user")));
        assertTrue(country.isEqualWhenIgnore(userA, Set.of("user")));
        // isEqualWhenIgnore is not symmetric: it holds when the receiver lacks the ignored
        // sub-key, not when the argument lacks it.
        assertFalse(userA.isEqualWhenIgnore(country, Set.of("user")));
        assertFalse(new CombinedKey().with("country", "B").isEqualWhenIgnore(userA, Set.of("user")));
    }

    @Test
    void repeatedSubKeyIsRefused() {
        CombinedKey key = new CombinedKey().with("user", "1");
        // The refused call leaves the key exactly as it was.
        assertThrows(Nog.DuplicatedKey.class, () -> key.with("user", "2"));
        assertEquals("<4>user<1>1", key.toString());
    }
}
