package inc.chaos.ally.mono.dao;

import inc.chaos.result.QueryResult;

import java.util.List;
import java.util.Map;

import reactor.core.publisher.Mono;

/**
 * Reads entries as Monos.
 *
 * @param <K> entry key type
 * @param <V> entry value type
 * @param <F> entry filter type
 */
public interface MonoReader<K, V, F> {

  Mono<V> get(K key);

  Mono<Long> count(F filter);

  Mono<V> load(F filter);

  Mono<List<V>> find(F filter);

  Mono<Map<K, V>> map(F filter);

  Mono<QueryResult<V>> query(F filter);

  Mono<Map<String, Object>> getInfo();
}
