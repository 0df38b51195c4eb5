/*
 * Holds one static, process-wide Hutool timed cache; each entry expires five minutes after
 * insertion unless given its own timeout.
 */
package org.jeecg.modules.demo.gpt.cache;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;
import cn.hutool.core.date.DateUnit;

/**
 * 自定义缓存
 **/
public class LocalCache {

    /**
     * 默认(全局)缓存时间，5分钟
     */
    public final static long TIMEOUT = 5 * DateUnit.MINUTE.getMillis();

    /**
     * 缓存清理时间
     */
    private final static long CLEAN_TIMEOUT = 5 * DateUnit.MINUTE.getMillis();

    /**
     * 缓存需要定时清理，避免内存溢出
     */
    public final static TimedCache<String, Object> CACHE = CacheUtil.newTimedCache(TIMEOUT);

    static {
        // Runs once at class load, purging expired entries every five minutes even if they are
        // never read again.
        CACHE.schedulePrune(CLEAN_TIMEOUT);
    }
}
