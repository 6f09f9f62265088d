package inc.chaos.ally.kafka.streams;

import inc.chaos.ally.kafka.config.JerseyConfig;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.apache.kafka.streams.state.StreamsMetadata;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.stereotype.Component;

@Path("state")
@Produces(MediaType.APPLICATION_JSON)
@Component
public class QueryableStateRest {
  private final KafkaStreams streams;

  public QueryableStateRest(final KafkaStreams streams) {
    this.streams = streams;
  }

  /**
   * Get a list of all the application's stream instances and their metadata.
   *
   * @return a list of all SteamsMetadata
   */
  @GET
  @Path("/instances")
  public Response streamsMetadata() {
    // Covers every instance running under this application id, not only the local one.
    Collection<StreamsMetadata> metadata = streams.allMetadata();
    return respondWithMetadata(metadata);
  }

  /**
   * Get a list of all the streams instances for a given store name along with the store's metadata.
   *
   * @param store the store name to find metadata for
   * @return a list of all the Steamsmetadata hosting the store
   */
  @GET
  @Path("/instances/{storeName}")
  public Response streamsMetadataForStore(@PathParam("storeName") String store) {
    Collection<StreamsMetadata> metadata = streams.allMetadataForStore(store);
    return respondWithMetadata(metadata);
  }

  private Response respondWithMetadata(Collection<StreamsMetadata> metadata) {
    // The response body is the metadata's toString text, not a JSON structure.
    return Response.ok(metadata.toString()).build();
  }

  /**
   * Find the metadata for the instance that hosts the given store and would have the given key
   * if it exists.
   *
   * @param store name of the store to find
   * @param key   the key to find
   * @return the SteamsMetadata
   */
  @GET
  @Path("/instance/{storeName}/{key}")
  public Response streamsMetadataForStoreAndKey(@PathParam("storeName") String store, @PathParam("key") String key) {
    // The key is serialized as a String, so the partition lookup matches only stores whose keys
    // were written as strings.
    StreamsMetadata metadata = streams.metadataForKey(store, key, new StringSerializer());
    if (metadata == null) {
      // An unknown placement gives 204 No Content rather than 404.
      return Response.noContent().build();
    }
    return Response.ok(metadata.toString()).build();
  }

  /**
   * Get the value for the given key in the given store if it exists, no content otherwise.
   *
   * @param storeName the store name to search
   * @param key       the key to find value for
   * @return the value
   */
  @GET
  @Path("/stores/{storeName}/{key}")
  public Response byKey(@PathParam("storeName") String storeName, @PathParam("key") String key) {
    // Values are read as Long, so a store holding other value types fails when the result is read.
    ReadOnlyKeyValueStore<String, Long> store = streams.store(storeName, QueryableStoreTypes.keyValueStore());
    if (store == null)
      return Response.noContent().build();

    // A missing key also gives 204 No Content.
    Long result = store.get(key);
    if (result == null)
      return Response.noContent().build();

    return Response.ok(result).build();
  }

  /**
   * Serves this resource on its own, outside a Spring Boot server, at http://localhost:port/.
   */
  public void start(int port) {
    // An empty Spring context keeps Jersey's Spring module from looking for an applicationContext.xml.
    GenericApplicationContext context = new GenericApplicationContext();
    context.refresh();
    JdkHttpServerFactory.createHttpServer(URI.create("http://localhost:" + port + "/"),
        new JerseyConfig(this).property("contextConfig", context));
  }
}
