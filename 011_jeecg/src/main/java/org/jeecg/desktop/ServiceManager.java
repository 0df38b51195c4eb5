/*
 * Starts and stops a Java server as a child process for one port, and registers or removes a
 * per-port start at login: a launchd LaunchAgent plist on macOS, and on every other OS a VBS
 * script plus an HKCU Run registry value. The constructor loads one Config whose instance list
 * supplies each port's data directory, video directory and Redis port. The field instancePort is
 * shared state: the plist label, plist path, script path and registry value name are all built
 * from it, and the overloads that take a port set it and put the old value back in a finally
 * block. Processes launched by startApp are kept by port; isAppRunning and stopAll read them and
 * fall back to a TCP connect probe on localhost. stopAll moves from the process handle to killing
 * whatever listens on the app and Redis ports, then polls until those ports close.
 */
package org.jeecg.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 服务管理器 - 管理 YOUEDEN.TV 应用启动
 */
public class ServiceManager {
    /**
     * Root passed to the constructor, used for the logs and app folders and for the startup script
     * path; the server's working directory comes from config.getInstallDir() instead.
     */
    private final String installDir;
    /**
     * Loaded once in the constructor and used by every method except startApp, which takes its own
     * Config argument.
     */
    private final Config config;
    /**
     * Child process handles keyed by server port: startApp puts, stopAll removes, isAppRunning
     * reads; a second start on the same port replaces the earlier handle.
     */
    private final Map<Integer, Process> appProcesses = new ConcurrentHashMap<>();
    /**
     * Port the port-keyed helpers act on; it starts as config.getPort() and is changed by
     * setInstancePort or, for one call only, by the port-taking overloads.
     */
    private int instancePort;
    /**
     * Every launched process is appended here under this list's own monitor; no shown code removes
     * entries or reads them.
     */
    private List<Process> allProcesses = new ArrayList<>();

    /**
     * Receives every message passed to log; the constructor installs one that prints to standard
     * output, and setLogCallback replaces it.
     */
    private LogCallback logCallback;

    /**
     * Hook through which a caller can mirror the log lines of this manager, for example into a
     * window.
     */
    public interface LogCallback {
        void log(String message);
    }

    public void setLogCallback(LogCallback callback) {
        this.logCallback = callback;
    }

    /**
     * Always prints to standard output first, then forwards to the callback only when one is set,
     * so a null callback just skips the second step.
     */
    private void log(String message) {
        System.out.println(message);
        if (logCallback != null) {
            logCallback.log(message);
        }
    }

    /**
     * Construction does not fail when a directory can't be created: those errors are caught and
     * printed to standard error only.
     */
    public ServiceManager(String installDir) {
        this.installDir = installDir;
        this.config = Config.load(installDir);
        this.instancePort = config.getPort();

        // 创建必要的目录
        try {
            // 确保数据目录存在
            String dataDir = config.getDataDirPath();
            // A null or empty data directory path is skipped; the result of mkdirs is ignored here
            // and in the checks below.
            if (dataDir != null && !dataDir.isEmpty()) {
                new File(dataDir).mkdirs();
            }

            // 确保其他必要目录存在
            File logsDir = new File(installDir, "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }

            File appDir = new File(installDir, "app");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
        } catch (Exception e) {
            System.err.println("Create directory failed: " + e.getMessage());
        }

        // macOS 创建 LaunchAgents 目录
        if (isMac()) {
            // The LaunchAgents folder must exist before registerMacAutoStart opens the plist file
            // with FileOutputStream, which would otherwise throw.
            File launchAgentsDir = new File(System.getProperty("user.home") + "/Library/LaunchAgents");
            if (!launchAgentsDir.exists()) {
                launchAgentsDir.mkdirs();
            }
        }

        // 设置默认日志回调
        setLogCallback(message -> System.out.println(message));
    }

    /**
     * Changes the target of later calls to isAppRunning, getServicesStatus, stopAll and the
     * no-argument auto-start methods.
     */
    public void setInstancePort(int port) {
        this.instancePort = port;
    }

    /**
     * Case-insensitive substring test on os.name; every branch in this class treats any OS that
     * fails it as Windows.
     */
    private boolean isMac() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * 启动主应用
     */
    public boolean startApp(Config config) throws Exception {
        // Returns false for a missing jar or an unusable launcher, returns true once the process
        // has been spawned (without waiting for it to accept connections), and logs and rethrows
        // any other exception.
        log("=== Starting main application (port: " + config.getPort() + ") ===");

        // 查找可用 Redis 端口
        int availableRedisPort = config.findAvailableRedisPort();
        // The Redis port found here is only logged; it is not added to the command built below.
        log("可用 Redis 端口: " + availableRedisPort);

        try {
            // 检查 Jar 文件是否存在
            String jarPath = config.getMainJarPath();
            // The same jar path serves later as both the -javaagent value and the -jar argument.
            File jarFile = new File(jarPath);
            if (!jarFile.exists()) {
                log("Error: youeden.jar not found! Path: " + jarPath);
                return false;
            }
            log("JAR file exists: " + jarPath);

            // 获取 Java 路径
            String javaPath;
            // macOS launches the configured java binary; the other branch uses javaw, which starts
            // without a console window.
            if (isMac()) {
                // macOS: 使用 java
                javaPath = config.getJavaPath();
                log("java path: " + javaPath);

                // 检查 Java 是否存在
                if (!javaPath.equals("java")) {
                    // An explicit path is checked on disk, and if it is missing the bare command
                    // name is used so it resolves through PATH.
                    File javaFile = new File(javaPath);
                    if (!javaFile.exists()) {
                        log("Bundle java not found, using system java...");
                        javaPath = "java";
                    }
                }

                // 尝试执行 java 命令
                if (javaPath.equals("java")) {
                    try {
                        // The bare command is probed with -version and must exit 0; waitFor has no
                        // timeout here, so a hanging launcher blocks this call.
                        ProcessBuilder checkPb = new ProcessBuilder("java", "-version");
                        checkPb.redirectErrorStream(true);
                        Process checkProcess = checkPb.start();
                        int exitCode = checkProcess.waitFor();
                        if (exitCode != 0) {
                            log("Error: system java not available");
                            return false;
                        }
                        log("System java available");
                    } catch (Exception e) {
                        log("Error executing system java: " + e.getMessage());
                        return false;
                    }
                }
            } else {
                // Windows: 使用 javaw
                javaPath = config.getJavaWPath();
                // Mirrors the macOS branch with javaw, falling back to the bare name if the
                // configured file is missing.
                log("javaw path: " + javaPath);

                // 检查 Java 是否存在
                if (!javaPath.equals("javaw")) {
                    // Missing file only triggers the fallback; the probe below decides whether the
                    // fallback can be used.
                    File javaFile = new File(javaPath);
                    if (!javaFile.exists()) {
                        log("Error: javaw.exe not found! Path: " + javaPath);
                        log("Trying system javaw...");
                        javaPath = "javaw";
                    }
                }

                // 尝试执行 java 命令
                if (javaPath.equals("javaw")) {
                    try {
                        // Same -version probe as on macOS: a non-zero exit or a failed start makes
                        // startApp return false.
                        ProcessBuilder checkPb = new ProcessBuilder("javaw", "-version");
                        checkPb.redirectErrorStream(true);
                        Process checkProcess = checkPb.start();
                        int exitCode = checkProcess.waitFor();
                        if (exitCode != 0) {
                            log("Error: system javaw not available");
                            return false;
                        }
                        log("System javaw available");
                    } catch (Exception e) {
                        log("Error executing system javaw: " + e.getMessage());
                        return false;
                    }
                }
            }

            // 构建启动命令
            String[] args = config.toJavaArgs();
            // Order matters: JVM options and -javaagent must come before -jar, because everything
            // after the jar path is passed to the application. Example for port 8080: javaw
            // <config args> -javaagent:C:\app\x.jar -jar C:\app\x.jar --server.port=8080.
            List<String> cmd = new ArrayList<>();
            cmd.add(javaPath);

            // 添加参数
            for (String arg : args) {
                cmd.add(arg);
            }

            // 添加 javaagent
            cmd.add("-javaagent:" + jarPath);

            // 添加 jar
            cmd.add("-jar");
            cmd.add(jarPath);

            // 添加端口
            cmd.add("--server.port=" + config.getPort());

            // Logs the full command line joined with spaces, so paths containing spaces are not
            // quoted in this message.
            log("Start command: " + String.join(" ", cmd));

            // 创建日志文件
            File logsDir = new File(installDir, "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }

            // One log file per port, e.g. port 8080 gives logs/app_8080.log; Redirect.to truncates
            // the file on each start rather than appending.
            File logFile = new File(logsDir, "app_" + config.getPort() + ".log");

            // 设置工作目录
            File workingDir = new File(config.getInstallDir());
            // ProcessBuilder.start fails if the working directory is missing, so it is created
            // first.
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }

            log("Working directory: " + workingDir.getAbsolutePath());

            // 启动进程
            ProcessBuilder pb = new ProcessBuilder(cmd);
            // Standard error is merged and all output goes to the file, so no pipe has to be
            // drained and the child cannot stall on a full buffer.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.to(logFile));
            pb.directory(workingDir);

            // Returns as soon as the process is spawned; this method never waits for it.
            Process appProcess = pb.start();

            // allProcesses is guarded by its own monitor. The handle that isAppRunning and stopAll
            // use is kept under the port of the instance it was started for.
            appProcesses.put(config.getPort(), appProcess);
            synchronized (allProcesses) {
                allProcesses.add(appProcess);
            }

            // Success here means the process was launched, not that the server is up.
            log("Main application process started (port: " + config.getPort() + ")");
            return true;

        } catch (Exception e) {
            log("Main application start failed: " + e.getMessage());
            e.printStackTrace();
            // Rethrowing leaves the caller to handle unexpected failures, unlike the missing-jar
            // and launcher cases, which return false.
            throw e;
        }
    }

    /**
     * 注册当前实例的开机启动（按端口）
     */
    public boolean registerAutoStart(int port) {
        // Swaps instancePort for the call and restores it in finally, even on exception. Example:
        // a manager on 8080 calling registerAutoStart(8081) writes the 8081 job, then targets 8080
        // again.
        int oldPort = this.instancePort;
        this.instancePort = port;
        try {
            if (isMac()) {
                return registerMacAutoStart();
            } else {
                return registerWindowsAutoStart();
            }
        } finally {
            this.instancePort = oldPort;
        }
    }

    /**
     * 取消当前实例的开机启动（按端口）
     */
    public boolean unregisterAutoStart(int port) {
        // Same swap and restore as registerAutoStart(int), for removal.
        int oldPort = this.instancePort;
        this.instancePort = port;
        try {
            if (isMac()) {
                return unregisterMacAutoStart();
            } else {
                return unregisterWindowsAutoStart();
            }
        } finally {
            this.instancePort = oldPort;
        }
    }

    /**
     * 根据端口获取实例配置
     */
    private InstanceConfig getInstanceByPort(int port) {
        // Linear scan of the configured instances; the first port match wins, and null (no
        // instance) makes the callers fail with a log message.
        for (InstanceConfig inst : config.getInstances()) {
            if (inst.getPort() == port) {
                return inst;
            }
        }
        return null;
    }

    /**
     * 检查当前实例是否已注册开机启动（按端口）
     */
    public boolean isAutoStartRegistered(int port) {
        // Same swap and restore, for the registration check.
        int oldPort = this.instancePort;
        this.instancePort = port;
        try {
            if (isMac()) {
                return isMacAutoStartRegistered();
            } else {
                return isWindowsAutoStartRegistered();
            }
        } finally {
            this.instancePort = oldPort;
        }
    }

    // ================== 开机启动注册 ==================

    /**
     * 注册当前实例的开机启动
     */
    public boolean registerAutoStart() {
        // Acts on the current instancePort without changing it.
        if (isMac()) {
            return registerMacAutoStart();
        } else {
            return registerWindowsAutoStart();
        }
    }

    /**
     * 取消当前实例的开机启动
     */
    public boolean unregisterAutoStart() {
        // Unregisters the current instancePort on the platform chosen by isMac.
        if (isMac()) {
            return unregisterMacAutoStart();
        } else {
            return unregisterWindowsAutoStart();
        }
    }

    /**
     * 检查当前实例是否已注册开机启动
     */
    public boolean isAutoStartRegistered() {
        // Checks registration for the current instancePort on the platform chosen by isMac.
        if (isMac()) {
            return isMacAutoStartRegistered();
        } else {
            return isWindowsAutoStartRegistered();
        }
    }

    /**
     * 获取 launchd/bootstrap 使用的标识符
     */
    private String getPlistLabel() {
        // A fixed prefix followed by the port, so each port gets its own launchd job; bootout and
        // the plist both use this value.
        return "com.youeden.tv." + instancePort;
    }

    /**
     * 获取 plist 文件完整路径
     */
    private String getPlistPath() {
        // File name is the label plus .plist, so the file and the launchd job stay paired per
        // port.
        String userHome = System.getProperty("user.home");
        return userHome + "/Library/LaunchAgents/com.youeden.tv." + instancePort + ".plist";
    }

    /**
     * 获取启动脚本完整路径
     */
    private String getStartupScriptPathWithPort() {
        // Per-port script: a .sh under Contents/MacOS on macOS, otherwise a .vbs directly under
        // installDir.
        if (isMac()) {
            return installDir + "/Contents/MacOS/start_" + instancePort + ".sh";
        } else {
            return installDir + File.separator + "start_app_" + instancePort + ".vbs";
        }
    }

    // ==================== macOS 开机启动 (LaunchAgent) ====================

    /**
     * 注册 macOS 开机启动
     */
    private boolean registerMacAutoStart() {
        // Steps run in order: build plist, write it, set 644, boot out any job with this label,
        // then bootstrap, so a job that is still loaded does not block loading the new file.
        log("=== 设置 macOS 开机启动 (LaunchAgent) 端口: " + instancePort + " ===");

        try {
            // 1. 生成 plist 内容
            String plistContent = generateMacLaunchAgentPlist();
            // Null comes from generateMacLaunchAgentPlist when the port has no instance, a path is
            // missing or building fails.
            if (plistContent == null) {
                log("无法生成 plist 内容");
                return false;
            }

            // 2. 写入 plist 文件
            String plistPath = getPlistPath();
            // Written as UTF-8 to match the encoding declared in the plist's XML header; any
            // existing file is overwritten.
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(plistPath), StandardCharsets.UTF_8))) {
                writer.print(plistContent);
            }

            // 3. 设置文件权限
            chmod(new File(plistPath), "644");

            log("plist 文件已写入: " + plistPath);

            // 4. 先卸载旧的（如果存在）- 静默执行
            unregisterMacAutoStartSilently();

            // 5. 使用 launchctl bootstrap 加载
            ProcessBuilder pb = new ProcessBuilder(
                    "launchctl",
                    "bootstrap",
                    "gui/" + getCurrentUserId(),
                    plistPath
            );
            // Loads the plist into the logged-in user's GUI domain, addressed as gui/<uid>.
            Process process = pb.start();
            // Waits at most 5 seconds; if launchctl is still running, exitValue throws, and the
            // outer catch turns that into false.
            process.waitFor(5, TimeUnit.SECONDS);

            int exitCode = process.exitValue();
            if (exitCode == 0) {
                log("macOS LaunchAgent 注册成功 (端口: " + instancePort + ")");
                return true;
            } else {
                // 读取错误信息
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                StringBuilder errorMsg = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    errorMsg.append(line).append("\n");
                }
                log("LaunchAgent 注册失败: " + errorMsg.toString().trim());
                return false;
            }

        } catch (Exception e) {
            log("注册 macOS 开机启动失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 静默卸载旧的 LaunchAgent（不输出日志）
     */
    private void unregisterMacAutoStartSilently() {
        // Runs bootout only when a plist file exists; timeouts, exit codes and exceptions are all
        // ignored.
        try {
            String plistPath = getPlistPath();
            File plistFile = new File(plistPath);
            if (plistFile.exists()) {
                ProcessBuilder pb = new ProcessBuilder(
                        "launchctl",
                        "bootout",
                        "gui/" + getCurrentUserId() + "/" + getPlistLabel()
                );
                Process process = pb.start();
                process.waitFor(3, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // 静默失败，不影响主流程
        }
    }

    /**
     * 获取当前用户 ID
     */
    private String getCurrentUserId() {
        try {
            // Uses the first line of `id -u`, trimmed; when there is no line or the command fails,
            // a fixed default string is returned.
            Process p = Runtime.getRuntime().exec(new String[]{"id", "-u"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String uid = reader.readLine();
            p.waitFor(2, TimeUnit.SECONDS);
            return uid != null ? uid.trim() : "501";
        } catch (Exception e) {
            return "501"; // 默认 UID
        }
    }

    /**
     * 生成 macOS LaunchAgent plist 内容
     */
    private String generateMacLaunchAgentPlist() {
        // Values specific to the port (data dir, video dir, Redis port) come from the matching
        // instance, while the java, jar and tool paths come from the global config. Returns null
        // on any failure.
        try {
            String appDir = config.getInstallDir();
            String javaPath = config.getJavaPath();
            String jarPath = config.getMainJarPath();
            int port = this.instancePort;

            InstanceConfig inst = getInstanceByPort(port);
            if (inst == null) {
                log("错误: 找不到端口 " + port + " 对应的实例");
                return null;
            }

            String dataDirPath = inst.getDataDirPath();
            String videoDir = inst.getVideoDir();
            int redisPort = inst.getRedisPort();

            // Either path missing makes registration fail before any file is written.
            if (javaPath == null || jarPath == null) {
                log("错误: Java 或 Jar 路径为空");
                return null;
            }

            // 如果路径是 "java"，尝试找到 bundle 中的 Java
            if ("java".equals(javaPath)) {
                // A bare java is swapped for a bundled runtime if findBundleJava finds one;
                // otherwise it stays java.
                javaPath = findBundleJava();
            }

            String ffmpegPath = config.getFfmpegPath();
            String ffprobePath = config.getFfprobePath();
            String tesseractPath = config.getTesseractPath();
            String tessdataPath = config.getTessdataPath();

            // launchd writes the job's own stdout and stderr to these files in the instance's data
            // directory; the folder is created next so the paths are valid.
            String stdoutLogPath = dataDirPath + "/logs/launchd-stdout.log";
            String stderrLogPath = dataDirPath + "/logs/launchd-stderr.log";

            // 确保日志目录存在
            new File(dataDirPath + "/logs").mkdirs();

            // 构建 ProgramArguments
            StringBuilder args = new StringBuilder();
            // Each string element is one argv entry, so paths need XML escaping but no shell
            // quoting; the heap sizes and all -D options sit before -jar.
            args.append("    <key>ProgramArguments</key>\n");
            args.append("    <array>\n");
            args.append("        <string>").append(escapeXml(javaPath)).append("</string>\n");
            args.append("        <string>-Duser.dir=").append(escapeXml(appDir)).append("</string>\n");
            args.append("        <string>-Dspring.web.resources.static-locations=file:" + escapeXml(dataDirPath) + "/static/,classpath:/static/</string>\n");
            args.append("        <string>-Xms256m</string>\n");
            args.append("        <string>-Xmx1024m</string>\n");
            args.append("        <string>-javaagent:").append(escapeXml(jarPath)).append("</string>\n");
            args.append("        <string>-Dspring.profiles.active=desktop</string>\n");
            args.append("        <string>-Dserver.port=").append(port).append("</string>\n");
            args.append("        <string>-Dspring.datasource.dynamic.primary=sqlite</string>\n");
            // The query separator is written as &amp; by hand because this literal bypasses
            // escapeXml. Only the data path is escaped.
            args.append("        <string>-Dspring.datasource.dynamic.datasource.sqlite.url=jdbc:sqlite:")
                    .append(escapeXml(dataDirPath))
                    .append("/db/youeden_prod.db?busy_timeout=30000&amp;journal_mode=WAL</string>\n");
            args.append("        <string>-Dcache.mode=memory</string>\n");
            args.append("        <string>-Djeecg.redis.enabled=false</string>\n");
            args.append("        <string>-Dredis.port=").append(redisPort).append("</string>\n");
            args.append("        <string>-Duser.data.dir=").append(escapeXml(dataDirPath)).append("</string>\n");
            args.append("        <string>-Dmonitor.root.dir=").append(escapeXml(videoDir)).append("</string>\n");
            args.append("        <string>-Dlogging.file.path=").append(escapeXml(dataDirPath)).append("/logs</string>\n");
            args.append("        <string>-Djava.awt.headless=true</string>\n");

            // Tool options are written only when a real path is configured: the bare command names
            // (for tesseract also with .exe) are left out, while the tessdata path is added
            // whenever it is non-null.
            if (ffmpegPath != null && !"ffmpeg".equals(ffmpegPath)) {
                args.append("        <string>-Dffmpeg.path=").append(escapeXml(ffmpegPath)).append("</string>\n");
            }
            if (ffprobePath != null && !"ffprobe".equals(ffprobePath)) {
                args.append("        <string>-Dffmpeg.ffprobe-path=").append(escapeXml(ffprobePath)).append("</string>\n");
            }
            // The ffmpeg temp directory is always written, under the instance data directory.
            args.append("        <string>-Dffmpeg.temp-dir=").append(escapeXml(dataDirPath)).append("/ffmpeg-temp</string>\n");

            if (tesseractPath != null && !"tesseract".equals(tesseractPath) && !"tesseract.exe".equals(tesseractPath)) {
                args.append("        <string>-Dtesseract.path=").append(escapeXml(tesseractPath)).append("</string>\n");
            }
            if (tessdataPath != null) {
                args.append("        <string>-Dtesseract.tessdata-path=").append(escapeXml(tessdataPath)).append("</string>\n");
            }

            // -Dserver.port is a JVM system property; --server.port after the jar is a program
            // argument passed to the application.
            args.append("        <string>-jar</string>\n");
            args.append("        <string>").append(escapeXml(jarPath)).append("</string>\n");
            args.append("        <string>--server.port=").append(port).append("</string>\n");
            args.append("    </array>\n");

            // RunAtLoad true starts the job when it is loaded, both at login and on bootstrap;
            // KeepAlive false means launchd does not restart it after it exits; HOME is set
            // explicitly for the job.
            String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "    <key>Label</key>\n" +
                    "    <string>" + getPlistLabel() + "</string>\n" +
                    args.toString() +
                    "    <key>RunAtLoad</key>\n" +
                    "    <true/>\n" +
                    "    <key>KeepAlive</key>\n" +
                    "    <false/>\n" +
                    "    <key>WorkingDirectory</key>\n" +
                    "    <string>" + escapeXml(appDir) + "</string>\n" +
                    "    <key>StandardOutPath</key>\n" +
                    "    <string>" + escapeXml(stdoutLogPath) + "</string>\n" +
                    "    <key>StandardErrorPath</key>\n" +
                    "    <string>" + escapeXml(stderrLogPath) + "</string>\n" +
                    "    <key>EnvironmentVariables</key>\n" +
                    "    <dict>\n" +
                    "        <key>HOME</key>\n" +
                    "        <string>" + escapeXml(System.getProperty("user.home")) + "</string>\n" +
                    "    </dict>\n" +
                    "</dict>\n" +
                    "</plist>\n";

            return plist;
        } catch (Exception e) {
            log("生成 plist 内容失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * XML 特殊字符转义
     */
    private String escapeXml(String input) {
        // Null becomes an empty string. The ampersand is replaced first so the entities added by
        // later replacements are not escaped again; e.g. a&b<c becomes a&amp;b&lt;c.
        if (input == null) return "";
        return input.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * 取消 macOS 开机启动
     */
    private boolean unregisterMacAutoStart() {
        // Returns true whenever no exception is thrown: the bootout exit code and timeout are not
        // checked, and the delete result is ignored.
        log("=== 取消 macOS 开机启动 (端口: " + instancePort + ") ===");

        try {
            String plistPath = getPlistPath();

            // 1. 卸载
            ProcessBuilder pb = new ProcessBuilder(
                    "launchctl",
                    "bootout",
                    "gui/" + getCurrentUserId() + "/" + getPlistLabel()
            );
            // bootout addresses the job by domain and label, so it works even if the plist file is
            // already gone.
            Process process = pb.start();
            process.waitFor(5, TimeUnit.SECONDS);

            // 2. 删除文件
            File plistFile = new File(plistPath);
            if (plistFile.exists()) {
                plistFile.delete();
            }

            log("macOS 开机启动已取消 (端口: " + instancePort + ")");
            return true;
        } catch (Exception e) {
            log("取消 macOS 开机启动失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查 macOS 是否已注册开机启动
     */
    private boolean isMacAutoStartRegistered() {
        // Registration is judged only by the plist file existing, not by querying launchctl for
        // the loaded job.
        File plistFile = new File(getPlistPath());
        return plistFile.exists();
    }

    /**
     * 查找 bundle 中的 Java
     */
    private String findBundleJava() {
        // Checks three runtime locations inside the bundle in order and returns the first that
        // exists; a null install dir or no match gives the bare java.
        String appDir = config.getInstallDir();
        if (appDir != null) {
            String[] possiblePaths = {
                    appDir + "/Contents/runtime/Contents/Home/bin/java",
                    appDir + "/Contents/Home/bin/java",
                    appDir + "/Contents/PlugIns/JRE.bundle/Contents/Home/bin/java"
            };
            for (String path : possiblePaths) {
                if (new File(path).exists()) {
                    return path;
                }
            }
        }
        return "java";
    }

    private void chmod(File file, String perms) {
        try {
            // Runs the external chmod and waits up to 2 seconds; a failure is only logged and
            // never stops the caller.
            new ProcessBuilder("chmod", perms, file.getAbsolutePath()).start().waitFor(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            log("chmod failed: " + e.getMessage());
        }
    }

    // ==================== Windows 开机启动 (VBS) ====================

    /**
     * 注册 Windows 开机启动（VBS 脚本方式）
     */
    public boolean registerWindowsAutoStart() {
        // Checks that an instance exists for the port, writes the VBS script, deletes any earlier
        // Run value for this port, then adds one that starts the script with wscript.exe.
        log("=== Setting auto startup (VBS script) port: " + instancePort + " ===");

        try {
            InstanceConfig inst = getInstanceByPort(instancePort);
            if (inst == null) {
                log("错误: 找不到端口 " + instancePort + " 对应的实例");
                return false;
            }

            String scriptPath = createStartupScript();
            if (scriptPath == null) {
                log("Failed to create startup script");
                return false;
            }

            log("Startup script created: " + scriptPath);

            // The value name ends with the port, so instances on different ports each get their
            // own Run entry.
            String regKey = "YOUEDEN.TV_" + instancePort;

            try {
                // Removes an earlier entry; /f skips the confirmation prompt, the result is
                // ignored and a 500 ms pause follows before adding the new value.
                Runtime.getRuntime().exec("reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + regKey + "\" /f");
                Thread.sleep(500);
            } catch (Exception e) {
                log("Error deleting old registry entry: " + e.getMessage());
            }

            // The /d data is the string wscript.exe followed by the quoted script path, e.g.
            // wscript.exe "C:\App\start_app_8080.vbs"; /t REG_SZ stores it as a plain string.
            String regCommand = String.format(
                    "reg add \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"%s\" /t REG_SZ /d \"wscript.exe \\\"%s\\\"\" /f",
                    regKey, scriptPath
            );

            log("Executing: " + regCommand);

            Process process = Runtime.getRuntime().exec(regCommand);
            // Waits up to 10 seconds; a timeout is reported as exit code -1 and returns false.
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            int exitCode = finished ? process.exitValue() : -1;

            if (finished && exitCode == 0) {
                log("Auto startup enabled successfully (port: " + instancePort + ")");
                return true;
            } else {
                log("Failed to enable auto startup, exit code: " + exitCode);
                return false;
            }

        } catch (Exception e) {
            log("Exception while enabling auto startup: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 创建启动脚本（跨平台）
     */
    private String createStartupScript() {
        try {
            // Picks the script format by OS and returns the written path, or null when building or
            // writing fails.
            String scriptPath = getStartupScriptPathWithPort();

            if (isMac()) {
                return createMacStartupScript(scriptPath);
            } else {
                return createWindowsStartupScript(scriptPath);
            }
        } catch (Exception e) {
            log("Failed to create startup script: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 创建 Windows VBS 启动脚本
     */
    private String createWindowsStartupScript(String scriptPath) {
        try {
            // Command values come from the port's instance; the ffmpeg tools are expected under
            // the configured install dir in ffmpeg\bin, with a fallback to the bare command names
            // if the .exe files are missing.
            InstanceConfig inst = getInstanceByPort(instancePort);
            if (inst == null) {
                log("错误: 找不到端口 " + instancePort + " 对应的实例");
                return null;
            }

            String javaPath = config.getJavaWPath();
            String jarPath = config.getMainJarPath();
            String installDir = config.getInstallDir();
            String videoDir = inst.getVideoDir();
            int port = inst.getPort();
            int redisPort = inst.getRedisPort();

            String dataDirPath = inst.getDataDirPath();
            String logsDirPath = dataDirPath + File.separator + "logs";
            String dbFilePath = dataDirPath + File.separator + "db" + File.separator + "youeden_prod.db";
            String dbUrl = "jdbc:sqlite:" + dbFilePath;

            String ffmpegPath = installDir + File.separator + "ffmpeg" + File.separator + "bin" + File.separator + "ffmpeg.exe";
            String ffprobePath = installDir + File.separator + "ffmpeg" + File.separator + "bin" + File.separator + "ffprobe.exe";
            String ffmpegTempDir = installDir + File.separator + "ffmpeg" + File.separator + "temp";

            // 检查 FFmpeg 是否存在
            if (!new File(ffmpegPath).exists()) {
                ffmpegPath = "ffmpeg";
            }
            if (!new File(ffprobePath).exists()) {
                ffprobePath = "ffprobe";
            }

            // Creates the instance's data folders before a script is written that points at them.
            config.ensureDirectories(dataDirPath);

            StringBuilder vbsContent = new StringBuilder();
            vbsContent.append("Set WshShell = CreateObject(\"WScript.Shell\")\n");
            // In VBScript a doubled quote inside a string is a literal quote. So for javaw at
            // C:\Java\bin\javaw.exe, cmd = """C:\Java\bin\javaw.exe""" & " -D..." evaluates to
            // "C:\Java\bin\javaw.exe" -D..., and every path below is quoted the same way.
            vbsContent.append("WshShell.CurrentDirectory = \"").append(installDir).append("\"\n");
            // 使用三重引号包裹所有路径，并用 & 拼接
            vbsContent.append("cmd = \"\"\"").append(javaPath).append("\"\"\"");
            vbsContent.append(" & \" -Dspring.profiles.active=desktop");
            vbsContent.append(" -Dserver.port=").append(port);
            vbsContent.append(" -Dspring.datasource.dynamic.primary=sqlite");
            vbsContent.append(" -Dspring.datasource.dynamic.datasource.sqlite.url=\"\"").append(dbUrl).append("\"\"");
            vbsContent.append(" -Dcache.mode=memory");
            vbsContent.append(" -Djeecg.redis.enabled=false");
            vbsContent.append(" -Dredis.port=").append(redisPort);
            vbsContent.append(" -Duser.data.dir=\"\"").append(dataDirPath).append("\"\"");
            vbsContent.append(" -Dmonitor.root.dir=\"\"").append(videoDir).append("\"\"");
            vbsContent.append(" -Dlogging.file.path=\"\"").append(logsDirPath).append("\"\"");
            vbsContent.append(" -Djava.awt.headless=true");
            vbsContent.append(" -Dffmpeg.path=\"\"").append(ffmpegPath).append("\"\"");
            vbsContent.append(" -Dffmpeg.ffprobe-path=\"\"").append(ffprobePath).append("\"\"");
            vbsContent.append(" -Dffmpeg.temp-dir=\"\"").append(ffmpegTempDir).append("\"\"");
            vbsContent.append(" -javaagent:\"\"").append(jarPath).append("\"\"");
            vbsContent.append(" -jar \"\"").append(jarPath).append("\"\"");
            vbsContent.append(" --server.port=").append(port);
            vbsContent.append("\"\n"); // 结束 cmd 字符串的引号
            // Window style 0 runs the command hidden, and False returns without waiting for the
            // server to exit.
            vbsContent.append("WshShell.Run cmd, 0, False\n");

            // The script is written in GB2312, unlike the UTF-8 files on macOS; any existing
            // script for the port is overwritten.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(scriptPath), "GB2312")) {
                writer.write(vbsContent.toString());
                writer.flush();
            }

            log("VBS startup script created: " + scriptPath);
            return scriptPath;
        } catch (Exception e) {
            log("Failed to create Windows startup script: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 创建 macOS Shell 启动脚本
     */
    private String createMacStartupScript(String scriptPath) {
        try {
            // Unlike the plist, this script uses the global config values rather than the port's
            // instance, cd's to this process's user.dir, falls back to ~/Movies for an empty video
            // dir and passes no ffmpeg or tesseract options.
            String workingDir = System.getProperty("user.dir");
            String javaPath = findBundleJava();
            String jarPath = config.getMainJarPath();
            String dataDirPath = config.getDataDirPath();
            String videoDir = config.getVideoDir();
            if (videoDir == null || videoDir.isEmpty()) {
                videoDir = System.getProperty("user.home") + "/Movies";
            }
            int port = config.getPort();
            int redisPort = config.getRedisPort();

            config.ensureDirectories(dataDirPath);

            StringBuilder script = new StringBuilder();
            script.append("#!/bin/bash\n\n");
            script.append("# YOUEDEN.TV Mac Startup Script (port: ").append(port).append(")\n\n");
            // The script itself recreates the data, db and logs folders each time it runs, before
            // starting Java.
            script.append("mkdir -p \"").append(dataDirPath).append("\"\n");
            script.append("mkdir -p \"").append(dataDirPath).append("/db\"\n");
            script.append("mkdir -p \"").append(dataDirPath).append("/logs\"\n\n");
            script.append("cd \"").append(workingDir).append("\"\n\n");
            script.append("\"").append(javaPath).append("\" \\\n");
            script.append("  -Duser.dir=\"").append(installDir).append("\" \\\n");
            script.append("  -Xms256m -Xmx1024m \\\n");
            script.append("  -Dspring.profiles.active=desktop \\\n");
            script.append("  -Dserver.port=").append(port).append(" \\\n");
            script.append("  -Dspring.datasource.dynamic.primary=sqlite \\\n");
            // Inside bash double quotes the ampersand is literal, so the JDBC query string needs
            // none of the escaping used in the plist.
            script.append("  -Dspring.datasource.dynamic.datasource.sqlite.url=\"jdbc:sqlite:").append(dataDirPath)
                    .append("/db/youeden_prod.db?busy_timeout=30000&journal_mode=WAL\" \\\n");
            script.append("  -Dcache.mode=memory \\\n");
            script.append("  -Djeecg.redis.enabled=false \\\n");
            script.append("  -Dredis.port=").append(redisPort).append(" \\\n");
            script.append("  -Duser.data.dir=\"").append(dataDirPath).append("\" \\\n");
            script.append("  -Dmonitor.root.dir=\"").append(videoDir).append("\" \\\n");
            script.append("  -Dlogging.file.path=\"").append(dataDirPath).append("/logs\" \\\n");
            script.append("  -Djava.awt.headless=true \\\n");
            script.append("  -jar \"").append(jarPath).append("\" \\\n");
            script.append("  --server.port=").append(port).append("\n\n");
            script.append("echo \"YOUEDEN.TV (port ").append(port).append(") has stopped.\"\n");

            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(scriptPath), StandardCharsets.UTF_8))) {
                writer.print(script.toString());
            }

            // 755 makes the script executable, which is needed to run it directly.
            chmod(new File(scriptPath), "755");
            log("macOS startup script created: " + scriptPath);
            return scriptPath;
        } catch (Exception e) {
            log("Failed to create macOS startup script: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 取消 Windows 开机启动
     */
    public boolean unregisterWindowsAutoStart() {
        // Deletes the Run value, then the script file. Exit code 1 also counts as success, so a
        // value that reg could not delete, such as one already absent, does not fail the call.
        log("=== Disabling auto startup (port: " + instancePort + ") ===");

        try {
            String regKey = "YOUEDEN.TV_" + instancePort;
            String regCommand = "reg delete \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + regKey + "\" /f";

            log("Executing: " + regCommand);

            Process process = Runtime.getRuntime().exec(regCommand);
            boolean finished = process.waitFor(10, TimeUnit.SECONDS);
            int exitCode = finished ? process.exitValue() : -1;

            // The script is removed whatever the registry result was; delete failures are only
            // logged.
            try {
                String scriptPath = getStartupScriptPathWithPort();
                File scriptFile = new File(scriptPath);
                if (scriptFile.exists()) {
                    scriptFile.delete();
                    log("Startup script deleted: " + scriptPath);
                }
            } catch (Exception e) {
                log("Error deleting startup script: " + e.getMessage());
            }

            if (finished && (exitCode == 0 || exitCode == 1)) {
                log("Auto startup disabled successfully (port: " + instancePort + ")");
                return true;
            } else {
                log("Failed to disable auto startup, exit code: " + exitCode);
                return false;
            }

        } catch (Exception e) {
            log("Exception while disabling auto startup: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查 Windows 是否已注册开机启动
     */
    public boolean isWindowsAutoStartRegistered() {
        try {
            // Waits up to 5 seconds and reads reg's output as GBK; true only if a line contains
            // the value name. A missing value produces no such line on standard output, so the
            // result is false.
            String regKey = "YOUEDEN.TV_" + instancePort;
            String regCommand = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"" + regKey + "\"";

            Process process = Runtime.getRuntime().exec(regCommand);
            boolean finished = process.waitFor(5, TimeUnit.SECONDS);

            if (!finished) {
                return false;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "GBK"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(regKey)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log("Check auto startup exception: " + e.getMessage());
            return false;
        }
    }

    // ================== 服务管理 ==================

    public boolean isAppRunning() {
        // A live handle counts first; otherwise any listener on the port counts, including a
        // server started by auto-start rather than by this manager.
        Process appProcess = appProcesses.get(instancePort);
        if (appProcess != null && appProcess.isAlive()) {
            return true;
        }
        return checkPort(instancePort);
    }

    public String getServicesStatus() {
        StringBuilder sb = new StringBuilder();
        // Status is a two-line text built from isAppRunning for the current instancePort.
        sb.append("[Service Status - Port ").append(instancePort).append("]\n");

        if (isAppRunning()) {
            sb.append("  • YOUEDEN.TV: Running\n");
        } else {
            sb.append("  • YOUEDEN.TV: Stopped\n");
        }

        return sb.toString();
    }

    public void stopAll() {
        log("Stopping services on port: " + instancePort);

        // Graceful destroy first, forced kill after 3 seconds. The handle of this instance's
        // server is dropped either way; another instance's server keeps running.
        Process appProcess = appProcesses.remove(instancePort);
        // Sends a normal destroy first and waits up to 3 seconds, then force-kills and waits up to
        // 2 more seconds; the handle has already been removed from the map either way.
        if (appProcess != null && appProcess.isAlive()) {
            appProcess.destroy();
            try {
                boolean terminated = appProcess.waitFor(3, TimeUnit.SECONDS);
                if (!terminated) {
                    appProcess.destroyForcibly();
                    appProcess.waitFor(2, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                log("Error stopping via process handle: " + e.getMessage());
            }
        }

        // Whatever still listens on the app port is killed, even a process this manager did not
        // start.
        if (checkPort(instancePort)) {
            log("Port " + instancePort + " still in use, killing process...");
            killProcessByPort(instancePort);
        }

        // The Redis port comes from the global config, not from the instance that matches
        // instancePort.
        int redisPort = config.getRedisPort();
        if (checkPort(redisPort)) {
            log("Redis port " + redisPort + " still in use, killing process...");
            killProcessByPort(redisPort);
        }

        // With i = 0 equal to the base port and skipped, this probes base+1 to base+4; e.g. base
        // 6379 checks 6380 to 6383. The waits below cover base+1 to base+5.
        for (int i = 0; i < 5; i++) {
            int checkPort = redisPort + i;
            if (checkPort != redisPort && checkPort(checkPort)) {
                log("清理遗留 Redis 端口 " + checkPort + " 上的进程...");
                killProcessByPort(checkPort);
            }
        }

        // Each wait can take about 5 seconds and seven ports are waited on, so stopAll can block
        // its caller for up to about 35 seconds.
        waitForPortRelease(instancePort);
        waitForPortRelease(config.getRedisPort());
        for (int i = 1; i <= 5; i++) {
            waitForPortRelease(config.getRedisPort() + i);
        }

        log("All services stopped on port: " + instancePort);
    }

    private void killProcessByPort(int port) {
        try {
            // Unix-like systems list listener PIDs with lsof -t; Windows filters netstat through
            // findstr and parses the matching lines. Any other OS does nothing.
            String osName = System.getProperty("os.name").toLowerCase();

            if (osName.contains("mac") || osName.contains("linux")) {
                Process p = Runtime.getRuntime().exec(new String[]{"lsof", "-t", "-iTCP:" + port, "-sTCP:LISTEN"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String pid;
                while ((pid = reader.readLine()) != null) {
                    pid = pid.trim();
                    if (!pid.isEmpty()) {
                        log("Found process PID: " + pid + " on port " + port + ", sending kill signal...");
                        // Sends a plain kill and waits only for the kill command itself; if the
                        // port still answers, kill -9 follows for that PID.
                        Runtime.getRuntime().exec(new String[]{"kill", pid}).waitFor(2, TimeUnit.SECONDS);

                        if (checkPort(port)) {
                            log("Process still alive, force killing...");
                            Runtime.getRuntime().exec(new String[]{"kill", "-9", pid}).waitFor(1, TimeUnit.SECONDS);
                        }
                    }
                }
            } else if (osName.contains("win")) {
                // findstr matches :port anywhere on the line, so lines for other ports or remote
                // addresses can match; the check below narrows them down.
                Process p = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "netstat -ano | findstr :" + port});
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (line.contains("LISTENING") && parts.length > 1 && parts[1].endsWith(":" + port)) {
                        String pid = parts[parts.length - 1];
                        log("Found process PID: " + pid + " on port " + port);
                        // taskkill /F ends the PID forcibly, and waitFor here has no timeout.
                        Runtime.getRuntime().exec(new String[]{"taskkill", "/F", "/PID", pid}).waitFor();
                        log("Process killed (PID: " + pid + ")");
                    }
                }
            }
        } catch (Exception e) {
            log("Error killing process on port " + port + ": " + e.getMessage());
        }
    }

    private void waitForPortRelease(int port) {
        // Polls up to 10 times, 500 ms apart (about 5 seconds), and returns as soon as a connect
        // fails; an interrupt ends the wait early, and the warning is logged after the last sleep.
        int maxWait = 10;
        for (int i = 0; i < maxWait; i++) {
            if (!checkPort(port)) {
                log("Port " + port + " released");
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            if (i == maxWait - 1) {
                log("Warning: Port " + port + " may not be fully released");
            }
        }
    }

    private boolean checkPort(int port) {
        // A successful connect to localhost within 1 second means something is listening; refusal,
        // timeout or any other exception means false, and the socket is closed by
        // try-with-resources.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
