/*
 * Marker interface with no methods.
 */
package nog.persistence;

public interface INogCache {

}
