/*
 * Converts a raw log for a given topic into another type.
 */
package nog.transform;

public interface INogTransform<FROM_TYPE, TO_TYPE> {

    TO_TYPE transform(String topic, FROM_TYPE log);

}
