package inc.chaos.ally.mono.dao;

import reactor.core.publisher.Mono;

/**
 * Writes entries as Monos.
 *
 * @param <E> entry type
 */
public interface MonoWriter<E> {

  Mono<E> create(E entry);

  Mono<E> deleteKey(E entry);
}
