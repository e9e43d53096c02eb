/*
 * Adapts a Watch to CombinedKey categories by storing each category under its toString form and
 * delegating push, save, saveNow and report to the inner Watch. combinedReport rebuilds each
 * interval's entry with ignored subkeys parsed away, merging categories that collapse to the same
 * key. CombinedReport then exposes either per-category values named by CombinedKey.name or one
 * overall value per interval.
 */
package nog.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import nog.Nog;

public class ComcatWatch<K extends CombinedKey> implements IWatch<K> {

    /**
     * Holds all the data; setNog binds both this object and this Watch to a Nog.
     */
    transient Watch watch = new Watch();
    private transient Nog nog;



    /**
     * Copies the totals unchanged and re-keys byCategory. Stored keys that become equal after
     * dropping ignored subkeys are merged with SubEntry::merge. For example,
     * "<4>host<1>x<4>path<1>a" and "<4>host<1>x<4>path<1>b" with {path} ignored both become
     * "<4>host<1>x".
     */
    public static Watch.Entry combinedEntry(Watch.Entry input, Set<String> ignoreWhat) {

        Watch.Entry e = new Watch.Entry();
        e.sum = input.sum;
        e.count = input.count;
        e.min = input.min;
        e.max = input.max;
        e.identity = input.identity;
        e.interval = input.interval;
        e.nog = input.nog;

        for (String strKey : input.byCategory.keySet()) {
            CombinedKey key = CombinedKey.parse(strKey, ignoreWhat);
            e.byCategory.merge(key.toString(), input.byCategory.get(strKey), Watch.SubEntry::merge);
        }

        return e;
    }



    @Override
    public boolean push(String identity, long utcTimestamp, TimeUnit interval, K category, double data) {
        return watch.push(identity, utcTimestamp, interval, category.toString(), data);
    }

    @Override
    public void save() {
        watch.save();
    }

    @Override
    public void saveNow() {
        watch.saveNow();
    }

    @Override
    public Watch.Report report(String identity, long from, long to, TimeUnit interval) {
        return watch.report(identity, from, to, interval);
    }

    /**
     * Reports first, then collapses each interval's categories using ignoreWhat.
     */
    public CombinedReport combinedReport(String identity, long from, long to, TimeUnit interval, Set<String> ignoreWhat) {
        return new CombinedReport(report(identity, from, to, interval), ignoreWhat);
    }


    public ComcatWatch<K> setNog(Nog nog) {

        this.nog = nog;
        this.watch.nog = nog;

        return this;
    }

    public class CombinedReport {
        HashMap<Long, Watch.Entry> batch = new HashMap<>();

        public CombinedReport(Watch.Report report, Set<String> ignoreWhat) {

            for (Map.Entry<Long, Watch.Entry> e : report.batch.entrySet()) {
                batch.put(e.getKey(), ComcatWatch.combinedEntry(e.getValue(), ignoreWhat));
            }
        }

        /**
         * For each interval, each stored category is parsed and keyed by its name(). putIfAbsent
         * keeps the first value when two categories produce the same name.
         */
        public <T extends Number> Map<Long, Map<String, T>> extractByCategory(BiFunction<Watch.Entry, CombinedKey, T> func) {
            HashMap<Long, Map<String, T>> result = new HashMap<>();

            for (Map.Entry<Long, Watch.Entry> entry : batch.entrySet()) {
                Long key = entry.getKey();
                Watch.Entry value = entry.getValue();
                Map<String, T> categories = new HashMap<>();

                for (String _cat : value.byCategory.keySet()) {
                    CombinedKey cat = CombinedKey.parse(_cat);
                    categories.putIfAbsent(cat.name(), func.apply(value, cat));
                }

                result.put(key, categories);
            }

            return result;
        }

        /**
         * Applies func once per interval entry, keyed by the same interval keys as batch.
         */
        public <T> Map<Long, T> extractOverall(Function<Watch.Entry, T> func) {

            HashMap<Long, T> result = new HashMap<>();

            for (Map.Entry<Long, Watch.Entry> entry : batch.entrySet()) {

                Long key = entry.getKey();
                Watch.Entry value = entry.getValue();
                result.put(key, func.apply(value));
            }

            return result;
        }


    }
}
