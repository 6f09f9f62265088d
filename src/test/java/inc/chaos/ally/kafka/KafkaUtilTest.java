/*
 * Tests for KafkaUtil's JSON serde, its producer and consumer config builders, and the static
 * KafkaStreamsCycle dispatch helpers. Each test calls a static helper directly and checks the
 * returned bytes, map or recorded calls, so no broker is needed.
 */
package inc.chaos.ally.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.support.converter.AbstractJavaTypeMapper;

class KafkaUtilTest {

  /**
   * Public fields in a public static nested class let the JSON mapper read and rebuild the value
   * without accessors.
   */
  public static class Word {
    public String text;
    public long count;
  }

  @Test
  void jsonSerdeRoundTripTrustsOnlyTheClassPackage() {
    Serde<Word> serde = KafkaUtil.getSerDes(Word.class, false);
    Word word = new Word();
    word.text = "kafka";
    word.count = 3;
    RecordHeaders headers = new RecordHeaders();
    // The same headers object goes to the serializer and then the deserializer, because the
    // serializer records the class id in it and the deserializer reads that id back.
    byte[] bytes = serde.serializer().serialize("t", headers, word);

    Word back = serde.deserializer().deserialize("t", headers, bytes);
    assertEquals("kafka", back.text);
    assertEquals(3, back.count);

    // Swapping the class-id header for a type outside Word's package must make deserialization
    // fail with IllegalArgumentException, even though the bytes are unchanged.
    headers.remove(AbstractJavaTypeMapper.DEFAULT_CLASSID_FIELD_NAME);
    headers.add(AbstractJavaTypeMapper.DEFAULT_CLASSID_FIELD_NAME, "org.apache.kafka.common.TopicPartition".getBytes(StandardCharsets.UTF_8));
    assertThrows(IllegalArgumentException.class, () -> serde.deserializer().deserialize("t", headers, bytes));
  }

  @Test
  void producerAndConsumerSettings() {
    // producerConfig gives idempotence and acks as strings ("true", "all") and adds a client id
    // only when one is given; the producerProps check with an empty id shows the key is then left
    // out.
    Map<String, Object> producer = KafkaUtil.producerConfig("localhost:1", "client");
    assertEquals("localhost:1", producer.get(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG));
    assertEquals("true", producer.get(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG));
    assertEquals("all", producer.get(ProducerConfig.ACKS_CONFIG));
    assertEquals("client", producer.get(ProducerConfig.CLIENT_ID_CONFIG));
    assertFalse(KafkaUtil.producerProps("localhost:1", "").containsKey(ProducerConfig.CLIENT_ID_CONFIG));

    // The third argument drives auto-commit, so false yields the string "false"; with an empty
    // group and a null flag the map holds nothing but the bootstrap servers.
    Map<String, Object> consumer = KafkaUtil.consumerConfig("localhost:1", "group", false);
    assertEquals("group", consumer.get(ConsumerConfig.GROUP_ID_CONFIG));
    assertEquals("false", consumer.get(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG));
    assertEquals(Map.of(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:1"), KafkaUtil.consumerConfig("localhost:1", "", null));
  }

  @Test
  void streamsCycleCallsImplementationsAndSkipsOthers() {
    List<Object> calls = new ArrayList<>();
    // This anonymous cycle records every callback it receives, so the test can count how many
    // dispatches reached it.
    KafkaStreamsCycle comp = new KafkaStreamsCycle() {
      @Override
      public StreamsBuilder buildStreams(StreamsBuilder builder) {
        calls.add(builder);
        return builder;
      }

      @Override
      public void initStreams(KafkaStreams streams) {
        calls.add("init");
      }
    };
    StreamsBuilder builder = new StreamsBuilder();
    // null and a String are not KafkaStreamsCycle instances, so build and init must skip them
    // without error. Only comp records calls, one for build and one for init, which gives the two
    // entries asserted below. Passing null streams is harmless here because this init override
    // ignores its argument.
    for (Object candidate : new Object[]{null, "foreign", comp}) {
      KafkaStreamsCycle.build(candidate, builder);
      KafkaStreamsCycle.init(candidate, null);
    }
    assertEquals(2, calls.size());
    assertSame(builder, calls.get(0));
    assertTrue(calls.contains("init"));
  }
}
