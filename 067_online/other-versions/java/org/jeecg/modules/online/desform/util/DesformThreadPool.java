/*
 * Holds one shared executor for background tasks, with threads named desform-pool-N, 5 core and at
 * most 200 threads, a queue of 1024 tasks, the abort policy for overflow, and zero keep-alive so
 * idle extra threads end at once.
 */
package org.jeecg.modules.online.desform.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesformThreadPool {
    private static final Logger log = LoggerFactory.getLogger(DesformThreadPool.class);
    // 线程工厂，以"desform-pool-"开头
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactoryBuilder().setNameFormat("desform-pool-%d").build();
    // 核心线程数
    private static final int CORE = 5;
    // 最大线程数
    private static final int MAX = 200;
    // 非核心线程空闲存活时间
    private static final long KEEP_ALIVE_TIME = 0;
    // 时间单位
    private static final TimeUnit UNIT = TimeUnit.MILLISECONDS;
    // 线程池任务队列大小
    private static final int SIZE = 1024;
    // 实例化一个线程池
    private static final ExecutorService THREAD_POOL = new ThreadPoolExecutor(CORE, MAX, KEEP_ALIVE_TIME, UNIT,
            new LinkedBlockingQueue<>(SIZE), THREAD_FACTORY, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Returns without waiting for the task. If execute throws, for example because the pool
     * rejects the task, the error is only logged, the task never runs and the caller gets no
     * signal.
     */
    public static void executeAsyncMethod(Runnable target) {
        try {
            THREAD_POOL.execute(target);
        } catch (Exception e) {
            log.error("异步方法执行失败："+e.getMessage());
        }
    }
}
