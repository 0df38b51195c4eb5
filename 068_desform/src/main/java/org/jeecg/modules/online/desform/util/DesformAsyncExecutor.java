/*
 * Runs tasks on one shared, statically created thread pool, and turns a rejected submission into a
 * logged error instead of an exception for the caller.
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
 * 异步执行工具
 */
@Slf4j
public class DesformAsyncExecutor {

    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder().
            setNameFormat("desform-pool-%d").
            build();

    /**
     * Five core threads; extra threads up to 200 start only once the 1024-slot queue is full, and
     * they end as soon as they go idle because keep-alive is zero.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(5,
            200, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024),
            threadFactory,
            new ThreadPoolExecutor.AbortPolicy());

    /**
     * 提交异步任务
     *
     * @param target 目标任务
     */
    public static void execute(Runnable target) {
        try {
            executor.execute(target);
        } catch (Exception e) {
            log.error("异步方法执行失败：" + e.getMessage());
        }
    }
}
