/*
 * Holds the shared plumbing for reading Kafka Streams key-value stores. Once initStreams supplies
 * the running KafkaStreams and a MetadataService built on it, a store can be opened by name after
 * waiting up to timeout ms for it to become queryable. otherHostForKey compares the key's owner
 * with thisHost by host and port and yields empty when the key is local. formatHostUrl builds the
 * address of another instance from urlPattern, and buildStreams adds nothing to the topology.
 */
package inc.chaos.ally.kafka.dao;

import inc.chaos.ally.kafka.KafkaStreamsCycle;
import inc.chaos.ally.kafka.streams.StreamUtil;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;
import inc.chaos.ally.kafka.streams.meta.MetadataService;

import java.util.Optional;

import javax.ws.rs.client.Client;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Common code for DAO reading from kafka streams.
 *
 * @param <K> key type for entries
 * @param <V> value type for entries
 * @param <F> filter type for entries
 */
@Deprecated
public class KafkaStoreReaderBase<K, V, F> implements KafkaStreamsCycle {

  protected static final Logger log = LoggerFactory.getLogger(KafkaStoreReaderBase.class);

  /**
   * Wait limit in milliseconds for a store to become queryable: 30000 ms is 30 seconds.
   */
  protected long timeout = 30000L;

  protected String storeName;
  protected KafkaStreams streams;
  protected MetadataService metadataService;

  protected HostStoreInfo thisHost;

  protected Serializer<K> keySerial;

  /**
   * Placeholders, in order: target host, target port, this instance's context path, the request
   * path and the key.
   */
  protected String urlPattern = "http://%s:%d%s%s/%s";

  protected String apiPath = "";

  protected Client apiClient;

  protected K toKey(F filter) {
    throw new UnsupportedOperationException("KafkaStoreReaderBase.toKey: @toDo");
  }

  protected F toFilter(K key) {
    throw new UnsupportedOperationException("KafkaStoreReaderBase.toFilter: @toDo");
  }

  /**
   * Uses the streams field, so it needs initStreams to have run first.
   */
  protected ReadOnlyKeyValueStore<K, V> getKeyValueStore(String storeName) {
    QueryableStoreType<ReadOnlyKeyValueStore<K, V>> storeType =
        QueryableStoreTypes.keyValueStore();
    return StreamUtil.waitUntilStoreIsQueryable(
        storeName,
        storeType,
        streams, timeout
    );
  }

  /**
   * justOrEmpty turns a null store into an empty Mono, so the mapping in callers is skipped and
   * their result completes empty.
   */
  protected Mono<ReadOnlyKeyValueStore<K, V>> findKeyValueStore(String storeName) {
    return Mono.justOrEmpty(getKeyValueStore(storeName));
  }

  /**
   * The metadata lookup runs eagerly when this method is called, not when the Mono is subscribed.
   */
  protected Mono<HostStoreInfo> monoHostForKey(K key, String storeName) {
    return Mono.just(metadataService.streamsMetadataForStoreAndKey(storeName, key, keySerial));
  }

  protected Mono<Optional<HostStoreInfo>> otherHostForKey(K key, String storeName) {
    return monoHostForKey(key, storeName)
        .map(checkHost -> {

          log.debug("store[{}] {} {}", storeName, key, checkHost);

          if (checkHost == null) {
            throw new InvalidStateStoreException("store " + storeName + " not found");
          }

          // same host and port as this instance?
          if (thisHost.getHost().equals(checkHost.getHost()) && thisHost.getPort() == checkHost.getPort()) {
            // Owner matches this instance on both host and port, so the empty Optional signals a
            // local read.
            return Optional.empty();

          } else {
            return Optional.of(checkHost);
          }
        });
  }

  @Override
  public void initStreams(KafkaStreams streams) {
    this.streams = streams;
    // Built after the streams field is assigned, since the metadata service is created from that
    // streams instance.
    this.metadataService = new MetadataService(this.streams);
  }

  @Override
  public StreamsBuilder buildStreams(StreamsBuilder builder) {
    return builder;
  }

  protected String formatHostUrl(K key, HostStoreInfo hostForKey, String path) {
    return String.format(urlPattern, hostForKey.getHost(), hostForKey.getPort(), thisHost.getCtxp(), path, key);
  }

  public HostStoreInfo getThisHost() {
    return thisHost;
  }

  public void setThisHost(HostStoreInfo thisHost) {
    this.thisHost = thisHost;
  }
}
