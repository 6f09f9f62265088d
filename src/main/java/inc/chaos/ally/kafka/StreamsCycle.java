package inc.chaos.ally.kafka;

/**
 * Interface that allows components to implement a call back for setting up streams and their consumers.
 *
 * @param <S> stream-specific instance
 */
public interface StreamsCycle<S, B> {

    /**
     * Builds the streams on the given builder.
     */
    B buildStreams(B streamsBuilder);

    /**
     * Initializes the streams of the container.
     *
     * @param streams container of a stream and its configuration
     */
    void initStreams(S streams);

}
