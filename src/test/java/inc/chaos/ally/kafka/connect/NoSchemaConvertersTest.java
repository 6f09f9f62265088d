/*
 * Checks that the JSON and string Connect converters round-trip values without a schema envelope.
 * Each converter is configured as a worker would configure it, its fromConnectData bytes are
 * compared with plain text, and toConnectData must give the value back.
 */
package inc.chaos.ally.kafka.connect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.jupiter.api.Test;

class NoSchemaConvertersTest {

  /** What a Connect worker hands a value converter: a mutable map with the converter type. */
  private static Map<String, Object> workerConfig() {
    Map<String, Object> config = new HashMap<>();
    config.put("converter.type", "value");
    return config;
  }

  @Test
  void jsonWithoutSchemaEnvelope() {
    Schema schema = SchemaBuilder.struct().field("word", Schema.STRING_SCHEMA).field("count", Schema.INT64_SCHEMA).build();
    Struct value = new Struct(schema).put("word", "kafka").put("count", 3L);
    NoSchemaJsonConverter converter = new NoSchemaJsonConverter();
    converter.configure(workerConfig());
    byte[] json = converter.fromConnectData("t", schema, value);
    // No schema/payload wrapper appears, so the bytes are just the struct's fields as one JSON
    // object.
    assertEquals("{\"word\":\"kafka\",\"count\":3}", new String(json, StandardCharsets.UTF_8));
    // Read back without a schema, the value is a plain Map rather than a Struct, and count comes
    // back as the Long 3L.
    assertEquals(Map.of("word", "kafka", "count", 3L), converter.toConnectData("t", json).value());
  }

  @Test
  void stringWithoutSchema() {
    NoSchemaStringConverter converter = new NoSchemaStringConverter();
    converter.configure(workerConfig());
    byte[] text = converter.fromConnectData("t", Schema.STRING_SCHEMA, "kafka");
    assertEquals("kafka", new String(text, StandardCharsets.UTF_8));
    // The string converter adds nothing, so the bytes are the text and reading them back gives the
    // same string.
    assertEquals("kafka", converter.toConnectData("t", text).value());
  }
}
