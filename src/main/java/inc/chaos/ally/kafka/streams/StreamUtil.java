/*
 * Static helpers for setting up a Kafka Streams application: resolving the host name or address to
 * advertise, building a base configuration as a map or as Properties, and polling until a state
 * store can be queried. The base configuration registers the nested RocksDB setter class, which
 * Kafka Streams instantiates and applies to its RocksDB stores.
 */
package inc.chaos.ally.kafka.streams;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.apache.kafka.streams.processor.LogAndSkipOnInvalidTimestamp;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.RocksDBConfigSetter;
import org.rocksdb.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class StreamUtil {
  private static final Logger log = LoggerFactory.getLogger(StreamUtil.class);
  /**
   * Default pause in milliseconds between store lookups; 100 retries at this pace take about 20
   * seconds in the unbounded overload.
   */
  private static final long STORE_SLEEP_TIME = 200L;

  public static String initHostName(String configValue) {
    // An empty value or the literal "auto" falls back to the local host name; any other value is
    // returned unchanged.
    if (StringUtils.isEmpty(configValue) || "auto".equals(configValue)) return findHostName();
    return configValue;
  }

  /**
   *
   * @return the HostName of local InetAddress
   */
  public static String findHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      // Lookup failure is wrapped unchecked, so callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static String initHostAddress(String configValue) {
    // Same rule as initHostName, but resolves to the local IP address text.
    if (StringUtils.isEmpty(configValue) || "auto".equals(configValue)) return findHostAddress();
    return configValue;
  }

  /**
   *
   * @return the HostAddress of local InetAddress
   */
  public static String findHostAddress() {
    try {
      return InetAddress.getLocalHost().getHostAddress();
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }


  public static String initAppServerConfig(String host, int port) {
    // For example host "auto" and port 7070 give the local address followed by ":7070".
    return initHostAddress(host) + ":" + port;
  }

  public static Properties baseStreamsProps(final String bootstrapServers, final String stateDir, final String appId, final String processingGuarantee) {
    Properties config = new Properties();
    // Copies every map entry, so both forms hold the same settings.
    config.putAll(baseStreamsConfig(bootstrapServers, stateDir, appId, processingGuarantee));
    return config;
  }

  public static Map<String, Object> baseStreamsConfig(final String bootstrapServers, final String stateDir, final String appId, final String processingGuarantee) {
    Map<String, Object> config = new HashMap<>();

    // The class itself is stored; Kafka Streams creates the instance and calls setConfig for its
    // RocksDB stores.
    config.put(StreamsConfig.ROCKSDB_CONFIG_SETTER_CLASS_CONFIG, StreamUtil.CustomRocksDBConfig.class);

    // Give the Streams application a unique name.
    // The name must be unique in the Kafka cluster
    // against which the application is run.
    if (appId != null) {
      // With a null appId the key is left out, so application.id must be added elsewhere before
      // Streams will accept the config.
      config.put(StreamsConfig.APPLICATION_ID_CONFIG, appId);
    }

    config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);

    config.put(StreamsConfig.STATE_DIR_CONFIG, stateDir);

    // A new consumer group starts from the oldest retained record rather than only new ones.
    config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
    config.put(StreamsConfig.PROCESSING_GUARANTEE_CONFIG, processingGuarantee);
    // Offsets and state are committed every 200 ms, so results appear quickly.
    config.put(StreamsConfig.COMMIT_INTERVAL_MS_CONFIG, 200);
    // The consumer prefix applies the 30-second session timeout only to the Streams consumers.
    config.put(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG), 30000);

    // Default serde for record keys.
    config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass());
    // Log and skip records with invalid timestamps instead of failing.
    config.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, LogAndSkipOnInvalidTimestamp.class);

    // Records that fail to deserialize are logged and skipped instead of stopping the stream
    // thread.
    config.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG, LogAndContinueExceptionHandler.class.getName());

    return config;
  }

  @Deprecated
  public static <T> T waitUntilStoreIsQueryable(final String storeName, final QueryableStoreType<T> queryableStoreType, final KafkaStreams streams) {
    // Counts failed lookups: every tenth is logged, and the 101st rethrows the store exception
    // without sleeping.
    int count = 0;
    while (true) {
      try {
        return streams.store(storeName, queryableStoreType);
      } catch (InvalidStateStoreException storeEx) {
        count++;
        if (count %10 == 0) {
          log.debug("Waiting for store {} {} : {}", storeName, count, storeEx.getMessage());
        }
        if (count > 100) {
          throw storeEx;
        }
      }
      try {
        // Reached only after a failed lookup, since success returns from inside the try.
        Thread.sleep(STORE_SLEEP_TIME);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static <T> T waitUntilStoreIsQueryable(final String storeName, final QueryableStoreType<T> queryableStoreType, final KafkaStreams streams, long timeout) {
    // Uses the 200 ms default pause between attempts.
    return waitUntilStoreIsQueryable(storeName, queryableStoreType, streams, timeout, STORE_SLEEP_TIME);
  }

  public static <T> T waitUntilStoreIsQueryable(final String storeName, final QueryableStoreType<T> queryableStoreType, final KafkaStreams streams, long timeout, long sleep) {
    // Absolute deadline; even with a zero or negative timeout one lookup is tried before its
    // exception is rethrown.
    long timeoutMillis = System.currentTimeMillis() + timeout;
    while (true) {
      try {
        return streams.store(storeName, queryableStoreType);
      } catch (InvalidStateStoreException storeEx) {
        // Checked only after a failure, so the final sleep can pass the deadline; timeout 1000 and
        // sleep 200 give about six lookups.
        if (System.currentTimeMillis() >= timeoutMillis) {
          throw storeEx;
        }
        try {
          Thread.sleep(sleep);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  public static class CustomRocksDBConfig implements RocksDBConfigSetter {
    public void setConfig(final String storeName, final Options options, final Map<String, Object> configs) {
      // Use one background thread per CPU, at least two, for flush and compaction.
      final int cpuCount = Runtime.getRuntime().availableProcessors();
      // For example one CPU still gets 2 threads, while eight CPUs get 8.
      final int totalThreads = Math.max(cpuCount, 2);
      options.setIncreaseParallelism(totalThreads);
    }
  }
}
