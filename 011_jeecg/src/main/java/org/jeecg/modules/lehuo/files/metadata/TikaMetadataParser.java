/*
 * Turns a raw metadata map into a display map keyed by Chinese labels, filtered by a file-type
 * string. Static tables built once at class load drive everything: DISPLAY_FIELDS gives known raw
 * keys and their labels, three category sets decide which known keys suit which file types, and
 * HIDDEN_FIELDS lists technical keys to drop. parseMetadata first walks the known keys in table
 * order, then lets the remaining raw keys through prefix and hex filters with a generated English
 * label; formatValue normalises every kept value. getKeyMetadata runs parseMetadata and keeps a
 * short, per-type list of labels.
 */
package org.jeecg.modules.lehuo.files.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TikaMetadataParser {
    private static final Logger log = LoggerFactory.getLogger(TikaMetadataParser.class);

    // 字段映射：原始字段名 -> 显示名称
    private static final Map<String, String> DISPLAY_FIELDS = new LinkedHashMap<>();
    /**
     * Raw keys that are never shown, whether known or unknown; checked in both passes of
     * parseMetadata.
     */
    private static final Set<String> HIDDEN_FIELDS = new HashSet<>();
    /**
     * Known keys treated as image-only; document and media types drop them in shouldDisplay.
     */
    private static final Set<String> IMAGE_FIELDS = new HashSet<>();
    /**
     * Known keys treated as document-only; VIDEO and AUDIO drop them.
     */
    private static final Set<String> DOCUMENT_FIELDS = new HashSet<>();
    /**
     * Known keys treated as media-only; document types drop them.
     */
    private static final Set<String> MEDIA_FIELDS = new HashSet<>();

    static {
        // ========== 基础文件信息 ==========
        DISPLAY_FIELDS.put("File Name", "文件名");
        DISPLAY_FIELDS.put("resourceName", "资源名");
        DISPLAY_FIELDS.put("File Size", "文件大小");
        DISPLAY_FIELDS.put("Content-Type", "内容类型");
        DISPLAY_FIELDS.put("File Modified Date", "修改时间");
        DISPLAY_FIELDS.put("dcterms:created", "创建时间");
        // Several raw keys share one label, here and below (width, height, page count, author,
        // duration). parseMetadata puts into one result map, so when both keys are present the one
        // inserted later in this table overwrites the value, while the label keeps the position of
        // its first insertion.
        DISPLAY_FIELDS.put("dcterms:modified", "修改时间");
        DISPLAY_FIELDS.put("Creation-Date", "创建日期");
        DISPLAY_FIELDS.put("Last-Modified", "最后修改");
        DISPLAY_FIELDS.put("Last-Save-Date", "最后保存");

        // ========== 图片相关字段 ==========
        DISPLAY_FIELDS.put("Image Width", "图片宽度");
        // Only "width" and "tiff:ImageWidth" feed the label that getKeyMetadata looks up for
        // images; "Image Width" has its own label and never reaches that key list.
        DISPLAY_FIELDS.put("width", "宽度");
        DISPLAY_FIELDS.put("tiff:ImageWidth", "宽度");
        DISPLAY_FIELDS.put("Image Height", "图片高度");
        DISPLAY_FIELDS.put("height", "高度");
        DISPLAY_FIELDS.put("tiff:ImageLength", "高度");
        DISPLAY_FIELDS.put("Dimension PixelAspectRatio", "像素宽高比");
        DISPLAY_FIELDS.put("Data BitsPerSample", "位深度");
        DISPLAY_FIELDS.put("tiff:BitsPerSample", "位深度");
        DISPLAY_FIELDS.put("Chroma NumChannels", "颜色通道数");
        DISPLAY_FIELDS.put("Has Alpha", "是否透明");
        DISPLAY_FIELDS.put("Transparency Alpha", "透明度类型");
        DISPLAY_FIELDS.put("Is Animation", "是否动画");
        DISPLAY_FIELDS.put("ICC:Color space", "色彩空间");
        DISPLAY_FIELDS.put("ICC:Profile Description", "ICC描述");
        DISPLAY_FIELDS.put("ICC:Version", "ICC版本");
        DISPLAY_FIELDS.put("Compression Lossless", "无损压缩");
        DISPLAY_FIELDS.put("Compression CompressionTypeName", "压缩类型");
        DISPLAY_FIELDS.put("Chroma ColorSpaceType", "色彩空间类型");
        DISPLAY_FIELDS.put("imagereader:NumImages", "图片数量");

        // 图片字段集合
        IMAGE_FIELDS.addAll(Arrays.asList(
                "Image Width", "width", "tiff:ImageWidth",
                "Image Height", "height", "tiff:ImageLength",
                "Dimension PixelAspectRatio", "Data BitsPerSample", "tiff:BitsPerSample",
                "Chroma NumChannels", "Has Alpha", "Transparency Alpha", "Is Animation",
                "ICC:Color space", "ICC:Profile Description", "ICC:Version",
                "Compression Lossless", "Compression CompressionTypeName", "Chroma ColorSpaceType",
                "imagereader:NumImages"
        ));

        // ========== 文档相关字段 ==========
        DISPLAY_FIELDS.put("meta:page-count", "页数");
        DISPLAY_FIELDS.put("xmpTPg:NPages", "页数");
        DISPLAY_FIELDS.put("meta:word-count", "字数");
        DISPLAY_FIELDS.put("meta:character-count", "字符数");
        DISPLAY_FIELDS.put("meta:character-count-with-spaces", "字符数(含空格)");
        DISPLAY_FIELDS.put("meta:paragraph-count", "段落数");
        DISPLAY_FIELDS.put("meta:line-count", "行数");
        DISPLAY_FIELDS.put("dc:creator", "创建者");
        DISPLAY_FIELDS.put("meta:author", "作者");
        DISPLAY_FIELDS.put("Author", "作者");
        DISPLAY_FIELDS.put("meta:last-author", "最后作者");
        DISPLAY_FIELDS.put("extended-properties:Application", "应用程序");
        DISPLAY_FIELDS.put("extended-properties:AppVersion", "应用版本");
        DISPLAY_FIELDS.put("extended-properties:Template", "模板");
        DISPLAY_FIELDS.put("extended-properties:TotalTime", "编辑时长(分钟)");
        DISPLAY_FIELDS.put("cp:revision", "修订次数");
        DISPLAY_FIELDS.put("protected", "是否保护");
        DISPLAY_FIELDS.put("extended-properties:DocSecurityString", "文档安全");

        // 文档字段集合
        DOCUMENT_FIELDS.addAll(Arrays.asList(
                "meta:page-count", "xmpTPg:NPages", "meta:word-count",
                "meta:character-count", "meta:character-count-with-spaces",
                "meta:paragraph-count", "meta:line-count", "dc:creator",
                "meta:author", "Author", "meta:last-author",
                "extended-properties:Application", "extended-properties:AppVersion",
                "extended-properties:Template", "extended-properties:TotalTime",
                "cp:revision", "protected", "extended-properties:DocSecurityString"
        ));

        // ========== 多媒体相关字段 ==========
        DISPLAY_FIELDS.put("Duration", "时长");
        DISPLAY_FIELDS.put("xmpDM:duration", "时长");
        DISPLAY_FIELDS.put("Video Codec", "视频编码");
        DISPLAY_FIELDS.put("Audio Codec", "音频编码");
        DISPLAY_FIELDS.put("Frame Rate", "帧率");
        DISPLAY_FIELDS.put("Bit Rate", "比特率");
        DISPLAY_FIELDS.put("Sample Rate", "采样率");
        DISPLAY_FIELDS.put("Channels", "声道数");

        // 多媒体字段集合
        MEDIA_FIELDS.addAll(Arrays.asList(
                "Duration", "xmpDM:duration", "Video Codec", "Audio Codec",
                "Frame Rate", "Bit Rate", "Sample Rate", "Channels"
        ));

        // ========== 隐藏字段（不展示）==========
        HIDDEN_FIELDS.addAll(Arrays.asList(
                // 系统/技术字段
                "X-TIKA:Parsed-By", "X-TIKA:Parsed-By-Full-Set",
                "ICC:Red TRC", "ICC:Green TRC", "ICC:Blue TRC",
                "ICC:Red Colorant", "ICC:Green Colorant", "ICC:Blue Colorant",
                "ICC:Media White Point", "ICC:XYZ values", "ICC:Signature",
                "ICC:Profile Size", "ICC:Tag Count", "ICC:Class",
                "ICC:Rendering Intent", "ICC:Profile Date/Time",
                "ICC:Profile Copyright", "ICC:Profile Connection Space",
                "UnknownChunks UnknownChunk", "IHDR", "iCCP",
                "Chroma BlackIsZero", "Data PlanarConfiguration", "Data SampleFormat",
                "Compression NumProgressiveScans", "Dimension ImageOrientation",
                "Content-Type-Parser-Override"
        ));
    }

    /**
     * 主要方法：根据文件类型解析并过滤元数据
     */
    public Map<String, Object> parseMetadata(Map<String, Object> rawMetadata, String fileType) {
        // A null or empty input still yields a new, empty, mutable map rather than null.
        if (rawMetadata == null || rawMetadata.isEmpty()) {
            return new LinkedHashMap<>();
        }

        Map<String, Object> result = new LinkedHashMap<>();

        // 1. 首先处理已知字段
        for (Map.Entry<String, String> entry : DISPLAY_FIELDS.entrySet()) {
            String originalKey = entry.getKey();
            String displayName = entry.getValue();

            // A key that is present with a null value is rejected by shouldDisplay, so it neither
            // appears here nor, being a known key, in the second pass.
            if (rawMetadata.containsKey(originalKey)) {
                Object value = rawMetadata.get(originalKey);
                if (shouldDisplay(originalKey, fileType, value)) {
                    Object formattedValue = formatValue(originalKey, value);
                    // formatValue returns null for blank values; this check also drops a value
                    // whose string form is empty.
                    if (formattedValue != null && !formattedValue.toString().isEmpty()) {
                        result.put(displayName, formattedValue);
                    }
                }
            }
        }

        // 2. 处理未知字段
        for (Map.Entry<String, Object> entry : rawMetadata.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // 跳过已经处理过的字段
            if (isAlreadyProcessed(key)) {
                continue;
            }

            // 跳过隐藏字段
            if (HIDDEN_FIELDS.contains(key)) {
                continue;
            }

            // 跳过空值
            if (value == null) {
                continue;
            }

            // 跳过明显是垃圾数据的字段
            if (!shouldDisplayUnknownField(key, fileType)) {
                continue;
            }

            // 将未知字段添加到结果中
            String displayName = generateDisplayName(key);
            Object formattedValue = formatValue(key, value);
            if (formattedValue != null && !formattedValue.toString().isEmpty()) {
                result.put(displayName, formattedValue);
            }
        }

        return result;
    }

    /**
     * 判断字段是否应该显示
     */
    private boolean shouldDisplay(String key, String fileType, Object value) {
        if (value == null) return false;

        // 隐藏字段列表中的字段不显示
        if (HIDDEN_FIELDS.contains(key)) {
            return false;
        }

        // 根据文件类型决定是否显示某些字段
        if ("IMAGE".equals(fileType)) {
            // 图片类文件：显示图片相关字段
            return true;
        } else if (Arrays.asList("WORD", "EXCEL", "PPT", "PDF", "TEXT").contains(fileType)) {
            // 文档类文件：隐藏图片字段，显示文档字段
            return !IMAGE_FIELDS.contains(key) && !MEDIA_FIELDS.contains(key);
        } else if (Arrays.asList("VIDEO", "AUDIO").contains(fileType)) {
            // 多媒体文件：隐藏图片和文档字段
            return !IMAGE_FIELDS.contains(key) && !DOCUMENT_FIELDS.contains(key);
        }

        // 默认显示
        return true;
    }

    /**
     * 判断未知字段是否应该显示
     * 过滤掉明显是垃圾数据或不需要向用户展示的字段
     */
    private boolean shouldDisplayUnknownField(String key, String fileType) {
        // 跳过ICC、TIFF等技术字段
        String[] skipPrefixes = {
                "ICC:", "tiff:", "Chroma ", "Compression ",
                "Data ", "Dimension "
        };

        // The prefixes are case-sensitive, so "TIFF:" or "icc:" keys pass this loop.
        for (String prefix : skipPrefixes) {
            if (key.startsWith(prefix)) {
                return false;
            }
        }

        // 跳过纯数字、纯十六进制等乱码
        if (key.matches(".*[0-9a-f]{8,}.*")) { // 包含长串的十六进制
            return false;
        }

        // 默认显示
        return true;
    }

    /**
     * 检查字段是否已经在DISPLAY_FIELDS中处理过
     */
    private boolean isAlreadyProcessed(String key) {
        // Checks only the known-field table, not whether the first pass actually put a value into
        // the result.
        return DISPLAY_FIELDS.containsKey(key);
    }

    /**
     * 为未知字段生成显示名称
     */
    private String generateDisplayName(String key) {
        // 移除常见的前缀
        String displayName = key
                .replace("meta:", "")
                .replace("dc:", "")
                .replace("dcterms:", "")
                .replace("xmp:", "")
                .replace("tiff:", "")
                .replace("extended-properties:", "")
                .replace("cp:", "")
                .replace("xmpDM:", "")
                .replace("pdf:", "");

        // 将驼峰命名转换为空格分隔
        displayName = displayName.replaceAll("([a-z])([A-Z])", "$1 $2");

        // 将下划线或连字符转换为空格
        displayName = displayName.replace('_', ' ').replace('-', ' ');

        // 首字母大写
        if (displayName.length() > 0) {
            // Example: "xmpDM:audioSampleRate" loses its prefix, gets spaces at lower-to-upper
            // boundaries and becomes "Audio Sample Rate". The removals match anywhere in the key,
            // not only at its start.
            displayName = Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);
        }

        return displayName;
    }

    /**
     * 格式化字段值
     */
    private Object formatValue(String key, Object value) {
        if (value == null) {
            return null;
        }

        // The checks below run in order: the file-size rule wins over the boolean rule, and the
        // enUS cleanup runs only when no earlier rule returned.
        String strValue = value.toString().trim();
        if (strValue.isEmpty()) {
            return null;
        }

        // 特殊格式化
        if (key.equals("File Size") && strValue.matches(".*\\d+.*")) {
            // All digits are joined regardless of separators, so "2048 bytes" gives 2048 and then
            // "2.0 KB", and "1,536" gives 1536 and then "1.5 KB".
            return formatFileSize(extractNumber(strValue));
        } else if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("false")) {
            // Applies to every key, known or unknown, whose trimmed value is true or false in any
            // letter case.
            return "true".equalsIgnoreCase(strValue) ? "是" : "否";
        } else if (key.equals("extended-properties:TotalTime") && strValue.matches("\\d+")) {
            int minutes = Integer.parseInt(strValue);
            if (minutes < 60) {
                return minutes + " 分钟";
            } else {
                // Example: 135 gives "2 小时 15 分钟"; 45 stays "45 分钟".
                return (minutes / 60) + " 小时 " + (minutes % 60) + " 分钟";
            }
        }

        // 清理enUS格式
        if (strValue.contains("enUS(")) {
            // The offset of 5 skips the five characters of "enUS(". Example: "xenUS(abc)y" gives
            // "abc", dropping text outside the brackets; "enUS()" or a missing ")" leaves the
            // value unchanged because end must exceed start.
            int start = strValue.indexOf("enUS(") + 5;
            int end = strValue.indexOf(")", start);
            if (end > start) {
                strValue = strValue.substring(start, end);
            }
        }

        return strValue;
    }

    /**
     * Only digits are kept, so signs, decimal points and grouping marks are discarded; a string
     * with no digits yields 0.
     */
    private long extractNumber(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.length() > 0 ? Long.parseLong(sb.toString()) : 0;
    }

    /**
     * Each step divides by a power of 1024 and keeps one decimal, using the default locale of
     * String.format. Example: 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". The GB threshold,
     * 1073741824, still fits in an int.
     */
    private String formatFileSize(long size) {
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
        if (size < 1024 * 1024 * 1024) return String.format("%.1f MB", size / (1024.0 * 1024));
        return String.format("%.1f GB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * 获取简化版元数据
     */
    public Map<String, Object> getKeyMetadata(Map<String, Object> rawMetadata, String fileType) {
        // Keys are looked up by the Chinese labels produced by parseMetadata, so renaming a label
        // in DISPLAY_FIELDS silently drops it here.
        Map<String, Object> fullMetadata = parseMetadata(rawMetadata, fileType);
        Map<String, Object> keyMetadata = new LinkedHashMap<>();

        // The empty list is replaced in every branch below.
        List<String> keyFields = new ArrayList<>();
        if ("IMAGE".equals(fileType)) {
            keyFields = Arrays.asList("宽度", "高度", "文件大小", "色彩空间", "是否透明");
        } else if (Arrays.asList("WORD", "EXCEL", "PPT", "PDF").contains(fileType)) {
            keyFields = Arrays.asList("页数", "字数", "作者", "创建时间", "文件大小");
        } else if (Arrays.asList("VIDEO", "AUDIO").contains(fileType)) {
            keyFields = Arrays.asList("时长", "文件大小", "视频编码", "音频编码");
        } else {
            keyFields = Arrays.asList("文件大小", "修改时间", "内容类型");
        }

        // Output follows the order of the key list, not the order of the full map, and absent
        // labels are simply skipped.
        for (String field : keyFields) {
            if (fullMetadata.containsKey(field)) {
                keyMetadata.put(field, fullMetadata.get(field));
            }
        }

        // 如果没找到关键字段，返回前5个字段
        if (keyMetadata.isEmpty()) {
            int count = 0;
            for (Map.Entry<String, Object> entry : fullMetadata.entrySet()) {
                // The post-increment lets entries 0 to 4 through, so at most five entries are
                // copied, in the order of parseMetadata.
                if (count++ >= 5) break;
                keyMetadata.put(entry.getKey(), entry.getValue());
            }
        }

        return keyMetadata;
    }
}
