package inc.chaos.ally.kafka;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;

/**
 * Callback contract for Kafka Streams components. The static helpers quietly skip anything that
 * does not implement it, including null, so callers can pass every component without checking its
 * type.
 */
public interface KafkaStreamsCycle extends StreamsCycle<KafkaStreams, StreamsBuilder> {

    /**
     * Initializes the build pass helper, if component represents an implementation.
     *
     * @param comp    candidate component
     * @param builder KStream builder
     */
    static void build(Object comp, StreamsBuilder builder) {
        // A null or foreign component fails instanceof and is ignored.
        if (comp instanceof KafkaStreamsCycle) {
            ((KafkaStreamsCycle) comp).buildStreams(builder);
        }
    }

    /**
     * Initializes the setup pass helper, if component represents an implementation.
     *
     * @param comp    candidate component
     * @param stream  KStream manager
     */
    static void init(Object comp, KafkaStreams stream) {
        // Same rule as build; the KafkaStreams passed in must already be built from the populated
        // builder's topology.
        if (comp instanceof KafkaStreamsCycle) {
            ((KafkaStreamsCycle) comp).initStreams(stream);
        }
    }


}
