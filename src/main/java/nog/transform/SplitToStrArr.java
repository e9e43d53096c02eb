/*
 * Splits a string log into fields with String.split, so the separator is a regular expression and
 * trailing empty fields are dropped.
 */
package nog.transform;

public class SplitToStrArr implements INogTransform<String, String[]> {
    String separator;

    @Override
    public String[] transform(String topic, String log) {
        return log.split(separator);
    }

    public static SplitToStrArr create(String separator) {
        SplitToStrArr o = new SplitToStrArr();
        o.separator = separator;
        return o;
    }
}
