/*
 * Lists the external tools the file module can use, each with a display name, a description, one
 * detection command and install hint per operating system, and the data files that must sit beside
 * the tool. DependencyManager reads these constants. It asks getCommandForCurrentOs for the entry
 * matching the running OS, uses that command to look for a portable copy or a PATH entry, and uses
 * the lowercased constant name as the tools subdirectory.
 */
package org.jeecg.modules.lehuo.files.dependency;

/**
 * 依赖枚举类
 * 定义所有外部依赖的检测和安装信息
 *
 */
public enum Dependency {

    /**
     * Tesseract OCR 图片文字识别引擎
     * 用于识别 PDF、Word、Excel 中图片里的文字
     */
    TESSERACT(
            "Tesseract OCR",
            "图片文字识别引擎",
            new OsSpecificCommand[]{
                    new OsSpecificCommand(OSType.WINDOWS, "tesseract.exe",
                            "请确保软件包内包含 tools/tesseract/tesseract.exe"),
                    new OsSpecificCommand(OSType.MAC, "tesseract",
                            "brew install tesseract tesseract-lang"),
                    new OsSpecificCommand(OSType.LINUX, "tesseract",
                            "sudo apt install tesseract-ocr tesseract-ocr-chi-sim")
            },
            new String[]{"chi_sim.traineddata", "eng.traineddata"}
    ),

    /**
     * FFmpeg 媒体处理引擎
     * 用于视频截图、转码等功能
     */
    FFMPEG(
            "FFmpeg",
            "视频处理引擎（截图、转码）",
            new OsSpecificCommand[]{
                    new OsSpecificCommand(OSType.WINDOWS, "ffmpeg.exe",
                            "请确保软件包内包含 tools/ffmpeg/ffmpeg.exe"),
                    new OsSpecificCommand(OSType.MAC, "ffmpeg",
                            "brew install ffmpeg"),
                    new OsSpecificCommand(OSType.LINUX, "ffmpeg",
                            "sudo apt install ffmpeg")
            },
            null
    ),

    /**
     * 默认应用程序（用于打开文件）
     */
    DEFAULT_APP(
            "默认应用程序",
            "用于打开各种类型的文件（Word、Excel、PDF等）",
            new OsSpecificCommand[]{
                    new OsSpecificCommand(OSType.WINDOWS, null,
                            "请安装 Microsoft Office 或 WPS"),
                    new OsSpecificCommand(OSType.MAC, null,
                            "请安装 Pages/Numbers/Keynote 或 Microsoft Office"),
                    new OsSpecificCommand(OSType.LINUX, null,
                            "请安装 LibreOffice")
            },
            null  // 无需可执行文件
    ),

    /**
     * AI 模型
     * 用于智能摘要、语义搜索等
     */
    AI_MODEL(
            "AI 模型",
            "智能摘要、语义搜索",
            new OsSpecificCommand[]{
                    new OsSpecificCommand(OSType.ALL, null,
                            "需要联网下载模型文件，预计 500MB")
            },
            null
    );

    // ==================== 字段定义 ====================

    private final String name;
    private final String description;
    private final OsSpecificCommand[] commands;
    /**
     * Null for every constant except TESSERACT; DependencyManager.checkRequiredFiles treats a null
     * or empty array as nothing to check.
     */
    private final String[] requiredFiles;  // 需要检查的必需文件

    Dependency(String name, String description, OsSpecificCommand[] commands, String[] requiredFiles) {
        this.name = name;
        this.description = description;
        this.commands = commands;
        this.requiredFiles = requiredFiles;
    }

    /**
     * 获取当前操作系统对应的命令信息
     */
    public OsSpecificCommand getCommandForCurrentOs() {
        OSType current = OSType.getCurrent();
        for (OsSpecificCommand cmd : commands) {
            // Array order decides the result: the first entry whose OS equals the current one or
            // is ALL wins, so AI_MODEL's single ALL entry serves every platform.
            if (cmd.os == current || cmd.os == OSType.ALL) {
                return cmd;
            }
        }
        // Reached when no entry matches the current OS; the callers in DependencyManager treat
        // null as not detectable and return false or null.
        return null;
    }

    // ==================== Getter ====================

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public OsSpecificCommand[] getCommands() {
        // Returns the enum's own array, so a caller writing into it changes the shared constant.
        return commands;
    }

    public String[] getRequiredFiles() {
        return requiredFiles;
    }
}
