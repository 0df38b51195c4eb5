/*
 * Runs fire-and-forget tasks on a single static pool whose threads are named desform-pool-N. The
 * pool keeps 5 core threads, allows up to 200, and queues at most 1024 waiting tasks. A rejected
 * submission is caught in execute and only logged.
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

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(DesformThreadPool.class);

    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("desform-pool-%d")
            .build();

    /**
     * Executor
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(
            5,
            200,
            0L,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(1024),
            threadFactory,
            new ThreadPoolExecutor.AbortPolicy());



    /**
     * The caller is never told whether the task was accepted. A rejection from AbortPolicy, or any
     * other exception, ends as an error log.
     */
    public static void execute(Runnable runnable) {

        try {
            executor.execute(runnable);
        } catch (Exception e) {
            log.error("异步方法执行失败：" + e.getMessage());
        }
    }

}
