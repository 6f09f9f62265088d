/*
 * A Kafka Connect JSON converter that always disables schemas and otherwise behaves as the
 * standard JsonConverter.
 */
package inc.chaos.ally.kafka.connect;

import java.util.Map;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.json.JsonConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * converter for kafka that does NOT write the schema.
 */
public class NoSchemaJsonConverter extends JsonConverter {

    private static final Logger log = LoggerFactory.getLogger(NoSchemaJsonConverter.class);

    @Override
    public void configure(Map map) {
        // Written into the caller's map before delegating, overriding any supplied value; the map
        // must therefore be mutable.
        map.put("schemas.enable", false);
        log.info("Configuring {} ", map);
        super.configure(map);
    }

    /**
     * Delegates unchanged to the parent.
     */
    @Override
    public SchemaAndValue toConnectData(String topic, byte[] value) {
        return super.toConnectData(topic, value);
    }

}
