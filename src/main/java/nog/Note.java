package nog;

/**
 * User and System notes
 */
public interface Note {

}
