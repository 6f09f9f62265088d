/*
 * Tests for the async REST helpers in RestServiceUtil, AbstractRestService and FilteredResponse,
 * driven entirely by Mockito mocks of AsyncResponse, KafkaStreams and MetadataService. The
 * sequence of values a mock's isDone returns decides how many rounds the waiting helpers go
 * through before they return.
 */
package inc.chaos.ally.kafka.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;
import inc.chaos.ally.kafka.streams.meta.MetadataService;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.TimeoutHandler;
import javax.ws.rs.core.Response;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.StreamsMetadata;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class RestServiceUtilTest {

  /**
   * Uses the same host and port as StreamsMetadata.NOT_AVAILABLE, which is what the unavailable
   * check recognises.
   */
  private static final HostStoreInfo UNAVAILABLE =
      new HostStoreInfo(StreamsMetadata.NOT_AVAILABLE.host(), StreamsMetadata.NOT_AVAILABLE.port(), "");

  @Test
  void unavailableMetadataBlocksUntilResponseIsDone() {
    HostStoreInfo here = new HostStoreInfo("localhost", 8080, "");
    assertTrue(RestServiceUtil.isMetadataIsUnavailable(UNAVAILABLE));
    assertFalse(RestServiceUtil.isMetadataIsUnavailable(here));

    AsyncResponse response = mock(AsyncResponse.class);
    // An available location is returned as it is.
    assertSame(here, RestServiceUtil.getLocationOrBlock(response, () -> here));
    // isDone answers false and then true, so the helper waits one round on the unavailable
    // location and then returns null because the response has finished.
    when(response.isDone()).thenReturn(false, true);
    assertNull(RestServiceUtil.getLocationOrBlock(response, () -> UNAVAILABLE));

    // The location is looked up again while it waits, so metadata that turns available is found.
    AbstractRestService service = new AbstractRestService() {};
    service.metaService = mock(MetadataService.class);
    // The first lookup yields UNAVAILABLE and the second yields the real host.
    when(service.metaService.streamsMetadataForStoreAndKey(eq("counts"), eq("a"), any())).thenReturn(UNAVAILABLE, here);
    AsyncResponse waiting = mock(AsyncResponse.class);
    // Two not-done answers leave room for a second lookup, which now yields here, so the result is
    // that host rather than null.
    when(waiting.isDone()).thenReturn(false, false, true);
    assertSame(here, service.getKeyLocationOrBlock("a", "counts", waiting));
  }

  @Test
  void waitUntilStoreIsQueryableGivesNullOnceResponseIsDone() {
    AsyncResponse response = mock(AsyncResponse.class);
    // The response is already done, so the wait gives up without ever touching streams, which
    // verifyNoInteractions confirms.
    when(response.isDone()).thenReturn(true);
    KafkaStreams streams = mock(KafkaStreams.class);
    assertNull(RestServiceUtil.waitUntilStoreIsQueryable("words", QueryableStoreTypes.keyValueStore(), streams, response, 10));
    verifyNoInteractions(streams);
  }

  @Test
  void timeoutResumesWithGatewayTimeout() {
    AsyncResponse response = mock(AsyncResponse.class);
    // The timeout is set in milliseconds; the handler registered here is captured and then invoked
    // by hand to simulate the timeout expiring.
    RestServiceUtil.setTimeout(5000, response);
    verify(response).setTimeout(5000, TimeUnit.MILLISECONDS);
    ArgumentCaptor<TimeoutHandler> handler = ArgumentCaptor.forClass(TimeoutHandler.class);
    verify(response).setTimeoutHandler(handler.capture());

    handler.getValue().handleTimeout(response);
    ArgumentCaptor<Response> resumed = ArgumentCaptor.forClass(Response.class);
    verify(response).resume(resumed.capture());
    // Expiry resumes the response with 504 and a text that names the timeout, here 5000 ms.
    assertEquals(504, resumed.getValue().getStatus());
    assertEquals("HTTP GET timed out after 5000 ms\n", resumed.getValue().getEntity());
  }

  @Test
  void filteredResponseCallback() {
    AsyncResponse response = mock(AsyncResponse.class);
    // With no callback given, applyCallback returns null rather than true or false.
    assertNull(new FilteredResponse<String, Long>(response, (k, v) -> true).applyCallback("a", 1L));
    // The callback receives the key, the value and the wrapped response; with v > 1 it accepts 2
    // and rejects 1.
    FilteredResponse<String, Long> filtered =
        new FilteredResponse<>(response, (k, v) -> true, (k, v, r) -> r == response && v > 1);
    assertTrue(filtered.applyCallback("a", 2L));
    assertFalse(filtered.applyCallback("a", 1L));
  }
}
