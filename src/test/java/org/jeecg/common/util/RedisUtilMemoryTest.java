/*
 * Builds a RedisUtil by hand, outside any Spring context, and drives one instance through set with
 * and without a lifetime, incr, scan, getExpire, get, hasKey and removeAll in the mode chosen by
 * the false flag. The steps share that instance, so their order matters: the expiry check follows
 * the sleep, and the prefix removal comes after the scan.
 */
package org.jeecg.common.util;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.ResolvableType;
import org.springframework.data.redis.core.RedisTemplate;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Without Redis (the desktop profile) the cache lives in memory with the same rules: expiry,
 * counters, prefix scan and removal.
 */
class RedisUtilMemoryTest {

    private final RedisUtil redisUtil = memoryCache();

    /** As on the desktop: a RedisTemplate bean exists, but jeecg.redis.enabled is false. */
    private static RedisUtil memoryCache() {
        // A bare DefaultListableBeanFactory supplies the bean provider, so no application context
        // or Redis connection is started.
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        beans.registerSingleton("redisTemplate", new RedisTemplate<String, Object>());
        return new RedisUtil(beans.getBeanProvider(ResolvableType.forClassWithGenerics(RedisTemplate.class, String.class, Object.class)), false);
    }

    @Test
    void keysExpireAndCountersAndPrefixesWork() throws InterruptedException {
        // token:a gets a one-second lifetime, while token:b and other get none.
        redisUtil.set("token:a", "x", 1);
        redisUtil.set("token:b", "y");
        redisUtil.set("other", 5);
        // Counting up by 3 from the stored 5 gives 8.
        assertEquals(8L, redisUtil.incr("other", 3));
        // The scan result is sorted before comparing, so the test does not depend on the cache's
        // key order.
        assertEquals(List.of("token:a", "token:b"), redisUtil.scan("token:*").stream().sorted().toList());
        // -1 is what getExpire answers for a key stored without a lifetime.
        assertEquals(-1L, redisUtil.getExpire("token:b"));

        // Sleeping 1100 ms passes the one-second lifetime of token:a with 100 ms to spare.
        Thread.sleep(1100);
        assertNull(redisUtil.get("token:a"));
        assertFalse(redisUtil.hasKey("token:a"));

        // removeAll takes a bare prefix without a wildcard. token:b goes, while other keeps its
        // count of 8.
        redisUtil.removeAll("token:");
        assertFalse(redisUtil.hasKey("token:b"));
        assertEquals(8L, Long.parseLong(redisUtil.get("other").toString()));
    }
}
