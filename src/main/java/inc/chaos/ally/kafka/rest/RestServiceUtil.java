package inc.chaos.ally.kafka.rest;

import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.Response;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.errors.InvalidStateStoreException;
import org.apache.kafka.streams.state.QueryableStoreType;
import org.apache.kafka.streams.state.StreamsMetadata;

/**
 * Functions which can be reused across different providers.
 *
 * @see AsyncResponse
 */
public class RestServiceUtil {

  /**
   * Based on the host and port of this metadata container,
   * it appears that the service is not yet available.
   *
   * @param hostWithKey metadata service
   * @return true if not available
   */
  @Deprecated
  public static boolean isMetadataIsUnavailable(final HostStoreInfo hostWithKey) {
    // Kafka Streams returns NOT_AVAILABLE when metadata is not yet known. Both its host and its
    // port must match.
    return StreamsMetadata.NOT_AVAILABLE.host().equals(hostWithKey.getHost()) &&
        StreamsMetadata.NOT_AVAILABLE.port() == hostWithKey.getPort();
  }

  /**
   * Assert that the `locationOfKey` is available,
   * if not, then sleep (200ms), look it up again and check again until it is.
   *
   * @param asyncResponse listener (hangs up if done)
   * @param locationOfKey lookup of the location (may be unavailable)
   * @return a metadata instance, or null if the response is done
   */
  public static HostStoreInfo getLocationOrBlock(AsyncResponse asyncResponse, Supplier<HostStoreInfo> locationOfKey) {
    // Polls every 200 ms. Returns null once the response is done, for example after the timeout
    // handler resumed it.
    HostStoreInfo location = locationOfKey.get();
    while (isMetadataIsUnavailable(location)) {
      if (asyncResponse.isDone()) {
        return null;
      } else {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
        location = locationOfKey.get();
      }
    }
    return location;
  }

  /**
   * While not done with AsyncResponse,
   * wait until the store is queryable;
   * ie., InvalidStateStoreException == false.
   *
   * @param storeName     throws exception where
   * @param queryableType  check for this state
   * @param streams       streams api instance
   * @param asyncResp     async listener
   * @param sleep         pause between attempts in milliseconds
   * @param <T>           store type
   * @return store instance; null if response is done
   */
  public static <T> T waitUntilStoreIsQueryable(
      final String storeName,
      final QueryableStoreType<T> queryableType,
      final KafkaStreams streams,
      AsyncResponse asyncResp,
      long sleep
  ) {
    // Checked before each attempt, so a response that is already done returns null without
    // touching the store.
    while (!(asyncResp.isDone())) {
      try {
        return streams.store(storeName, queryableType);
      } catch (InvalidStateStoreException e) {
        try {
          Thread.sleep(sleep);
        } catch (InterruptedException interrupted) {
          // Interruption ends the wait with an unchecked wrapper instead of retrying.
          throw new RuntimeException(interrupted);
        }
        // keep trying
      }
    }
    return null;
  }

  /**
   * { asyncResponse.setTimeout } wrapper.
   *
   * @param timeout       in milliseconds
   * @param asyncResponse to time out
   */
  public static void setTimeout(final long timeout, final AsyncResponse asyncResponse) {
    asyncResponse.setTimeout(timeout, TimeUnit.MILLISECONDS);
    // On timeout the response resumes with 504, which also makes isDone true and ends the waits
    // above. For example, 5000 gives "HTTP GET timed out after 5000 ms".
    asyncResponse.setTimeoutHandler(
        resp -> resp.resume(Response.status(Response.Status.GATEWAY_TIMEOUT)
            .entity("HTTP GET timed out after " + timeout + " ms\n").build()));
  }
}
