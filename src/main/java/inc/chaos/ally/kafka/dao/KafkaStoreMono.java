/*
 * Serves key lookups and entry counts from a Kafka Streams key-value store as Reactor Mono
 * results, using the base class for store access and key routing. A get first asks the metadata
 * service which instance owns the key: another host sends it down the remote path, otherwise the
 * local store is read and a missing value becomes a NotFoundException. initStreams must run before
 * any lookup, because the store and the metadata service both depend on the streams it sets.
 */
package inc.chaos.ally.kafka.dao;

import inc.chaos.ally.kafka.KafkaStreamsCycle;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;
import inc.chaos.ally.mono.dao.MonoReader;
import inc.chaos.result.QueryResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * Exposes Mono interface methods for Kafka read-store API operations.
 *
 * @param <K> entry key type
 * @param <V> entry value type
 * @param <F> entry filter type
 * @see MonoReader
 */
@Deprecated
public class KafkaStoreMono<K, V, F> extends KafkaStoreReaderBase<K, V, F> implements MonoReader<K, V, F>, KafkaStreamsCycle {

  private static final Logger log = LoggerFactory.getLogger(KafkaStoreMono.class);

  public KafkaStoreMono() {
  }

  /**
   * Leaves streams and metadataService unset, so initStreams is still required before use; host is
   * what key owners are compared against, and keySerial is what the metadata service uses to
   * locate a key's owner.
   */
  public KafkaStoreMono(String storeName, HostStoreInfo host, Serializer<K> keySerial, Client apiClient) {
    this.storeName = storeName;
    this.thisHost = host;
    this.keySerial = keySerial;
    this.apiClient = apiClient;
  }

  @Override
  public Mono<V> get(K key) {
    return get(key, storeName);
  }

  /**
   * Takes the store name as a parameter so a caller can read a store other than the configured
   * one; an empty Optional from otherHostForKey means this instance owns the key.
   */
  protected Mono<V> get(K key, String storeName) {
    log.debug("get[{}] {}", storeName, key);
    Mono<Optional<HostStoreInfo>> mOther = otherHostForKey(key, storeName);
    return mOther.flatMap(otherHost -> {
      log.debug("get[{}] {} isRemote {}", storeName, key, otherHost.isPresent());
      if (otherHost.isPresent()) {
        return getRemote(key, storeName, otherHost.get());
      } else {
        return getLocal(key, storeName);
      }
    });
  }

  /**
   * findKeyValueStore can block up to the base timeout while the store becomes queryable; a null
   * value is turned into a NotFoundException holding the key's string form, so the Mono errors
   * instead of completing empty.
   */
  protected Mono<V> getLocal(K key, String storeName) {
    log.debug("getLocal[{}] {}", storeName, key);
    return findKeyValueStore(storeName)
        .map(store -> {
          V value = store.get(key);
          log.debug("getLocal[{}] {}->{}", storeName, key, value);
          if(value == null) {
            throw new NotFoundException("" + key);
          }
          return value;
        });
  }

  protected Mono<V> getRemote(K key, String storeName, HostStoreInfo hostForKey) {
    throw new UnsupportedOperationException("KafkaStoreMono.getRemote: @toDo");
  }

  @Override
  public Mono<Long> count(F filter) {
    // Returns the store's approximate entry count for the configured store; the filter argument is
    // not consulted.
    return findKeyValueStore(storeName)
        .map(ReadOnlyKeyValueStore::approximateNumEntries);
  }

  @Override
  public Mono<V> load(F filter) {
    // Converts the filter to a key with toKey and then follows the same local-or-remote path as
    // get.
    return get(toKey(filter));
  }

  @Override
  public Mono<List<V>> find(F filter) {
    throw new UnsupportedOperationException("KafkaStoreMono.find not implemented");
  }

  @Override
  public Mono<Map<K, V>> map(F filter) {
    throw new UnsupportedOperationException("KafkaStoreMono.map not implemented");
  }

  @Override
  public Mono<QueryResult<V>> query(F filter) {
    throw new UnsupportedOperationException("KafkaStoreMono.query not implemented");
  }

  @Override
  public Mono<Map<String, Object>> getInfo() {
    throw new UnsupportedOperationException("KafkaStoreMono.getInfo not implemented");
  }

}
