/*
 * Watches a directory tree with the JDK WatchService and forwards create, modify and delete events
 * to FileEventHandler, using FileConfig to skip excluded paths and to build the relative path
 * passed along. start normalises the root, registers every non-excluded directory, then runs
 * monitorLoop on a daemon thread. New directories are registered on a single-thread executor, and
 * new files go to a four-thread pool that waits for their size to settle before reporting them,
 * while deletes and modifies are handled on the monitor thread through handleEvent. The counters
 * and watchedDirectories are shared across these threads, hence the atomic and concurrent types.
 * stop clears isRunning, drains both executors and closes the watch service.
 */
package org.jeecg.modules.lehuo.files.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.files.FileEventHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("watchServiceEngine")
public class WatchServiceMonitorEngine implements FileMonitorEngine {

    @Autowired
    private FileEventHandler fileEventHandler;

    @Autowired
    private FileConfig fileConfig;

    private WatchService watchService;
    private Path rootDir;
    private String normalizedRootPath;
    private ExecutorService directoryRegistrar;
    private ExecutorService createEventExecutor;
    /**
     * Holds every directory registered by either registration walk and loses an entry only on a
     * delete event; it lets a delete of a path that no longer exists still be recognised as a
     * directory delete.
     */
    private final Set<Path> watchedDirectories = ConcurrentHashMap.newKeySet();

    // 统计信息
    private final AtomicLong totalEventsProcessed = new AtomicLong(0);
    /**
     * Incremented by the create-event pool only after handleFileCreate returns, so it lags
     * totalEventsProcessed while files are still settling, and a file that vanishes or whose
     * handler throws is never counted here.
     */
    private final AtomicLong totalFilesCreated = new AtomicLong(0);
    private final AtomicLong totalFilesModified = new AtomicLong(0);
    private final AtomicLong totalFilesDeleted = new AtomicLong(0);
    private final AtomicLong totalFilesMoved = new AtomicLong(0);
    private final AtomicLong totalDirectoriesCreated = new AtomicLong(0);
    private final AtomicLong totalDirectoriesDeleted = new AtomicLong(0);
    private final AtomicLong totalDirectoriesMoved = new AtomicLong(0);

    /**
     * Starts true; stop sets it false and start sets it true again. The monitor loop runs while it
     * holds, and getStatus reports it as is.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(true);

    /**
     * Used only for the timestamp at the start of each logEvent line.
     */
    private static final java.time.format.DateTimeFormatter LOG_DATE_FORMAT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    // 文件稳定性检测配置
    private static final int STABLE_CHECK_COUNT = 3;       // 连续检测3次大小不变
    private static final long STABLE_CHECK_INTERVAL_MS = 1000;  // 每秒检测一次
    /**
     * 30 * 60 * 1000 = 1,800,000 ms; a file still changing size after this long is processed
     * anyway, because handleFileCreateAsync only logs the timeout.
     */
    private static final long MAX_STABLE_WAIT_MS = 30 * 60 * 1000;  // 最多等待30分钟

    /**
     * Both executors use daemon threads so they do not keep the JVM alive; init runs after
     * injection and again from start once stop has shut them down. The fixed pool of four means at
     * most four new files are waited on at once, and later creates queue until a worker frees up.
     */
    @PostConstruct
    public void init() {
        directoryRegistrar = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "directory-registrar");
            t.setDaemon(true);
            return t;
        });

        createEventExecutor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "create-event-waiter");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * The order here matters: the root is normalised, a fresh watch service is created and the
     * whole tree registered before the monitor thread starts, so the loop never polls a missing
     * service.
     */
    @Override
    public void start(Path rootPath) throws Exception {
        this.rootDir = rootPath;
        // stop shuts the executors down, so a start after a stop makes them again.
        if (directoryRegistrar == null || directoryRegistrar.isShutdown()) {
            init();
        }
        isRunning.set(true);

        try {
            File rootFile = rootPath.toFile();
            // Example: a root of C:\data\files becomes C:/data/files/, and the trailing slash is
            // added only when missing; in this class only getStatus reads the value.
            this.normalizedRootPath = rootFile.getCanonicalPath().replace('\\', '/');
            if (!normalizedRootPath.endsWith("/")) {
                normalizedRootPath = normalizedRootPath + "/";
            }
        } catch (IOException e) {
            // If canonicalisation fails, the path string as given is normalised the same way
            // instead.
            this.normalizedRootPath = rootPath.toString().replace('\\', '/');
            if (!normalizedRootPath.endsWith("/")) {
                normalizedRootPath = normalizedRootPath + "/";
            }
        }

        this.watchService = FileSystems.getDefault().newWatchService();

        registerDirectoryTree(rootDir);

        // The loop runs on its own daemon thread so start returns at once; an IOException from the
        // loop is logged and ends this thread.
        Thread monitorThread = new Thread(() -> {
            try {
                monitorLoop();
            } catch (IOException e) {
                log.error("【WatchService监控异常】", e);
            }
        }, "watchservice-monitor");
        monitorThread.setDaemon(true);
        monitorThread.start();

        log.info("【WatchService引擎】监控已启动，路径: {}", rootPath);
    }

    private void monitorLoop() throws IOException {
        while (isRunning.get()) {
            WatchKey key;
            try {
                // The one-second timeout makes the loop re-check isRunning at least once a second,
                // so stop takes effect even when nothing on disk changes.
                key = watchService.poll(1, TimeUnit.SECONDS);
                if (key == null) {
                    continue;
                }
            } catch (InterruptedException e) {
                log.warn("【监控中断】");
                Thread.currentThread().interrupt();
                return;
            }

            // The key's watchable is the directory it was registered for, and event contexts are
            // names relative to it, hence the resolve below.
            Path dir = (Path) key.watchable();

            for (WatchEvent<?> event : key.pollEvents()) {
                try {
                    WatchEvent.Kind<?> kind = event.kind();

                    // Overflow events carry no path and are skipped, so changes lost in an
                    // overflow are not reported.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    @SuppressWarnings("unchecked")
                    Path filename = ((WatchEvent<Path>) event).context();
                    Path fullPath = dir.resolve(filename);

                    if (shouldExclude(fullPath)) {
                        log.debug("【排除文件】忽略排除路径: {}", fullPath);
                        continue;
                    }

                    logEvent(kind, fullPath);

                    // Creates are handled here rather than in handleEvent: a new directory is
                    // registered asynchronously and reported at once, while a new file goes to the
                    // create pool, so the monitor thread never blocks waiting for a write to
                    // finish. totalEventsProcessed counts the submission, not the finished
                    // handling.
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        File file = fullPath.toFile();
                        // isDirectory is checked when the event is read; a directory already gone
                        // by then takes the file branch, and its waiter finds it missing and drops
                        // it.
                        if (file.isDirectory()) {
                            String relativePath = getRelativePath(fullPath.toString());
                            log.info("【目录创建事件】检测到新目录: {} (相对路径: {})", fullPath, relativePath);
                            registerNewDirectory(fullPath);
                            fileEventHandler.handleDirectoryCreate(fullPath.toString(), relativePath);
                            totalDirectoriesCreated.incrementAndGet();
                        } else {
                            String relativePath = getRelativePath(fullPath.toString());
                            // 异步处理文件创建事件
                            handleFileCreateAsync(fullPath, relativePath);
                        }
                        totalEventsProcessed.incrementAndGet();
                        continue;
                    }

                    handleEvent(kind, fullPath);
                    totalEventsProcessed.incrementAndGet();
                } catch (RuntimeException e) {
                    log.error("【事件处理异常】{}", event.context(), e);
                }
            }

            // reset re-arms the key so further events for this directory are delivered; false
            // means the key is no longer valid, for example because the directory was deleted or
            // became inaccessible.
            if (!key.reset()) {
                Path invalidDir = (Path) key.watchable();
                String invalidPath = invalidDir.toString();
                String relativePath = getRelativePath(invalidPath);
                log.warn("【监控失效】监控目录失效: {}, 相对路径: {}", invalidDir, relativePath);

                // Recovery re-walks the whole root rather than just the lost directory;
                // directories that are already registered get their existing key back, so watches
                // are not duplicated.
                if (Files.exists(rootDir)) {
                    try {
                        registerDirectoryTree(rootDir);
                    } catch (IOException e) {
                        log.error("【重新注册监控失败】", e);
                    }
                }
            }
        }
    }

    /**
     * 异步处理文件创建事件（等待文件写入完成）
     */
    private void handleFileCreateAsync(Path fullPath, String relativePath) {
        // The task holds one of the four create workers for up to MAX_STABLE_WAIT_MS while it
        // waits.
        createEventExecutor.submit(() -> {
            try {
                File file = fullPath.toFile();

                // 等待文件写入稳定
                boolean stable = waitForFileStable(file, MAX_STABLE_WAIT_MS);

                // false can mean a timeout, the file disappearing, or an interrupt from stop's
                // shutdownNow; all three log this warning, and the exists check below then decides
                // whether the handler still runs.
                if (!stable) {
                    log.warn("【文件稳定检查】超时（{} 分钟），仍尝试处理: {}",
                            MAX_STABLE_WAIT_MS / 60000, relativePath);
                } else {
                    log.info("【文件稳定检查】文件已稳定: {} (大小: {} bytes)",
                            relativePath, file.length());
                }

                // 检查文件是否还存在
                if (!file.exists()) {
                    log.warn("【文件创建处理】等待期间文件已消失: {}", relativePath);
                    return;
                }

                fileEventHandler.handleFileCreate(file, relativePath);
                totalFilesCreated.incrementAndGet();

            } catch (Exception e) {
                log.error("【文件创建异步处理失败】{}", relativePath, e);
            }
        });
    }

    /**
     * 等待文件写入稳定
     * @param file 文件对象
     * @param maxWaitMs 最大等待时间（毫秒）
     * @return true-文件已稳定, false-超时或出错
     */
    private boolean waitForFileStable(File file, long maxWaitMs) {
        long startTime = System.currentTimeMillis();
        // lastSize starts at -1, which no real length equals, so the first read never counts.
        // Example with a finished 500-byte file: reads give 500 (count 0), 500 (1), 500 (2), 500
        // (3) and it returns true after three sleeps, about 3 s; a read of 600 in between resets
        // the count to 0.
        long lastSize = -1;
        int stableCount = 0;

        while ((System.currentTimeMillis() - startTime) < maxWaitMs) {
            // 检查文件是否还存在
            if (!file.exists()) {
                return false;
            }

            // Size is the only signal, so a writer that pauses for three intervals without growing
            // the file is treated as finished.
            long currentSize = file.length();

            // 大小不变时计入稳定次数
            if (currentSize == lastSize) {
                stableCount++;
                if (stableCount >= STABLE_CHECK_COUNT) {
                    // 连续 X 次大小不变，认为文件已稳定
                    return true;
                }
            } else {
                // 大小变化了，重置计数
                stableCount = 0;
            }

            lastSize = currentSize;

            try {
                Thread.sleep(STABLE_CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the executor; the caller treats this return like
                // a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // 超时
        return false;
    }

    /**
     * Handles deletes and modifies on the monitor thread; relativePath is computed once and passed
     * to whichever FileEventHandler call applies.
     */
    private void handleEvent(WatchEvent.Kind<?> kind, Path path) {
        File file = path.toFile();
        String relativePath = getRelativePath(path.toString());

        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // After a delete the path usually no longer exists, so isDirectory is usually false. A
            // path that was registered as a watched directory is then taken as a directory, and
            // anything else is handled as a file.
            if (watchedDirectories.remove(path) || file.isDirectory()) {
                fileEventHandler.handleDirectoryDelete(relativePath);
                totalDirectoriesDeleted.incrementAndGet();
            } else {
                fileEventHandler.handleFileDelete(relativePath, path.toString());
                totalFilesDeleted.incrementAndGet();
            }
            return;
        }

        if (kind == StandardWatchEventKinds.ENTRY_CREATE && file.isDirectory()) {
            log.info("【目录创建事件】检测到新目录: {} (相对路径: {})", path, relativePath);
            registerNewDirectory(path);
            fileEventHandler.handleDirectoryCreate(path.toString(), relativePath);
            totalDirectoriesCreated.incrementAndGet();
            return;
        }

        // 文件修改事件（仅处理MODIFY，不处理CREATE）
        if (file.isFile() && kind == StandardWatchEventKinds.ENTRY_MODIFY) {
            fileEventHandler.handleFileModify(file, relativePath);
            totalFilesModified.incrementAndGet();
        }
    }

    /**
     * Used at start and after a key becomes invalid; a missing root only logs a warning. An
     * excluded directory is not registered but is still descended into, because CONTINUE rather
     * than SKIP_SUBTREE is returned, so its non-excluded subdirectories are watched.
     * SimpleFileVisitor rethrows failures to read an entry, which aborts the walk and propagates
     * the IOException.
     */
    private void registerDirectoryTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            log.warn("【监控注册】根目录不存在: {}", root);
            return;
        }

        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (shouldExclude(dir)) {
                    return FileVisitResult.CONTINUE;
                }
                try {
                    // All three kinds are registered on every directory; ENTRY_CREATE on a parent
                    // is what lets monitorLoop see new subdirectories and register them in turn.
                    dir.register(watchService,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_DELETE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                    watchedDirectories.add(dir);
                    log.debug("【注册监控】目录: {} (相对路径: {})", dir, getRelativePath(dir.toString()));
                } catch (IOException e) {
                    log.error("【注册失败】无法注册监控目录: {}", dir, e);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Does nothing when no watch service exists yet. Walks run on the single registrar thread, one
     * at a time in submission order, so they never block the monitor thread. The walk registers
     * nested subdirectories it finds, but files already inside the new directory are not reported
     * by it.
     */
    private void registerNewDirectory(Path dir) {
        if (watchService == null) return;

        directoryRegistrar.submit(() -> {
            try {
                Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path subDir, BasicFileAttributes attrs) {
                        if (!shouldExclude(subDir)) {
                            try {
                                subDir.register(watchService,
                                        StandardWatchEventKinds.ENTRY_CREATE,
                                        StandardWatchEventKinds.ENTRY_DELETE,
                                        StandardWatchEventKinds.ENTRY_MODIFY);
                                watchedDirectories.add(subDir);
                            } catch (IOException e) {
                                log.error("【注册失败】无法注册监控目录: {}", subDir, e);
                            }
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
                log.info("【注册完成】新目录 {} 及其子目录已注册监控", dir);
            } catch (IOException e) {
                log.error("【递归注册失败】目录: {}", dir, e);
            }
        });
    }

    /**
     * Size is shown only for existing files and never for deletes, e.g. 1536 bytes prints as 1.50
     * KB; a deleted directory no longer reports isDirectory, so it is logged as a file.
     */
    private void logEvent(WatchEvent.Kind<?> kind, Path path) {
        String eventType = kind == StandardWatchEventKinds.ENTRY_CREATE ? "创建" :
                kind == StandardWatchEventKinds.ENTRY_DELETE ? "删除" :
                        kind == StandardWatchEventKinds.ENTRY_MODIFY ? "修改" : kind.name();

        File file = path.toFile();
        String timeStr = LocalDateTime.now().format(LOG_DATE_FORMAT);
        String relativePath = getRelativePath(path.toString());

        if (file.isDirectory()) {
            log.info("【{}】[目录{}] {} (相对路径: {})", timeStr, eventType, path, relativePath);
        } else {
            String sizeInfo = file.exists() && kind != StandardWatchEventKinds.ENTRY_DELETE
                    ? String.format(" (大小: %.2f KB)", file.length() / 1024.0)
                    : "";
            log.info("【{}】[文件{}] {}{} (相对路径: {})", timeStr, eventType, path, sizeInfo, relativePath);
        }
    }

    /**
     * Both helpers delegate to FileConfig, so exclusion rules and the relative-path form come from
     * configuration, not from normalizedRootPath.
     */
    private boolean shouldExclude(Path path) {
        return fileConfig.shouldExclude(path.toString());
    }

    private String getRelativePath(String fullPath) {
        return fileConfig.getFileSonPath(fullPath);
    }

    /**
     * The flag is cleared first so the loop stops after its current poll, then each executor gets
     * up to 5 s to finish queued work before shutdownNow interrupts it, so the call can take about
     * 10 s; only after that is the watch service closed. Interrupted create waiters fall through
     * to the exists check in handleFileCreateAsync.
     */
    @Override
    public void stop() throws IOException {
        isRunning.set(false);

        if (directoryRegistrar != null) {
            directoryRegistrar.shutdown();
            try {
                if (!directoryRegistrar.awaitTermination(5, TimeUnit.SECONDS)) {
                    directoryRegistrar.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If this thread is interrupted while waiting, the executor is forced down and the
                // interrupt flag restored for the caller.
                directoryRegistrar.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        if (createEventExecutor != null) {
            createEventExecutor.shutdown();
            try {
                if (!createEventExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                    createEventExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                createEventExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        if (watchService != null) {
            watchService.close();
        }
        log.info("【WatchService引擎】监控已停止");
    }

    @Override
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("eventsProcessed", totalEventsProcessed.get());
        status.put("totalFilesCreated", totalFilesCreated.get());
        status.put("totalFilesModified", totalFilesModified.get());
        status.put("totalFilesDeleted", totalFilesDeleted.get());
        status.put("totalFilesMoved", totalFilesMoved.get());
        status.put("totalDirectoriesCreated", totalDirectoriesCreated.get());
        status.put("totalDirectoriesDeleted", totalDirectoriesDeleted.get());
        status.put("totalDirectoriesMoved", totalDirectoriesMoved.get());
        status.put("normalizedRootPath", normalizedRootPath);
        status.put("isRunning", isRunning.get());
        return status;
    }

    @Override
    public String getEngineName() {
        return "WatchService";
    }
}
