/*
 * Base EventService whose start and stop only write a debug log line; concrete subclasses supply
 * the rest and can override either call.
 */
package inc.chaos.ally.kafka.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of an {@link EventService}.
 *
 */
@Deprecated
public abstract class AbstractService implements EventService {
  private static final Logger log = LoggerFactory.getLogger(AbstractService.class);

  @Override
  public void stop() {
    log.debug("Stopping service");
  }

  @Override
  public void start() {
    log.debug("Staring service");
  }
}
