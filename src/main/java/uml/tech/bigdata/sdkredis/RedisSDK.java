/*
 * Turns a comma-separated host:port list into a Jedis cluster connection factory and wraps that
 * factory in the string template.
 */
package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class RedisSDK {

    /**
     * A template for the cluster named by "host:port,host:port".
     */
    public StringRedisTemplateExt cluster(String nodes) {
        JedisConnectionFactory factory = new JedisConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(","))));
        // The factory is initialized by hand because no Spring container does it here; the
        // template needs a started factory.
        factory.afterPropertiesSet();
        return new StringRedisTemplateExt(factory);
    }
}
