/*
 * Provides the untyped MonoWriter operations create and deleteKey for Kafka; each of them throws
 * UnsupportedOperationException when called.
 */
package inc.chaos.ally.kafka.dao;

import inc.chaos.ally.mono.dao.MonoWriter;

import reactor.core.publisher.Mono;

@Deprecated
public class KafkaWriterMono implements MonoWriter {

  @Override
  public Mono create(Object entry) {
    throw new UnsupportedOperationException("KafkaWriterMono.create not implemented");
  }

  @Override
  public Mono deleteKey(Object entry) {
    throw new UnsupportedOperationException("KafkaWriterMono.deleteKey not implemented");
  }

}
