/*
 * Runs a Spark Streaming job that reads one Kafka topic from offsets chosen at startup, keeps only
 * REALTIME messages stamped with the batch date, and stores first and latest numeric values of
 * seven fields in one Redis hash per day and per third message field. The static props, offset
 * tool and Redis template are shared by the driver code and the executor lambdas. Each batch
 * filters, parses, groups with reduceByKey, writes to Redis, and only then records the batch's end
 * offsets through kafkaOffsetTool.
 */
package uml.tech.bigdata;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.setting.dialect.Props;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kafka.common.TopicAndPartition;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.HasOffsetRanges;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;
import org.apache.spark.streaming.kafka010.OffsetRange;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.HashOperations;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;
import uml.tech.bigdata.util.StandaloneRedis;

public class App {

    static Props props = new Props("application.properties");

    /**
     * Static initialisers run in textual order, so props must stay declared above this line and
     * the static block below.
     */
    static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"), props.getStr("kafka.topic"), props.getStr("kafka.group"));

    static StringRedisTemplateExt stringRedisTemplateExt;

    static {
        // The cluster client is always built first; a non-blank redis.flag then replaces it with a
        // standalone client.
        stringRedisTemplateExt = new RedisSDK().cluster(props.getStr("spring.redis.cluster.nodes"));
        if (StrUtil.isNotBlank(props.getStr("redis.flag"))) {
            stringRedisTemplateExt = new StandaloneRedis().standalone(props.getStr("redis.standalone.nodes"), props.getInt("redis.standalone.port"), props.getInt("redis.database.index"), props.getStr("redis.standalone.password"));
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("参数：" + props);

        SparkConf sparkConf = new SparkConf();

        long durations = 10000L;
        int numPartitions = 1;
        // Any value other than "last" or "first" falls through to the group's stored offsets.
        String offsetType = "last";
        // With arguments, up to three are read: batch interval in ms, reduce partitions, and offset
        // mode. Without arguments the app runs locally, limited to 10 records per partition per
        // second. An argument left out keeps its default.
        if (null != args && args.length >= 1) {
            durations = Long.parseLong(args[0]);
            if (args.length >= 2) {
                numPartitions = Integer.parseInt(args[1]);
            }
            if (args.length >= 3) {
                offsetType = args[2];
            }
        } else {
            sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
            sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
        }
        System.out.println("窗口周期：" + durations);
        System.out.println("kafka消费顺序：" + offsetType);

        Map<TopicAndPartition, Long> consumerOffsets;
        if (offsetType.equals("last")) {
            consumerOffsets = kafkaOffsetTool.getLatestOffset();
        } else if (offsetType.equals("first")) {
            consumerOffsets = kafkaOffsetTool.getEarliestOffset();
        } else {
            consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
            kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
        }

        // Converts the old TopicAndPartition keys into the new-client TopicPartition keys that
        // ConsumerStrategies.Assign expects.
        Map<TopicPartition, Long> fromOffsets = new HashMap<>(consumerOffsets.size());
        consumerOffsets.forEach((k, v) -> fromOffsets.put(new TopicPartition(k.topic(), k.partition()), v));

        JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));

        Map<String, Object> kafkaParams = new HashMap<>();
        kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
        kafkaParams.put("group.id", props.getStr("kafka.group"));
        kafkaParams.put("key.deserializer", StringDeserializer.class);
        kafkaParams.put("value.deserializer", StringDeserializer.class);
        kafkaParams.put("auto.offset.reset", "latest");
        // Auto commit stays off because offsets are saved through kafkaOffsetTool at the end of
        // each batch.
        kafkaParams.put("enable.auto.commit", false);

        System.out.println("kafka参数：" + kafkaParams);

        // Lambdas need an effectively final copy, and numPartitions is reassigned above.
        int finalNumPartitions = numPartitions;
        // Assign consumes exactly the partitions in fromOffsets, starting at the mapped offsets; a
        // partition missing from the map is not read.
        JavaInputDStream<ConsumerRecord<Object, Object>> stream = KafkaUtils.createDirectStream(
                jsc,
                LocationStrategies.PreferConsistent(),
                ConsumerStrategies.Assign(fromOffsets.keySet(), kafkaParams, fromOffsets)
        );

        stream.foreachRDD(rdd -> {
            // batch date, taken once per batch on the driver
            String yyyyMMdd = DateTime.now().toString(DatePattern.PURE_DATE_FORMAT);
            // Keeps a message only if it has exactly five $-separated parts, the fourth is
            // REALTIME, and the fifth holds 3014 followed by eight digits equal to the batch date
            // plus at least one tracked field. For example, a fifth part of "3014:<batch
            // date>,4592:12" is kept, while "3014:<batch date>,9999:1" is dropped.
            JavaRDD<ConsumerRecord<Object, Object>> filter = rdd.filter(record -> {
                String message = record.value().toString();
                if (StrUtil.isNotBlank(message)) {
                    String[] split = message.split("\\$");
                    if (split.length == 5 && split[3].equals("REALTIME") && split[4].contains("3014:")) {
                        // getGroup1 yields no value when the pattern is absent, and the blank
                        // check that follows covers that case.
                        String p3014 = ReUtil.getGroup1("3014:(\\d{8})", split[4]);
                        if (StrUtil.isNotBlank(p3014) && p3014.equals(yyyyMMdd) && (split[4].contains("4592:") || split[4].contains("4163:") || split[4].contains("2205:") || split[4].contains("4617:") || split[4].contains("4023:") || split[4].contains("3325:") || split[4].contains("3030:"))) {
                            return true;
                        }
                    }
                }
                return false;
            });

            filter.mapPartitionsToPair(records -> {
                // 3014 stays in the list so each parsed map keeps the timestamp used for ordering
                // below.
                List<String> keywordList = CollUtil.newArrayList("3014", "4592", "4163", "2205", "4617", "4023", "3325", "3030");
                List<Tuple2<String, String[]>> result = Collections.synchronizedList(CollUtil.newArrayList());
                records.forEachRemaining(messageRecord -> {
                    String message = messageRecord.value().toString();
                    Map<String, String> m = Collections.synchronizedMap(new HashMap<>(8));
                    // The stream is parallel, so the map is synchronized; a pair with no colon or
                    // more than one colon has kv.length other than 2 and is skipped.
                    Arrays.stream(message.split("\\$")[4].split(",")).parallel().forEach(data -> {
                        String[] kv = data.split(":");
                        if (kv.length == 2 && keywordList.contains(kv[0])) {
                            m.put(kv[0], kv[1]);
                        }
                    });
                    String s = JSONObject.toJSONString(m);
                    // The value is wrapped in a one-element array so reduceByKey can join records
                    // by concatenating arrays.
                    result.add(new Tuple2<>(message.split("\\$")[2], new String[]{s}));
                });
                return result.listIterator();
            }).reduceByKey((strings, strings2) -> ArrayUtil.addAll(strings, strings2), finalNumPartitions).foreachPartition(tuple2Iterator -> {
                // This runs on the executors, so it uses the statically built template, and the
                // hash operations are fetched once per partition.
                HashOperations<String, String, String> hash = stringRedisTemplateExt.opsForHash();
                tuple2Iterator.forEachRemaining(didDatas -> {
                    String did = didDatas._1;
                    // One hash per batch date and key, for example "<yyyyMMdd>:fl:ID1".
                    String key = StrUtil.format("{}:fl:{}", yyyyMMdd, did);
                    List<String> l = Collections.synchronizedList(CollUtil.toList(didDatas._2));
                    // hasKey is read once before any write, so for each key only one of the two
                    // branches below runs in a batch.
                    Boolean hasKey = stringRedisTemplateExt.hasKey(key);
                    // 最大值
                    Optional<Map> max = l.stream().map(s -> JSONObject.parseObject(s, Map.class)).max(Comparator.comparing(o -> {
                        // 3014 values are compared as strings, which matches numeric order only
                        // while they have equal length.
                        return o.get("3014").toString();
                    }));
                    // A new key is seeded from the lowest-3014 record, setting both f_ and l_
                    // fields, and gets a one-day expiry; the expiry is set only here.
                    if (!hasKey) {
                        // 最小值
                        Optional<Map> min = l.stream().map(s -> JSONObject.parseObject(s, Map.class)).min(Comparator.comparing(o -> {
                            return o.get("3014").toString();
                        }));
                        if (min.isPresent()) {
                            Map<String, String> minMap = min.get();
                            saveFirstToRedis(hash, minMap, key, "4592");
                            saveFirstToRedis(hash, minMap, key, "4163");
                            saveFirstToRedis(hash, minMap, key, "2205");
                            saveFirstToRedis(hash, minMap, key, "4617");
                            saveFirstToRedis(hash, minMap, key, "4023");
                            saveFirstToRedis(hash, minMap, key, "3325");
                            saveFirstToRedis(hash, minMap, key, "3030");
                            stringRedisTemplateExt.expire(key, 1, TimeUnit.DAYS);
                        }
                    }
                    if (hasKey && max.isPresent()) {
                        // An existing key only has its l_ fields moved to the highest-3014 record,
                        // and its f_ fields stay unchanged.
                        Map<String, String> maxMap = max.get();
                        saveLastToRedis(hash, maxMap, key, "4592");
                        saveLastToRedis(hash, maxMap, key, "4163");
                        saveLastToRedis(hash, maxMap, key, "2205");
                        saveLastToRedis(hash, maxMap, key, "4617");
                        saveLastToRedis(hash, maxMap, key, "4023");
                        saveLastToRedis(hash, maxMap, key, "3325");
                        saveLastToRedis(hash, maxMap, key, "3030");
                    }
                });
            });

            // The cast only works on the RDD produced by the direct stream, so it uses rdd and not
            // the filtered RDD. It runs after the Redis writes finish, so a failure before this
            // point replays the batch, and putIfAbsent keeps the f_ fields from being overwritten.
            OffsetRange[] offsets = ((HasOffsetRanges) rdd.rdd()).offsetRanges();
            for (OffsetRange offsetRange : offsets) {
                kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(), offsetRange.untilOffset());
            }
        });

        // awaitTermination blocks until the context stops, and only then is close reached.
        jsc.start();
        jsc.awaitTermination();
        jsc.close();

    }


    /**
     * Writes one field of the earliest record: a missing or non-numeric value is skipped,
     * f_<field> is set only if absent, and l_<field> is always overwritten. For example, "12" for
     * 4592 sets f_4592 and l_4592 to 12 on a new hash.
     */
    private static void saveFirstToRedis(HashOperations<String, String, String> redis, Map<String, String> minMap, String key, String field) {
        String value = minMap.getOrDefault(field, "");
        if (NumberUtil.isNumber(value)) {
            redis.putIfAbsent(key, StrUtil.format("f_{}", field), value);
            redis.put(key, StrUtil.format("l_{}", field), value);
        }
    }

    /**
     * Overwrites only l_<field>, and only when the record's value for that field is numeric.
     */
    private static void saveLastToRedis(HashOperations<String, String, String> redis, Map<String, String> maxMap, String key, String field) {
        String value = maxMap.getOrDefault(field, "");
        if (NumberUtil.isNumber(value)) {
            redis.put(key, StrUtil.format("l_{}", field), value);
        }
    }

    /**
     * Treats range as [field, first, last] and writes nothing while first is null. The key's
     * one-day expiry is set only when putIfAbsent reports that it created f_<field>.
     */
    private static void extracted(BoundHashOperations<String, String, String> redis, String[] range) {
        if (null != range[1]) {
            if (redis.putIfAbsent(StrUtil.format("f_{}", range[0]), range[1])) {
                redis.expire(1, TimeUnit.DAYS);
            }
            redis.put(StrUtil.format("l_{}", range[0]), range[2]);
        }
    }

    /**
     * Folds one record into range [field, first, last]: the first numeric value fills range[1]
     * once, and every numeric value replaces range[2]. For example, values "5" then "7" leave
     * ["x","5","7"].
     */
    private static void extracted(Map<String, String> fieldMap, String[] range) {
        String value = fieldMap.get(range[0]);
        if (NumberUtil.isNumber(value)) {
            if (null == range[1]) {
                range[1] = value;
            }
            range[2] = value;
        }
    }
}
