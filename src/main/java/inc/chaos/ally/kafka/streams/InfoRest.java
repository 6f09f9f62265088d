/*
 * Builds a small status map holding the current time and the configured Kafka bootstrap servers.
 */
package inc.chaos.ally.kafka.streams;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class InfoRest {
  private static final Logger log = LoggerFactory.getLogger(InfoRest.class);

  /**
   * Filled by Spring from the property, so it stays null when an instance is created outside
   * Spring.
   */
  @Value("${spring.kafka.bootstrap-servers}")
  private String bootstrapServers;

  public Map<String, Object> getInfo() {
    HashMap<String, Object> info = new HashMap<>();
    info.put("date", new Date());
    info.put("spring.kafka.bootstrap-servers", bootstrapServers);

    return info;
  }
}
