/*
 * JAX-RS resource of the example: POST sends a line to the lines topic, GET words/{word} reads the
 * count from WordCountStore, and GET words/{word}/async finds the instance holding the word and
 * either answers from the local store or forwards the request. It builds its MetadataService from
 * the same KafkaStreams that getStreams returns, so the helpers inherited from AbstractRestService
 * all work on one instance.
 */
package inc.chaos.ally.kafka.example;

import static inc.chaos.ally.kafka.example.WordCountApplication.COUNTS;

import inc.chaos.ally.kafka.rest.AbstractRestService;
import inc.chaos.ally.kafka.rest.RestServiceUtil;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;
import inc.chaos.ally.kafka.streams.meta.MetadataService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * POST a line of words; GET a word's count through the store reader or through the async helpers.
 */
@Path("words")
@Produces(MediaType.APPLICATION_JSON)
public class WordCountResource extends AbstractRestService {

  private final KafkaStreams streams;
  private final WordCountStore store;
  private final KafkaTemplate<String, String> lines;

  /**
   * The context path goes into forwarded URLs, because HostStoreInfo built from streams metadata
   * carries none.
   */
  @Value("${server.servlet.context-path}")
  private String ctxp;

  public WordCountResource(KafkaStreams streams, WordCountStore store, KafkaTemplate<String, String> lines) {
    this.streams = streams;
    this.store = store;
    this.lines = lines;
    // metaService is an inherited field, and setting it here is what lets getKeyLocationOrBlock
    // look up the host for a key.
    this.metaService = new MetadataService(streams);
  }

  @Override
  protected KafkaStreams getStreams() {
    return streams;
  }

  @POST
  @Consumes(MediaType.TEXT_PLAIN)
  public Response post(String line) throws Exception {
    // get() blocks until the send is acknowledged, so a 202 means the line was written, and a send
    // failure comes out as an exception.
    lines.sendDefault(line).get();
    return Response.accepted().build();
  }

  @GET
  @Path("{word}")
  public Long count(@PathParam("word") String word) {
    // block waits for the store's Mono; for a word that was never counted, the example test
    // expects 404.
    return store.get(word).block();
  }

  @GET
  @Path("{word}/async")
  public void countAsync(@PathParam("word") String word, @Suspended AsyncResponse response) {
    // CALL_TIMEOUT is an inherited string constant; it is parsed as milliseconds and used both for
    // the response timeout and for the forwarded call.
    long timeout = Long.parseLong(CALL_TIMEOUT);
    RestServiceUtil.setTimeout(timeout, response);
    // Null means the response finished, for example by timing out, while the key's host was still
    // unavailable, so there is nothing left to answer.
    HostStoreInfo hostForKey = getKeyLocationOrBlock(word, COUNTS, response);
    if (hostForKey == null) {
      return;
    }
    if (thisHost(hostForKey)) {
      // waitForStore can also return null once the response is done, and then this method does not
      // resume it.
      ReadOnlyKeyValueStore<String, Long> counts = waitForStore(COUNTS, getStreams(), response);
      if (counts != null) {
        response.resume(counts.get(word));
      }
    } else {
      fetchFromOtherHost(String.format("http://%s:%d%s/words/%s/async",
          hostForKey.getHost(), hostForKey.getPort(), ctxp, word), response, timeout);
    }
  }
}
