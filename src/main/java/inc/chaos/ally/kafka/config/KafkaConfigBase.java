/*
 * Shared Spring configuration for Kafka producers, to be extended by concrete configuration
 * classes. Connection settings come from properties with defaults, and producerProps and
 * producerConfig pass bootstrapServers and clientId to KafkaUtil. The protected helpers build raw
 * producers, producer factories and templates on that configuration. objectMapper supplies the
 * JSON settings used by the default producer.
 */
package inc.chaos.ally.kafka.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import inc.chaos.ally.kafka.KafkaUtil;

import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.serializer.JsonSerializer;

@Deprecated
public abstract class KafkaConfigBase {

    @Value("${spring.kafka.bootstrap-servers:localhost:9092}")
    protected String bootstrapServers;

    @Value("${spring.kafka.state.dir:/tmp/kafka-streams}")
    protected String stateDir;

    @Value("${spring.kafka.processing.guarantee:at_least_once}")
    protected String processingGuarantee;

    /**
     * The field initializer is only a fallback; when Spring injects the property, its value
     * (default "earliest") replaces it.
     */
    @Value("${spring.kafka.streams.offset.rest:earliest}")
    protected String offsetRest = "earliest";
    /**
     * The property defaults to an empty string, and KafkaUtil.producerConfig leaves client.id
     * unset when the value is empty.
     */
    @Value("${spring.kafka.producer.client-id:}")
    protected String clientId = null;
    /**
     * Unlike the other properties, this placeholder has no default, so the property has to be
     * supplied.
     */
    @Value("${spring.kafka.streams.application-id}")
    protected String appId = null;

    @Value("${spring.kafka.producer.autoflush:true}")
    protected boolean autoFlush = true;

    /**
     * Keeps declared property order, writes dates as text rather than numeric timestamps, indents
     * output, and ignores unknown JSON fields when reading instead of failing.
     */
    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, false);
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper;
    }

    @Bean("kafka.ProducerProps")
    public Properties producerProps() {
        return KafkaUtil.producerProps(bootstrapServers, clientId);
    }

    @Bean("kafka.ProducerConfig")
    public Map<String, Object> producerConfig() {
        return KafkaUtil.producerConfig(bootstrapServers, clientId);
    }

    /**
     * Uses JSON serializers for both key and value, sharing one mapper, together with the producer
     * properties from producerProps.
     */
    protected <K, V> KafkaProducer<K, V> kafkaProducer() {
        ObjectMapper mapper = objectMapper();
        return kafkaProducer(new JsonSerializer(mapper), new JsonSerializer(mapper), producerProps());
    }

    protected <K, V> KafkaProducer<K, V> kafkaProducer(Serializer<K> keySerial, Serializer<V> valueSerial, Properties config) {
        return new KafkaProducer<K, V>(config, keySerial, valueSerial);
    }

    protected <K, V> ProducerFactory<K, V> producerFactory(final Map<String, Object> config, // configuration map for the producer
                                                           Serializer<K> keySerial, Serializer<V> valueSerial) {
        return new DefaultKafkaProducerFactory<K, V>(config, keySerial, valueSerial);
    }


    /**
     * The factory is built from the producerConfig map; with autoFlush true (the default) the
     * template flushes the producer after each send.
     */
    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(Serializer<K> keySerial, Serializer<V> valueSerial) {
        ProducerFactory<K, V> factory = producerFactory(producerConfig(), keySerial, valueSerial);
        return new KafkaTemplate(factory, autoFlush);
    }

    /**
     * Setting a default topic lets callers send without naming a topic on each call.
     */
    protected <K, V> KafkaTemplate<K, V> kafkaTemplate(Serializer<K> keySerial, Serializer<V> valueSerial, String defaultTopic) {
        KafkaTemplate<K, V> template = kafkaTemplate(keySerial, valueSerial);
        template.setDefaultTopic(defaultTopic);
        return template;
    }

}
