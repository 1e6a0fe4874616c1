/*
 * Stand-in for the outside KafkaOffsetTool, which no registry serves: only the members App calls.
 * Offsets of the topic's partitions are read from the broker; the group's offsets are kept in
 * ZooKeeper at /consumers/<group>/offsets/<topic>/<partition>.
 */
package sunyu.toolkit.kafka.offset;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import kafka.common.TopicAndPartition;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaOffsetTool {

    private final Properties consumerProps = new Properties();
    private final String topic;
    private final String group;
    private final CuratorFramework zk;

    public KafkaOffsetTool(String zookeeper, String kafka, String topic, String group) {
        consumerProps.put("bootstrap.servers", kafka);
        this.topic = topic;
        this.group = group;
        zk = CuratorFrameworkFactory.newClient(zookeeper, new RetryNTimes(3, 1000));
        zk.start();
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return brokerOffsets(true);
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return brokerOffsets(false);
    }

    private Map<TopicAndPartition, Long> brokerOffsets(boolean latest) {
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProps, new StringDeserializer(), new StringDeserializer())) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream().map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
            Map<TopicAndPartition, Long> offsets = new HashMap<>();
            (latest ? consumer.endOffsets(partitions) : consumer.beginningOffsets(partitions)).forEach((tp, offset) -> offsets.put(new TopicAndPartition(topic, tp.partition()), offset));
            return offsets;
        }
    }

    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        String path = offsetsPath(topic);
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        try {
            if (zk.checkExists().forPath(path) != null) {
                for (String partition : zk.getChildren().forPath(path)) {
                    String offset = new String(zk.getData().forPath(path + "/" + partition), StandardCharsets.UTF_8);
                    offsets.put(new TopicAndPartition(topic, Integer.parseInt(partition)), Long.parseLong(offset));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return offsets;
    }

    /**
     * Every partition of the topic gets an offset within [earliest, latest], in place.
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        getEarliestOffset().forEach((tp, earliest) -> {
            Long offset = offsets.get(tp);
            offsets.put(tp, offset == null || offset < earliest ? earliest : Math.min(offset, latest.get(tp)));
        });
    }

    private String offsetsPath(String topic) {
        return "/consumers/" + group + "/offsets/" + topic;
    }

    public void writeOffset(String topic, int partition, long offset) {
        String path = offsetsPath(topic) + "/" + partition;
        byte[] data = String.valueOf(offset).getBytes(StandardCharsets.UTF_8);
        try {
            if (zk.checkExists().forPath(path) == null) {
                zk.create().creatingParentsIfNeeded().forPath(path, data);
            } else {
                zk.setData().forPath(path, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
