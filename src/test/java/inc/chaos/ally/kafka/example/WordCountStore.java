/*
 * Defines the word-count topology and reads its results. buildStreams turns each line into
 * lowercase words and counts them per word into the COUNTS store, and the readers inherited from
 * KafkaStoreMono query that store. Keys are serialized as strings, and toKey uses a filter word
 * directly as the key.
 */
package inc.chaos.ally.kafka.example;

import static inc.chaos.ally.kafka.example.WordCountApplication.COUNTS;
import static inc.chaos.ally.kafka.example.WordCountApplication.LINES;

import inc.chaos.ally.kafka.dao.KafkaStoreMono;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;

import java.util.Arrays;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.state.KeyValueStore;

/**
 * Counts the words of the lines topic into the word-counts store and reads them, a word being
 * its own filter.
 */
public class WordCountStore extends KafkaStoreMono<String, Long, String> {

  public WordCountStore(HostStoreInfo host) {
    // The store name and this instance's host tell the inherited reader which store to query and
    // which instance it runs on.
    super(COUNTS, host, new StringSerializer(), null);
  }

  @Override
  public StreamsBuilder buildStreams(StreamsBuilder builder) {
    // Lowercasing and then splitting on \W+ turns "Kafka counts words" into kafka, counts and
    // words; a line that starts with a non-word character yields an empty first element, which the
    // filter drops. groupBy re-keys each record by its word, so the count kept for each key is
    // that word's total across all lines.
    builder.stream(LINES, Consumed.with(Serdes.String(), Serdes.String()))
        .flatMapValues(line -> Arrays.asList(line.toLowerCase().split("\\W+")))
        .filter((key, word) -> !word.isEmpty())
        .groupBy((key, word) -> word, Grouped.with(Serdes.String(), Serdes.String()))
        .count(Materialized.<String, Long, KeyValueStore<Bytes, byte[]>>as(COUNTS));
    return builder;
  }

  @Override
  protected String toKey(String word) {
    return word;
  }
}
