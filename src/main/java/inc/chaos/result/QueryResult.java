package inc.chaos.result;

/**
 * Result of a query for values of type V.
 *
 * @param <V> value type
 */
public interface QueryResult<V> {
}
