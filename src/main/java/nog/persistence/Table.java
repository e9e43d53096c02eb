/*
 * Loads JSON row objects into an index-keyed table and answers per-day user questions: which uids
 * were new on a UTC day, which logged in, and which new users logged in the following day. N1 and
 * A1 filter rows by ActionId and isSameDay; RR1 intersects them.
 */
package nog.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Table {

  HashMap<Integer, Row> table;

  abstract class Row {
    HashMap<String, JsonElement> cells;
    abstract long getLong(String key);
    abstract int getInt(String key);
    abstract String getString(String key);
  }

  /**
   * A row read from a JSON object, one cell per member.
   */
  class JsonRow extends Row {
    JsonRow(JsonObject row) {
      // Copies the member map, so members later added to or removed from the JSON object do not
      // show up in the row.
      cells = new HashMap<>(row.asMap());
    }

    @Override
    long getLong(String key) {
      // A missing key gives null from cells and so a NullPointerException here; getInt and
      // getString behave the same.
      return cells.get(key).getAsLong();
    }

    @Override
    int getInt(String key) {
      return cells.get(key).getAsInt();
    }

    @Override
    String getString(String key) {
      return cells.get(key).getAsString();
    }
  }

  /**
   * Takes a JSON array of row objects such as {"ActionId":"NewUser","timestamp":1765929600000,"uid":7}
   * and stores each row under its index.
   */
  public Table(JsonArray rows) {
    table = new HashMap<>();
    for (int i = 0; i < rows.size(); i++) {
      // Every element must be a JSON object; keys run from 0 to size minus 1.
      table.put(i, new JsonRow(rows.get(i).getAsJsonObject()));
    }
  }

  public Stream<Row> stream() {
    return table.values().stream();
  }

  public Set<Integer> N1(long day) {
    return stream()
        .filter(v -> Objects.equals(v.getString("ActionId"), "NewUser") && isSameDay(v.getLong("timestamp"), day))
        .map(v -> v.getInt("uid"))
        .collect(Collectors.toSet());
  }
  public Set<Integer> A1(long day) {
    return stream()
        .filter(v -> Objects.equals(v.getString("ActionId"), "PlayerInfoLogin") && isSameDay(v.getLong("timestamp"), day))
        .map(v -> v.getInt("uid"))
        .collect(Collectors.toSet());
  }

  /**
   * uids that were new on the day before day and also logged in on day.
   */
  public Set<Integer> RR1(long day) {
    // day need not be a day start: isSameDay compares calendar days, so day minus 86,400,000 ms
    // lands on the previous UTC day.
    Set<Integer> newUsers = N1(day - TimeUnit.Day.minimumInterval());
    Set<Integer> loggedIn = A1(day);
    return newUsers.stream().filter(loggedIn::contains).collect(Collectors.toSet());
  }

  public static boolean isSameDay(long from, long to) {
    int t1 = (int) (from / 1000);
    LocalDateTime d1 = LocalDateTime.ofEpochSecond(t1, 0, ZoneOffset.UTC);
    int t2 = (int) (to / 1000);
    LocalDateTime d2 = LocalDateTime.ofEpochSecond(t2, 0, ZoneOffset.UTC);
    // Equal year and day of year in UTC; 23:59:59 and the 00:00:00 one second later differ.
    return d1.getYear() ==  d2.getYear()
        && d1.getDayOfYear() == d2.getDayOfYear();
  }
}
