/*
 * An ordered set of named subkeys that serializes to a length-prefixed string and parses back, so
 * a key can be stored as a plain string. ComcatWatch uses that string as a Watch category.
 * toString is cached and cleared by each with call. parse can drop chosen subkeys, which lets
 * stored keys be regrouped. equals compares entries regardless of order. isEqualWhenIgnore
 * compares a smaller key with a larger one while skipping given subkeys.
 */
package nog.persistence;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

import nog.Nog;

public class CombinedKey {

    /**
     * Insertion order fixes the order of toString and name output; transient keeps it out of field
     * serialization.
     */
    public transient LinkedHashMap<String, String> _map = new LinkedHashMap<>();
    transient String toStringCached;


    /**
     * Throws DuplicatedKey if the subkey already has a non-null value. A subkey mapped to null
     * counts as absent for putIfAbsent, so it is replaced without error.
     */
    public CombinedKey with(String subKey, String value) {
        if (_map.putIfAbsent(subKey, value) != null) {
            throw new Nog.DuplicatedKey();
        }

        toStringCached = null;
        return this;
    }

    @Override
    public String toString() {

        if (toStringCached != null) {
            return toStringCached;
        }

        // Each key, then its value, is written as <length>text. For example, {a=1, bb=null} gives
        // "<1>a<1>1<2>bb<4>null", because a null value is written as "null".
        StringBuilder sb = new StringBuilder();

        for (String key : _map.keySet()) {
            append(sb, key);
            append(sb, _map.get(key));
        }

        toStringCached = sb.toString();
        return toStringCached;
    }

    /**
     * A readable "key=value" list joined by commas; {a=1, bb=null} gives "a=1,bb=null". It is not
     * meant to be parsed back.
     */
    public String name() {
        StringBuilder sb = new StringBuilder();


        for (String key : _map.keySet()) {
            appendName(sb, key, _map.get(key));
            sb.append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();

    }

    /**
     * Shares-the-same-map shortcut, then size, then values checked in both directions; insertion
     * order is ignored. A non-CombinedKey falls back to Object identity.
     */
    @Override
    public boolean equals(Object obj) {


        if (obj instanceof CombinedKey) {
            LinkedHashMap<String, String> theOtherMap = ((CombinedKey) obj)._map;

            if (_map == theOtherMap) {
                return true;
            }

            if (_map.size() != theOtherMap.size()) {
                return false;
            }

            for (String k : _map.keySet()) {
                if (!Objects.equals(theOtherMap.get(k), _map.get(k))) {
                    return false;
                }
            }

            for (String k : theOtherMap.keySet()) {
                if (!Objects.equals(theOtherMap.get(k), _map.get(k))) {
                    return false;
                }
            }

            return true;
        }

        return super.equals(obj);
    }

    protected static void append(StringBuilder sb, String text) {

        // The length prefix lets parse take exactly that many characters, so text may itself
        // contain < or >.
        sb.append("<").append(String.valueOf(text).length()).append(">").append(text);
    }

    protected static void appendName(StringBuilder sb, String key, String v) {

        sb.append(key).append("=").append(v);
    }

    public static CombinedKey parse(String text) {
        return parse(text, Collections.emptySet());
    }

    /**
     * Tokens alternate key then value, and each complete pair is added unless its key is ignored.
     * A value of "null" becomes null. Parsing stops at the first position with no further <n>
     * token, and a trailing key without a value is dropped. For example, "<1>a<1>1<2>bb<4>null"
     * with {a} ignored gives {bb=null}.
     */
    public static CombinedKey parse(String text, Set<String> ignoreSubKey) {

        CombinedKey res = new CombinedKey();
        String key = null;
        String val = null;
        String strLen;

        int endIndex;

        for (int start = 0; start < text.length(); start = endIndex) {
            strLen = getLen(text, start);

            if (strLen == null) {
                return res;
            }

            // For a token "<12>", this skips its 4 characters, and the next line reads 12 from
            // between the brackets; a non-numeric length throws NumberFormatException.
            start += strLen.length(); // skip
            endIndex = start + Integer.parseInt(strLen.substring(1, strLen.length() - 1));

            if (key == null) {
                key = text.substring(start, endIndex);
            }

            else {
                val = text.substring(start, endIndex);
            }

            if (key != null && val != null) {

                if (!ignoreSubKey.contains(key)) {
                    res.with(key, "null".equals(val) ? null : val);
                }

                key = null;
                val = null;
            }
        }

        return res;
    }

    /**
     * Returns the bracketed segment from the next "<" to the following ">", skipping any text
     * before it, or null when either bracket is missing.
     */
    protected static String getLen(String text, int start) {
        start = text.indexOf("<", start);

        if (start < 0) {
            return null;
        }

        int end = text.indexOf(">", start);

        if (end < 0) {
            return null;
        }

        return text.substring(start, end + 1);
    }

    /**
     * Hashes the ordered string form, so it reflects insertion order.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Returns false unless this key has strictly fewer subkeys than the other. Then every
     * non-ignored key in either map must match, with a missing key read as null. For example,
     * {a=1} against {a=1,b=2} is true with {b} ignored and false with nothing ignored.
     */
    public boolean isEqualWhenIgnore(CombinedKey other, Set<String> ignoreWhat) {
        LinkedHashMap<String, String> theOtherMap = other._map;

        if (_map.size() >= theOtherMap.size()) {
            return false;
        }

        for (String k : _map.keySet()) {
            if (ignoreWhat.contains(k)) {
                continue;
            }
            if (!Objects.equals(_map.get(k), theOtherMap.get(k))) {
                return false;
            }
        }

        for (String k : theOtherMap.keySet()) {
            if (ignoreWhat.contains(k)) {
                continue;
            }

            if (!Objects.equals(_map.get(k), theOtherMap.get(k))) {
                return false;
            }
        }

        return true;
    }
}
