/*
 * Spring Boot wiring for the word-count example: it starts an in-process broker, builds and starts
 * the Kafka Streams topology that WordCountStore defines, and serves the results through Jersey
 * resources and Swagger. Bean parameters fix the creation order: the streams and template beans
 * take the broker so it is up before they connect, and the resource takes the started streams, the
 * store and the lines template. Settings such as bootstrapServers and the streams properties come
 * from StreamsConfigBase.
 */
package inc.chaos.ally.kafka.example;

import inc.chaos.ally.kafka.KafkaStreamsCycle;
import inc.chaos.ally.kafka.config.JerseyConfig;
import inc.chaos.ally.kafka.config.StreamsConfigBase;
import inc.chaos.ally.kafka.streams.InfoRest;
import inc.chaos.ally.kafka.streams.QueryableStateRest;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;

import io.swagger.jaxrs.config.BeanConfig;

import java.util.Properties;

import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * Example: a word-count service on this library. Lines posted to /words go to the "lines" topic;
 * Kafka Streams counts their words into the "word-counts" store, which the REST resources read.
 * A single-node Kafka broker (the real one, run in-process) starts at the port that
 * spring.kafka.bootstrap-servers names.
 */
@SpringBootApplication
public class WordCountApplication extends StreamsConfigBase {

  public static final String LINES = "lines";
  public static final String COUNTS = "word-counts";

  public static void main(String[] args) {
    SpringApplication.run(WordCountApplication.class, args);
  }

  @Bean
  public EmbeddedKafkaBroker broker() {
    // Takes the port after the last colon of bootstrapServers, so "localhost:9092" gives 9092 and
    // the broker listens where clients are told to connect.
    int port = Integer.parseInt(bootstrapServers.substring(bootstrapServers.lastIndexOf(':') + 1));
    // One broker without controlled shutdown, one partition per topic, and the lines topic created
    // up front.
    return new EmbeddedKafkaBroker(1, false, 1, LINES).kafkaPorts(port);
  }

  @Bean
  public WordCountStore wordCountStore(HostStoreInfo host) {
    return new WordCountStore(host);
  }

  /**
   * Using close as the destroy method stops the streams when the context shuts down; the broker
   * parameter is unused and only forces the broker to exist first.
   */
  @Bean(destroyMethod = "close")
  public KafkaStreams kafkaStreams(@Qualifier("base.StreamsProps") Properties props, WordCountStore store,
                                   EmbeddedKafkaBroker broker) {
    StreamsBuilder builder = new StreamsBuilder();
    // build must run before builder.build(), because the topology is fixed once it is built; init
    // hands the streams to the store before start is called.
    KafkaStreamsCycle.build(store, builder);
    KafkaStreams streams = new KafkaStreams(builder.build(), props);
    KafkaStreamsCycle.init(store, streams);
    streams.start();
    return streams;
  }

  @Bean
  public KafkaTemplate<String, String> linesTemplate(EmbeddedKafkaBroker broker) {
    // The broker parameter again orders creation, and LINES is passed as the template's topic,
    // which the resource's sendDefault relies on.
    return kafkaTemplate(new StringSerializer(), new StringSerializer(), LINES);
  }

  @Bean(initMethod = "start")
  public WordCountResource wordCountResource(KafkaStreams streams, WordCountStore store,
                                             KafkaTemplate<String, String> linesTemplate) {
    return new WordCountResource(streams, store, linesTemplate);
  }

  @Bean
  public JerseyConfig jerseyConfig(KafkaStreams streams, WordCountResource words) {
    // Registers both QueryableStateRest and the words resource with Jersey, which provides the
    // state/... and words/... paths the tests call.
    return new JerseyConfig(new QueryableStateRest(streams), words);
  }

  @Bean
  public BeanConfig swaggerConfig(JerseyConfig jerseyConfig) {
    return jerseyConfig.configureSwagger();
  }

  @Bean
  public InfoRest infoRest() {
    return new InfoRest();
  }
}
