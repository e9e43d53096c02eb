/*
 * Contract that ComcatWatch implements: push values by identity, interval and category, persist
 * with save or saveNow, and report a range.
 */
package nog.persistence;

public interface IWatch<T> {

    boolean push(String identity, long utcTimestamp, TimeUnit interval, T category, double data);

    void save();

    void saveNow();

    Watch.Report report(String identity,
                        long            from,
                        long            to,
                        TimeUnit        interval);

}
