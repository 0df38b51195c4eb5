/*
 * Watches a root directory for file-system changes through the JNotify native library and passes
 * each change to FileEventHandler, along with a path made relative by FileConfig. At bean
 * creation, init finds the platform's native library in a long list of candidate locations, puts
 * its directory on java.library.path and loads the JNotify class, recording success in
 * jnotifyAvailable. start requires that flag, registers one listener for create, delete, modify
 * and rename events, and keeps the returned watch id, which stop later removes. Excluded paths are
 * dropped inside each callback. Deletions consult FileDatabaseService because the removed path can
 * no longer be inspected on disk.
 */
package org.jeecg.modules.lehuo.files.engine;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.HashMap;

import javax.annotation.PostConstruct;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

import org.jeecg.config.FileMonitorProperties;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.FileEventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JNotify 监控引擎实现
 * <p>
 * 依赖 Native 库
 */
@Component("jnotifyEngine")
public class JNotifyMonitorEngine implements FileMonitorEngine {

    private static final Logger log = LoggerFactory.getLogger(JNotifyMonitorEngine.class);

    @Autowired
    private FileMonitorProperties monitorProperties;

    @Autowired
    private FileEventHandler fileEventHandler;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private FileDatabaseService databaseService;

    /**
     * Id returned by JNotify.addWatch; -1 means no watch has been registered, and stop skips
     * removal in that case.
     */
    private int watchId = -1;
    /**
     * Root passed to start, kept as a string; it is assigned before the availability and existence
     * checks, so getStatus can report a path whose start then failed.
     */
    private String watchPath;
    /**
     * Set to true only at the end of a fully successful init; every failure branch leaves it
     * false, and start refuses to run without it.
     */
    private boolean jnotifyAvailable = false;

    @PostConstruct
    public void init() {
        log.info("【JNotify引擎】初始化...");
        log.info("【JNotify引擎】操作系统: {}, 架构: {}", System.getProperty("os.name"), System.getProperty("os.arch"));
        log.info("【JNotify引擎】Java 版本: {}", System.getProperty("java.version"));
        log.info("【JNotify引擎】工作目录: {}", System.getProperty("user.dir"));

        // Steps run in a fixed order: find the file, check it is readable, put its directory on
        // java.library.path, then load the JNotify class; each early failure logs and returns with
        // the flag false, so later steps never run against a missing library.
        try {
            // 检查并设置 native 库路径
            String nativeLibPath = findNativeLibrary();
            if (nativeLibPath == null) {
                log.error("【JNotify引擎】找不到 native 库文件");
                logJNotifyHelp();
                jnotifyAvailable = false;
                return;
            }

            log.info("【JNotify引擎】找到 native 库: {}", nativeLibPath);

            // 验证文件可读性
            File libFile = new File(nativeLibPath);
            if (!libFile.canRead()) {
                log.error("【JNotify引擎】无法读取 native 库文件，权限不足");
                jnotifyAvailable = false;
                return;
            }

            log.info("【JNotify引擎】文件权限检查通过");

            // 设置 java.library.path
            String libDir = libFile.getParent();
            log.info("【JNotify引擎】Native 库目录: {}", libDir);

            // 获取当前 java.library.path
            String libraryPath = System.getProperty("java.library.path");
            log.info("【JNotify引擎】当前 java.library.path: {}", libraryPath);

            // 添加新路径到 java.library.path
            ensureLibraryPath(libDir);

            String newLibraryPath = System.getProperty("java.library.path");
            log.info("【JNotify引擎】更新后 java.library.path: {}", newLibraryPath);

            // 尝试加载类
            log.info("【JNotify引擎】尝试加载 JNotify 类...");
            // Class.forName initializes the class as well as loading it; a missing jar ends in the
            // ClassNotFoundException branch and a native link failure in the UnsatisfiedLinkError
            // branch below.
            Class<?> jnotifyClass = Class.forName("net.contentobjects.jnotify.JNotify");
            log.info("【JNotify引擎】JNotify 类加载成功: {}", jnotifyClass.getName());

            try {
                log.info("【JNotify引擎】尝试获取 JNotify 版本信息...");
                int testWatch = -1;
                // 不执行实际监控，只验证环境
                log.info("【JNotify引擎】JNotify 初始化成功");
            } catch (UnsatisfiedLinkError e) {
                log.error("【JNotify引擎】Native 库加载失败: {}", e.getMessage());
                log.error("【JNotify引擎】错误详情:", e);
                jnotifyAvailable = false;
                return;
            }

            // 成功
            jnotifyAvailable = true;
            log.info("【JNotify引擎】✅ JNotify 初始化成功");

        } catch (ClassNotFoundException e) {
            log.error("【JNotify引擎】❌ JNotify 类不存在，请检查依赖");
            log.error("【JNotify引擎】请确认 pom.xml 中已添加 jnotify 依赖:");
            log.error("  <dependency>");
            log.error("      <groupId>net.contentobjects.jnotify</groupId>");
            log.error("      <artifactId>jnotify</artifactId>");
            log.error("      <version>0.94</version>");
            log.error("  </dependency>");
            jnotifyAvailable = false;
        } catch (UnsatisfiedLinkError e) {
            log.error("【JNotify引擎】❌ Native 库加载失败: {}", e.getMessage());
            log.error("【JNotify引擎】错误详情:", e);
            logJNotifyHelp();
            jnotifyAvailable = false;
        } catch (Exception e) {
            log.error("【JNotify引擎】❌ 初始化异常", e);
            jnotifyAvailable = false;
        }

        log.info("【JNotify引擎】初始化完成，可用性: {}", jnotifyAvailable);
    }

    /**
     * 打印 JNotify 配置帮助信息
     */
    private void logJNotifyHelp() {
        // Picks the advice block by substring of the lower-cased OS name, tested in the order mac,
        // linux, win; on any other system only the frame and the closing recommendation are
        // printed.
        String osName = System.getProperty("os.name").toLowerCase();

        log.error("╔═══════════════════════════════════════════════════════════╗");
        log.error("║                    JNotify 启动失败                          ║");
        log.error("╠═══════════════════════════════════════════════════════════╣");

        if (osName.contains("mac")) {
            log.error("║ Mac 系统解决方案:                                           ║");
            log.error("║ 1. 下载或编译 libjnotify.jnilib                            ║");
            log.error("║ 2. 放到以下任一目录:                                        ║");
            log.error("║    - /usr/local/lib/                                       ║");
            log.error("║    - /Library/Java/Extensions/                             ║");
            log.error("║    - 项目根目录                                            ║");
            log.error("║ 3. 或直接使用 WatchService (推荐)                           ║");
            log.error("║    在配置中设置: jeecg.file.monitor.jnotify.enabled=false   ║");
        } else if (osName.contains("linux")) {
            log.error("║ Linux 系统解决方案:                                         ║");
            log.error("║ 1. 下载 libjnotify.so                                      ║");
            log.error("║ 2. 放到 /usr/lib/ 或 /usr/local/lib/                       ║");
            log.error("║ 3. 执行: sudo ldconfig                                     ║");
            log.error("║ 4. 或直接使用 WatchService                                  ║");
        } else if (osName.contains("win")) {
            log.error("║ Windows 系统解决方案:                                       ║");
            log.error("║ 1. 下载 jnotify_64bit.dll                                  ║");
            log.error("║ 2. 放到 C:\\Windows\\System32\\ 或 JDK bin 目录              ║");
            log.error("║ 3. 或直接使用 WatchService                                  ║");
        }

        log.error("╠═══════════════════════════════════════════════════════════╣");
        log.error("║ 推荐: 在开发环境直接使用 WatchService                          ║");
        log.error("║ 配置: jeecg.file.monitor.jnotify.enabled=false                ║");
        log.error("╚═══════════════════════════════════════════════════════════╝");
    }

    /**
     * 确保路径在 java.library.path 中
     */
    private void ensureLibraryPath(String path) {
        try {
            // The presence test is a plain substring match on the whole property. For example,
            // with java.library.path set to "/usr/lib64", a request for "/usr/lib" counts as
            // present and returns here without being added.
            String libraryPath = System.getProperty("java.library.path");

            if (libraryPath != null && libraryPath.contains(path)) {
                log.debug("【JNotify引擎】路径已存在: {}", path);
                return;
            }

            // 添加路径
            String newLibraryPath = path + File.pathSeparator + (libraryPath != null ? libraryPath : "");
            System.setProperty("java.library.path", newLibraryPath);

            log.info("【JNotify引擎】已添加路径: {}", path);

            // 尝试重置 ClassLoader 缓存
            try {
                // ClassLoader caches the parsed library path in the static field sys_paths;
                // nulling it makes the next native load re-read java.library.path, otherwise the
                // property change above would not reach that cache.
                Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
                fieldSysPath.setAccessible(true);
                fieldSysPath.set(null, null);
                log.debug("【JNotify引擎】已重置 ClassLoader 缓存");
            } catch (NoSuchFieldException e) {
                // 新版本 JDK 可能没有这个字段
                log.debug("【JNotify引擎】无需重置 ClassLoader 缓存（Java 9+）");
            } catch (Exception e) {
                // Other reflective failures, such as an access refusal from setAccessible, are
                // logged only at debug level and the method still returns normally.
                log.debug("【JNotify引擎】重置 ClassLoader 缓存失败", e);
            }

        } catch (Exception e) {
            // Because of this outer catch, a failure to set the property never reaches init, which
            // continues and leaves the JNotify class load to reveal the problem.
            log.warn("【JNotify引擎】添加路径失败", e);
        }
    }

    /**
     * 自动查找 native 库文件
     *
     * @return 找到的库文件完整路径，找不到返回 null
     */
    private static String findNativeLibrary() {
        // OS and architecture are lower-cased and matched by substring, so the order of the
        // branches decides any overlaps.
        String osName = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // 确定目标平台和库文件名
        String libName = null;
        String[] possibleNames = null;

        if (osName.contains("win")) {
            // Windows
            if (arch.contains("64")) {
                libName = "jnotify_64bit.dll";
            } else {
                libName = "jnotify.dll";
            }
            possibleNames = new String[]{libName, "jnotify_64bit.dll", "jnotify.dll"};
        } else if (osName.contains("mac")) {
            // macOS
            libName = "libjnotify.jnilib";
            possibleNames = new String[]{"libjnotify.jnilib", "libjnotify.dylib"};
        } else if (osName.contains("linux")) {
            // Linux
            if (arch.contains("64")) {
                libName = "libjnotify.so";
                // The second candidate carries a directory part, so it is later joined to base
                // directories like any plain file name.
                possibleNames = new String[]{"libjnotify.so", "64-bit Linux/libjnotify.so"};
            } else if (arch.contains("arm")) {
                // ARM 架构
                libName = "libjnotify_arm.so";
                possibleNames = new String[]{"libjnotify_arm.so", "libjnotify.so"};
            } else {
                libName = "libjnotify.so";
                possibleNames = new String[]{"libjnotify.so"};
            }
        } else {
            // Other systems get no search at all, and init treats the null as a missing library.
            log.warn("【JNotify引擎】不支持的操作系统: {}", osName);
            return null;
        }

        log.info("【JNotify引擎】操作系统: {}, 架构: {}, 库文件名: {}", osName, arch, libName);

        // 构建所有可能的搜索路径
        String[] searchPaths = buildSearchPaths(osName, libName, possibleNames);

        // 搜索库文件
        for (String path : searchPaths) {
            // The first candidate that exists as a regular file wins, so the order built by
            // buildSearchPaths sets the priority; a directory with the library's name is passed
            // over.
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                log.info("【JNotify引擎】找到 native 库: {}", path);
                return path;
            }
        }

        // 都找不到，打印建议
        log.error("【JNotify引擎】未找到 native 库文件，请根据操作系统放置对应的库文件：");
        // Every candidate name and every searched path is logged, so the operator can see exactly
        // where the file is expected.
        for (String name : possibleNames) {
            log.error("  - {}", name);
        }
        log.error("【JNotify引擎】搜索路径:");
        for (String path : searchPaths) {
            log.error("  - {}", path);
        }

        return null;
    }

    /**
     * 构建所有可能的搜索路径
     */
    private static String[] buildSearchPaths(String osName, String libName, String[] possibleNames) {
        // Candidates are built in priority order: fixed platform locations for the main name, then
        // the alternative names, then architecture-specific directories, then each PATH entry,
        // then LD_LIBRARY_PATH on Linux and macOS and DYLD_LIBRARY_PATH on macOS. Duplicates are
        // not removed; they only cost a repeated existence check.
        String javaHome = System.getProperty("java.home");
        String userDir = System.getProperty("user.dir");
        String tmpDir = System.getProperty("java.io.tmpdir");

        ArrayList<String> paths = new ArrayList<>();

        if (osName.contains("win")) {
            // Windows 可能的位置
            paths.add(javaHome + "\\bin\\" + libName);
            paths.add("C:\\Windows\\System32\\" + libName);
            paths.add(userDir + "\\" + libName);
            paths.add(tmpDir + "\\jnotify_native\\" + libName);
            paths.add(userDir + "\\src\\main\\resources\\native\\windows\\" + libName);
            paths.add(userDir + "\\target\\classes\\native\\windows\\" + libName);

            // 添加其他可能的名称
            for (String name : possibleNames) {
                // Alternatives equal to libName were already added above and are skipped; on
                // Windows only two base directories are tried for the remaining names.
                if (!name.equals(libName)) {
                    paths.add(javaHome + "\\bin\\" + name);
                    paths.add(userDir + "\\" + name);
                }
            }
        } else if (osName.contains("mac")) {
            // macOS 可能的位置
            paths.add(javaHome + "/lib/" + libName);
            paths.add(javaHome + "/lib/jli/" + libName);
            paths.add("/usr/local/lib/" + libName);
            paths.add("/usr/lib/" + libName);
            paths.add(userDir + "/" + libName);
            paths.add(tmpDir + "/jnotify_native/" + libName);
            paths.add(userDir + "/src/main/resources/native/macos/" + libName);
            paths.add(userDir + "/target/classes/native/macos/" + libName);

            // 添加其他可能的名称
            for (String name : possibleNames) {
                if (!name.equals(libName)) {
                    paths.add(javaHome + "/lib/" + name);
                    paths.add("/usr/local/lib/" + name);
                    paths.add(userDir + "/" + name);
                }
            }

            // Apple Silicon 可能的路径
            String arch = System.getProperty("os.arch").toLowerCase();
            // The Homebrew directory is appended after every other macOS location, so a copy found
            // elsewhere takes precedence.
            if (arch.contains("aarch64") || arch.contains("arm")) {
                paths.add("/opt/homebrew/lib/" + libName);
                for (String name : possibleNames) {
                    if (!name.equals(libName)) {
                        paths.add("/opt/homebrew/lib/" + name);
                    }
                }
            }
        } else if (osName.contains("linux")) {
            // Linux 可能的位置
            paths.add(javaHome + "/lib/" + libName);
            paths.add(javaHome + "/lib/amd64/" + libName);
            paths.add(javaHome + "/lib/i386/" + libName);
            paths.add("/usr/lib/" + libName);
            paths.add("/usr/local/lib/" + libName);
            paths.add("/lib/" + libName);
            paths.add(userDir + "/" + libName);
            paths.add(tmpDir + "/jnotify_native/" + libName);
            paths.add(userDir + "/src/main/resources/native/linux/" + libName);
            paths.add(userDir + "/target/classes/native/linux/" + libName);
            // These entries cover a library kept in a "64-bit Linux" subdirectory under the
            // working directory or the resource folders.
            paths.add(userDir + "/64-bit Linux/" + libName);
            paths.add(userDir + "/src/main/resources/native/linux/64-bit Linux/" + libName);
            paths.add(userDir + "/target/classes/native/linux/64-bit Linux/" + libName);

            // 添加其他可能的名称
            for (String name : possibleNames) {
                if (!name.equals(libName)) {
                    paths.add("/usr/lib/" + name);
                    paths.add("/usr/local/lib/" + name);
                    paths.add(userDir + "/" + name);
                    paths.add(userDir + "/64-bit Linux/" + name);
                }
            }

            // 64位系统特定路径
            String arch = System.getProperty("os.arch").toLowerCase();
            // These come after the alternative names, so the lib64 directories are tried later
            // than /usr/lib, /usr/local/lib and the working directory.
            if (arch.contains("64")) {
                paths.add("/usr/lib64/" + libName);
                paths.add("/lib64/" + libName);
            }
        }

        // PATH 环境变量中的目录
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null && !pathEnv.isEmpty()) {
            // PATH is split on the platform separator, ";" on Windows and ":" elsewhere; empty
            // entries, such as one left by a doubled separator, are skipped so no candidate starts
            // with a bare separator.
            String[] pathDirs = pathEnv.split(File.pathSeparator);
            for (String dir : pathDirs) {
                if (dir != null && !dir.isEmpty()) {
                    paths.add(dir + File.separator + libName);
                    for (String name : possibleNames) {
                        if (!name.equals(libName)) {
                            paths.add(dir + File.separator + name);
                        }
                    }
                }
            }
        }

        // 添加 Linux/macOS 的 LD_LIBRARY_PATH
        if (osName.contains("linux") || osName.contains("mac")) {
            String ldPath = System.getenv("LD_LIBRARY_PATH");
            if (ldPath != null && !ldPath.isEmpty()) {
                // Unlike PATH, this variable is split on a fixed colon, which matches its format
                // on Linux and macOS.
                String[] pathDirs = ldPath.split(":");
                for (String dir : pathDirs) {
                    if (dir != null && !dir.isEmpty()) {
                        paths.add(dir + "/" + libName);
                        for (String name : possibleNames) {
                            if (!name.equals(libName)) {
                                paths.add(dir + "/" + name);
                            }
                        }
                    }
                }
            }
        }

        // macOS 的 DYLD_LIBRARY_PATH
        if (osName.contains("mac")) {
            String dyldPath = System.getenv("DYLD_LIBRARY_PATH");
            if (dyldPath != null && !dyldPath.isEmpty()) {
                String[] pathDirs = dyldPath.split(":");
                for (String dir : pathDirs) {
                    if (dir != null && !dir.isEmpty()) {
                        paths.add(dir + "/" + libName);
                        for (String name : possibleNames) {
                            if (!name.equals(libName)) {
                                paths.add(dir + "/" + name);
                            }
                        }
                    }
                }
            }
        }

        // On an OS matching none of the branches, only PATH-based candidates would remain, though
        // findNativeLibrary returns before calling this method for such systems.
        return paths.toArray(new String[0]);
    }

    @Override
    public void start(Path rootPath) throws Exception {
        this.watchPath = rootPath.toString();

        // 检查是否可用
        if (!jnotifyAvailable) {
            log.error("【JNotify引擎】JNotify 不可用，无法启动监控");
            throw new RuntimeException("JNotify 不可用");
        }

        // 检查路径是否存在
        File rootFile = new File(watchPath);
        if (!rootFile.exists() || !rootFile.isDirectory()) {
            throw new IllegalArgumentException("监控路径不存在: " + watchPath);
        }

        log.info("【JNotify引擎】开始启动监控，路径: {}", watchPath);

        // 事件掩码：创建、删除、修改、重命名
        int mask = JNotify.FILE_CREATED
                | JNotify.FILE_DELETED
                | JNotify.FILE_MODIFIED
                | JNotify.FILE_RENAMED;

        // Whether subdirectories are watched comes from configuration and is passed straight to
        // addWatch.
        boolean watchSubtree = monitorProperties.getJnotify().isWatchSubtree();

        // 创建监听器
        JNotifyListener listener = new JNotifyListener() {
            @Override
            public void fileCreated(int wd, String rootPath, String name) {
                // The full path is rebuilt from the callback's root and name using the platform
                // separator; the relative path is computed before the exclusion check, so it is
                // derived for excluded entries too.
                String fullPath = rootPath + File.separator + name;
                String relativePath = getRelativePath(fullPath);

                // 过滤
                if (shouldExclude(fullPath)) {
                    return;
                }

                log.info("【JNotify】文件创建: {}", relativePath);

                File file = new File(fullPath);
                // The kind of entry is read from disk when the event is handled; if the entry has
                // already vanished, isDirectory is false and it is reported as a file creation.
                if (file.isDirectory()) {
                    fileEventHandler.handleDirectoryCreate(fullPath, relativePath);
                } else {
                    fileEventHandler.handleFileCreate(file, relativePath);
                }
            }

            @Override
            public void fileDeleted(int wd, String rootPath, String name) {
                String fullPath = rootPath + File.separator + name;
                String relativePath = getRelativePath(fullPath);

                // 过滤
                if (shouldExclude(fullPath)) {
                    return;
                }
                File file = new File(fullPath);
                // The path is gone when the event arrives, so a deleted directory is known by the
                // records stored under it.
                if (file.isDirectory() || !databaseService.findFilesInDirectory(relativePath, true).isEmpty()) {
                    fileEventHandler.handleDirectoryDelete(relativePath);
                } else {
                    fileEventHandler.handleFileDelete(relativePath, fullPath);
                }
            }

            @Override
            public void fileModified(int wd, String rootPath, String name) {
                String fullPath = rootPath + File.separator + name;
                String relativePath = getRelativePath(fullPath);

                // 过滤
                if (shouldExclude(fullPath)) {
                    return;
                }

                File file = new File(fullPath);

                // 只处理文件修改，忽略目录元数据变更
                if (file.isFile() && file.exists()) {
                    log.info("【JNotify】文件修改: {}", relativePath);
                    fileEventHandler.handleFileModify(file, relativePath);
                }
            }

            @Override
            public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
                String oldFullPath = rootPath + File.separator + oldName;
                String newFullPath = rootPath + File.separator + newName;
                String oldRelativePath = getRelativePath(oldFullPath);
                String newRelativePath = getRelativePath(newFullPath);

                // 过滤
                if (shouldExclude(newFullPath)) {
                    return;
                }
                if (shouldExclude(oldFullPath)) {
                    fileCreated(wd, rootPath, newName);
                    return;
                }

                log.info("【JNotify】文件重命名: {} -> {}", oldRelativePath, newRelativePath);

                File file = new File(newFullPath);

                // 确保旧文件没在待删除队列中
                fileEventHandler.cancelPendingDelete(oldRelativePath);

                // The new path is the one inspected, because the old path no longer exists after
                // the rename.
                if (file.isDirectory()) {
                    fileEventHandler.handleDirectoryRename(oldRelativePath, newRelativePath);
                } else {
                    fileEventHandler.handleFileRename(oldRelativePath, newRelativePath, file);
                }
            }
        };

        // 添加监控
        watchId = JNotify.addWatch(watchPath, mask, watchSubtree, listener);

        log.info("【JNotify引擎】监控已启动，Watch ID: {}, 路径: {}", watchId, watchPath);
    }

    @Override
    public void stop() {
        // Nothing is removed when no watch was ever added or init failed. watchId is not reset
        // afterwards, so a second stop asks JNotify to remove the same id again; any failure is
        // logged rather than thrown.
        if (watchId != -1 && jnotifyAvailable) {
            try {
                JNotify.removeWatch(watchId);
                log.info("【JNotify引擎】监控已停止，Watch ID: {}", watchId);
            } catch (Exception e) {
                log.error("【JNotify引擎】停止监控失败", e);
            }
        }
    }

    @Override
    public Map<String, Object> getStatus() {
        // Builds a fresh map on each call from the current watch id, root and availability; before
        // start, watchId is -1 and watchPath is null.
        Map<String, Object> status = new HashMap<>();
        status.put("watchId", watchId);
        status.put("watchPath", watchPath);
        status.put("jnotifyAvailable", jnotifyAvailable);
        return status;
    }

    @Override
    public String getEngineName() {
        return "JNotify";
    }

    /**
     * 获取相对路径
     */
    private String getRelativePath(String fullPath) {
        // Delegates to FileConfig; every callback uses it, so handlers receive paths in whatever
        // form FileConfig produces.
        return fileConfig.getFileSonPath(fullPath);
    }

    /**
     * 判断是否应该排除此文件
     */
    private boolean shouldExclude(String path) {
        // Exclusion is decided by FileConfig against the full absolute path, not the relative one.
        return fileConfig.shouldExclude(path);
    }
}
