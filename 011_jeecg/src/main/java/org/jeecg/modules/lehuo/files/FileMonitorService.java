/*
 * Starts file monitoring once the Spring application has booted. It canonicalizes the configured
 * scan root, picks a monitoring engine from the injected engine map by bean name, starts that
 * engine on the root, and then runs a full scan that saves files under the "cba" tag. The root
 * path, the chosen engine and the running flag live in fields shared by startup, stop, status,
 * runtime switching and path resolution, so startMonitoring must run before switchEngine or
 * getAbsolutePath can use the root. If the engine named "JNotify" fails to start, startup falls
 * back to the WatchService engine.
 */
package org.jeecg.modules.lehuo.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import org.jeecg.config.FileMonitorConfig;
import org.jeecg.config.FileMonitorProperties;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.files.engine.FileMonitorEngine;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.processor.VideoFileProcessor;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Service;

/**
 * 文件监控服务主类
 * 负责启动监控、协调各组件、管理生命周期
 *
 */
@Service
public class FileMonitorService implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(FileMonitorService.class);

    @Autowired
    private FileMonitorConfig fileMonitorConfig;

    @Autowired
    private FileMonitorProperties monitorProperties;

    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private FileProcessorFactory processorFactory;

    @Autowired
    private FileDatabaseService databaseService;

    @Autowired
    private ICbaFileLogService cbaFileLogService;

    /**
     * Spring fills this map keyed by bean name, and every lookup here goes by key:
     * "jnotifyEngine", "watchServiceEngine", or the switch argument with "Engine" appended.
     */
    @Autowired
    private Map<String, FileMonitorEngine> engines;

    @Autowired
    FileConfig fileConfig;

    // 当前激活的监控引擎
    private FileMonitorEngine activeEngine;

    // 规范化的根路径
    private String normalizedRootPath;

    // 根目录路径
    private Path rootDir;

    // 监控状态
    private final AtomicBoolean isRunning = new AtomicBoolean(true);

    // 操作系统检测
    private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * These flags are computed once at class load from the os.name property and are only written
     * to the startup log and the status map.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    private static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().contains("linux");

    /**
     * 应用启动完成后自动调用
     */
    @Override
    public void run(String... args) throws Exception {
        // startMonitoring logs its errors and returns instead of throwing, so a bad path or a
        // failing engine does not abort application startup.
        startMonitoring();
    }

    /**
     * 启动文件监控
     */
    public void startMonitoring() {
        // A null or blank path returns before any engine is chosen, which leaves activeEngine null
        // and makes getStatus report "none".
        String scanPath = fileMonitorConfig.getScanFiles();

        if (scanPath == null || scanPath.trim().isEmpty()) {
            log.error("【监控配置错误】未配置监控路径: jeecg.path.scanFiles");
            return;
        }

        // 规范化根路径
        try {
            File rootFile = new File(scanPath);
            // The canonical form resolves "." and ".." and uses forward slashes with a trailing
            // slash, e.g. "C:\data\scan" becomes "C:/data/scan/". The fallback below applies the
            // same slash rules to the raw string.
            normalizedRootPath = rootFile.getCanonicalPath().replace('\\', '/');
            if (!normalizedRootPath.endsWith("/")) {
                normalizedRootPath = normalizedRootPath + "/";
            }
        } catch (IOException e) {
            log.error("【根路径规范化失败】", e);
            normalizedRootPath = scanPath.replace('\\', '/');
            if (!normalizedRootPath.endsWith("/")) {
                normalizedRootPath = normalizedRootPath + "/";
            }
        }

        // rootDir is built from the raw configured string, not the canonical one. This check runs
        // after normalization, so normalizedRootPath is already set even when the directory is
        // missing.
        rootDir = Paths.get(scanPath);
        if (!rootDir.toFile().exists() || !rootDir.toFile().isDirectory()) {
            log.error("【监控路径错误】路径不存在或不是目录: {}", scanPath);
            return;
        }

        // 1. 选择监控引擎
        selectEngine();

        if (activeEngine == null) {
            log.error("【监控启动失败】没有可用的监控引擎");
            return;
        }

        // 2. 输出监控信息
        log.info("═══════════════════════════════════════════════════");
        log.info("         文件监控服务启动");
        log.info("═══════════════════════════════════════════════════");
        log.info("监控根目录: {}", scanPath);
        log.info("规范化根路径: {}", normalizedRootPath);
        log.info("操作系统: {} (MAC: {}, Windows: {}, Linux: {})",
                System.getProperty("os.name"), IS_MAC, IS_WINDOWS, IS_LINUX);
        log.info("监控引擎: {}", activeEngine.getEngineName());
        log.info("支持的文件类型: {}", fileConfig.getImageExts());
        log.info("排除的路径: {}", fileConfig.getExcludedPaths());
        log.info("═══════════════════════════════════════════════════");

        // 3. 启动监控
        try {
            // The initial scan runs only after start returns normally. performInitialScan catches
            // its own exceptions, so the catch below effectively handles failures of engine start.
            activeEngine.start(rootDir);

            // 4. 执行初始全量扫描
            performInitialScan(scanPath);

        } catch (Exception e) {
            log.error("【监控启动失败】", e);

            // 尝试降级到WatchService
            if ("JNotify".equals(activeEngine.getEngineName())) {
                log.warn("【降级处理】JNotify启动失败，尝试切换到WatchService");
                // activeEngine is replaced before the retry, so it stays the WatchService engine
                // even if that start also fails. If the bean is absent, activeEngine becomes null
                // and no scan runs.
                activeEngine = engines.get("watchServiceEngine");
                if (activeEngine != null) {
                    try {
                        activeEngine.start(rootDir);
                        log.info("【降级成功】已切换到WatchService引擎");
                        performInitialScan(scanPath);
                    } catch (Exception ex) {
                        log.error("【降级失败】WatchService也无法启动", ex);
                    }
                }
            }
        }
    }

    /**
     * 选择监控引擎
     */
    private void selectEngine() {
        // Only "jnotify" (case-insensitive) with a registered jnotifyEngine bean selects JNotify.
        // A null, blank or other value, or a missing bean, falls through to WatchService.
        String engineType = monitorProperties.getEngine();

        // 根据配置选择引擎
        if ("jnotify".equalsIgnoreCase(engineType)) {
            // 使用 JNotify 引擎
            FileMonitorEngine jnotifyEngine = engines.get("jnotifyEngine");
            if (jnotifyEngine != null) {
                activeEngine = jnotifyEngine;
                log.info("【引擎选择】使用配置指定的 JNotify 引擎");
                return;
            } else {
                log.warn("【引擎选择】JNotify引擎不可用，尝试使用WatchService");
            }
        }

        // 默认或回退：使用 WatchService
        activeEngine = engines.get("watchServiceEngine");
        if (activeEngine != null) {
            log.info("【引擎选择】使用 WatchService 引擎");
            return;
        }

        // 如果没有可用引擎
        log.error("【引擎选择】没有可用的监控引擎");
    }

    /**
     * 执行初始全量扫描
     */
    private void performInitialScan(String scanPath) {
        try {
            log.info("【初始扫描】开始全量扫描目录: {}", scanPath);
            long startTime = System.currentTimeMillis();

            // 使用扫描服务进行全量扫描
            fileScannerService.scanAndSaveFiles(scanPath, "cba");

            long costTime = System.currentTimeMillis() - startTime;
            // The reported total comes from a database query on "/" made after the scan, not from
            // the scan call's own result.
            long totalFiles = databaseService.findFilesInDirectory("/", false).size();

            log.info("【初始扫描】完成，耗时: {}ms，共 {} 个有效文件", costTime, totalFiles);

        } catch (Exception e) {
            log.error("【初始扫描失败】", e);
        }
    }

    /**
     * 停止监控
     */
    @PreDestroy
    public void stopMonitoring() {
        // isRunning is cleared first, so switchEngine refuses to work even when stopping the
        // engine throws. Since it is also a @PreDestroy hook, this runs on context shutdown.
        isRunning.set(false);

        if (activeEngine != null) {
            try {
                activeEngine.stop();
                log.info("【监控停止】{}引擎已停止", activeEngine.getEngineName());
            } catch (IOException e) {
                log.error("【监控停止失败】", e);
            }
        }

        log.info("【手动控制】文件监控已停止");
    }

    /**
     * 手动启动监控
     */
    public void startMonitoringManually() {
        // isRunning starts as true, so this does nothing until stopMonitoring has run. After that
        // it repeats the full startup, including engine selection and the initial scan.
        if (!isRunning.get()) {
            isRunning.set(true);
            startMonitoring();
        }
    }

    /**
     * 获取监控状态
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("isRunning", isRunning.get());
        // Reports "none" when startup returned early or when no engine was available.
        status.put("activeEngine", activeEngine != null ? activeEngine.getEngineName() : "none");
        status.put("configuredEngine", monitorProperties.getEngine());
        status.put("monitorPath", fileMonitorConfig.getScanFiles());
        status.put("normalizedRootPath", normalizedRootPath);

        // 操作系统信息
        status.put("osName", System.getProperty("os.name"));
        status.put("isMac", IS_MAC);
        status.put("isWindows", IS_WINDOWS);
        status.put("isLinux", IS_LINUX);

        if (activeEngine != null) {
            status.put("engineStatus", activeEngine.getStatus());
        }

        // 获取处理统计
        VideoFileProcessor videoProcessor = processorFactory.getVideoProcessor();
        // Video counters are added only when the factory supplies a video processor.
        if (videoProcessor != null) {
            status.put("thumbnailsGenerated", videoProcessor.getTotalThumbnailsGenerated());
            status.put("screenshotsGenerated", videoProcessor.getTotalScreenshotsGenerated());
            status.put("videosTranscoded", videoProcessor.getTotalVideosTranscoded());
        }

        return status;
    }

    /**
     * 切换监控引擎（运行时切换）
     */
    public boolean switchEngine(String engineType) {
        if (!isRunning.get()) {
            log.warn("【引擎切换】监控服务未运行");
            return false;
        }

        // The argument is the bean name without its suffix, e.g. "watchService" looks up
        // "watchServiceEngine".
        FileMonitorEngine newEngine = engines.get(engineType + "Engine");
        if (newEngine == null) {
            log.error("【引擎切换】引擎不存在: {}", engineType);
            return false;
        }

        try {
            // 停止当前引擎
            activeEngine.stop();

            // 启动新引擎
            try {
                // If the new engine fails, the old one is restarted on the same root. Any restart
                // failure is attached as suppressed, and the rethrow reaches the outer catch,
                // which returns false and leaves activeEngine unchanged. A failure while stopping
                // the old engine also returns false without touching the new one.
                newEngine.start(rootDir);
            } catch (Exception startEx) {
                // 新引擎启动失败，恢复原引擎
                try {
                    activeEngine.start(rootDir);
                } catch (Exception restartEx) {
                    startEx.addSuppressed(restartEx);
                }
                throw startEx;
            }
            // The field changes only after the new engine has started successfully.
            activeEngine = newEngine;

            log.info("【引擎切换】成功切换到: {}", newEngine.getEngineName());
            return true;

        } catch (Exception e) {
            log.error("【引擎切换失败】", e);
            return false;
        }
    }

    /**
     * 获取文件的绝对路径（用于其他服务调用）
     */
    public String getAbsolutePath(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return relativePath;
        }

        // 如果是虚拟路径，转换为绝对路径
        if (relativePath.startsWith("/") && normalizedRootPath != null) {
            if (relativePath.startsWith(normalizedRootPath)) {
                return relativePath;
            }
            return normalizedRootPath + relativePath.substring(1);
        }

        return relativePath;
    }
}
