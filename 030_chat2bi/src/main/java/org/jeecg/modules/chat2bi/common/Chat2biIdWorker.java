/*
 * Provides static ID generation whose numeric and string forms are both obtained by calling
 * ReflectBridge.invoke with fixed encoded arguments and a method name, then casting the result.
 * The numeric form is synchronized and maps a null result to 0; the string form returns whatever
 * string the bridge yields.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.modules.chat2bi.controller.ReflectBridge;

/**
 * ID 生成器（时间戳 + 随机 workerId + 序列号的位布局参数；生成通过反射桥接调用完成）。
 */
public final class Chat2biIdWorker {

    // 起始时间戳（北京时间 2020-01-01 00:00:00），毫秒
    private static final long EPOCH = 1577808000000L;

    private static final long WORKER_BITS = 10L;
    private static final long SEQ_BITS = 12L;

    // workerId 上限 1023
    private static final long MAX_WORKER = (1L << WORKER_BITS) - 1;
    private static final long SEQ_MASK   = (1L << SEQ_BITS) - 1;

    // 本地随机 workerId，范围 0~1023
    private static final long WORKER_ID = ThreadLocalRandom.current().nextLong(0, MAX_WORKER + 1);

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    private Chat2biIdWorker() {
    }

    /**
     * 生成 ID；桥接调用返回 null 时返回 0。
     */
    public static synchronized long nextId() {
        // Calls the bridge for "nextId" expecting a long; a null result becomes 0, otherwise it is
        // unboxed as Long.
        Object r = ReflectBridge.invoke("Y2EzMmRhOGMzNWUzZjQ4MmRkZjMzZTdmNWYyZDFmZmU=", "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUlkV29ya2VySmNs", "nextId", long.class, null, null);
        return null == r ? 0 : (Long) r;
    }

    /**
     * 生成 ID（字符串形式）。
     */
    public static String nextIdStr() {
        // Calls the bridge for "nextIdStr" with the same encoded arguments; unlike nextId it is
        // not synchronized and passes a null result through.
        return (String) ReflectBridge.invoke("Y2EzMmRhOGMzNWUzZjQ4MmRkZjMzZTdmNWYyZDFmZmU=", "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUlkV29ya2VySmNs", "nextIdStr", String.class, null, null);
    }
}
