/*
 * Builds the string template for one Redis server: host, port and database index go into a
 * standalone configuration, and a Jedis factory wraps it once it has been initialized by hand.
 */
package uml.tech.bigdata.util;

import cn.hutool.core.util.StrUtil;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

public class StandaloneRedis {

    /**
     * A template for one server; a blank password means none.
     */
    public StringRedisTemplateExt standalone(String host, int port, int databaseIndex, String password) {
        RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration(host, port);
        configuration.setDatabase(databaseIndex);
        // isNotBlank rejects null, empty and whitespace-only values, so any of those connects with
        // no password set.
        if (StrUtil.isNotBlank(password)) {
            configuration.setPassword(password);
        }
        JedisConnectionFactory factory = new JedisConnectionFactory(configuration);
        factory.afterPropertiesSet();
        return new StringRedisTemplateExt(factory);
    }
}
