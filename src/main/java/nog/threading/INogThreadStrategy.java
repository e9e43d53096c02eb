/*
 * Maps a topic to the single-thread executor that should run its work.
 */
package nog.threading;

public abstract class INogThreadStrategy {

    public abstract NogSingleThread choose(String topic);

    public abstract void shutdown();

}
