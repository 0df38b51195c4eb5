package org.jeecg.config.file;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The paths of the file library: the monitored root folder ({@code jeecg.path.scanFiles}), whose
 * files are stored by their path relative to it ("a/b/c.mp4", '/' separated), and the thumbnail
 * folder ({@code jeecg.path.videoThumbPath}), whose images are stored the same way. Also the
 * folders that are not part of the library (recycle bin, version history, the program's data
 * folder, system folders) and the file type of each extension.
 */
@Getter
@Component
public class FileConfig {

    /** The folder, beside the deleted file, that holds what was deleted. */
    private final String recycleName = "_recycle";

    /** The folder, beside the current version, that holds the older versions. */
    private final String historyName = "_history";

    /** The program's data folder inside the root (database, thumbnails, logs). */
    private static final String DATA_FOLDER_NAME = ".YOUEDEN.TV_DATA";

    private final String rootDir;

    private final String videoThumbDir;

    /** Names of files and folders that are never scanned. */
    private final List<String> excludedPaths = Arrays.asList(DATA_FOLDER_NAME, "$RECYCLE.BIN", "System Volume Information",
            ".DS_Store", "Thumbs.db", "desktop.ini", "@eaDir", ".Trashes", ".Spotlight-V100", ".fseventsd");

    private final List<String> imageExts = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "tif", "tiff", "svg");

    private static final Map<String, List<String>> TYPE_EXTS = new LinkedHashMap<>();

    private static final Map<String, String> TYPE_NAMES = new LinkedHashMap<>();

    static {
        TYPE_EXTS.put("VIDEO", Arrays.asList("mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "mpg", "mpeg", "ts", "rmvb", "rm", "3gp"));
        TYPE_EXTS.put("AUDIO", Arrays.asList("mp3", "wav", "flac", "aac", "ogg", "m4a", "wma", "ape"));
        TYPE_EXTS.put("WORD", Arrays.asList("doc", "docx", "rtf", "odt"));
        TYPE_EXTS.put("EXCEL", Arrays.asList("xls", "xlsx", "csv", "ods"));
        TYPE_EXTS.put("PPT", Arrays.asList("ppt", "pptx", "odp"));
        TYPE_EXTS.put("PDF", Arrays.asList("pdf"));
        TYPE_EXTS.put("TEXT", Arrays.asList("txt", "srt", "md", "log"));
        TYPE_NAMES.put("VIDEO", "视频");
        TYPE_NAMES.put("IMAGE", "图片");
        TYPE_NAMES.put("AUDIO", "音频");
        TYPE_NAMES.put("WORD", "Word文档");
        TYPE_NAMES.put("EXCEL", "Excel表格");
        TYPE_NAMES.put("PPT", "PPT演示文稿");
        TYPE_NAMES.put("PDF", "PDF文档");
        TYPE_NAMES.put("TEXT", "文本");
        TYPE_NAMES.put("FILE", "文件");
    }

    public FileConfig(@Value("${jeecg.path.scanFiles}") String rootDir,
                      @Value("${jeecg.path.videoThumbPath}") String videoThumbDir) {
        this.rootDir = trimEnd(new File(rootDir).getAbsolutePath());
        this.videoThumbDir = trimEnd(new File(videoThumbDir).getAbsolutePath());
    }

    /** The absolute path (platform separators) of a library path; an absolute path stays. */
    public String getFileFullPath(String sonPath) {
        return fullPath(rootDir, sonPath);
    }

    /** The same as {@link #getFileFullPath}: the path on this machine's disk. */
    public String getHostFullPath(String sonPath) {
        return getFileFullPath(sonPath);
    }

    /** The library path ("/a/b/c.mp4") of an absolute or library path; "" for the root itself. */
    public String getFileSonPath(String path) {
        return sonPath(rootDir, path);
    }

    public String getThumbFullPath(String sonPath) {
        return fullPath(videoThumbDir, sonPath);
    }

    public String getThumbSonPath(String path) {
        return sonPath(videoThumbDir, path);
    }

    public boolean isRecycle(String path) {
        return hasSegment(path, recycleName);
    }

    public boolean isHistory(String path) {
        return hasSegment(path, historyName);
    }

    public boolean isYouEdenDataFolder(String path) {
        return hasSegment(path, DATA_FOLDER_NAME);
    }

    /** True for a name or path that holds one of the excluded names. */
    public boolean shouldExclude(String path) {
        return path != null && excludedPaths.stream().anyMatch(name -> hasSegment(path, name));
    }

    /** A folder name of the program or the system, not of the library. */
    public boolean isSystemDirectory(String dirName) {
        return dirName != null && (dirName.equals(recycleName) || dirName.equals(historyName) || excludedPaths.contains(dirName));
    }

    /** VIDEO, IMAGE, AUDIO, WORD, EXCEL, PPT, PDF or TEXT for an extension; null for others. */
    public String determineFileType(String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        String ext = extension.toLowerCase(Locale.ROOT).replaceFirst("^\\.", "");
        if (imageExts.contains(ext)) {
            return "IMAGE";
        }
        return TYPE_EXTS.entrySet().stream().filter(e -> e.getValue().contains(ext)).map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }

    public String getFileTypeDisplayName(String type) {
        return type == null ? TYPE_NAMES.get("FILE") : TYPE_NAMES.getOrDefault(type.toUpperCase(Locale.ROOT), type);
    }

    private static String fullPath(String base, String sonPath) {
        String son = sonPath == null ? "" : sonPath.replace('\\', '/');
        String normalizedBase = base.replace('\\', '/');
        if (son.startsWith(normalizedBase + "/") || son.equals(normalizedBase)) {
            return son.replace('/', File.separatorChar);
        }
        son = son.replaceAll("^/+", "");
        return son.isEmpty() ? base : base + File.separator + son.replace('/', File.separatorChar);
    }

    private static String sonPath(String base, String path) {
        if (path == null) {
            return null;
        }
        String p = path.replace('\\', '/');
        String normalizedBase = base.replace('\\', '/');
        if (p.equals(normalizedBase)) {
            return "";
        }
        if (p.startsWith(normalizedBase + "/")) {
            p = p.substring(normalizedBase.length() + 1);
        }
        return "/" + p.replaceAll("^/+", "").replaceAll("/{2,}", "/");
    }

    private static boolean hasSegment(String path, String name) {
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String trimEnd(String path) {
        return path.length() > 1 ? path.replaceAll("[/\\\\]+$", "") : path;
    }
}
