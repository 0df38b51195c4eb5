// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.util;

/**
 * Unique, increasing 64-bit ids: milliseconds since 2020-01-01 (41 bits), then a 22-bit sequence
 * within the millisecond. One generator per process.
 */
public class SnowflakeIdWorker {

    private static final long EPOCH = 1577836800000L;
    private static final int SEQUENCE_BITS = 22;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static long lastTimestamp = -1L;
    private static long sequence;

    public static synchronized Long generateId() {
        long now = Math.max(System.currentTimeMillis(), lastTimestamp);
        if (now == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                now = lastTimestamp + 1;
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = now;
        return ((now - EPOCH) << SEQUENCE_BITS) | sequence;
    }
}
