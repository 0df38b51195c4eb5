/*
 * Sliding-window rate limiter keyed by user, keeping one deque of accepted call times per user. A
 * null user shares the "" key.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按用户的滑动窗口限流：窗口内最多 maxCalls 次。
 */
public class Chat2biUserRateLimiter {

    private final int maxCalls;
    private final long windowMillis;
    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();

    public Chat2biUserRateLimiter(int maxCalls, long windowMillis) {
        this.maxCalls = maxCalls;
        this.windowMillis = windowMillis;
    }

    /** 放行返回 0 并记一次；超限返回还需等待的秒数（至少 1） */
    public int tryAcquire(String user, long now) {
        Deque<Long> q = calls.computeIfAbsent(user == null ? "" : user, k -> new ArrayDeque<>());
        // Locking each user's deque separately lets different users proceed in parallel.
        synchronized (q) {
            // A call exactly windowMillis old already counts as outside the window.
            while (!q.isEmpty() && now - q.peekFirst() >= windowMillis) {
                q.pollFirst();
            }
            if (q.size() >= maxCalls) {
                // Wait until the oldest kept call leaves the window, rounded up to whole seconds:
                // window 60000 with the oldest call 59500 ms ago gives 500 ms, so 1.
                long waitMs = windowMillis - (now - q.peekFirst());
                return (int) Math.max(1, (waitMs + 999) / 1000);
            }
            q.addLast(now);
            return 0;
        }
    }
}
