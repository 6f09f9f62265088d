/*
 * Bundles an async JAX-RS response with a Kafka Streams predicate over key/value pairs and an
 * optional per-entry callback, for code that walks a store and decides entry by entry. The
 * callback receives the same AsyncResponse, so it can resume the response itself.
 */
package inc.chaos.ally.kafka.rest;

import javax.ws.rs.container.AsyncResponse;

import org.apache.kafka.streams.kstream.Predicate;

public class FilteredResponse<K, V> {

    public final AsyncResponse asyncResponse;
    public final Predicate<K, V> predicate;

    /**
     * Null when the two-argument constructor was used.
     */
    private final Callback<K, V> callback;

    public FilteredResponse(final AsyncResponse asyncResponse, final Predicate<K, V> predicate) {
        this.asyncResponse = asyncResponse;
        this.predicate = predicate;
        this.callback = null;
    }

    public FilteredResponse(AsyncResponse asyncResponse, Predicate<K, V> predicate, Callback<K, V> callback) {
        this.asyncResponse = asyncResponse;
        this.predicate = predicate;
        this.callback = callback;
    }

    /**
     * run the callback if exists
     * @param key iterated
     * @param value iterated
     * @return boolean or null
     */
    public Boolean applyCallback(K key, V value) {
        // Returns null rather than false so a caller can tell "no callback set" apart from a
        // callback that answered false.
        if(callback == null) {
            return null;
        }
        return callback.apply(key, value, asyncResponse);
    }

    public interface Callback<K, V> {
        boolean apply(K key, V value, AsyncResponse asyncResponse);
    }
}
