/*
 * Processes video files that are new, modified or restored. It first renames the file on disk when
 * its name has special characters, then clears old screenshot records, reads metadata with Tika
 * and FFmpeg, finds a same-named .srt subtitle, builds text for SimHash and saves the record.
 * Cover and screenshot generation are then queued on two daemon thread pools. Later steps must use
 * the File and path returned by the rename step. The async tasks change the same CbaFile instance
 * and save it again, so the cover is written after the first save.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FFmpegUtil;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.FileOperationHelper;
import org.jeecg.modules.lehuo.files.extractor.TikaExtractor;
import org.jeecg.modules.lehuo.files.similarity.VideoSimilarityService;
import org.jeecg.modules.lehuo.files.util.PHashUtil;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 视频文件处理器
 *
 * 内容：
 * 1. 使用 FileOperationHelper 对含特殊字符的文件名进行物理重命名
 * 2. 使用 VideoSimilarityService 统一构建视频文本用于向量化
 * 3. 异步生成封面图和雪碧图
 */
@Component
public class VideoFileProcessor extends BaseFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(VideoFileProcessor.class);

    /**
     * Used only to compute the MD5 when content has changed; new files leave MD5 to a background
     * job.
     */
    @Autowired
    FileDatabaseService fileDatabaseService;
    @Autowired
    private ICbaConfigService configService;
    @Autowired
    private FFmpegUtil ffmpegUtil;
    @Autowired
    private FileConfig fileConfig;
    @Autowired
    private VideoSimilarityService videoSimilarityService;
    @Autowired
    private PHashUtil pHashUtil;
    @Autowired
    private TikaExtractor tikaExtractor;
    /**
     * Spring injects a lazy-resolving proxy here, so the helper is only resolved on its first use,
     * in renaming.
     */
    @Autowired
    @Lazy

    private FileOperationHelper fileOperationHelper;

    // 缩略图生成线程池
    private final ExecutorService thumbnailGenerator = Executors.newFixedThreadPool(3,
            r -> {
                // Each of the three threads gets this same name, so log lines cannot tell the
                // cover workers apart.
                Thread t = new Thread(r, "video-thumbnail-generator");
                // Daemon threads do not keep the JVM alive, so queued covers may be dropped at
                // exit.
                t.setDaemon(true);
                return t;
            });

    /**
     * A separate two-thread pool, so slow screenshot jobs never queue behind cover jobs and the
     * reverse.
     */
    private final ExecutorService screenshotGenerator = Executors.newFixedThreadPool(2,
            r -> {
                Thread t = new Thread(r, "video-screenshot-generator");
                t.setDaemon(true);
                return t;
            });

    // 统计信息：总共为多少视频生成了缩略图
    private final AtomicLong totalThumbnailsGenerated = new AtomicLong(0);

    // 统计信息：总共生成了多少张截图
    private final AtomicLong totalScreenshotsGenerated = new AtomicLong(0);

    // 转码统计
    private final AtomicLong totalVideosTranscoded = new AtomicLong(0);

    // 正在生成雪碧图的任务（防止重复生成）
    private final ConcurrentHashMap.KeySetView<String, Boolean> processingScreenshots = ConcurrentHashMap.newKeySet();

    /**
     * Names the file type this processor handles.
     */
    @Override
    public String getSupportedType() {
        return "VIDEO";
    }

    /**
     * 处理新视频文件
     */
    @Override
    public void processNewFile(File file, String relativePath,
                               CbaFile fileInfo, String extension) {
        log.info("【视频处理】开始处理新视频: {}", relativePath);

        // 清理路径并同步更新物理文件，获取更新后的 File 对象
        File processedFile = sanitizeAndRenamePhysicalFile(file, relativePath, fileInfo);
        // A null here means the rename failed; returning before any save leaves the database
        // record unchanged.
        if (processedFile == null) {
            log.error("【视频处理】物理文件重命名失败，放弃处理该文件: {}", relativePath);
            return;
        }
        // Later steps must use the renamed file and path, or FFmpeg and the subtitle lookup would
        // point at a name that no longer exists.
        file = processedFile;  // 更新文件对象
        relativePath = fileInfo.getPath(); // 更新路径

        // Any screenshot records left for this id are deleted before new ones are generated, so
        // the two sets never mix.
        int clearedCount = cbaFileService.physicalDeleteScreenshots(fileInfo.getId());
        if (clearedCount > 0) {
            log.warn("【视频处理】新文件存在旧截图记录，已清除: {}", clearedCount);
        }

        // 1. 提取元数据
        try {
            String metadataJson = tikaExtractor.extractMetadataOnly(file);
            // An empty result or "{}" is ignored, so a failed extraction never overwrites metadata
            // already stored.
            if (metadataJson != null && !metadataJson.isEmpty() && !"{}".equals(metadataJson)) {
                fileInfo.setMetadata(metadataJson);
                log.debug("【视频处理】从 Tika 提取到元数据");
            }
        } catch (Exception e) {
            log.warn("【视频处理】Tika 提取元数据失败: {}", e.getMessage());
        }

        // 2. 查找字幕文件
        findAndSetSubtitle(file, relativePath, fileInfo);

        // 3. 设置内容标志
        if (fileInfo.getCaptionFilePath() != null && !fileInfo.getCaptionFilePath().isEmpty()) {
            // The flag depends only on whether findAndSetSubtitle found an .srt next to the video.
            setContentFlag(fileInfo, true);
            log.info("【视频处理】检测到字幕文件，content_flag=1");
        } else {
            setContentFlag(fileInfo, false);
            log.info("【视频处理】无字幕文件，content_flag=2");
        }

        // 4. 提取视频时长和尺寸
        enrichVideoMetadata(file, fileInfo);

        // 5. MD5 为空时不在此计算，由后台补算
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            // Only logs; the modified-file path, by contrast, computes the MD5 inline.
            log.info("【视频处理】MD5为空，跳过重新计算，由后台补算: {}", relativePath);
        }

        // 6. 构建视频文本用于向量化
        String videoText = videoSimilarityService.buildVideoText(fileInfo);
        // SimHash is computed from the content set just above, so these two calls must stay in
        // this order.
        if (videoText != null && !videoText.isEmpty()) {
            fileInfo.setContent(videoText);
            fileInfo.setContentLength(videoText.length());
            setSimHashFromContent(fileInfo);
            log.info("【视频处理】构建文本内容 {} 字符, SimHash={}",
                    videoText.length(), fileInfo.getSimhash());
        }

        // 7. 保存基本信息
        cbaFileService.updateById(fileInfo);

        // 8. 异步生成封面图
        generateThumbnailAsync(file, relativePath, fileInfo);

        // 9. 异步生成雪碧图
        generateScreenshotsAsync(fileInfo);

        // The cover and screenshots may still be running when this is logged.
        log.info("【视频处理】处理完成: {}", relativePath);
    }

    /**
     * 处理修改的视频文件
     */
    @Override
    public void processModifiedFile(File file, String relativePath,
                                    CbaFile fileInfo, String extension,
                                    boolean contentChanged) {
        // When contentChanged is false the method does nothing, not even a save.
        if (contentChanged) {
            log.info("【视频处理】视频内容变化，重新处理: {}", relativePath);

            // 1. 清理文件名并重命名物理文件
            File processedFile = sanitizeAndRenamePhysicalFile(file, relativePath, fileInfo);
            if (processedFile == null) {
                log.error("【视频处理】物理文件重命名失败，放弃处理: {}", relativePath);
                return;
            }
            file = processedFile;
            relativePath = fileInfo.getPath();

            int clearedCount = cbaFileService.physicalDeleteScreenshots(fileInfo.getId());
            if (clearedCount > 0) {
                log.info("【视频处理】清除旧截图 {} 张", clearedCount);
            }

            findAndSetSubtitle(file, relativePath, fileInfo);
            enrichVideoMetadata(file, fileInfo);

            // 4. 计算文件 MD5
            String md5 = fileDatabaseService.calculateFileMd5(file);
            // A null MD5 means failure; both MD5 fields then keep their old values instead of
            // being cleared.
            if (md5 != null) {
                fileInfo.setFileMd5(md5);
                fileInfo.setRawMd5(md5);
            } else {
                log.warn("【视频处理】MD5 计算失败，保留原值: {}", relativePath);
            }

            // Clearing the cover makes needsMetadata report true until the async task stores a
            // cover from the new content.
            fileInfo.setCover(null);
            cbaFileService.updateById(fileInfo);

            generateThumbnailAsync(file, relativePath, fileInfo);
            generateScreenshotsAsync(fileInfo);
        }
    }

    /**
     * 处理恢复的视频文件
     */
    @Override
    public void processRestoredFile(File file, String relativePath,
                                    CbaFile fileInfo, String extension) {
        log.info("【视频处理】视频恢复，重新处理: {}", relativePath);
        processModifiedFile(file, relativePath, fileInfo, extension, false);
    }

    /**
     * 检查是否需要提取元数据
     */
    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // Any null or zero duration, width or height, or an empty cover, marks the record as still
        // needing metadata.
        if (super.needsMetadata(fileInfo)) return true;

        if (fileInfo.getDuration() == null || fileInfo.getDuration() == 0L) return true;
        if (fileInfo.getWidth() == null || fileInfo.getWidth() == 0) return true;
        if (fileInfo.getHeight() == null || fileInfo.getHeight() == 0) return true;
        if (fileInfo.getCover() == null || fileInfo.getCover().isEmpty()) return true;

        return false;
    }

    /**
     * 生成截图 - 调用 cbaFileService 的实现
     */
    @Override
    public int generateScreenshots(String fileId) {
        try {
            CbaFile fileInfo = cbaFileService.getById(fileId);
            if (fileInfo == null) {
                log.error("【截图生成】文件不存在，ID: {}", fileId);
                return 0;
            }

            // Checks the file on disk first, so a record with no file returns 0 without calling
            // the service.
            String absolutePath = fileConfig.getFileFullPath(fileInfo.getPath());
            File file = new File(absolutePath);
            if (!file.exists()) {
                log.error("【截图生成】文件不存在于磁盘，ID: {}, 路径: {}, 绝对路径: {}",
                        fileId, fileInfo.getPath(), absolutePath);
                return 0;
            }

            // Any exception here, as in the lookup above, is caught below and turns into a count
            // of 0.
            int count = cbaFileService.generateScreenshots(fileId);
            if (count > 0) {
                log.info("【截图生成】成功为视频 {} 生成 {} 张截图", fileInfo.getPath(), count);
                // Only this synchronous path adds to the screenshot counter; the async path does
                // not.
                totalScreenshotsGenerated.addAndGet(count);
            }
            return count;
        } catch (Exception e) {
            log.error("【截图生成】失败，ID: {}", fileId, e);
            return 0;
        }
    }

    private void generateScreenshotsAsync(CbaFile fileInfo) {
        String fileId = fileInfo.getId();
        // add returns false when the id is already in the set, so a second request for a video
        // with a job still pending is dropped.
        if (!processingScreenshots.add(fileId)) {
            log.debug("【雪碧图生成】视频 {} 正在生成中，跳过重复提交", fileInfo.getPath());
            return;
        }

        screenshotGenerator.submit(() -> {
            try {
                int count = cbaFileService.generateScreenshots(fileId);
                if (count > 0) {
                    log.info("【雪碧图生成】成功为视频 {} 生成 {} 张雪碧图", fileInfo.getPath(), count);
                }
            } catch (Exception e) {
                log.error("【雪碧图生成】异步处理失败: {}", fileInfo.getPath(), e);
            } finally {
                // Removing in finally frees the id even after a failure, so the video can be
                // queued again.
                processingScreenshots.remove(fileId);
            }
        });
    }

    @Override
    public int generateScreenshotsBatch(List<String> fileIds) {
        // Calls run one after another; a failed id adds 0, an empty list gives 0, and a null list
        // throws NullPointerException.
        int total = 0;
        for (String fileId : fileIds) {
            total += generateScreenshots(fileId);
        }
        return total;
    }

    /**
     * 查找并设置字幕文件
     */
    private void findAndSetSubtitle(File file, String relativePath, CbaFile fileInfo) {
        // Swaps the last extension for .srt, so "a.b.mp4" looks for "a.b.srt"; a name with no dot
        // makes substring throw StringIndexOutOfBoundsException.
        String srtFileName = file.getName()
                .substring(0, file.getName().lastIndexOf("."))
                + ".srt";
        String srtFullPath = file.getParent() + File.separator + srtFileName;

        if (new File(srtFullPath).exists()) {
            // Stores the subtitle's path relative to the video's folder; if no .srt exists the
            // caption path is left as it was.
            String srtRelativePath = getSiblingRelativePath(relativePath, srtFileName);
            fileInfo.setCaptionFilePath(srtRelativePath);
            log.debug("【字幕文件】找到对应字幕: {}", srtRelativePath);
        }
    }

    /**
     * 丰富视频元数据（时长、尺寸）
     */
    private void enrichVideoMetadata(File file, CbaFile fileInfo) {
        try {
            // On failure the old duration stays, and the width and height step below still runs.
            long duration = ffmpegUtil.getVideoDuration(file.getAbsolutePath());
            fileInfo.setDuration(duration);
            log.debug("【视频信息】时长: {}ms", duration);
        } catch (Exception e) {
            log.warn("【获取视频时长】失败: {}", file.getAbsolutePath(), e);
        }

        Integer[] dimensions = ffmpegUtil.getWidthHeight(file.getAbsolutePath());
        // A null or short array leaves the old width and height in place.
        if (dimensions != null && dimensions.length >= 2) {
            fileInfo.setWidth(dimensions[0]);
            fileInfo.setHeight(dimensions[1]);
            log.debug("【视频信息】尺寸: {}x{}", dimensions[0], dimensions[1]);
        }
    }

    /**
     * 异步生成缩略图
     * 使用专用线程池执行
     */
    private void generateThumbnailAsync(File file, String relativePath, CbaFile fileInfo) {
        // The task captures the file after renaming and saves the whole shared fileInfo again,
        // along with the cover and update time.
        thumbnailGenerator.submit(() -> {
            try {
                String thumbnailPath = generateVideoThumbnail(file);
                if (thumbnailPath != null) {
                    fileInfo.setCover(thumbnailPath);
                    fileInfo.setUpdateTime(new java.util.Date());
                    cbaFileService.updateById(fileInfo);
                    log.info("【封面图生成】成功: {} -> {}", relativePath, thumbnailPath);
                    totalThumbnailsGenerated.incrementAndGet();
                } else {
                    log.warn("【封面图生成】失败: {}", relativePath);
                }
            } catch (Exception e) {
                log.error("【封面图生成】异常: {}", relativePath, e);
            }
        });
    }

    /**
     * 生成视频缩略图
     */
    private String generateVideoThumbnail(File videoFile) {
        try {
            // When the config row is missing, the default "5" is passed to FFmpeg as the cover
            // time.
            CbaConfig config = configService.getById("video_cover_time");
            String coverTime = config != null ? config.getValue() : "5";

            String thumbnailAbsolutePath = ffmpegUtil.generateThumbnail(
                    videoFile.getAbsolutePath(), coverTime);

            // Converts FFmpeg's absolute output path to the stored form; any exception gives null,
            // which the caller logs as a failure.
            return fileConfig.getThumbSonPath(thumbnailAbsolutePath);

        } catch (Exception e) {
            log.error("【生成封面图】失败: {}", videoFile.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 清理文件路径和文件名中的特殊字符，并安全地重命名物理文件
     * <p>
     * 处理流程：
     * 1. 检查文件名是否包含特殊字符（如★☆♡♥！？【】等）
     * 2. 如果需要清理，替换这些字符为下划线
     * 3. 使用 FileOperationHelper 按完整路径进行物理重命名
     * 4. 重命名成功后，返回新的 File 对象
     *
     * @param file         原始文件对象
     * @param relativePath 原始相对路径
     * @param fileInfo     文件信息实体（将被更新为清理后的新值）
     * @return 新的 File 对象（如果重命名成功），如果重命名失败返回 null
     */
    private File sanitizeAndRenamePhysicalFile(File file, String relativePath, CbaFile fileInfo) {
        // 1. 清理路径（包括文件名）
        String safeFilePath = sanitizeFileName(fileInfo.getPath());

        // 2. 检查是否发生了变化
        if (safeFilePath.equals(fileInfo.getPath())) {
            // 未发生变化，返回原 file 对象
            return file;
        }

        // Only the last path segment is changed; directory names keep any special characters.
        log.info("【视频处理】检测到需要清理的特殊字符文件名: {} -> {}",
                fileInfo.getPath(), safeFilePath);

        // 3. 准备文件路径（新文件与原文件位于同一目录）
        File parentDir = file.getParentFile();
        // The new file stays in the same directory, named after the last segment of the cleaned
        // path, e.g. "videos/a★b.mp4" becomes "a_b.mp4".
        File newFile = new File(parentDir, new File(safeFilePath).getName());

        // 4. 计算重命名前后的完整路径
        String oldFullPath = fileConfig.getFileFullPath(fileInfo.getPath());
        // The rename works on full paths resolved from the relative paths, not on the File object
        // passed in.
        String newFullPath = fileConfig.getFileFullPath(safeFilePath);

        // 5. 使用 FileOperationHelper 进行安全的物理重命名
        boolean renamed = fileOperationHelper.renameFileByFullPath(oldFullPath, newFullPath);

        if (!renamed) {
            log.error("【视频处理】物理文件重命名失败！源文件: {}, 目标文件: {}",
                    oldFullPath, newFullPath);
            // Null tells each caller to stop processing this file.
            return null;  // 失败则返回 null，表示放弃处理
        }

        log.info("【视频处理】物理文件已安全重命名: {} -> {}",
                oldFullPath, newFullPath);

        // 6. 更新 fileInfo 对象
        fileInfo.setPath(safeFilePath);
        // fileInfo is updated only after a successful rename, so on failure the record still
        // matches the disk.
        fileInfo.setName(newFile.getName());

        // 7. 返回新的 File 对象，让调用者继续处理新文件
        return newFile;
    }

    /**
     * 清除文件名中的非法字符
     * <p>
     * 处理规则：
     * 1. 提取路径文件名部分（保留目录部分）
     * 2. 清理文件名中的非法字符：★☆♡♥！？】【（）<>:"\\|?*
     * 3. 保持原有的目录结构
     */
    private String sanitizeFileName(String pathWithFileName) {
        // 参数校验
        if (pathWithFileName == null || pathWithFileName.isEmpty()) {
            // Null or empty input comes back as given, so the caller's equals check sees no
            // change.
            return pathWithFileName;
        }

        // 1. 分离路径和文件名
        String parentPath = "";
        String fileName = pathWithFileName;

        // Both separators count, so Windows-style and Unix-style paths split alike.
        int lastSlash = Math.max(pathWithFileName.lastIndexOf('/'), pathWithFileName.lastIndexOf('\\'));
        // With no separator, or one at the end, the whole string is taken as the file name; for
        // "a/b/c★.mp4" lastSlash is 3, giving "a/b/" and "c★.mp4".
        if (lastSlash >= 0 && lastSlash < pathWithFileName.length() - 1) {
            parentPath = pathWithFileName.substring(0, lastSlash + 1);
            fileName = pathWithFileName.substring(lastSlash + 1);
        }

        // 2. 清理文件名中的非法字符
        // 将特殊符号替换为下划线，避免文件系统和路径解析问题
        // 替换：★☆♡♥！？】【（）?:"|*<>\ 等特殊字符
        String safeName = fileName.replaceAll("[★☆♡♥！？【】（）<>:\"\\\\|?*]", "_");

        // 3. 清理连续的下划线（将多个连续下划线合并为一个）
        safeName = safeName.replaceAll("_{2,}", "_");

        // 4. 去除首尾空格
        safeName = safeName.trim();

        // 5. 如果清理后的文件名与原文件名相同，说明没有特殊字符，直接返回原路径
        if (safeName.equals(fileName)) {
            // Returns the original string, so the caller's equals check finds no change and skips
            // the rename.
            return pathWithFileName;
        }

        // 6. 返回清理后的完整路径（保留目录部分）
        String result = parentPath + safeName;

        // For the example above this yields "a/b/c_.mp4"; "x★★y" would first become "x__y", then
        // "x_y".
        return result;
    }

    @javax.annotation.PreDestroy
    public void shutdown() {
        // Stops new submissions; tasks already queued still run, but on daemon threads.
        thumbnailGenerator.shutdown();
        screenshotGenerator.shutdown();
    }

    public long getTotalThumbnailsGenerated() {
        return totalThumbnailsGenerated.get();
    }

    /**
     * Counts only screenshots made through generateScreenshots, not through the async path.
     */
    public long getTotalScreenshotsGenerated() {
        return totalScreenshotsGenerated.get();
    }

    public long getTotalVideosTranscoded() {
        return totalVideosTranscoded.get();
    }
}
