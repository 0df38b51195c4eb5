/*
 * Gives one cache API that sends each call to Redis when a RedisTemplate is in use, and otherwise
 * keeps keys in a map inside this process. Each public method checks redisTemplate first. In
 * memory mode, reads go through entry(), which drops an expired key only when that key is next
 * touched. Hashes live in memory as a map in the value slot of an entry that never expires. Expiry
 * is given in seconds and kept in memory as absolute epoch milliseconds.
 */
package org.jeecg.common.util;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The cache: Redis through the project's RedisTemplate, or, when there is none
 * ({@code jeecg.redis.enabled=false}, the desktop profile's {@code cache.mode=memory}), a map in
 * this process with the same expiry rules. Times are in seconds.
 */
@Component
public class RedisUtil {

    /**
     * Null means memory mode; it is fixed at construction, so the mode never changes for the life
     * of the bean.
     */
    private final RedisTemplate<String, Object> redisTemplate;

    /** The memory cache: key to value and expiry (millis since the epoch, 0 = never). */
    private final Map<String, Object[]> memory = new ConcurrentHashMap<>();

    public RedisUtil(ObjectProvider<RedisTemplate<String, Object>> redisTemplate,
                     @Value("${jeecg.redis.enabled:true}") boolean redisEnabled) {
        // getIfAvailable yields null when no RedisTemplate bean exists, so the cache falls back to
        // memory even when jeecg.redis.enabled is left at its default of true.
        this.redisTemplate = redisEnabled ? redisTemplate.getIfAvailable() : null;
    }

    public boolean expire(String key, long time) {
        if (redisTemplate != null) {
            return Boolean.TRUE.equals(redisTemplate.expire(key, time, TimeUnit.SECONDS));
        }
        Object[] entry = entry(key);
        if (entry == null) {
            return false;
        }
        // A time of 0 or less makes the key never expire in memory; for example, time 60 sets the
        // expiry to now plus 60000 ms.
        entry[1] = time > 0 ? System.currentTimeMillis() + time * 1000 : 0L;
        return true;
    }

    /** Seconds left; -1 when the key does not expire, -2 when it does not exist. */
    public long getExpire(String key) {
        if (redisTemplate != null) {
            Long left = redisTemplate.getExpire(key, TimeUnit.SECONDS);
            // A null reply from the template is reported as a missing key.
            return left == null ? -2 : left;
        }
        Object[] entry = entry(key);
        if (entry == null) {
            return -2;
        }
        long at = (Long) entry[1];
        // Integer division rounds down, so 59500 ms left gives 59; the max keeps the result at 0
        // or more if the expiry passes between entry() and this line.
        return at == 0 ? -1 : Math.max(0, (at - System.currentTimeMillis()) / 1000);
    }

    public boolean hasKey(String key) {
        if (redisTemplate != null) {
            return Boolean.TRUE.equals(redisTemplate.hasKey(key));
        }
        // entry() drops an expired key, so an expired key that is not yet removed counts as
        // missing.
        return entry(key) != null;
    }

    public void del(String... keys) {
        // Deleting nothing is a no-op in both modes.
        if (keys == null || keys.length == 0) {
            return;
        }
        if (redisTemplate != null) {
            redisTemplate.delete(Arrays.asList(keys));
        } else {
            for (String key : keys) {
                memory.remove(key);
            }
        }
    }

    /** Deletes every key that starts with the prefix. */
    public void removeAll(String prefix) {
        if (redisTemplate != null) {
            // The prefix becomes a glob such as user:*, which SCAN matches in batches.
            List<String> keys = scan(prefix + "*");
            if (!keys.isEmpty()) {
                redisTemplate.delete(keys);
            }
        } else {
            // Removes by literal prefix, and expired keys with that prefix go too.
            memory.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    public Object get(String key) {
        // A null key returns null in both modes without reaching Redis.
        if (key == null) {
            return null;
        }
        if (redisTemplate != null) {
            return redisTemplate.opsForValue().get(key);
        }
        Object[] entry = entry(key);
        return entry == null ? null : entry[0];
    }

    public boolean set(String key, Object value) {
        return set(key, value, 0);
    }

    /** Stores the value; a time above 0 makes it expire after so many seconds. */
    public boolean set(String key, Object value, long time) {
        if (redisTemplate != null) {
            if (time > 0) {
                redisTemplate.opsForValue().set(key, value, time, TimeUnit.SECONDS);
            } else {
                redisTemplate.opsForValue().set(key, value);
            }
        } else {
            // Replaces the whole entry, so setting a key also resets any earlier expiry; time 0
            // means it never expires.
            memory.put(key, new Object[]{value, time > 0 ? System.currentTimeMillis() + time * 1000 : 0L});
        }
        return true;
    }

    /** Adds delta to the number under the key (0 when missing) and returns the new value. */
    public long incr(String key, long delta) {
        if (redisTemplate != null) {
            Long value = redisTemplate.opsForValue().increment(key, delta);
            // Redis INCRBY treats a missing key as 0; a null reply is returned as 0.
            return value == null ? 0 : value;
        }
        // The lock makes read, add and put one step against other incr calls, so two concurrent
        // increments cannot both read the same old value.
        synchronized (memory) {
            Object[] entry = entry(key);
            // The stored value is read through toString, so an Integer or a numeric String saved
            // by set() still counts, and text that is not a number throws NumberFormatException.
            // For example, a stored 5 with delta 3 gives 8.
            long value = (entry == null ? 0 : Long.parseLong(entry[0].toString())) + delta;
            // Keeps the old expiry, so incrementing never extends a key's life; a key created here
            // never expires.
            memory.put(key, new Object[]{value, entry == null ? 0L : entry[1]});
            return value;
        }
    }

    public boolean hset(String key, String item, Object value) {
        if (redisTemplate != null) {
            redisTemplate.opsForHash().put(key, item, value);
        } else {
            // Creates the hash on first use.
            hash(key, true).put(item, value);
        }
        return true;
    }

    public void hdel(String key, Object... items) {
        if (redisTemplate != null) {
            redisTemplate.opsForHash().delete(key, items);
            return;
        }
        Map<Object, Object> hash = hash(key, false);
        if (hash != null) {
            for (Object item : items) {
                hash.remove(item);
            }
        }
    }

    /** Every item of a hash (a copy; empty when there is none). */
    public Map<Object, Object> hmget(String key) {
        if (redisTemplate != null) {
            return redisTemplate.opsForHash().entries(key);
        }
        Map<Object, Object> hash = hash(key, false);
        // The copy keeps callers from changing the live map.
        return hash == null ? new HashMap<>() : new HashMap<>(hash);
    }

    /** The keys that match a glob pattern such as {@code prefix*}. */
    public List<String> scan(String pattern) {
        List<String> keys = new ArrayList<>();
        if (redisTemplate != null) {
            // count(1000) is a hint for how many keys Redis examines per SCAN round trip;
            // try-with-resources closes the cursor to release its connection.
            try (Cursor<String> cursor = redisTemplate.scan(ScanOptions.scanOptions().match(pattern).count(1000).build())) {
                cursor.forEachRemaining(keys::add);
            }
            return keys;
        }
        // Quotes the whole glob and unquotes only around the wildcards, so user:* becomes
        // \Quser:\E.*\Q\E. As a result * matches any run of characters, ? matches any one
        // character, and every other character stays literal.
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        for (String key : memory.keySet()) {
            // The entry() call also drops expired keys met during the walk.
            if (regex.matcher(key).matches() && entry(key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> hash(String key, boolean create) {
        Object[] entry = entry(key);
        if (entry == null && create) {
            // A new hash is a concurrent map stored with expiry 0, so it never expires.
            entry = new Object[]{new ConcurrentHashMap<>(), 0L};
            memory.put(key, entry);
        }
        return entry == null ? null : (Map<Object, Object>) entry[0];
    }

    /** The live entry of a key; an expired one is dropped. */
    private Object[] entry(String key) {
        Object[] entry = memory.get(key);
        // An expiry of 0 means never; any other value at or before now means expired.
        if (entry != null && (Long) entry[1] != 0 && (Long) entry[1] <= System.currentTimeMillis()) {
            // The two-argument remove deletes only this exact entry, so a fresh value that another
            // thread put in the meantime is kept.
            memory.remove(key, entry);
            return null;
        }
        return entry;
    }
}
