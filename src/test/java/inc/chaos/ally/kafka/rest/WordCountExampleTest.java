/*
 * End-to-end test of the word-count example. Spring Boot starts the app with its in-process broker
 * on one free port and the HTTP server on another, and the test talks to it through a JAX-RS
 * client. Lines go in by POST and by a plain producer, and after polling until Kafka Streams has
 * counted them, the test checks the store, instance metadata, async, info, WADL and Swagger
 * endpoints. The other tests reuse the running context to check forwarding and a separate
 * QueryableStateRest server.
 */
package inc.chaos.ally.kafka.rest;

import static inc.chaos.ally.kafka.example.WordCountApplication.COUNTS;
import static inc.chaos.ally.kafka.example.WordCountApplication.LINES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import inc.chaos.ally.kafka.KafkaUtil;
import inc.chaos.ally.kafka.example.WordCountApplication;
import inc.chaos.ally.kafka.example.WordCountResource;
import inc.chaos.ally.kafka.example.WordCountStore;
import inc.chaos.ally.kafka.streams.InfoRest;
import inc.chaos.ally.kafka.streams.QueryableStateRest;
import inc.chaos.ally.kafka.streams.StreamUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The example service as it is joined: a real broker in-process, the server on a free port.
 */
@SpringBootTest(classes = WordCountApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT)
class WordCountExampleTest {

  /**
   * Chosen at class load so the property source below can hand the ports to the context before it
   * starts.
   */
  private static final int KAFKA_PORT = freePort();
  private static final int HTTP_PORT = freePort();
  private static final String KAFKA = "localhost:" + KAFKA_PORT;

  @DynamicPropertySource
  static void properties(DynamicPropertyRegistry registry) throws IOException {
    // A new temporary directory each run, so no local store state from another run is present.
    String stateDir = Files.createTempDirectory("kafka-streams").toString();
    // The example broker also takes its port from this property, so the broker and the clients
    // meet at KAFKA_PORT.
    registry.add("spring.kafka.bootstrap-servers", () -> KAFKA);
    registry.add("server.port", () -> HTTP_PORT);
    registry.add("spring.kafka.state.dir", () -> stateDir);
  }

  @Autowired
  private WordCountResource words;
  @Autowired
  private WordCountStore store;
  @Autowired
  private KafkaStreams streams;
  @Autowired
  private InfoRest infoRest;

  private final Client client = ClientBuilder.newClient();
  private final ObjectMapper json = new ObjectMapper();

  private WebTarget service(String path) {
    // /wordcount is the context path the example is served under, and every endpoint path is
    // relative to it.
    return client.target("http://localhost:" + HTTP_PORT + "/wordcount").path(path);
  }

  private static int freePort() {
    // Port 0 makes the OS pick a free port, and the socket is closed on return so the app can then
    // bind that port.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls every 200 ms and fails with "timed out" if the condition is still false after 60
    // seconds.
    long deadline = System.currentTimeMillis() + 60000;
    while (!condition.call()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      Thread.sleep(200);
    }
  }

  /**
   * Asserts the status, with the URI as the failure message, and returns the body as text.
   */
  private static String get(WebTarget target, int status) {
    Response response = target.request().get();
    assertEquals(status, response.getStatus(), target.getUri().toString());
    return response.readEntity(String.class);
  }

  @Test
  void countsPostedWordsThroughEveryEndpoint() throws Exception {
    // Each POST answers 202 only after the send is acknowledged, because WordCountResource.post
    // waits for it.
    assertEquals(202, service("words").request().post(Entity.text("Kafka counts words")).getStatus());
    assertEquals(202, service("words").request().post(Entity.text("kafka again")).getStatus());
    try (KafkaProducer<String, String> producer =
             KafkaUtil.startProducer(KAFKA, "example-test", new StringSerializer(), new StringSerializer())) {
      // A third line goes straight to the lines topic, bypassing REST. After lowercasing, the
      // counts become kafka 3 (Kafka, kafka, KAFKA), words 2, counts 1 and again 1.
      producer.send(new ProducerRecord<>(LINES, "KAFKA words")).get();
    }
    WebTarget kafkaCount = service("state/stores/" + COUNTS + "/kafka");
    // Counting is asynchronous, so the test polls until the store reports 3 for kafka.
    await(() -> "3".equals(kafkaCount.request().get(String.class)));

    assertEquals("2", get(service("state/stores/" + COUNTS + "/words"), 200));
    get(service("state/stores/" + COUNTS + "/unknown"), 204);
    // The host address plus the HTTP port is what this instance advertises; the metadata and
    // Swagger checks compare against it.
    String address = StreamUtil.findHostAddress() + ":" + HTTP_PORT;
    assertTrue(get(service("state/instances"), 200).contains(COUNTS));
    assertTrue(get(service("state/instances/" + COUNTS), 200).contains(String.valueOf(HTTP_PORT)));
    assertTrue(get(service("state/instance/" + COUNTS + "/kafka"), 200).contains(String.valueOf(HTTP_PORT)));

    assertEquals("3", get(service("words/kafka"), 200));
    assertEquals("1", get(service("words/again/async"), 200));
    get(service("words/unknown"), 404);
    // Asking for the host of a key in a store that no instance knows must throw NotFoundException.
    assertThrows(NotFoundException.class, () -> words.getHostForKey("kafka", "no-such-store"));

    JsonNode meta = json.readTree(get(service("words/meta"), 200));
    // With a single instance running, the first metadata entry must be this one.
    assertEquals(address, meta.get(0).get("host").asText() + ":" + meta.get(0).get("port").asInt());
    JsonNode info = json.readTree(get(service("words/info"), 200));
    assertEquals("WordCountResource", info.get("service").asText());
    assertEquals(StreamUtil.findHostAddress(), info.get("host").asText());

    // The WADL lists the async path, which shows that Jersey registered WordCountResource.
    assertTrue(get(service("application.wadl"), 200).contains("{word}/async"));
    assertEquals(address, json.readTree(get(service("swagger.json"), 200)).get("host").asText());

    // The store can also be read directly: load with a word gives its count of 3, and count with a
    // null filter counts the entries.
    assertEquals(3L, store.load("kafka").block());
    assertTrue(store.count(null).block() > 0);
    assertEquals(KAFKA, infoRest.getInfo().get("spring.kafka.bootstrap-servers"));
  }

  @Test
  void fetchFromOtherHostResumesWithItsAnswer() {
    AsyncResponse response = mock(AsyncResponse.class);
    // Forwarding to an address that answers resumes the mock with the body as a String; the
    // address that answers 404 instead resumes it with NotFoundException.
    words.fetchFromOtherHost(service("words/info").getUri().toString(), response, 5000);
    ArgumentCaptor<String> resumed = ArgumentCaptor.forClass(String.class);
    verify(response).resume(resumed.capture());
    assertTrue(resumed.getValue().contains("WordCountResource"));

    AsyncResponse failed = mock(AsyncResponse.class);
    words.fetchFromOtherHost(service("words/info/missing").getUri().toString(), failed, 5000);
    verify(failed).resume(any(NotFoundException.class));
  }

  @Test
  void queryableStateRestServesOnItsOwnPort() throws Exception {
    int port = freePort();
    // A second server for the same streams, on its own port, serving paths under state without the
    // /wordcount context path.
    new QueryableStateRest(streams).start(port);
    WebTarget own = client.target("http://localhost:" + port).path("state");
    assertTrue(get(own.path("instances"), 200).contains(COUNTS));
    // Polls until this server also answers 204 for an unknown word.
    await(() -> own.path("stores/" + COUNTS + "/unknown").request().get().getStatus() == 204);
  }
}
