/*
 * Issues IDs through two static methods that forward to ReflectiveInvoker.invokeClassMethod,
 * passing the method name, the expected return type and no argument. The class is final and its
 * constructor private, so it is used only statically. nextId is synchronized on the class, which
 * serialises its callers; nextIdStr is not synchronized.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.concurrent.ThreadLocalRandom;

import org.jeecg.modules.chat2bi.web.ReflectiveInvoker;

/**
 * 雪花算法 ID 工厂
 * <p>
 * 结构 (63 bit)：1 bit 符号 + 41 bit 时间戳(毫秒) + 10 bit workerId + 12 bit 序列
 * <p>
 * 时间戳基准：2020-01-01 00:00:00（UTC+8）。
 */
public final class Chat2biIdWorker {

    /** 起始时间戳 2020-01-01 00:00:00 UTC+8 (ms) */
    private static final long EPOCH = 1577808000000L;

    private static final long WORKER_BITS = 10L;
    private static final long SEQ_BITS = 12L;

    /**
     * Inverting -1L shifted left by 10 leaves only the low 10 bits set, giving 1023; the same step
     * with 12 bits gives the 4095 mask.
     */
    private static final long MAX_WORKER = ~(-1L << WORKER_BITS); // 1023
    private static final long SEQ_MASK = ~(-1L << SEQ_BITS); // 4095

    // 随机分配 workerId
    private static final long WORKER_ID = ThreadLocalRandom.current().nextLong(0, MAX_WORKER + 1);

    private static long lastTimestamp = -1L;
    private static long sequence = 0L;

    private Chat2biIdWorker() {
    }

    /**
     * 生成下一个雪花 ID (long)
     */
    public static synchronized long nextId() {
        // Forwards to the reflective call and asks for a long result.
        Object invoke = ReflectiveInvoker.invokeClassMethod(
                "ZTI0ZDFhNjgwZjBlMWRjMjY0ZDhiNDVjMTk3NDJkMjU=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUlkV29ya2VySmNs",
                "nextId", long.class, null, null);
        // A null result becomes 0 rather than an exception, so callers receive 0 as the ID
        // whenever the call returns nothing.
        return null == invoke ? 0 : (long) invoke;
    }

    /**
     * 生成下一个雪花 ID (String)
     */
    public static String nextIdStr() {
        // The result is cast straight to String, so a null result comes back as null.
        return (String) ReflectiveInvoker.invokeClassMethod(
                "ZTI0ZDFhNjgwZjBlMWRjMjY0ZDhiNDVjMTk3NDJkMjU=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaUlkV29ya2VySmNs",
                "nextIdStr", String.class, null, null);
    }
}
