/*
 * Decides whether each external tool is usable and where to run it from, and can log a boxed
 * install guide. check keeps one cached answer per Dependency. A cache miss runs doCheck, which
 * first looks for a portable copy under the working directory's tools/<lowercased constant name>
 * folder (Windows only) and then asks where or which about the PATH. init must run first because
 * every path is built from toolsDir, and clearCache or clearAllCache makes the next check probe
 * again.
 */
package org.jeecg.modules.lehuo.files.dependency;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 依赖管理器
 * 统一管理所有外部依赖的检测和安装指引
 *
 */
@Component
public class DependencyManager {

    private static final Logger log = LoggerFactory.getLogger(DependencyManager.class);

    /** 依赖状态缓存，避免重复检测 */
    private final Map<Dependency, Boolean> cache = new ConcurrentHashMap<>();

    /** 便携版依赖目录（绝对路径） */
    private String toolsDir;

    /**
     * Spring calls this once after construction; until then toolsDir is null and string
     * concatenation would make every built path start with the text null.
     */
    @PostConstruct
    public void init() {
        // 获取工作目录/tools
        toolsDir = System.getProperty("user.dir") + File.separator + "tools";
        log.info("【依赖管理器】初始化完成，便携版目录: {}", toolsDir);
    }

    // ==================== 公开方法 ====================

    /**
     * 检查依赖是否可用
     *
     * @param dependency 依赖枚举
     * @return true=可用，false=不可用
     */
    public boolean check(Dependency dependency) {
        // doCheck runs at most once per dependency and its result is kept, including false, so a
        // tool installed later stays reported missing until its entry is cleared.
        return cache.computeIfAbsent(dependency, this::doCheck);
    }

    /**
     * 清除指定依赖的缓存（用于安装后重新检测）
     */
    public void clearCache(Dependency dependency) {
        cache.remove(dependency);
    }

    /**
     * 清除所有缓存
     */
    public void clearAllCache() {
        cache.clear();
    }


    // ==================== 内部检测逻辑 ====================

    /**
     * 执行实际的依赖检测
     * 检测顺序：
     *   1. 便携版（软件包内附带）
     *   2. 系统 PATH（用户手动安装）
     */
    private boolean doCheck(Dependency dependency) {
        log.info("【依赖管理器】检测 {}...", dependency.getName());

        OsSpecificCommand cmdInfo = dependency.getCommandForCurrentOs();
        // DEFAULT_APP and AI_MODEL have null commands on every OS, so they always come out
        // unavailable here.
        if (cmdInfo == null || cmdInfo.getCommand() == null) {
            log.warn("【依赖管理器】{} 无检测命令", dependency.getName());
            return false;
        }

        // 1. 检测便携版
        if (checkPortableVersion(dependency, cmdInfo)) {
            log.info("【依赖管理器】{} 便携版可用", dependency.getName());
            return true;
        }

        // 2. 检测系统 PATH
        if (checkSystemPath(dependency, cmdInfo)) {
            log.info("【依赖管理器】{} 系统版本可用", dependency.getName());
            return true;
        }

        log.warn("【依赖管理器】{} 不可用", dependency.getName());
        return false;
    }

    /**
     * 检测便携版（软件包内附带的工具）
     * 路径：tools/tesseract/tesseract.exe
     */
    private boolean checkPortableVersion(Dependency dependency, OsSpecificCommand cmdInfo) {
        // 仅 Windows 支持便携版
        if (OSType.getCurrent() != OSType.WINDOWS) {
            return false;
        }

        String command = cmdInfo.getCommand();
        if (command == null) {
            return false;
        }

        // For TESSERACT on Windows this joins user.dir, tools, tesseract and tesseract.exe; the
        // file must both exist and be executable to count.
        String portablePath = toolsDir
                + File.separator + dependency.name().toLowerCase()
                + File.separator + command;

        File portableFile = new File(portablePath);
        if (portableFile.exists() && portableFile.canExecute()) {
            return true;
        }

        return false;
    }

    /**
     * 检测系统 PATH
     * 通过 where（Windows）或 which（Linux/Mac）命令检测
     */
    private boolean checkSystemPath(Dependency dependency, OsSpecificCommand cmdInfo) {
        String command = cmdInfo.getCommand();
        if (command == null) {
            return false;
        }

        try {
            // 检测命令
            String whichCmd = OSType.getCurrent() == OSType.WINDOWS ? "where" : "which";

            Process process = Runtime.getRuntime().exec(new String[]{whichCmd, command});
            // where and which exit with 0 when they locate the command, so the exit code alone
            // decides the result.
            boolean found = process.waitFor() == 0;

            if (found) {
                // 读取完整路径（仅用于日志）
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    // Only the first line is read, since where can print several matches; the path
                    // goes only to the debug log and does not affect the return value.
                    String path = reader.readLine();
                    log.debug("【依赖管理器】{} 找到: {}", dependency.getName(), path);
                }
            }

            return found;

        } catch (Exception e) {
            // Any failure, such as the lookup tool being absent or the wait being interrupted, is
            // logged at debug level and counts as unavailable.
            log.debug("【依赖管理器】检测 {} 失败: {}", dependency.getName(), e.getMessage());
            return false;
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 检查依赖所需的必需文件是否存在
     * 用于检测模型文件（如 traineddata）是否完整
     */
    public boolean checkRequiredFiles(Dependency dependency) {
        String[] requiredFiles = dependency.getRequiredFiles();
        // A dependency with no required files passes. Otherwise each file is looked up directly in
        // tools/<lowercased name> on any OS, for example tools/tesseract/eng.traineddata, and the
        // first missing one is logged and fails the check.
        if (requiredFiles == null || requiredFiles.length == 0) {
            return true;
        }

        String depDir = toolsDir + File.separator + dependency.name().toLowerCase();

        for (String file : requiredFiles) {
            File f = new File(depDir + File.separator + file);
            if (!f.exists()) {
                log.warn("【依赖管理器】缺少文件: {}", file);
                return false;
            }
        }

        return true;
    }

    /**
     * 显示友好的安装指引
     * 通过日志输出，提醒用户手动安装
     */
    public void showInstallGuide(Dependency dependency) {
        OsSpecificCommand cmdInfo = dependency.getCommandForCurrentOs();
        if (cmdInfo == null) {
            return;
        }

        String guide = buildGuideMessage(dependency, cmdInfo);
        log.info(guide);
    }

    /**
     * 构建安装指引消息
     */
    private String buildGuideMessage(Dependency dependency, OsSpecificCommand cmdInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("╔══════════════════════════════════════════════════════════════════╗\n");
        // %-40s left-justifies the name and pads it with spaces to 40 characters so the closing
        // border lines up; longer text is not cut.
        sb.append(String.format("║  缺少依赖: %-40s║\n", dependency.getName()));
        sb.append("╠══════════════════════════════════════════════════════════════════╣\n");
        sb.append(String.format("║  %-56s║\n", dependency.getDescription()));
        sb.append("║                                                                  ║\n");

        // 添加安装指引（多行）
        String guide = cmdInfo.getInstallGuide();
        if (guide != null && !guide.isEmpty()) {
            // Each line of a multi-line guide gets its own padded row inside the box; a null or
            // empty guide leaves only the blank rows and the closing note.
            String[] lines = guide.split("\n");
            for (String line : lines) {
                sb.append(String.format("║  %-56s║\n", line));
            }
        }

        sb.append("║                                                                  ║\n");
        sb.append("║  安装完成后，重启软件即可使用该功能。                              ║\n");
        sb.append("╚══════════════════════════════════════════════════════════════════╝\n");

        return sb.toString();
    }

    /**
     * 获取依赖的实际执行路径
     * 优先便携版，再系统 PATH
     */
    public String getExecutablePath(Dependency dependency) {
        OsSpecificCommand cmdInfo = dependency.getCommandForCurrentOs();
        if (cmdInfo == null || cmdInfo.getCommand() == null) {
            return null;
        }

        // 优先检测便携版
        if (OSType.getCurrent() == OSType.WINDOWS) {
            String portablePath = toolsDir
                    + File.separator + dependency.name().toLowerCase()
                    + File.separator + cmdInfo.getCommand();

            if (new File(portablePath).exists()) {
                return portablePath;
            }
        }

        // 返回命令名（依赖 PATH）
        return cmdInfo.getCommand();
    }
}
