package inc.chaos.ally.kafka.rest;

import inc.chaos.ally.kafka.service.AbstractService;
import inc.chaos.ally.kafka.streams.StreamUtil;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;
import inc.chaos.ally.kafka.streams.meta.MetadataService;

import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.MediaType;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base class for a REST service with `state store` meta.
 *
 * @see AbstractService
 */
@Deprecated
public abstract class AbstractRestService extends AbstractService {

  private static final Logger log = LoggerFactory.getLogger(AbstractRestService.class);

  protected static final String CALL_TIMEOUT = "30000";

  /**
   * Defaults to "auto". start passes the value through StreamUtil.initHostAddress to resolve it.
   */
  @Value("${server.host:auto}")
  protected String host;

  @Value("${server.port}")
  protected int port;

  /**
   * Metadata service used to locate the hosts of the state stores.
   */
  protected MetadataService metaService;

  /**
   * Call HTTP client.
   */
  protected Client client;

  /**
   * The HTTP client is built in the constructor, before Spring injects host and port into the
   * fields.
   */
  public AbstractRestService() {
    this.client = buildClient().build();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + host + ':' + port + '}';
  }

  /**
   * Registers Jackson for JSON bodies. Subclasses may override this to register more before build.
   */
  protected ClientBuilder buildClient() {
    return ClientBuilder
        .newBuilder()
        .register(JacksonFeature.class);
  }

  protected KafkaStreams getStreams() {
    throw new UnsupportedOperationException("AbstractRestService.getStreams");
  }

  /**
   * Resolve the host using {@link StreamUtil#initHostAddress}.
   */
  @Override
  public void start() {
    // thisHost compares against this resolved value, so start must run before any ownership check.
    host = StreamUtil.initHostAddress(host);
  }

  /**
   * this streams host?
   *
   * @param host to test (probably from the MetaService)
   * @return true if this instance is hosted by this streams instance
   */
  protected boolean thisHost(final HostStoreInfo host) {
    // Exact string match on the host, so an IP address and a hostname for the same machine do not
    // match.
    return host.getHost().equals(this.host) &&
        host.getPort() == port;
  }

  /**
   * Metadata lookup shortcut.
   *
   * `key` suggests string, but type is generified by metadata service.
   *
   * @param key   to find
   * @param store where
   * @return host info
   */
  protected HostStoreInfo getHostForKey(final String key, final String store) {
    // Keys are always serialized with the String serializer here. The partition found is only
    // right for stores whose keys were written that way.
    return metaService.streamsMetadataForStoreAndKey(
        store,
        key,
        Serdes.String().serializer()
    );
  }

  /**
   * list the source metadata.
   *
   * @return list of metadata objects for every source
   */
  @GET
  @Path("meta")
  @ApiOperation("getMeta")
  public List<HostStoreInfo> getMeta() {
    // metaService is not assigned in this class. Until a subclass sets it, callers get an empty
    // list.
    if (metaService == null) {
      return Collections.emptyList();
    }
    return metaService.streamsMetadata();
  }

  @GET
  @Path("info")
  @ApiOperation("getInfo")
  public Map<String, Object> getInfo() {
    Map<String, Object> info = new HashMap<>();
    // Host name lookups can fail. The exception itself is stored under "error" so a partial map is
    // still returned.
    try {

      info.put("service", getClass().getSimpleName());
      info.put("CALL_TIMEOUT", CALL_TIMEOUT);

      info.put("hostName", StreamUtil.findHostName());
      info.put("hostAddress", StreamUtil.findHostAddress());

      info.put("host", host);
      info.put("port", port);

    } catch (Exception e) {
      log.error(e.getClass().getSimpleName() + " : " + e, e);
      info.put("error", e);
    }
    return info;
  }

  /**
   * Make a client call to the existing endpoint and resume the AsyncResponse with its result, or
   * with the exception when the call fails.
   *
   * @param path          String path for the rest service
   * @param asyncResponse async state
   * @param timeout       timeout ms
   */
  protected void fetchFromOtherHost(final String path, final AsyncResponse asyncResponse, final long timeout) {
    // The remote body is passed on as a raw string. The timeout goes along as a query parameter
    // for the other instance.
    log.debug("Chaining GET to a different instance: " + path);
    try {
      final String bean = client.target(path)
          .queryParam("timeout", timeout)
          .request(MediaType.APPLICATION_JSON_TYPE)
          .get(String.class);
      asyncResponse.resume(bean);
    } catch (Exception e) {
      asyncResponse.resume(e);
    }
  }

  /**
   * Polls every 2000 ms until the store opens. Returns null if the response is done first.
   */
  protected <K, V> ReadOnlyKeyValueStore<K, V> waitForStore(
      String storeName,
      KafkaStreams streams,
      AsyncResponse asyncResp
  ) {
    return RestServiceUtil.waitUntilStoreIsQueryable(
        storeName,
        QueryableStoreTypes.keyValueStore(),
        streams,
        asyncResp,
        2000L
    );
  }

  /**
   * Call getHostForKey, or block until the location is available.
   *
   * @param id            lookup store for key
   * @param store         where
   * @param asyncResponse async response
   * @return host key info
   */
  protected HostStoreInfo getKeyLocationOrBlock(
      final String id,
      final String store,
      final AsyncResponse asyncResponse) {

    // Returns null when the async response finished before the key's location became available.
    return RestServiceUtil.getLocationOrBlock(asyncResponse, () -> getHostForKey(id, store));
  }

}
