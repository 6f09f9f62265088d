package inc.chaos.ally.kafka.streams.meta;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.state.StreamsMetadata;

/**
 * Locates the instances of a Kafka Streams application and the one that holds a key.
 */
public class MetadataService {

  private final KafkaStreams streams;

  public MetadataService(KafkaStreams streams) {
    this.streams = streams;
  }

  /**
   * @return every instance of the application
   */
  public List<HostStoreInfo> streamsMetadata() {
    return streams.allMetadata().stream().map(MetadataService::toHostStoreInfo).collect(Collectors.toList());
  }

  /**
   * The instance that holds the key; StreamsMetadata.NOT_AVAILABLE keeps its host and port, so
   * RestServiceUtil.isMetadataIsUnavailable can tell it.
   *
   * @throws NotFoundException when no instance knows the store
   */
  public <K> HostStoreInfo streamsMetadataForStoreAndKey(String store, K key, Serializer<K> serializer) {
    StreamsMetadata metadata = streams.metadataForKey(store, key, serializer);
    if (metadata == null) {
      throw new NotFoundException("store " + store + " not found");
    }
    return toHostStoreInfo(metadata);
  }

  private static HostStoreInfo toHostStoreInfo(StreamsMetadata metadata) {
    // StreamsMetadata knows no context path.
    return new HostStoreInfo(metadata.host(), metadata.port(), null);
  }
}
