/*
 * Runs submitted tasks on one shared bounded thread pool whose threads are named desform-pool-N,
 * and logs, instead of throwing, when a task cannot be accepted.
 */
package org.jeecg.modules.online.desform.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * 电子表单-Desform专用异步执行工具类
 */
@Slf4j
public class DesformAsyncExecutor {
    private final static ThreadFactory THREAD_FACTORY = new ThreadFactoryBuilder().setNameFormat("desform-pool-%d").build();

    /**
     * Five core threads; extra threads up to 200 start only once the 1024-slot queue is full, and
     * beyond that AbortPolicy throws RejectedExecutionException.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(5, 200, 0L,
        TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(1024), THREAD_FACTORY, new ThreadPoolExecutor.AbortPolicy());

    public static void runAsync(Runnable target) {
        try {
            EXECUTOR.execute(target);
        } catch (Exception e) {
            // Rejections end here, so the caller never learns the task was dropped.
            log.error("异步方法执行失败：" + e.getMessage());
        }
    }
}
