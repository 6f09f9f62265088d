package inc.chaos.ally.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.util.StringUtils;

public class KafkaUtil {


    /**
     * Initialize serialization configuration.
     *
     * @param trusted package to trust, wildcard is '*'
     */
    public static Map<String, Object> serialConfig(String trusted) {
        // A new mutable map is built on each call, so callers may add keys freely.
        Map<String, Object> config = new HashMap<>();
        config.put(JsonDeserializer.TRUSTED_PACKAGES, trusted);
        return config;
    }


    /**
     * Initializes and serializer/deserializer with an object mapper and configures it.
     *
     * @param cls    class to serialize
     * @param isKey  section of pair
     * @param mapper object mapper in use
     * @param <T>    incoming element
     * @return instance of a Serde for JSON
     */
    public static <T> Serde<T> getSerDes(Class<T> cls, boolean isKey, ObjectMapper mapper) {
        // The raw JsonSerde is configured right away, so the returned Serde is ready for keys or
        // values as isKey selects.
        return configure(new JsonSerde(cls, mapper), isKey, cls);
    }

    /**
     * Initializes and serializer/deserializer and configures it.
     *
     * @param cls   class to serialize
     * @param isKey section of pair
     * @param <T>   incoming element
     * @return instance of a Serde for JSON
     */
    public static <T> Serde<T> getSerDes(Class<T> cls, boolean isKey) {
        return configure(new JsonSerde(cls), isKey, cls);
    }

    /**
     * Always configures for the value side of a record.
     */
    public static <T> Serde<T> getSerDes(Class<T> cls, ObjectMapper mapper) {
        return configure(new JsonSerde(cls, mapper), false, cls);
    }

    /**
     * Initializes and serializer/deserializer and configures it.
     *
     * @param cls   class to serialize
     * @param <T>   incoming element
     * @return instance of a Serde for JSON
     */
    @Deprecated
    public static <T> Serde<T> getSerDes(Class<T> cls) {
        return configure(new JsonSerde(cls), false, cls);
    }


    /**
     * Performs basic configuration on a serialization helper.  Configures trusted
     * packages.
     *
     * @param serde serialization definition for an element
     * @param isKey section of pair
     * @param <T>   incoming element
     * @return configured instance of Serde
     */
    private static <T> Serde<T> configure(Serde<T> serde, boolean isKey) {
        return configure(serde, isKey, null);
    }

    /**
     * Only the package of cls is trusted for JSON type headers. When cls is null or has no
     * package, the trusted value falls back to "". Example: cls in package a.b trusts "a.b" and
     * nothing outside it.
     */
    private static <T> Serde<T> configure(Serde<T> serde, boolean isKey, Class<T> cls) {
        String trusted = (cls == null || cls.getPackage() == null) ? "" : cls.getPackage().getName();
        serde.configure(serialConfig(trusted), isKey);
        return serde;
    }

    /**
     * Populates the properties for a kafka producer.
     *
     * @param bootstrapServers address of kafka instance
     * @param clientId         id of the client
     * @return property set for a producer
     */
    public static Map<String, Object> producerConfig(final String bootstrapServers, final String clientId) {
        // Idempotence, unlimited retries and acks=all belong together; dropping one weakens the
        // delivery guarantee the other two aim at.
        Map<String, Object> producerConfig = new HashMap<>();
        producerConfig.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        producerConfig.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "true"); // Exact once processing
        // Passed as the string "2147483647".
        producerConfig.put(ProducerConfig.RETRIES_CONFIG, String.valueOf(Integer.MAX_VALUE)); // Exact once processing
        producerConfig.put(ProducerConfig.ACKS_CONFIG, "all"); // Exact once processing
        // A null or empty clientId leaves the key out, so the client falls back to its own
        // generated id.
        if (!StringUtils.isEmpty(clientId)) {
            producerConfig.put(ProducerConfig.CLIENT_ID_CONFIG, clientId);
        }
        return producerConfig;
    }

    /**
     * A Properties copy of producerConfig for APIs that take Properties instead of a Map.
     */
    public static Properties producerProps(final String bootstrapServers, final String clientId) {
        Properties producerConfig = new Properties();
        producerConfig.putAll(producerConfig(bootstrapServers, clientId));
        return producerConfig;
    }

    public static <K, V> KafkaProducer<K, V> startProducer(final String bootstrapServers, final String clientId,
                                                           final Serializer<K> keySerial, final Serializer<V> valueSerial) {
        return startProducer(keySerial, valueSerial, producerProps(bootstrapServers, clientId));
    }

    /**
     * The caller owns the returned producer and must close it.
     */
    public static <K, V> KafkaProducer<K, V> startProducer(Serializer<K> keySerial, Serializer<V> valueSerial, final Properties producerConfig) {
        return new KafkaProducer<>(producerConfig, keySerial, valueSerial);
    }


    /**
     * Null autoCommit and a null or empty groupId are left out, so the consumer defaults apply.
     */
    public static Map<String, Object> consumerConfig(final String bootstrapServers, final String groupId, final Boolean autoCommit) {
        Map<String, Object> config = new HashMap<>();
        config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        if (autoCommit != null)
            config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, autoCommit.toString());
        if (!StringUtils.isEmpty(groupId))
            config.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
        return config;
    }

}
