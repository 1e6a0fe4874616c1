/*
 * Tests App end to end: each test produces device records to the Kafka topic, runs App.main on a
 * background thread and polls the Redis hash under "<today>:fl:<device>" until it holds the
 * expected f_ and l_ fields. Each start waits for an active StreamingContext. stop runs after
 * every test, halts that context and joins the thread so the next start begins fresh. Device names
 * end in the run's timestamp, so hashes left by earlier runs cannot satisfy a check.
 */
package uml.tech.bigdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.streaming.StreamingContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.core.StringRedisTemplate;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.util.StandaloneRedis;

/**
 * Runs App against the hosts that stubs/hosts.sh starts.
 */
class AppTest {

    static final String RUN = String.valueOf(System.currentTimeMillis());
    /**
     * yyyyMMdd of today, used both in each record's time and as the key prefix.
     */
    static final String TODAY = DateTime.now().toString(DatePattern.PURE_DATE_FORMAT);
    static final String TOPIC = App.props.getStr("kafka.topic");
    static KafkaProducer<String, String> producer;
    static Thread app;

    @BeforeAll
    static void setUp() {
        // as spark-submit does for the runs with arguments
        System.setProperty("spark.master", "local[2]");
        // SparkConf reads spark.* system properties, so App runs locally on two threads without
        // spark-submit.
        System.setProperty("spark.app.name", "AppTest");
        Properties config = new Properties();
        config.put("bootstrap.servers", App.props.getStr("kafka"));
        producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
    }

    @Test
    void firstBatchWritesEarliestRecordThenLaterBatchesOnlyLatest() throws Exception {
        String a = "a" + RUN, b = "b" + RUN;
        // For a, 090000 is the earliest record, so the first batch should give f_ and l_ 1 for
        // 4592 and 5 for 4163, not the later 2 or 3.
        send(a, "100000,4592:2");
        send(a, "090000,4592:1,4163:5");
        send(a, "110000,4592:3");
        send(b, "120000,2205:8");
        send(b, "080000,2205:7");
        start("1000", "1", "first");
        await(() -> hash(a).equals(Map.of("f_4592", "1", "l_4592", "1", "f_4163", "5", "l_4163", "5")));
        assertEquals(Map.of("f_2205", "7", "l_2205", "7"), hash(b));
        // getExpire gives seconds: the key must expire within a day and have been set at most 400
        // seconds ago.
        long ttl = App.stringRedisTemplateExt.getExpire(key(a));
        assertTrue(ttl > 86000 && ttl <= 86400);
        // Later batches move only l_: 130000 is the latest, so l_4592 becomes 4 and f_4592 stays
        // 1.
        send(a, "125000,4592:9");
        send(a, "130000,4592:4");
        await(() -> hash(a).equals(Map.of("f_4592", "1", "l_4592", "4", "f_4163", "5", "l_4163", "5")));
    }

    @Test
    void offsetsAreStoredAndResumedFrom() throws Exception {
        String c = "c" + RUN;
        for (int partition = 0; partition < 2; partition++) {
            producer.send(new ProducerRecord<>(TOPIC, partition, null, "x"));
        }
        producer.flush();
        // every stored offset lies below the earliest once the records before the latest are deleted
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", App.props.getStr("kafka")))) {
            Map<TopicPartition, RecordsToDelete> delete = new HashMap<>();
            // Latest offsets are read after the flush, so deleting before them empties each
            // partition, and 0 is stored for each.
            App.kafkaOffsetTool.getLatestOffset().forEach((tp, offset) -> {
                delete.put(new TopicPartition(TOPIC, tp.partition()), RecordsToDelete.beforeOffset(offset));
                App.kafkaOffsetTool.writeOffset(TOPIC, tp.partition(), 0);
            });
            admin.deleteRecords(delete).all().get();
        }
        send(c, "110000,4592:1");
        start("1000", "1", "stored");
        await(() -> hash(c).equals(Map.of("f_4592", "1", "l_4592", "1")));
        // Waiting until the stored group offsets reach the end offsets lets the first run save its
        // progress before the stop.
        await(() -> App.kafkaOffsetTool.getCurrentGroupOffset().equals(App.kafkaOffsetTool.getLatestOffset()));
        stop();
        // earlier by 3014 than the record before the stop: it is the latest only if that one is not applied again
        send(c, "100000,4592:2");
        start("1000", "1", "stored");
        await(() -> hash(c).equals(Map.of("f_4592", "1", "l_4592", "2")));
    }

    @Test
    void startWithoutArgumentsAppliesOnlyRecordsSentAfterIt() throws Exception {
        String d = "d" + RUN;
        send(d, "100000,4592:1");
        start();
        // Had the earlier 100000 record been read, f_4592 would be 1; both fields at 2 show that
        // only this record was applied.
        send(d, "110000,4592:2");
        await(() -> hash(d).equals(Map.of("f_4592", "2", "l_4592", "2")));
    }

    @Test
    void redisClientThatTheFlagDoesNotPickWritesAHash() {
        // A blank redis.flag builds a standalone client here, and any other value builds a cluster
        // client.
        StringRedisTemplate other = StrUtil.isBlank(App.props.getStr("redis.flag"))
                ? new StandaloneRedis().standalone(App.props.getStr("redis.standalone.nodes"), App.props.getInt("redis.standalone.port"), App.props.getInt("redis.database.index"), App.props.getStr("redis.standalone.password"))
                : new RedisSDK().cluster(App.props.getStr("spring.redis.cluster.nodes"));
        other.opsForHash().put("other:" + RUN, "f_4592", "1");
        assertEquals(Map.of("f_4592", "1"), other.opsForHash().entries("other:" + RUN));
        other.delete("other:" + RUN);
    }

    @Test
    void recordsAndPairsOutsideTheRulesAreIgnored() throws Exception {
        start("1000", "1", "last");
        // Each of these records breaks one rule: an extra $ field, HISTORY instead of REALTIME,
        // yesterday's date, and a device whose only code is 9999.
        send("a$b$six" + RUN + "$REALTIME$3014:" + TODAY + "100000,4592:1$x");
        send("a$b$history" + RUN + "$HISTORY$3014:" + TODAY + "100000,4592:1");
        send("a$b$yesterday" + RUN + "$REALTIME$3014:" + DateUtil.yesterday().toString(DatePattern.PURE_DATE_FORMAT) + "100000,4592:1");
        send("untracked" + RUN, "100000,9999:1");
        String g = "g" + RUN;
        // Only 2205:3 is expected to survive: 4592:1:2 has three parts, 4163:x has a non-numeric
        // value, and 9999 is dropped.
        send(g, "100000,4592:1:2,4163:x,2205:3,9999:4");
        await(() -> hash(g).equals(Map.of("f_2205", "3", "l_2205", "3")));
        // Until every record is consumed, a missing key below could just mean the record was not
        // yet processed.
        await(() -> App.kafkaOffsetTool.getCurrentGroupOffset().equals(App.kafkaOffsetTool.getLatestOffset()));
        for (String device : new String[]{"six", "history", "yesterday", "untracked"}) {
            assertFalse(App.stringRedisTemplateExt.hasKey(key(device + RUN)), device);
        }
    }

    static void send(String device, String timeAndPairs) {
        send("a$b$" + device + "$REALTIME$3014:" + TODAY + timeAndPairs);
    }

    static void send(String record) {
        producer.send(new ProducerRecord<>(TOPIC, record));
        producer.flush();
    }

    static String key(String device) {
        return TODAY + ":fl:" + device;
    }

    static Map<Object, Object> hash(String device) {
        return App.stringRedisTemplateExt.opsForHash().entries(key(device));
    }

    static void start(String... args) throws Exception {
        app = new Thread(() -> {
            try {
                App.main(args);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        app.start();
        // Waiting ends once the context is active or the thread has died; the assertion then fails
        // fast if App.main ended before streaming started.
        await(() -> StreamingContext.getActive().isDefined() || !app.isAlive());
        assertTrue(app.isAlive());
    }

    @AfterEach
    void stop() throws Exception {
        if (StreamingContext.getActive().isDefined()) {
            // This also stops the SparkContext, without waiting for running batches; the guard
            // makes the @AfterEach call a no-op after a test's own stop.
            StreamingContext.getActive().get().stop(true, false);
            app.join();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 300 times, 200 ms apart, then one last check fails the test if the
        // condition is still unmet.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }
}
