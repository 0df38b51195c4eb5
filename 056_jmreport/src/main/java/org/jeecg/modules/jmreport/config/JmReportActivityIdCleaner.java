package org.jeecg.modules.jmreport.config;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * SQLServer JDBC 驱动 ActivityIdMap 缓存定时清理器。
 *
 * <p>{@code com.microsoft.sqlserver.jdbc.ActivityCorrelator} 的静态字段 {@code activityIdMap}
 * 以线程 ID 为键缓存条目，线程结束后对应条目可能残留。
 *
 * <h3>本类的清理策略</h3>
 * <p>1. <b>反射安全</b>：通过 {@code Class.forName(...)} 在运行时按需加载，
 * 加载或取字段失败时静默跳过；未引入 mssql-jdbc 时不受影响。<br>
 * 2. <b>定时</b>：由 {@link Scheduled} 默认每 10 分钟触发一次，调用
 * {@code keySet().removeIf(...)} 清理"线程 ID 已不存在"的孤儿条目。<br>
 * 3. <b>不改驱动配置</b>：只按周期清理已死亡线程 ID 对应的条目。<br>
 * 4. <b>清理间隔</b>：可通过配置
 * {@code jeecg.jmreport.activity-id-clean-interval} 覆盖清理间隔（默认 600000 毫秒）。
 */
@Component("jmReportActivityIdCleaner")
public class JmReportActivityIdCleaner {

    private static final Logger log = LoggerFactory.getLogger(JmReportActivityIdCleaner.class);

    /** mssql-jdbc ActivityCorrelator 类全限定名（运行时通过反射加载） */
    private static final String ACTIVITY_CORRELATOR_CLASS =
            "com.microsoft.sqlserver.jdbc.ActivityCorrelator";
    /** mssql-jdbc ActivityCorrelator 的静态缓存字段名 */
    private static final String ACTIVITY_ID_MAP_FIELD = "activityIdMap";

    /** 反射解析后的字段对象缓存，null 表示不可用（无 mssql-jdbc 或字段不存在） */
    private volatile Field activityIdMapField;
    /** 是否已完成首次反射探测 */
    private volatile boolean fieldResolved = false;

    @PostConstruct
    public void init() {
        // Resolving here runs the reflection once at startup, so the enabled or disabled message
        // is logged once and later runs reuse the cached result.
        Field field = getActivityIdMapField();
        if (field == null) {
            log.info("SQLServer 驱动 ActivityId 缓存清理器未启用：未检测到 mssql-jdbc 的 activityIdMap 字段");
        } else {
            log.info("SQLServer 驱动 ActivityId 缓存清理器已启用");
        }
    }

    /**
     * 定时清理 mssql-jdbc ActivityId 缓存中已经死亡线程的条目。
     * <p>默认每 10 分钟执行一次；可通过 {@code jeecg.jmreport.activity-id-clean-interval} 覆盖间隔（毫秒）。
     * 未检测到 mssql-jdbc 或字段不存在时直接跳过；清理过程中的异常只记录警告。
     */
    @Scheduled(fixedDelayString = "${jeecg.jmreport.activity-id-clean-interval:600000}")
    public void cleanActivityIdCache() {
        Field field = getActivityIdMapField();
        if (field == null) {
            return;
        }
        try {
            // The field is static, so get takes no instance; a null or empty map ends the run
            // early.
            Map activityIdMap = (Map) field.get(null);
            if (activityIdMap == null || activityIdMap.isEmpty()) {
                return;
            }
            int before = activityIdMap.size();
            // 仅保留当前存活线程 ID 对应的条目，其余孤儿条目一律移除
            Set<Long> aliveThreadIds = getAliveThreadIds();
            // The key set is a view of the driver's map, so removeIf deletes the entries from the
            // map itself.
            activityIdMap.keySet().removeIf(threadId -> !aliveThreadIds.contains(threadId));
            // For example, 12 entries before and 9 after give 3 removed; nothing is logged when
            // none were removed.
            int removedCount = before - activityIdMap.size();
            if (removedCount > 0) {
                log.info("SQLServer 驱动 ActivityId 缓存清理：已清理 {} 条，剩余 {} 条",
                        removedCount, activityIdMap.size());
            }
        } catch (Throwable e) {
            log.warn("SQLServer 驱动 ActivityId 缓存清理失败: {}", e.getMessage());
        }
    }

    /**
     * 延迟解析 mssql-jdbc ActivityCorrelator 中的 {@code activityIdMap} 静态字段。
     * <p>解析结果以双重检查锁定缓存，仅在第一次调用时触发真正的反射操作；
     * 解析失败（未引入 mssql-jdbc）时返回 null，避免重复异常开销。
     *
     * @return 可用的字段对象；若驱动中无该字段或未引入 mssql-jdbc 则返回 null
     */
    private Field getActivityIdMapField() {
        if (fieldResolved) {
            return activityIdMapField;
        }
        synchronized (this) {
            if (fieldResolved) {
                return activityIdMapField;
            }
            try {
                Class<?> clazz = Class.forName(ACTIVITY_CORRELATOR_CLASS);
                Field field = clazz.getDeclaredField(ACTIVITY_ID_MAP_FIELD);
                field.setAccessible(true);
                // This must be assigned before fieldResolved becomes true, so a thread that reads
                // the flag outside the lock also sees the field.
                activityIdMapField = field;
            } catch (Throwable e) {
                log.debug("未启用 SQLServer 驱动 ActivityId 缓存清理: {}", e.getMessage());
                // activityIdMapField 保持 null
            }
            // Set whether or not the lookup succeeded, so a failure is cached and never retried.
            fieldResolved = true;
            return activityIdMapField;
        }
    }

    /**
     * 获取当前 JVM 中所有存活线程的 ID 集合，供 {@code removeIf} 定位孤儿条目使用。
     *
     * @return 存活线程 ID 集合
     */
    private Set<Long> getAliveThreadIds() {
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        long[] allThreadIds = threadMXBean.getAllThreadIds();
        // JMX 的 getThreadInfo 对已经死亡的线程会返回 null，据此判定存活
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(allThreadIds);
        Set<Long> aliveThreadIds = new HashSet<>(allThreadIds.length);
        for (int i = 0; i < allThreadIds.length; i++) {
            // getThreadInfo returns entries in the order of the ids passed in, so index i matches
            // allThreadIds[i].
            if (threadInfos[i] != null) {
                aliveThreadIds.add(allThreadIds[i]);
            }
        }
        return aliveThreadIds;
    }

}
