/*
 * Adds Kafka Streams settings on top of the producer configuration. It resolves this instance's
 * advertised host and port, then builds streams properties from the inherited bootstrap,
 * state-dir, application-id and guarantee values. defaultStreamsProps extends baseStreamsProps
 * with the application server address and a consumer session timeout. A RocksDB config setter is
 * also supplied.
 */
package inc.chaos.ally.kafka.config;

import inc.chaos.ally.kafka.streams.StreamUtil;
import inc.chaos.ally.kafka.streams.meta.HostStoreInfo;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.state.RocksDBConfigSetter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.kafka.config.KafkaStreamsConfiguration;

public abstract class StreamsConfigBase extends KafkaConfigBase {

    // this is the host/port shared for all apis that access kafka streams
    @Bean
    public HostStoreInfo hostInfo(@Value("${server.host:auto}") String host,
                                  @Value("${server.port:3333}") int port,
                                  @Value("${server.servlet.context-path}") String ctxp) {
        // The host property defaults to "auto" and always goes through StreamUtil.initHostAddress;
        // the port defaults to 3333.
        return new HostStoreInfo(StreamUtil.initHostAddress(host), port, ctxp);
    }

    @Bean(name = "defaultKafkaStreamsConfig")
    public KafkaStreamsConfiguration defaultStreamsConfiguration() {
        return new KafkaStreamsConfiguration(StreamUtil.baseStreamsConfig(bootstrapServers, stateDir, appId, processingGuarantee));
    }

    // populates the application server name with the incoming data
    @Bean("base.StreamsProps")
    public Properties defaultStreamsProps(HostStoreInfo host) {
        Properties props = baseStreamsProps();
        // Kafka Streams advertises this host:port so other instances can find where a state store
        // is served.
        props.put(StreamsConfig.APPLICATION_SERVER_CONFIG, StreamUtil.initHostAddress(host.getHost()) + ":" + host.getPort());
        // The consumer prefix scopes the 10000 ms session timeout to the consumers that Kafka
        // Streams creates.
        props.put(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG), 10000);
        return props;
    }

    @Bean("kafka.BaseStreamsProps")
    public Properties baseStreamsProps() {
        Properties config = StreamUtil.baseStreamsProps(bootstrapServers, stateDir, appId, processingGuarantee);
        // Added after the StreamUtil base properties, so offsetRest overrides any
        // auto.offset.reset value they set.
        config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, offsetRest);
        return config;
    }


    /**
     * Lazy, so the RocksDB setter is only instantiated when something requests it.
     */
    @Lazy
    @Bean
    public RocksDBConfigSetter getRocksDBConfig() {
        return new StreamUtil.CustomRocksDBConfig();
    }

}
