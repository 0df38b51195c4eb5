/*
 * Starts the desktop launcher. It resolves the install directory and loads `Config` from it. When
 * the saved app version differs from the built-in one, it kills any process listening on the
 * configured app and Redis ports and saves the new version. It then sends all later console output
 * to a log file under the data directory and creates the working directories. Last, it builds a
 * `ServiceManager` and shows `MainFrame` on the Swing event thread. The version check runs before
 * `setupLogging`, so its messages go to the original console. After redirection, every print in
 * the process goes to the log file.
 */
package org.jeecg.desktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.jeecg.desktop.ui.MainFrame;

/**
 * 应用启动器
 *
 * 作用：这是整个应用的入口类，负责初始化配置、设置日志、创建服务管理器并启动主界面
 */
public class AppLauncher {

    /**
     * 程序主入口
     *
     * @param args 命令行参数
     */
    public static void main(String[] args) {
        // 设置系统属性
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
        
        // 设置 Swing 外观
        try {
            // Applies the platform's native look and feel. A failure only prints a stack trace,
            // and startup continues with the default Swing look.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 设置 Swing 外观
        try {
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // 打印启动标识
        System.out.println("=== DEMOVISION.example 启动 ===");

        // 获取安装目录
        String installDir = getInstallDir();
        // Printed before `setupLogging` swaps `System.out`, so these early lines reach the
        // console, not `installer.log`.
        System.out.println("安装目录: " + installDir);

        // 加载配置
        Config config = Config.load(installDir);
        System.out.println("配置加载成功");
        System.out.println("数据目录: " + config.getDataDirPath());

        // 检查版本更新（先执行，清理旧进程）
        final String CURRENT_VERSION = "1.1.4"; // 当前安装器版本
        // `savedVersion` can be null, for example when no version was stored before.
        // `CURRENT_VERSION.equals(null)` is false, so null -> "1.1.4" is treated as an update and
        // triggers the port cleanup and save.
        String savedVersion = config.getAppVersion();
        if (!CURRENT_VERSION.equals(savedVersion)) {
            System.out.println("版本更新: " + savedVersion + " -> " + CURRENT_VERSION);
            // 版本更新后清理旧进程
            killOldProcessByPort(config.getPort());
            killOldProcessByPort(config.getRedisPort());
            // 保存新版本号
            config.setAppVersion(CURRENT_VERSION);
            // Saving straight after the cleanup means the next launch with the same version skips
            // killing processes. Each `killOldProcessByPort` call above can also block about 1.5
            // s.
            config.save();
        }

        // 判断是否为开发模式
        boolean isDevMode = isDevelopmentMode(installDir);
        // In the code shown, the mode only decides whether `ensureDirectories` also creates the
        // `package` directory.
        System.out.println("运行模式: " + (isDevMode ? "开发模式" : "生产模式"));
        
        // 设置日志
        setupLogging(config);
        
        // 创建必要的目录
        ensureDirectories(installDir, isDevMode);
        
        // 创建服务管理器
        ServiceManager serviceManager = new ServiceManager(installDir);
        
        // 启动UI
        SwingUtilities.invokeLater(() -> {
            // `main` returns right after queuing this lambda, so the frame is built on the event
            // dispatch thread. Any exception from building it is caught here rather than ending
            // the thread.
            try {
                MainFrame mainFrame = new MainFrame(config, serviceManager);
                mainFrame.setVisible(true);
                System.out.println("主界面已启动");
            } catch (Exception e) {
                System.err.println("启动主界面失败: " + e.getMessage());
                e.printStackTrace();
                // Printed output may already go to the log file, so the dialog is the only way the
                // user sees this failure.
                showErrorDialog("启动失败: " + e.getMessage());
            }
        });
    }
    
    /**
     * 设置日志输出
     */
    private static void setupLogging(Config config) {
        // Each failure path returns before the streams are swapped, so output stays on the console
        // and startup carries on without a log file.
        try {
            // 检查数据目录是否有效
            String dataDirPath = config.getDataDirPath();
            // A null or empty data directory gives no base path for the `logs` folder.
            if (dataDirPath == null || dataDirPath.isEmpty()) {
                System.err.println("警告: 数据目录为空，使用默认日志位置");
                return;
            }
            
            File dataDir = new File(dataDirPath);
            
            // 创建数据目录
            if (!dataDir.exists()) {
                // `mkdirs` also creates missing parents; false means the directory could not be
                // created.
                if (!dataDir.mkdirs()) {
                    System.err.println("警告: 无法创建数据目录: " + dataDirPath);
                    return;
                }
                System.out.println("创建数据目录: " + dataDirPath);
            }
            
            // 创建日志目录
            File logsDir = new File(dataDirPath, "logs");
            if (!logsDir.exists()) {
                if (!logsDir.mkdirs()) {
                    System.err.println("警告: 无法创建日志目录: " + logsDir.getAbsolutePath());
                    return;
                }
                System.out.println("创建日志目录: " + logsDir.getAbsolutePath());
            }
            
            // 设置日志文件
            File logFile = new File(logsDir, "installer.log");
            // `PrintStream(File)` creates the file, or truncates it if it exists, so
            // `installer.log` holds only the current run.
            PrintStream logStream = new PrintStream(logFile);
            // `out` and `err` share one stream, so output from every class, including
            // `ServiceManager` and `MainFrame`, interleaves in this single file.
            System.setOut(logStream);
            System.setErr(logStream);
            
            System.out.println("=== DEMOVISION.example 启动日志 ===");
            
            // 重新获取安装目录用于日志
            String installDir = getInstallDir();
            System.out.println("安装目录: " + installDir);
            System.out.println("JAR路径: " + config.getMainJarPath());
            System.out.println("启动时间: " + new java.util.Date());
            System.out.println("安装目录: " + config.getInstallDir());
            System.out.println("数据目录: " + dataDirPath);
            System.out.println("日志文件: " + logFile.getAbsolutePath());
            System.out.println("================================\n");
            
        } catch (Exception e) {
            // If the failure happens after the streams were swapped, this message goes to the log
            // file, not the console.
            System.err.println("设置日志失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 确保必要目录存在
     */
    private static void ensureDirectories(String installDir, boolean isDevMode) {
        // Directory failures only produce warnings; nothing here stops startup.
        try {
            // 确保 app 目录存在
            File appDir = new File(installDir, "app");
            if (!appDir.exists()) {
                if (!appDir.mkdirs()) {
                    System.err.println("警告: 无法创建 app 目录: " + appDir.getAbsolutePath());
                } else {
                    System.out.println("创建 app 目录: " + appDir.getAbsolutePath());
                }
            }

            // 确保 runtime 目录存在
            File runtimeDir = new File(installDir, "runtime");
            if (!runtimeDir.exists()) {
                if (!runtimeDir.mkdirs()) {
                    System.err.println("警告: 无法创建 runtime 目录: " + runtimeDir.getAbsolutePath());
                } else {
                    System.out.println("创建 runtime 目录: " + runtimeDir.getAbsolutePath());
                }
            }
            
            // 开发模式下确保package目录存在
            if (isDevMode) {
                // Created only in development mode; the result of `mkdirs` is not checked.
                File packageDir = new File(installDir, "package");
                if (!packageDir.exists()) {
                    packageDir.mkdirs();
                }
            }
            
        } catch (Exception e) {
            System.err.println("创建目录失败: " + e.getMessage());
        }
    }
    
    /**
     * 判断是否为开发模式
     */
    private static boolean isDevelopmentMode(String installDir) {
        // 检查是否存在开发相关的文件
        File pomFile = new File(installDir, "pom.xml");
        // Development mode needs `pom.xml` plus either this module directory or `package`. For
        // example, `pom.xml` alone returns false.
        File systemModule = new File(installDir, "jeecg-boot-module-system");
        File packageDir = new File(installDir, "package");
        
        // 如果存在pom.xml和源码目录，认为是开发模式
        if (pomFile.exists() && (systemModule.exists() || packageDir.exists())) {
            return true;
        }
        
        // 检查是否设置了 APPDIR 环境变量
        String appDir = System.getenv("APPDIR");
        // Both this branch and the final line return false, so the result depends only on the file
        // check above.
        if (appDir != null && !appDir.isEmpty()) {
            return false; // 有APPDIR环境变量，肯定是生产模式
        }
        
        return false;
    }
    
    /**
     * 获取安装目录
     */
    private static String getInstallDir() {
        // 方法1: 优先从环境变量获取
        String appDir = System.getenv("APPDIR");
        // A non-empty `APPDIR` wins over every other source, without checking that the directory
        // exists.
        if (appDir != null && !appDir.isEmpty()) {
            return appDir;
        }
        
        // 方法2: 从JAR文件位置推断
        try {
            // `getCodeSource()` can return null. The resulting exception is caught below and falls
            // back to `user.dir`. When run from a classes folder, `isFile` is false, which leads
            // to the same fallback.
            String path = AppLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            path = java.net.URLDecoder.decode(path, "UTF-8");
            
            // 去掉file:前缀（如果存在）
            if (path.startsWith("file:")) {
                // Strips a literal `file:` prefix that may remain on the path.
                path = path.substring(5);
            }
            
            // 处理Windows路径
            path = path.replace('/', File.separatorChar);
            
            File jarFile = new File(path);
            if (jarFile.isFile()) {
                // JAR文件在 app/ 目录下
                
                // 检查是否从 target/desktop-installer 运行
                if (path.contains("target") && path.contains("desktop-installer")) {
                    // 从 target/desktop-installer/app/ 向上两级到 target/desktop-installer/
                    return jarFile.getParentFile().getParent();
                }
                
                // macOS .app 模式：需要向上找到 .app 目录
                if (isMacOS()) {
                    // Walks up the ancestors to the first one whose name ends in `.app`. For
                    // example, `/Applications/X.app/Contents/app/a.jar` returns
                    // `/Applications/X.app`.
                    File currentDir = jarFile.getParentFile(); // app 目录
                    while (currentDir != null) {
                        String dirName = currentDir.getName();
                        if (dirName.endsWith(".app")) {
                            // 找到 .app 目录，返回其绝对路径
                            return currentDir.getAbsolutePath();
                        }
                        currentDir = currentDir.getParentFile();
                    }
                    // 如果没找到 .app，尝试向上两级（app/Contents/app → app）
                    File appDir_macos = jarFile.getParentFile();
                    // If no `.app` ancestor is found, the jar's folder must be named `app`, and
                    // its grandparent is returned. For example, `/opt/y/Contents/app/a.jar`
                    // returns `/opt/y`.
                    if (appDir_macos != null && appDir_macos.getName().equals("app")) {
                        File contentsDir = appDir_macos.getParentFile();
                        if (contentsDir != null) {
                            File appRoot = contentsDir.getParentFile();
                            if (appRoot != null) {
                                return appRoot.getAbsolutePath();
                            }
                        }
                    }
                }
                
                // 标准发布模式：从 app/ 向上一级
                String installDir = jarFile.getParentFile().getParent();
                // `getParent` is null when the jar's folder is a filesystem root (e.g. `/a.jar`).
                // The method then falls through to `user.dir`.
                if (installDir != null) {
                    return installDir;
                }
            }
        } catch (Exception e) {
            System.err.println("获取安装目录失败: " + e.getMessage());
        }
        
        // 方法3: 使用当前工作目录作为后备方案
        return System.getProperty("user.dir");
    }
    
    /**
     * 检查是否为 macOS 系统
     */
    private static boolean isMacOS() {
        // Any `os.name` containing `mac` counts as macOS.
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * 检测并终止占用指定端口的旧进程
     */
    private static void killOldProcessByPort(int port) {
        try {
            // An `os.name` containing `win` selects the `netstat` path; every other OS uses
            // `lsof`.
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                // Windows: 使用 netstat 查找端口
                Process p = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "netstat -ano | findstr :" + port});
                // The `netstat` output is decoded as GBK.
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    if (line.contains("LISTENING") && parts.length > 1 && parts[1].endsWith(":" + port)) {
                        // The PID is the last whitespace-separated column of a `netstat -ano`
                        // line.
                        String pid = parts[parts.length - 1];
                        System.out.println("发现旧进程 PID: " + pid);
                        // `waitFor` lets each `taskkill` finish before the next matching line is
                        // read.
                        Runtime.getRuntime().exec(new String[]{"taskkill", "/F", "/PID", pid}).waitFor();
                        System.out.println("已终止旧进程 (PID: " + pid + ")");
                    }
                }
                // Sleeps a fixed 1.5 s, even when no process was found.
                Thread.sleep(1500); // 等待端口释放
            } else {
                // Linux/macOS: 使用 lsof 查找监听该端口的进程
                Process p = Runtime.getRuntime().exec(new String[]{"lsof", "-tiTCP:" + port, "-sTCP:LISTEN"});
                // With `-t`, `lsof` prints only PIDs, one per line, limited here to TCP listeners
                // on the port.
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String pid;
                while ((pid = reader.readLine()) != null) {
                    // Blank lines are skipped; each PID is trimmed before being passed to `kill
                    // -9`.
                    if (pid.trim().length() > 0) {
                        System.out.println("发现旧进程 PID: " + pid);
                        Runtime.getRuntime().exec(new String[]{"kill", "-9", pid.trim()}).waitFor();
                        System.out.println("已终止旧进程 (PID: " + pid + ")");
                    }
                }
                Thread.sleep(1500); // 等待端口释放
            }
        } catch (Exception e) {
            // Any error, such as `lsof` not being installed, is printed as information and startup
            // continues.
            System.out.println("检查旧进程时出错（可能没有旧进程在运行）: " + e.getMessage());
        }
    }
    
    /**
     * 显示错误对话框
     */
    private static void showErrorDialog(String message) {
        // A null parent shows the dialog centered on the screen. It is called from the event
        // thread inside the `invokeLater` lambda.
        javax.swing.JOptionPane.showMessageDialog(null, message, "错误", javax.swing.JOptionPane.ERROR_MESSAGE);
    }
}
