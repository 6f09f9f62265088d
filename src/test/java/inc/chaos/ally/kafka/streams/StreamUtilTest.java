/*
 * Tests for StreamUtil: host resolution, the base Kafka Streams settings, waiting for a queryable
 * store, and the RocksDB config setter. Each test calls a static helper directly, and the store
 * wait runs against a mock KafkaStreams whose store lookup always fails.
 */
package inc.chaos.ally.kafka.streams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.junit.jupiter.api.Test;
import org.rocksdb.Options;

class StreamUtilTest {

  @Test
  void hostAutoIsLookedUpAndGivenHostKept() {
    // "auto" and the empty string both mean the host is looked up, any other value is kept as
    // given, and the app server config joins host and port with a colon.
    assertEquals(StreamUtil.findHostAddress(), StreamUtil.initHostAddress("auto"));
    assertEquals(StreamUtil.findHostName(), StreamUtil.initHostName(""));
    assertEquals("given", StreamUtil.initHostName("given"));
    assertEquals("given:8080", StreamUtil.initAppServerConfig("given", 8080));
  }

  @Test
  void baseStreamsSettings() {
    // A null application id leaves the key out entirely, and the processing guarantee string is
    // passed through as given.
    Map<String, Object> config = StreamUtil.baseStreamsConfig("localhost:1", "/tmp/state", null, "exactly_once");
    assertFalse(config.containsKey(StreamsConfig.APPLICATION_ID_CONFIG));
    assertEquals("localhost:1", config.get(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG));
    assertEquals("exactly_once", config.get(StreamsConfig.PROCESSING_GUARANTEE_CONFIG));
    // The RocksDB setter is registered as a class, not as an instance.
    assertEquals(StreamUtil.CustomRocksDBConfig.class, config.get(StreamsConfig.ROCKSDB_CONFIG_SETTER_CLASS_CONFIG));
    assertEquals("app", StreamUtil.baseStreamsProps("localhost:1", "/tmp/state", "app", "at_least_once")
        .get(StreamsConfig.APPLICATION_ID_CONFIG));
    // The session timeout is set under the consumer prefix, so it applies to the consumers inside
    // Kafka Streams, and it is stored as the Integer 30000.
    assertEquals(30000, config.get(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG)));
  }

  @Test
  void waitUntilStoreIsQueryableRethrowsAfterTimeout() {
    KafkaStreams streams = mock(KafkaStreams.class);
    InvalidStateStoreException notReady = new InvalidStateStoreException("not ready");
    // Every store lookup throws, so the wait can only end by timing out.
    when(streams.store(eq("words"), any())).thenThrow(notReady);
    long start = System.currentTimeMillis();
    // Once the retries run out, the exception is rethrown unchanged, as the same instance the mock
    // throws.
    assertEquals(notReady, assertThrows(InvalidStateStoreException.class,
        () -> StreamUtil.waitUntilStoreIsQueryable("words", QueryableStoreTypes.keyValueStore(), streams, 300, 20)));
    // The call must not return before the 300 ms given as the timeout have passed.
    assertFalse(System.currentTimeMillis() - start < 300);
  }

  @Test
  void rocksDbParallelism() {
    try (Options options = new Options()) {
      new StreamUtil.CustomRocksDBConfig().setConfig("words", options, Map.of());
      // Background jobs equal the processor count but are at least 2, so an eight-core machine
      // gives 8 and a single core gives 2.
      assertEquals(Math.max(Runtime.getRuntime().availableProcessors(), 2), options.maxBackgroundJobs());
    }
  }
}
