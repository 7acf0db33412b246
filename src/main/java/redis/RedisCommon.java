/*
 * Wraps one shared Redis client behind static calls for sets and plain string values. The client
 * is opened from the dna.redis host and port when the class loads. Each call turns any
 * RuntimeException from the client into a checked RedisException, so callers must handle Redis
 * failures and still get the original as the cause.
 */
package redis;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import exceptions.internal.RedisException;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.RedisClient;

public class RedisCommon {

    private static final Logger logger = LoggerFactory.getLogger(RedisCommon.class);

    private static final RedisClient client;

    static {
        Config config = ConfigFactory.load().getConfig("dna.redis");
        logger.info("RedisCommon : connect to " + config.getString("host") + ":" + config.getInt("port"));
        // A missing setting or a failed create here fails class initialization, and every later
        // use of the class fails with it.
        client = RedisClient.create(config.getString("host"), config.getInt("port"));
    }

    public static void addValuesToSet(String key, String[] values) throws RedisException {
        try {
            client.sadd(key, values);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }

    public static void putValue(String key, String value) throws RedisException {
        try {
            client.set(key, value);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }

    public static String getValue(String key) throws RedisException {
        try {
            // Redis answers a missing key with nil, which comes back as null.
            return client.get(key);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }

    public static Long sizeOfSet(String key) throws RedisException {
        try {
            // A missing key counts as an empty set and gives 0.
            return client.scard(key);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }

    public static Set<String> intersect(String firstKey, String secondKey) throws RedisException {
        try {
            return client.sinter(firstKey, secondKey);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }

    public static void removeObjectByKey(String key) throws RedisException {
        try {
            client.del(key);
        } catch (RuntimeException e) {
            throw new RedisException(e);
        }
    }
}
