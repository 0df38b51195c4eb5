/*
 * Wraps the Tesseract command-line program as a Spring OCR engine that turns an image file into
 * recognized Chinese and English text. At startup, init picks the platform settings and then
 * searches four sources in turn for the executable (configured path, bundled folder, the
 * dependency manager, then PATH), guessing the tessdata folder beside it. recognize builds the
 * command, runs it as a child process with an adjusted PATH and TESSDATA_PREFIX, and reads its
 * output. It then accepts the text only if the exit code is zero and isValidText passes; every
 * failure path returns an empty string.
 */
package org.jeecg.modules.lehuo.files.ocr;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.jeecg.modules.lehuo.files.dependency.Dependency;
import org.jeecg.modules.lehuo.files.dependency.DependencyManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TesseractOcrEngine implements OcrEngine {

    /**
     * Shared logger; messages are Chinese-tagged so Tesseract entries can be grepped together.
     */
    private static final Logger log = LoggerFactory.getLogger(TesseractOcrEngine.class);

    @Autowired
    private DependencyManager dependencyManager;

    @Value("${tesseract.path:}")
    private String configuredTesseractPath;

    @Value("${tesseract.tessdata-path:}")
    private String configuredTessdataPath;

    /**
     * Absolute path of the executable chosen by locateTesseract; stays null when no source yields
     * a file, which keeps isAvailable false.
     */
    private String tesseractPath;

    /**
     * Set only when a tessdata directory actually exists; null means buildCommand omits
     * --tessdata-dir and recognize sets no TESSDATA_PREFIX.
     */
    private String tessdataPath;  // 缓存 tessdata 路径
    private boolean available = false;
    private String osType;
    private String debugTarget;
    private Charset outputCharset;

    /**
     * Case-insensitive substring match, so any line merely containing words like "page" or "info"
     * anywhere is treated as log noise by filterLine.
     */
    private static final Pattern INVALID_PATTERN = Pattern.compile(
            "(?i)(estimating resolution|tesseract|warning|error|cannot|please make sure|could not|" +
                    "failed to|ocr|page|loading|found|info|debug|warn|timeout|segmentation fault|abort)"
    );

    /**
     * Matches lines made entirely of digits, whitespace and punctuation, e.g. "12:30 - [5]"; such
     * lines carry no words.
     */
    private static final Pattern SYMBOLS_ONLY = Pattern.compile(
            "^[\\d\\s\\.\\-\\:\\/\\\\\\[\\]\\(\\)\\{\\}<>\\*\\+\\=\\_\\|\\!\\@\\#\\$\\%\\^\\&\\*]+$"
    );

    @PostConstruct
    public void init() {
        // Must run before locateTesseract because the logging below reads outputCharset and
        // debugTarget, which it sets.
        detectOperatingSystem();
        locateTesseract();
        // Availability depends only on finding the executable; a missing tessdata folder still
        // leaves the engine usable.
        if (tesseractPath != null) {
            this.available = true;
            log.info("【Tesseract】引擎初始化成功");
            log.info("  - 操作系统: {}", osType);
            log.info("  - Tesseract路径: {}", tesseractPath);
            log.info("  - Tessdata路径: {}", tessdataPath);
            log.info("  - 调试输出重定向: {}", debugTarget);
            log.info("  - 输出编码: {}", outputCharset.name());
        } else {
            log.warn("【Tesseract】引擎不可用，请安装 Tesseract 或将 tesseract.exe 放置在程序目录下");
            this.available = false;
        }
    }

    /**
     * 定位 Tesseract 可执行文件，并推断 tessdata 路径
     */
    private void locateTesseract() {
        // 1. 优先使用配置路径
        if (configuredTesseractPath != null && !configuredTesseractPath.isEmpty()) {
            // The configured path must be an existing regular file; a directory or missing path
            // falls through to the bundled candidates below.
            File tesseractFile = new File(configuredTesseractPath);
            if (tesseractFile.exists() && tesseractFile.isFile()) {
                tesseractPath = tesseractFile.getAbsolutePath();
                // 如果配置了 tessdata 路径，直接使用；否则尝试从 tesseract 路径推断
                if (configuredTessdataPath != null && !configuredTessdataPath.isEmpty()) {
                    File tessdataDir = new File(configuredTessdataPath);
                    if (tessdataDir.exists() && tessdataDir.isDirectory()) {
                        tessdataPath = tessdataDir.getAbsolutePath();
                    }
                } else {
                    inferTessdataPath(tesseractFile);
                }
                log.info("【Tesseract】使用配置路径: {}", tesseractPath);
                return;
            }
        }

        // 2. 尝试打包目录（相对路径）
        String[] possiblePaths = {
                "./tesseract/tesseract.exe",
                "tesseract/tesseract.exe",
                System.getProperty("user.dir") + File.separator + "tesseract" + File.separator + "tesseract.exe"
        };
        // Only the Windows name tesseract.exe is tried here, relative to the working directory and
        // then to user.dir.
        for (String path : possiblePaths) {
            File f = new File(path);
            if (f.exists() && f.isFile()) {
                tesseractPath = f.getAbsolutePath();
                inferTessdataPath(f);
                log.info("【Tesseract】使用打包目录路径: {}", tesseractPath);
                return;
            }
        }

        // 3. 检查依赖管理器
        if (dependencyManager.check(Dependency.TESSERACT)) {
            tesseractPath = dependencyManager.getExecutablePath(Dependency.TESSERACT);
            inferTessdataPath(new File(tesseractPath));
            log.info("【Tesseract】使用系统路径: {}", tesseractPath);
            return;
        }

        // 4. 回退：遍历系统 PATH 环境变量
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            String[] paths = pathEnv.split(File.pathSeparator);
            // For each PATH entry the .exe name is tried before the bare name, and the first
            // existing match wins; exists() is used, so a directory with that name would also
            // match.
            for (String p : paths) {
                File f = new File(p, "tesseract.exe");
                if (f.exists()) {
                    tesseractPath = f.getAbsolutePath();
                    inferTessdataPath(f);
                    log.info("【Tesseract】使用 PATH 路径: {}", tesseractPath);
                    return;
                }
                f = new File(p, "tesseract");
                if (f.exists()) {
                    tesseractPath = f.getAbsolutePath();
                    inferTessdataPath(f);
                    log.info("【Tesseract】使用 PATH 路径: {}", tesseractPath);
                    return;
                }
            }
        }

        log.warn("【Tesseract】未找到 tesseract.exe");
    }

    /**
     * 根据 tesseract.exe 的位置推断 tessdata 目录
     */
    private void inferTessdataPath(File tesseractFile) {
        if (tesseractFile == null) {
            log.warn("【Tesseract】tesseractFile 为 null，无法推断 tessdata");
            return;
        }

        // 1. 尝试 tesseract.exe 所在目录下的 tessdata（如 bin/tessdata）
        File parentDir = tesseractFile.getParentFile();
        // A bare relative name such as "tesseract" has no parent, so user.dir stands in as the
        // search base.
        if (parentDir == null) {
            log.warn("【Tesseract】无法获取父目录，tesseractFile: {}", tesseractFile.getAbsolutePath());
            // 尝试使用当前目录
            parentDir = new File(System.getProperty("user.dir"));
        }

        // Example: for /opt/tess/bin/tesseract this checks /opt/tess/bin/tessdata first, then
        // /opt/tess/tessdata below.
        File tessdataDir = new File(parentDir, "tessdata");
        if (tessdataDir.exists() && tessdataDir.isDirectory()) {
            tessdataPath = tessdataDir.getAbsolutePath();
            log.debug("【Tesseract】找到 tessdata: {}", tessdataPath);
            return;
        }

        // 2. 尝试上级目录下的 tessdata（如 ../tessdata）
        File grandParent = parentDir.getParentFile();
        if (grandParent != null) {
            tessdataDir = new File(grandParent, "tessdata");
            if (tessdataDir.exists() && tessdataDir.isDirectory()) {
                tessdataPath = tessdataDir.getAbsolutePath();
                log.debug("【Tesseract】找到 tessdata: {}", tessdataPath);
                return;
            }
        }

        log.warn("【Tesseract】未找到 tessdata 目录，中文识别可能失败");
    }

    /**
     * Every branch picks UTF-8 for reading process output; only the device name and OS label
     * differ, and both are used just for startup logging.
     */
    private void detectOperatingSystem() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            osType = "windows";
            debugTarget = "NUL";
            outputCharset = Charset.forName("UTF-8");
        } else if (osName.contains("mac")) {
            osType = "macos";
            debugTarget = "/dev/null";
            outputCharset = Charset.forName("UTF-8");
        } else if (osName.contains("linux")) {
            osType = "linux";
            debugTarget = "/dev/null";
            outputCharset = Charset.forName("UTF-8");
        } else {
            osType = "unknown";
            debugTarget = "/dev/null";
            outputCharset = Charset.forName("UTF-8");
            log.warn("【Tesseract】未知操作系统: {}", osName);
        }
    }

    /**
     * 构建执行命令
     */
    private List<String> buildCommand(File imageFile) {
        // Example result: [tesseractPath, /data/a.png, stdout, -l, chi_sim+eng, --psm, 6,
        // --tessdata-dir, /opt/tess/tessdata]; "stdout" sends the text to standard output so it
        // can be read from the process stream.
        List<String> command = new ArrayList<>();
        command.add(tesseractPath);
        command.add(imageFile.getAbsolutePath());
        command.add("stdout");
        command.add("-l");
        command.add("chi_sim+eng");      // 中英文支持
        command.add("--psm");
        // Page segmentation mode 6 treats the image as one uniform block of text.
        command.add("6");

        if (tessdataPath != null && !tessdataPath.isEmpty()) {
            command.add("--tessdata-dir");
            command.add(tessdataPath);  // 明确指定 tessdata 目录
        }
        return command;
    }

    @Override
    public String getName() {
        return "tesseract";
    }

    @Override
    public String recognize(File imageFile) {
        // Guard clauses return an empty string rather than null, so callers can test for no text
        // with isEmpty.
        if (!isAvailable()) {
            log.warn("【Tesseract】引擎不可用");
            return "";
        }

        if (imageFile == null || !imageFile.exists()) {
            log.warn("【Tesseract】图片文件不存在或为空");
            return "";
        }

        long fileSize = imageFile.length();
        log.info("【Tesseract】开始识别: {} (大小: {} bytes)", imageFile.getName(), fileSize);

        try {
            List<String> command = buildCommand(imageFile);
            log.info("【Tesseract】执行命令: {}", String.join(" ", command));

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(false);
            // The child runs in the image's folder; a relative image path without a parent gives a
            // null directory, which means the JVM's own working directory.
            pb.directory(imageFile.getParentFile());

            // 设置 PATH 环境变量，确保能找到依赖 DLL
            Map<String, String> env = pb.environment();
            String existingPath = env.get("PATH");
            String tesseractDir = new File(tesseractPath).getParent();
            // Prepending the executable's folder makes libraries shipped beside it win over
            // same-named ones elsewhere on PATH.
            String newPath = tesseractDir + File.pathSeparator + (existingPath != null ? existingPath : "");
            env.put("PATH", newPath);

            // 设置 TESSDATA_PREFIX 环境变量（确保 Tesseract 能找到 tessdata）
            if (tessdataPath != null) {
                // TESSDATA_PREFIX is set to the folder that contains tessdata, e.g.
                // /opt/tess/tessdata gives /opt/tess.
                File tessdataParent = new File(tessdataPath).getParentFile();
                if (tessdataParent != null) {
                    env.put("TESSDATA_PREFIX", tessdataParent.getAbsolutePath());
                    log.debug("【Tesseract】设置 TESSDATA_PREFIX: {}", tessdataParent.getAbsolutePath());
                }
            }

            log.debug("【Tesseract】工作目录: {}", pb.directory());
            log.debug("【Tesseract】PATH: {}", newPath);

            Process process = pb.start();

            StringBuilder result = new StringBuilder();
            // Standard output is drained fully before standard error is read, and only after both
            // streams end does waitFor collect the exit code.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), outputCharset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    log.debug("【Tesseract】读取到行: {}", line);
                    result.append(line).append("\n");
                }
            }

            StringBuilder errorResult = new StringBuilder();
            try (BufferedReader errorReader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream(), outputCharset))) {
                String line;
                while ((line = errorReader.readLine()) != null) {
                    errorResult.append(line).append("\n");
                    log.debug("【Tesseract】stderr: {}", line);
                }
            }

            int exitCode = process.waitFor();
            log.info("【Tesseract】退出码: {}, 结果长度: {}", exitCode, result.length());

            // Stderr is reported unless it contains "Empty page", which accompanies images with no
            // detectable text.
            if (errorResult.length() > 0 && !errorResult.toString().contains("Empty page")) {
                log.warn("【Tesseract】错误输出: {}", errorResult);
            }

            String ocrResult = result.toString().trim();
            if (!ocrResult.isEmpty()) {
                // Long results are cut to 200 characters plus "..." so the info log stays short.
                String preview = ocrResult.length() > 200 ? ocrResult.substring(0, 200) + "..." : ocrResult;
                log.info("【Tesseract】原始识别结果预览: {}", preview);
            }

            // A non-zero exit discards whatever text was produced.
            if (exitCode != 0) {
                log.warn("【Tesseract】识别退出码非0: {}", exitCode);
                return "";
            }

            if (isValidText(ocrResult)) {
                log.info("【Tesseract】识别成功，文字长度: {}", ocrResult.length());
                return ocrResult;
            }
            log.info("【Tesseract】未识别到有效文字");
            return "";

        } catch (Exception e) {
            log.error("【Tesseract】识别失败: {}", imageFile.getAbsolutePath(), e);
            return "";
        }
    }

    /**
     * Drops a line that is blank, contains a diagnostic keyword, is symbols-only, or is one
     * character long; otherwise it returns the trimmed line.
     */
    private String filterLine(String line) {
        if (line == null) return null;
        line = line.trim();
        if (line.isEmpty()) return null;
        if (INVALID_PATTERN.matcher(line).find()) {
            log.debug("【Tesseract过滤】跳过调试行: {}", line);
            return null;
        }
        if (SYMBOLS_ONLY.matcher(line).matches()) {
            log.debug("【Tesseract过滤】跳过符号行: {}", line);
            return null;
        }
        if (line.length() < 2) return null;
        return line;
    }

    private boolean isValidText(String text) {
        if (text == null || text.isEmpty()) return false;
        // Length is measured without whitespace, so "a 1" counts as 2 characters and is rejected
        // below.
        String cleaned = text.replaceAll("[\\s\\n\\r]+", "");
        if (cleaned.length() < 3) {
            log.debug("【Tesseract】有效文字过少: {}", cleaned);
            return false;
        }
        // Whole-string matches on the original text; when either succeeds the symbol ratio check
        // is skipped.
        boolean hasChinese = text.matches(".*[\\u4e00-\\u9fa5].*");
        boolean hasEnglish = text.matches(".*[a-zA-Z].*");
        if (hasChinese || hasEnglish) return true;

        int symbolCount = 0;
        // Counts characters that are neither letters, digits nor ideographs; Chinese characters
        // already count as letters, so the isIdeographic test only widens that set.
        for (char c : cleaned.toCharArray()) {
            if (!Character.isLetterOrDigit(c) && !Character.isIdeographic(c)) {
                symbolCount++;
            }
        }
        // Example: "--..1" has 4 symbols out of 5, ratio 0.8, so it is rejected; "12-34" has 1 out
        // of 5, ratio 0.2, so it is accepted.
        double symbolRatio = (double) symbolCount / cleaned.length();
        if (symbolRatio > 0.6) {
            log.debug("【Tesseract】符号比例过高({})，判定为乱码", symbolRatio);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAvailable() {
        // Checks both flags, so a null path reports unavailable even if available was set.
        return available && tesseractPath != null;
    }

    @Override
    public String getDescription() {
        return "Tesseract OCR（开源、本地、免费）跨平台支持 Windows/macOS/Linux";
    }
}
