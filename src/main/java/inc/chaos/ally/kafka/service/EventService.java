/*
 * Declares a bare start/stop lifecycle with no arguments or results.
 */
package inc.chaos.ally.kafka.service;

@Deprecated
public interface EventService {
  void start();
  void stop();
}
