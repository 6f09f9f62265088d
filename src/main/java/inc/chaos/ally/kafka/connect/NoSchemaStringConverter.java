/*
 * A Kafka Connect string converter that forces schemas.enable to false before normal
 * configuration.
 */
package inc.chaos.ally.kafka.connect;

import java.util.Map;

import org.apache.kafka.connect.storage.StringConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter for strings that ignore the schema
 */
public class NoSchemaStringConverter extends StringConverter {

    private static final Logger log = LoggerFactory.getLogger(NoSchemaStringConverter.class);

    @Override
    public void configure(Map configs) {
        // Mutates the passed map, so it must accept writes.
        configs.put("schemas.enable", false);
        log.info("Configuring {} ", configs);
        super.configure(configs);
    }

}
