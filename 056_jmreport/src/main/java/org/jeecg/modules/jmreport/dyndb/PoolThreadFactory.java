/*
 * Creates daemon threads for a connection pool, named from the pool name and a counter starting at
 * 1, such as "HikariCP-pool-1" and then "HikariCP-pool-2" when no name is given. Each thread gets
 * a handler for uncaught exceptions. If any message in an exception's cause chain contains one of
 * four network-timeout or closed-socket phrases, the handler logs it at debug level. Other
 * exceptions are logged at warn with the stack trace.
 */
package org.jeecg.modules.jmreport.dyndb;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PoolThreadFactory implements ThreadFactory {

    private static final Logger logger = LoggerFactory.getLogger(PoolThreadFactory.class);
    private final String poolName;
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    /**
     * 构造函数
     *
     * @param poolName 连接池名称，用于线程命名和日志记录
     */
    public PoolThreadFactory(String poolName) {
        // A null or empty name falls back to the default prefix.
        this.poolName = (poolName == null || poolName.isEmpty()) ? "HikariCP" : poolName;
    }

    @Override
    public Thread newThread(Runnable r) {
        // 创建新线程，使用连接池名称作为前缀
        Thread thread = new Thread(r, poolName + "-pool-" + threadCounter.getAndIncrement());
        // 设置为守护线程
        thread.setDaemon(true);
        // 添加未捕获异常处理器
        thread.setUncaughtExceptionHandler((t, e) -> {
            // 网络超时错误特殊处理
            if (isNetworkTimeoutError(e)) {
                logger.debug("连接池[{}]回收连接时设置网络超时失败(连接已关闭,可忽略): {}",
                    poolName, e.getMessage());
            } else {
                logger.warn("连接池[{}]线程[{}]发生未捕获异常: {}",
                    poolName, t.getName(), e.getMessage(), e);
            }
        });
        return thread;
    }

    /**
     * 判断是否为网络超时相关错误
     *
     * @param e 异常对象
     * @return true-是网络超时错误，false-其他错误
     */
    private static boolean isNetworkTimeoutError(Throwable e) {
        Throwable cause = e;
        // Checks each nested cause, so a match deep in the chain counts; matching is a
        // case-sensitive substring test, and causes without a message are skipped.
        while (cause != null) {
            String msg = cause.getMessage();
            if (msg != null && (
                msg.contains("Set network timeout error") ||
                msg.contains("Socket is closed") ||
                msg.contains("setSoTimeout") ||
                msg.contains("network timeout"))) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }
}
