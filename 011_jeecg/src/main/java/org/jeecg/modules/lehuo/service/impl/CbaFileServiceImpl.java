/*
 * Serves CbaFile records and the media files behind them. It edits author links, looks files up by
 * normalized path, grabs single video frames and builds sprite sheets by running FFmpeg and
 * ffprobe as child processes, and removes screenshot rows while deleting their image files on a
 * small background pool. Frame grabs flow from videoScreenshot through the quick variant, then the
 * slow one, into doGenerateThumbnail, which builds the output path, runs the command and returns
 * the written path or null. generateScreenshots first clears a video's screenshot rows through
 * physicalDeleteScreenshots, then asks FFmpegUtil for a sprite sheet and stores its rows. The
 * similarity searches load candidate rows and rank them in memory, by Hamming distance between
 * 64-bit hashes or by a tag and name score.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.config.file.FFmpegConfig;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileAuthor;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.files.FFmpegUtil;
import org.jeecg.modules.lehuo.files.config.SpriteConfig;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.files.util.SpriteIntervalCalculator;
import org.jeecg.modules.lehuo.mapper.CbaFileImagesMapper;
import org.jeecg.modules.lehuo.mapper.CbaFileMapper;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.jeecg.modules.lehuo.service.ICbaFileAuthorService;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CbaFileServiceImpl extends ServiceImpl<CbaFileMapper, CbaFile> implements ICbaFileService {

    private static final Logger log = LoggerFactory.getLogger(CbaFileServiceImpl.class);
    
    @Autowired
    ICbaFileCaptionService cbaFileCaptionService;

    @Autowired
    private ICbaConfigService configService;

    @Autowired
    private ICbaFileImagesService fileImagesService;

    @Autowired
    ICbaFileAuthorService cbaFileAuthorService;

    /**
     * Mapper behind the screenshot-row update, select and delete calls; its update and delete
     * return affected row counts, which the delete methods pass back to their callers.
     */
    @Autowired
    CbaFileImagesMapper cbaFileImagesMapper;

    @Autowired
    FFmpegUtil fFmpegUtil;

    @Autowired
    FFmpegConfig fFmpegConfig;

    @Autowired
    FileConfig fileConfig;

    @Autowired
    private SpriteConfig spriteConfig;

    @Autowired
    private SpriteIntervalCalculator intervalCalculator;

    /**
     * Root of scanned media. doGenerateThumbnail replaces this prefix in a video's directory with
     * videoThumbPath, so frame grabs land in a mirrored tree under the thumbnail root. With
     * "/data/scan" and "/data/thumb", directory "/data/scan/a/" becomes "/data/thumb/a/".
     */
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;

    // 秒数间隔
    @Value("${jeocg.sprite.interval:10}")
    private Integer spriteIntervalSeconds;

    // 雪碧图列数
    @Value("${jeocg.sprite.cols:10}")
    private Integer spriteCols;

    // 雪碧图行数
    @Value("${jeocg.sprite.rows:10}")
    private Integer spriteRows;

    // 单张缩略图宽度
    @Value("${jeocg.sprite.thumbWidth:160}")
    private Integer spriteThumbWidth;

    // 单张缩略图高度
    @Value("${jeocg.sprite.thumbHeight:90}")
    private Integer spriteThumbHeight;

    /**
     * Maximum Hamming distance out of 64 bits for a pHash match, so a kept match has a similarity
     * score of at least 1 - 30/64 = 0.53125.
     */
    private static final int PHASH_THRESHOLD = 30;
    /**
     * Base dHash threshold when the source image counts as screenshot-like, and the limit for
     * every mixed screenshot/photo pair; 22 of 64 bits means a similarity of at least 0.65625.
     */
    private static final int DHASH_THRESHOLD_SOLID = 22;   // 截图专用阈值
    private static final int DHASH_THRESHOLD_COMPLEX = 30; // 普通照片阈值
    /**
     * Applied to files of any type in findSimilarBySimhash; 25 differing bits out of 64 gives a
     * lowest kept similarity of 0.609375.
     */
    private static final int SIMHASH_THRESHOLD = 25; // 汉明距离阈值

    /**
     * Replaces the file's author links only when personIds holds at least one id, then updates the
     * file row. Because the method is transactional, the link delete, the batch insert and the row
     * update commit or roll back together. A null or empty personIds leaves existing links
     * untouched and only updates the row.
     */
    @Override
    @Transactional
    public void edit(CbaFile file) {
        if(ObjectUtil.isNotEmpty(file.getPersonIds())&&file.getPersonIds().size()>0) {
            // All existing links for this file id are removed first, so the new list fully
            // replaces the old one rather than adding to it.
            cbaFileAuthorService.remove(new LambdaQueryWrapper<CbaFileAuthor>()
                    .eq(CbaFileAuthor::getFileId,file.getId()));

            List<CbaFileAuthor> listAuthor = new ArrayList<>();
            // Duplicate ids in personIds are not collapsed, so each occurrence yields its own link
            // row.
            for (String personId: file.getPersonIds()) {
                CbaFileAuthor author = new CbaFileAuthor();
                author.setFileId(file.getId());
                author.setSubjectId(personId);
                listAuthor.add(author);
            }


            cbaFileAuthorService.saveBatch(listAuthor);
        }

        // Runs in both branches, so the file row is updated even when the links are left alone.
        updateById(file);
    }

    /**
     * 根据路径获取文件
     * 自动添加路径前缀处理
     */
    @Override
    public CbaFile getByPath(String path) {
        // 确保查询路径包含前缀
        String normalizedPath = fileConfig.getFileSonPath(path);
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getPath, normalizedPath);
        // getOne expects at most one row with this path and yields null when none matches; putFile
        // skips saving when a row with the normalized path already exists.
        return this.getOne(wrapper);
    }

    /**
     * 检查文件是否存在
     * 自动添加路径前缀处理
     */
    @Override
    public Boolean checkExist(String filePath) {
        // 确保查询路径包含前缀
        String normalizedPath = fileConfig.getFileSonPath(filePath);

        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getPath, normalizedPath);
        Long count = this.count(wrapper);
        // A count of one or more means the normalized path is already recorded.
        return count > 0;
    }

    /**
     * 保存文件信息
     * 自动添加路径前缀处理
     */
    @Override
    public void putFile(CbaFile file) {
        // A null file or a null path is ignored silently: no exception is thrown and nothing is
        // saved.
        if (file == null || file.getPath() == null) {
            return;
        }

        // 确保保存的路径包含前缀
        String normalizedPath = fileConfig.getFileSonPath(file.getPath());

        // 检查是否已存在
        if (checkExist(normalizedPath)) {
            // An already recorded path leaves both the database and the passed entity unchanged;
            // only a new path is written back into the entity before the save.
            return;
        }

        // 修改文件路径为规范化后的路径
        file.setPath(normalizedPath);

        // 保存
        this.save(file);
    }

    /**
     * 根据作者查询文件信息
     */
    @Override
    public List<CbaFile> listByAuthor(String authorId) {
        // Resolves files through the author link table: the author's link rows give the file ids,
        // which then select the file rows not flagged deleted = 1. Returns null, not an empty
        // list, when the author has no links, so callers must check for null.
        LambdaQueryWrapper<CbaFileAuthor> wrapperAuthor = new LambdaQueryWrapper<>();
        wrapperAuthor.eq(CbaFileAuthor::getSubjectId, authorId);
        List<CbaFileAuthor> listFile = cbaFileAuthorService.list(wrapperAuthor);
        if(ObjectUtil.isNotEmpty(listFile)&&listFile.size()>0) {
            List<String> fileIds = listFile.stream().map(CbaFileAuthor::getFileId).collect(Collectors.toList());

            LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
            // The select predicate keeps every mapped column except captions and update_by, so
            // those properties come back unset on the returned entities.
            wrapper.select(CbaFile.class, info -> ! info.getColumn().equals("captions")&&! info.getColumn().equals("update_by") ); //过滤查询字段
            wrapper.in(CbaFile::getId, fileIds);
            wrapper.ne(CbaFile::getDeleted,1);
            return this.list(wrapper);
        }

        return null;
    }

    /**
     * 视频截图
     * @param record
     */
    @Override
    public void videoScreenshot(CbaFileCaption record) {
        // Takes a frame for a caption record at its screenshotVideoTime, falling back to
        // startTime, and stores the thumbnail-relative path on the record. The slow grab runs only
        // when the quick one returns null after a non-zero FFmpeg exit, because any thrown
        // exception jumps straight to the catch. Errors are logged by message only, and the record
        // is then left unchanged.
        CbaFile video = this.getById(record.getVideoId());

        if (StringUtils.isNotEmpty(video.getPath())) {
            try {
                String screenshotTime = "";

                System.out.print("截屏时间："+ screenshotTime);

                // screenshotVideoTime wins over startTime; when neither is set, no FFmpeg call is
                // made and nothing is saved.
                if (StringUtils.isNotEmpty(record.getScreenshotVideoTime())) {
                    screenshotTime = record.getScreenshotVideoTime();
                } else if (StringUtils.isNotEmpty(record.getStartTime())) {
                    screenshotTime = record.getStartTime();
                }

                if (StringUtils.isNotEmpty(screenshotTime)) {
                    String screenshotPath = generateThumbnailQuick(video.getPath(), screenshotTime);

                    if (StringUtils.isEmpty(screenshotPath)) {
                        screenshotPath = generateThumbnailSlow(video.getPath(), screenshotTime);
                    }

                    if (StringUtils.isNotEmpty(screenshotPath)) {// 将绝对路径转为相对路径
                        // doGenerateThumbnail returns the full output path it built;
                        // getThumbSonPath maps it to the stored relative form, the same conversion
                        // generateThumbnail applies to its result.
                        String relativePath = fileConfig.getThumbSonPath(screenshotPath);

                        record.setScreenshot(relativePath);
                        cbaFileCaptionService.updateById(record);
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * 使用-ss的快速截图（推荐）
     */
    public String generateThumbnailQuick(String videoPath, String screenshotTime) throws IOException, InterruptedException, TimeoutException {
        System.out.print("\n开始 - generateThumbnailQuick--------");

        // Bare seconds such as "2.066" become "00:00:02.066". Clock times keep their form, but the
        // SRT-style comma before the milliseconds becomes a dot, so "00:00:02,066" becomes
        // "00:00:02.066".
        if (screenshotTime.indexOf(":") == -1) {
            screenshotTime = convertSecondsToTimeFormat(screenshotTime);
        } else {
            screenshotTime = screenshotTime.replace(",", ".");
        }

        // With -ss before -i, FFmpeg seeks in the input before decoding instead of decoding every
        // frame up to the target. -vframes 1 keeps a single frame, and -q:v 12 sets the JPEG
        // quality, where lower values mean higher quality. The output path is appended later by
        // doGenerateThumbnail.
        String[] command = {
                fFmpegConfig.getFfmpegPath(),
                "-y",
                "-ss", screenshotTime,  // 将ss放在-i前面
                "-i", videoPath,
                "-vframes", "1",
                "-q:v", "12",
        };

        return doGenerateThumbnail(videoPath, screenshotTime, command);
    }

    /**
     * 精确定位到帧的慢速截图
     */
    public String generateThumbnailSlow(String videoPath, String screenshotTime) throws IOException, InterruptedException, TimeoutException {
        System.out.print("\n开始 - generateThumbnailSlow--------");

        if (screenshotTime.indexOf(":") == -1) {
            screenshotTime = convertSecondsToTimeFormat(screenshotTime);
        } else {
            screenshotTime = screenshotTime.replace(",", ".");
        }

        // Here -ss follows -i, so FFmpeg decodes from the start and discards frames until the
        // requested time. This is slower on long videos and serves as the fallback when the quick
        // grab exits non-zero. -y makes FFmpeg overwrite an existing file with the same output
        // name.
        String[] command = {
                fFmpegConfig.getFfmpegPath(),
                "-i", videoPath,
                "-ss", screenshotTime,
                "-vframes", "1",
                "-q:v", "12",
                "-y"
        };

        return doGenerateThumbnail(videoPath, screenshotTime, command);
    }

    /**
     * 生成缩略图
     */
    public String doGenerateThumbnail(String videoPath, String screenshotTime, String[] command) throws IOException, InterruptedException, TimeoutException {
        // 通用的输出路径处理逻辑
        System.out.print("\n开始 - generateThumbnail--------");

        // Takes the directory of videoPath up to its last "/". A path with no "/" makes
        // lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException. The
        // slash itself is cut off, and the check below adds it back unless the directory part
        // already ends in "/".
        String thumbnailDir = videoPath.substring(0, videoPath.lastIndexOf("/"));

        if (!thumbnailDir.endsWith("/")) {
            thumbnailDir = thumbnailDir + "/";
        }

        // 替换路径
        thumbnailDir = thumbnailDir.replace(fileStoragePath, videoThumbPath);

        // 获取当前日期
        String folder = DateUtil.format(DateUtil.date(), "yyyyMMdd");

        // Each day's grabs go into a yyyyMMdd subfolder of the mirrored directory, so the same
        // video and time on different days produce separate files.
        thumbnailDir = thumbnailDir + folder + "/";

        // 清理路径中的特殊字符
        thumbnailDir = thumbnailDir.replace("、", "");

        // Commas, full-width commas, colons and spaces in the directory become "-", and "、" is
        // dropped, before the directory is created, so the created folder matches the directory
        // part of the output path.
        thumbnailDir = thumbnailDir.replace(",", "-").replace("，", "-").replace(":", "-").replace(" ", "-");

        // 确保输出目录存在
        File dir = new File(thumbnailDir);

        if (! dir.exists()) {
            dir.mkdirs();
        }

        // 生成输出路径
        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);

        // The name keeps the video's full file name, extension included, plus the time. "b.mp4" at
        // "00:00:02.066" gives "b.mp4_00:00:02.066.jpg", which the next line turns into
        // "b.mp4_00-00-02.066.jpg". That replacement runs on the whole path, directory included.
        String outputPath = thumbnailDir + fileName + "_" + screenshotTime + ".jpg";

        outputPath = outputPath.replace(",", "-").replace("，", "-").replace(":", "-").replace(" ", "-");

        // 权限校验
        Path inputPath = Paths.get(videoPath);
        Path outPath = Paths.get(outputPath);

        // Both checks run before FFmpeg starts. An unreadable video, or an output directory that
        // mkdirs did not create, therefore fails with an IOException rather than an FFmpeg error.
        if (! Files.isReadable(inputPath)) {
            System.out.print("\n输入文件不可读");
            throw new IOException("输入文件不可读");
        }

        if (!Files.isWritable(outPath.getParent())) {
            System.out.print("\n输出目录不可写");
            throw new IOException("输出目录不可写");
        }

        // 添加输出路径到命令末尾
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(command));

        // The output file must be the last FFmpeg argument, after all options, so it is appended
        // here rather than being part of the callers' arrays.
        arrayList.add(outputPath);

        command = arrayList.toArray(new String[arrayList.size()]);

        System.out.print("\n截屏时间：" + screenshotTime);

        System.out.print("\n视频路径：" + videoPath);

        System.out.print("\n输出路径：" + outputPath);

        // 执行命令
        ProcessBuilder processBuilder = new ProcessBuilder(command);

        // Merging stderr into stdout lets one reader drain all FFmpeg output; an undrained pipe
        // can fill and stall the child process.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();

        // 处理输出
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // This loop reads until FFmpeg closes its output, which normally happens when it
            // exits, so the 30-second timeout below only starts counting after the stream ends.
            while ((line = reader.readLine()) != null) {
                System.out.println("\n" + line);
            }
        }

        // 添加超时控制
        boolean finished = process.waitFor(30, TimeUnit.SECONDS);
        // On timeout the process is destroyed and a TimeoutException propagates; videoScreenshot
        // then logs it without trying the slow grab.
        if (!finished) {
            process.destroy();
            throw new TimeoutException("生成缩略图超时");
        }

        int exitCode = process.exitValue();

        // A non-zero exit returns null instead of throwing, and that null is the signal
        // videoScreenshot uses to retry with the slow command.
        if (exitCode != 0) {
            System.out.print("\nFFmpeg执行失败，退出码: " + exitCode);
            return null;
        }

        return outputPath;
    }

    /**
     * 将 00:00:02,066 转换为 2.066
     *
     * @param timeStr 时间字符串（格式：HH:mm:ss,ssss）
     * @return 秒数（格式：SS.sss）
     */
    public String convertToSeconds(String timeStr) {
        // 按逗号分割时间部分和毫秒部分
        String[] parts = timeStr.split(",");
        // Expects exactly one comma separating the clock part from the milliseconds, and exactly
        // three colon-separated fields. Anything else throws IllegalArgumentException, and a
        // non-numeric field throws NumberFormatException from parseInt.
        if (parts.length != 2) {
            throw new IllegalArgumentException("时间格式错误，正确示例：00:00:02,066");
        }
        String timePart = parts[0];
        String milliPart = parts[1];

        // 分割时分秒
        String[] timeComponents = timePart.split(":");
        if (timeComponents.length != 3) {
            throw new IllegalArgumentException("时间格式错误，必须包含小时、分钟、秒");
        }

        // 解析时、分、秒
        int hours = Integer.parseInt(timeComponents[0]);
        int minutes = Integer.parseInt(timeComponents[1]);
        int seconds = Integer.parseInt(timeComponents[2]);

        // 计算总秒数（含毫秒）
        int millis = Integer.parseInt(milliPart);
        // The part after the comma is read as whole milliseconds: "00:01:02,066" gives 0*3600 +
        // 1*60 + 2 + 66/1000.0 = 62.066.
        double totalSeconds = (hours * 3600) + (minutes * 60) + seconds + (millis / 1000.0);

        // 格式化输出（保留3位小数）
        DecimalFormat df = new DecimalFormat("#.000");
        // The pattern "#.000" always prints three decimals, so 62.066 becomes "62.066" and 5
        // becomes "5.000".
        return df.format(totalSeconds);
    }

    /**
     * 将 2 转换为 00:00:02.000
     *
     * @param secondsStr 秒数（格式：SS.sss）
     * @return 时间字符串（格式：HH:mm:ss.SSS）
     */
    public String convertSecondsToTimeFormat(String secondsStr) {
        // 将字符串转换为浮点数
        double seconds = Convert.toDouble(secondsStr);

        // 分离秒数和毫秒部分
        int totalMillis = (int)(seconds * 1000);
        // The int cast drops anything below a millisecond. Example "3725.5": totalMillis is
        // 3725500, millis 500, totalSeconds 3725, hours 1, minutes (3725 % 3600) / 60 = 2, secs
        // 3725 % 60 = 5, so the result is "01:02:05.500".
        int millis = totalMillis % 1000;
        int totalSeconds = totalMillis / 1000;

        // 计算小时、分钟、秒
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int secs = totalSeconds % 60;

        // 格式化为 HH:mm:ss.SSS 格式
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, secs, millis);
    }

    /**
     * 为视频生成截图（使用毫秒时间戳）
     * @param videoPath 视频相对路径
     * @param videoTime 时间点（毫秒）
     * @return 生成的截图相对路径
     * @throws IOException
     * @throws InterruptedException
     * @throws TimeoutException
     */
    @Override
    public String generateThumbnail(String videoPath, Integer videoTime) throws IOException, InterruptedException, TimeoutException {
        // Stamps the current day as yyyyMMdd and delegates, so one day's thumbnails share a
        // folder.
        String folder = DateUtil.format(new Date(), "yyyyMMdd");
        return generateThumbnail(videoPath, videoTime, folder);
    }

    /**
     * 为视频生成截图（使用毫秒时间戳）
     * @param videoPath 视频相对路径
     * @param videoTime 时间点（毫秒）
     * @return 生成的截图相对路径
     * @throws IOException
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public String generateThumbnail(String videoPath, Integer videoTime, String folder) throws IOException, InterruptedException, TimeoutException {

        // 1. 构建完整的视频文件路径（用于读取视频源文件）
        String fullVideoPath = fileConfig.getFileFullPath(videoPath);
        
        // videoPath is relative, and FileConfig resolves it to the full path. A missing file fails
        // here, before any directory is created.
        File videoFile = new File(fullVideoPath);

        if (!videoFile.exists()) {
            log.error("视频文件不存在: {}", fullVideoPath);

            throw new IOException("视频文件不存在: " + fullVideoPath);
        }

        // 2. 计算视频文件所在的相对子目录
        String videoRelativeDir = "";

        // Keeps the relative subdirectory with its trailing "/" so the thumbnail tree mirrors the
        // video tree: "movies/a.mp4" gives "movies/", while a bare "a.mp4" adds nothing.
        if (videoPath.contains("/")) {
            videoRelativeDir = videoPath.substring(0, videoPath.lastIndexOf("/") + 1);
        }

        // 4. 使用 fileConfig 获取输出目录
        String outputDir = fileConfig.getVideoThumbDir();

        // 确保路径以 "/" 结尾
        if (!outputDir.endsWith("/") && !outputDir.endsWith("\\")) {
            // The output directory is built as thumbnail root, then folder, then the video's
            // relative directory. Root "/thumbs", folder "f1" and "movies/a.mp4" give
            // "/thumbs/f1/movies/". A null or empty folder skips that level.
            outputDir += "/";
        }

        // 添加 folder
        if (folder != null && !folder.isEmpty()) {
            outputDir += folder + "/";
        }

        // 添加视频文件所在的相对子目录（尾部已包含 /）
        if (!videoRelativeDir.isEmpty()) {
            outputDir += videoRelativeDir;
        }

        log.info("输出目录: {}", outputDir);

        // 5. 精准校验目录存在性（使用完整路径）
        File dir = new File(outputDir);

        if (!dir.exists()) {
            boolean created = dir.mkdirs();

            // If mkdirs returns false, an IOException is thrown here, so FFmpeg is never run
            // without an output directory.
            if (!created) {
                log.error("创建目录失败: {}", outputDir);

                throw new IOException("无法创建输出目录: " + outputDir);
            }

            log.info("创建目录成功: {}", outputDir);
        }

        // 6. 生成输出文件名（使用完整路径）
        // 格式：视频文件名_毫秒时间戳.jpg
        String fileName = videoFile.getName();
        // The extension is cut at the last dot and the raw millisecond value is appended, so
        // "a.mp4" at 3725500 ms gives "a_3725500.jpg". A file name without a dot makes lastIndexOf
        // return -1, and substring then throws.
        String baseName = fileName.substring(0, fileName.lastIndexOf("."));

        String outputFileName = baseName + "_" + videoTime + ".jpg";

        // 处理文件名开头的斜杠
        if (outputDir.endsWith("/") && outputFileName.startsWith("/")) {
            // Guards against a doubled separator when the directory and the file name are joined.
            outputFileName = outputFileName.substring(1);
        }

        String fullOutputPath = outputDir + outputFileName;

        log.info("输出文件: {}", fullOutputPath);

        // 7. 将毫秒转换为 HH:mm:ss 格式用于 FFmpeg 的 -ss 参数
        long hours = videoTime / 3600000;
        long minutes = (videoTime % 3600000) / 60000;
        long seconds = (videoTime % 60000) / 1000;
        String screenshotTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);

        // 8. 构建 FFmpeg 命令（使用完整路径）
        String[] cmd = {
                fFmpegConfig.getFfmpegPath(),
                "-y",
                "-ss", screenshotTime,
                "-i", fullVideoPath,
                "-vframes", "1",
                "-q:v", "2",
                "-vf", "scale=720:-1",
                fullOutputPath
        };

        // Unlike the caption grabs, this command writes a higher-quality JPEG (-q:v 2), scaled to
        // 720 pixels wide with the height following the aspect ratio (-1), and it already ends
        // with the output path.
        log.info("执行命令: {}", String.join(" ", cmd));

        // 9. 执行 FFmpeg
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();

        // 10. 读取输出
        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each output line is both collected for the failure message and logged at debug
                // level.
                output.append(line).append("\n");
                log.debug("FFmpeg输出: {}", line);
            }
        }

        // 11. 等待完成（带超时）
        boolean finished = process.waitFor(30, TimeUnit.SECONDS);
        // Same 30-second limit as the caption grab, again counting only after FFmpeg's output
        // stream closes. Unlike doGenerateThumbnail, a non-zero exit below throws with the
        // collected output instead of returning null.
        if (!finished) {
            process.destroy();
            throw new TimeoutException("生成缩略图超时");
        }

        // 12. 检查执行结果
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            log.error("FFmpeg执行失败，退出码: {}, 输出: {}", exitCode, output.toString());
            throw new IOException("FFmpeg执行失败，退出码: " + exitCode + "\n输出: " + output.toString());
        }

        // 13. 验证输出文件
        File outputFile = new File(fullOutputPath);
        // A zero exit alone is not trusted: the file must exist before its relative path is
        // returned.
        if (!outputFile.exists()) {
            throw new IOException("输出文件未生成: " + fullOutputPath);
        }

        log.info("截图生成成功: {}, 大小: {} bytes", fullOutputPath, outputFile.length());

        // 14. 返回相对路径
        return fileConfig.getThumbSonPath(fullOutputPath);
    }

    /**
     * 检查视频是否有截图
     */
    @Override
    public boolean hasScreenshots(String fileId) {
        // True when at least one CbaFileImages row exists for the file id, whatever its type or
        // deleted flag, because the query filters on fileId only.
        LambdaQueryWrapper<CbaFileImages> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFileImages::getFileId, fileId);
        return fileImagesService.count(wrapper) > 0;
    }

    /**
     * 获取视频时长（秒）
     */
    @Override
    public double getVideoDuration(String videoPath) throws IOException, InterruptedException, TimeoutException {
        // 使用 ffprobe 获取视频时长
        String[] cmd = {
                fFmpegConfig.getFfprobePath(),
                "-v", "error",
                "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1",
                videoPath
        };

        // ffprobe with "-show_entries format=duration" and "nokey=1" prints just the container
        // duration in seconds, such as "62.066000", and the trimmed output is parsed to a double.
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();

        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        }

        // Uses a 10-second limit. A hang surfaces as a TimeoutException, and a non-zero exit or
        // unparseable output surfaces as an IOException, rather than a default value being
        // returned.
        boolean finished = process.waitFor(10, TimeUnit.SECONDS);
        if (!finished) {
            process.destroy();
            throw new TimeoutException("获取视频时长超时");
        }

        int exitCode = process.exitValue();
        if (exitCode != 0) {
            throw new IOException("ffprobe执行失败，退出码: " + exitCode);
        }

        try {
            // Every output line, including any merged from stderr, is concatenated without a
            // separator, so an extra line makes the parse fail with an IOException quoting the
            // output.
            return Double.parseDouble(output.toString().trim());
        } catch (NumberFormatException e) {
            throw new IOException("无法解析视频时长: " + output.toString());
        }
    }

    /**
     * Three daemon threads named "screenshot-delete" run every file-deletion batch, so removing
     * files does not block the call that removed the rows. Being daemons, they do not keep the JVM
     * alive at shutdown. asyncDeleteScreenshotFiles and deleteScreenshotFilesByPaths both submit
     * to this pool.
     */
    private final ExecutorService screenshotDeleteExecutor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "screenshot-delete");

        t.setDaemon(true);

        return t;
    });

    @Override
    public int clearScreenshotsByFileId(String fileId) {
        // Both clear methods remove rows physically and queue file deletion;
        // logicalDeleteScreenshots is separate and leaves the files on disk.
        return physicalDeleteScreenshots(fileId);
    }

    @Override
    public int clearScreenshotsByFileIds(List<String> fileIds) {
        // Null or empty input returns 0. Otherwise the per-id counts are summed, and a failing id
        // contributes 0 without stopping the others, because physicalDeleteScreenshots catches its
        // own errors.
        if (fileIds == null || fileIds.isEmpty()) {
            return 0;
        }

        int totalDeleted = 0;
        for (String fileId : fileIds) {
            totalDeleted += physicalDeleteScreenshots(fileId);
        }

        return totalDeleted;
    }

    @Override
    public int logicalDeleteScreenshots(String fileId) {
        try {
            // Only rows still marked deleted = 0 are flipped to 1 with a fresh updateTime, so
            // repeating the call returns 0.
            LambdaUpdateWrapper<CbaFileImages> updateWrapper = new LambdaUpdateWrapper<>();

            updateWrapper.eq(CbaFileImages::getFileId, fileId)
                    .eq(CbaFileImages::getDeleted, 0)
                    .set(CbaFileImages::getDeleted, 1)
                    .set(CbaFileImages::getUpdateTime, new Date());

            // Passing a null entity means only the wrapper's set clauses are written.
            int updatedCount = cbaFileImagesMapper.update(null, updateWrapper);

            log.info("【逻辑删除截图】文件ID: {}, 删除数量: {}", fileId, updatedCount);

            return updatedCount;
        } catch (Exception e) {
            log.error("【逻辑删除截图】失败，文件ID: {}", fileId, e);

            // Any exception is logged and reported as 0 updated rows rather than rethrown.
            return 0;
        }
    }

    @Override
    public int physicalDeleteScreenshots(String fileId) {
        try {
            // Only live rows are loaded, because their paths name the files to remove. An empty
            // result returns 0 without issuing a delete, so in that case rows already flagged
            // deleted stay in place.
            List<CbaFileImages> screenshots = cbaFileImagesMapper.selectList(
                    new LambdaQueryWrapper<CbaFileImages>()
                            .eq(CbaFileImages::getFileId, fileId)
                            .eq(CbaFileImages::getDeleted, 0)
            );

            if (screenshots.isEmpty()) {
                log.debug("【物理删除截图】文件无截图记录，ID: {}", fileId);

                return 0;
            }

            // The delete filters on fileId alone. Once any live row exists, logically deleted rows
            // for the file are removed too, so the count can exceed the number of files queued.
            int deletedCount = cbaFileImagesMapper.delete(
                    new LambdaQueryWrapper<CbaFileImages>()
                            .eq(CbaFileImages::getFileId, fileId)
            );

            log.info("【物理删除截图】删除数据库记录 {} 条，文件ID: {}", deletedCount, fileId);

            // Files are queued only after the rows are gone, and the method returns without
            // waiting, so the count reflects rows, not removed files.
            asyncDeleteScreenshotFiles(screenshots);

            return deletedCount;
        } catch (Exception e) {
            log.error("【物理删除截图】失败，文件ID: {}", fileId, e);

            // A failure in either the select or the delete yields 0; generateScreenshots then
            // proceeds as if nothing had been cleared.
            return 0;
        }
    }

    /**
     * 异步删除截图文件
     */
    private void asyncDeleteScreenshotFiles(List<CbaFileImages> screenshots) {
        if (screenshots == null || screenshots.isEmpty()) {
            return;
        }

        // The list is captured by the task and iterated on a pool thread. A failing file is
        // counted and logged without stopping the rest, and the totals are only logged.
        screenshotDeleteExecutor.submit(() -> {
            int successCount = 0;

            int failCount = 0;

            for (CbaFileImages screenshot : screenshots) {
                try {
                    boolean deleted = deleteScreenshotFile(screenshot);

                    if (deleted) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    failCount++;

                    log.error("【删除截图文件】异常，截图ID: {}, 路径: {}",
                            screenshot.getId(), screenshot.getPath(), e);
                }
            }

            // Any failure raises the summary to warn level; an all-success batch logs at debug.
            if (failCount > 0) {
                log.warn("【删除截图文件】完成，成功: {}, 失败: {}", successCount, failCount);
            } else {
                log.debug("【删除截图文件】完成，成功删除 {} 个文件", successCount);
            }
        });
    }

    /**
     * 删除单个截图文件
     */
    private boolean deleteScreenshotFile(CbaFileImages screenshot) {
        String screenshotPath = screenshot.getPath();

        // A missing path, a file already gone, a failed File.delete and any exception all return
        // false, so the caller counts them alike as failures.
        if (screenshotPath == null || screenshotPath.isEmpty()) {
            log.debug("【删除截图文件】路径为空，跳过: {}", screenshot.getId());

            return false;
        }

        try {
            // Stored paths are thumbnail-relative; FileConfig resolves them to the full path
            // before the File check.
            String fullPath = fileConfig.getThumbFullPath(screenshotPath);

            File file = new File(fullPath);

            if (file.exists()) {
                boolean deleted = file.delete();

                if (deleted) {
                    log.debug("【删除截图文件】成功: {}", fullPath);

                    return true;
                } else {
                    log.warn("【删除截图文件】删除失败: {}", fullPath);

                    return false;
                }
            } else {
                log.debug("【删除截图文件】文件不存在: {}", fullPath);

                return false;
            }
        } catch (Exception e) {
            log.error("【删除截图文件】异常，路径: {}", screenshotPath, e);

            return false;
        }
    }

    /**
     * Deletes files by thumbnail-relative paths on the same pool, without touching any rows. Files
     * that are missing or cannot be deleted are passed over silently; only exceptions are logged.
     */
    public void deleteScreenshotFilesByPaths(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return;
        }

        screenshotDeleteExecutor.submit(() -> {
            for (String path : paths) {
                try {
                    String fullPath = fileConfig.getThumbFullPath(path);

                    File file = new File(fullPath);

                    if (file.exists() && file.delete()) {
                        log.debug("【批量删除截图】成功: {}", fullPath);
                    }
                } catch (Exception e) {
                    log.error("【批量删除截图】失败: {}", path, e);
                }
            }
        });
    }

    @Override
    public List<CbaFile> findSimilarByDHash(Long dhash, String excludeFileId, int limit) {
        // Tests bit 63 of the hash, which is set exactly when the value is negative as a signed
        // long.
        boolean isSolidHash = (dhash != null) && ((dhash & 0x8000000000000000L) != 0);

        // 排除纯色图（dhash为0或1）
        if (dhash == null || dhash == 0 || dhash == 1) {
            return new ArrayList<>();
        }

        // 获取源文件信息
        CbaFile sourceFile = this.getById(excludeFileId);
        // The source row's image metrics decide whether it counts as screenshot-like, and that
        // sets the base threshold: 22 for screenshot-like sources, 30 otherwise.
        boolean sourceIsScreenshot = isScreenshotLike(sourceFile);

        // 截图用严格阈值，照片用宽松阈值
        int baseThreshold = sourceIsScreenshot ? DHASH_THRESHOLD_SOLID : DHASH_THRESHOLD_COMPLEX;

        log.info("【dHash查询】源文件={}, 是否截图={}, 基础阈值={}",
                sourceFile.getName(), sourceIsScreenshot, baseThreshold);

        // Candidates are every live IMAGE row with a dHash except the source itself. All of them
        // are loaded and compared in memory, so the cost grows with the number of images.
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getType, "IMAGE")
                .isNotNull(CbaFile::getDhash)
                .ne(CbaFile::getId, excludeFileId)
                .eq(CbaFile::getDeleted, 0);

        List<CbaFile> allImages = this.list(wrapper);
        log.info("【dHash查询】源dHash={}, 候选图片数={}", dhash, allImages.size());

        return allImages.stream()
                .map(file -> {
                    // Similarity maps distance linearly onto 0 to 1 over 64 bits: distance 16
                    // gives 1 - 16/64 = 0.75, and distance 0 gives 1.0.
                    int distance = SimHashUtil.hammingDistance(dhash, file.getDhash());
                    double similarity = 1.0 - (double) distance / 64;

                    file.setHammingDistance(distance);
                    file.setSimilarityScore(similarity);

                    // 根据目标文件类型动态调整阈值
                    boolean targetIsScreenshot = isScreenshotLike(file);
                    int threshold;

                    // Mixed pairs always get min(22, 30) = 22. For example, distance 25 passes
                    // between two photos (limit 30) but fails between a photo and a
                    // screenshot-like image (limit 22).
                    if (sourceIsScreenshot == targetIsScreenshot) {
                        // 同类型比较，使用基础阈值
                        threshold = baseThreshold;
                    } else {
                        // 跨类型比较，使用更严格的阈值（取两者中较小的）
                        threshold = Math.min(DHASH_THRESHOLD_SOLID, DHASH_THRESHOLD_COMPLEX);
                    }

                    log.debug("【dHash对比】文件={}, 距离={}, 相似度={:.3f}, 目标类型={}, 阈值={}",
                            file.getName(), distance, similarity,
                            targetIsScreenshot ? "截图" : "照片", threshold);

                    // The chosen threshold is stored on each candidate so the filter after this
                    // step compares each file against its own limit. Survivors are ordered by
                    // ascending distance and cut to limit. The computed fields are set on the
                    // loaded entities themselves.
                    file.setThresholdUsed(threshold);
                    return file;
                })
                .filter(file -> file.getHammingDistance() <= file.getThresholdUsed())
                .sorted(Comparator.comparingInt(CbaFile::getHammingDistance))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * The colour test takes precedence whenever both colour metrics are present. Complexity 0.2
     * with a low-saturation ratio of 0.8 is screenshot-like, while complexity 0.3 is not, even
     * with edge variance 10, because that branch has already returned. Edge variance below 30
     * decides only when a colour metric is missing, and a row with none of the metrics counts as a
     * photo.
     */
    private boolean isScreenshotLike(CbaFile file) {
        // 判断标准：颜色复杂度 < 0.25 且 低饱和度 > 0.7，或边缘方差 < 30
        if (file.getColorComplexity() != null && file.getLowSatRatio() != null) {
            return file.getColorComplexity() < 0.25 && file.getLowSatRatio() > 0.7;
        }

        if (file.getEdgeVariance() != null) {
            return file.getEdgeVariance() < 30.0;
        }

        return false;
    }
    /**
     * 根据感知哈希查找相似图片
     */
    @Override
    public List<CbaFile> findSimilarByPhash(Long phash, String excludeFileId, int limit) {
        // Only a null pHash short-circuits; zero is compared like any other value.
        if (phash == null) {
            return new ArrayList<>();
        }

        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        // Same candidate set as the dHash search, but with one fixed limit of 30 regardless of
        // image kind.
        wrapper.eq(CbaFile::getType, "IMAGE")
                .isNotNull(CbaFile::getPhash)
                .ne(CbaFile::getId, excludeFileId)
                .eq(CbaFile::getDeleted, 0);

        List<CbaFile> allImages = this.list(wrapper);

        return allImages.stream()
                .map(file -> {
                    int distance = SimHashUtil.hammingDistance(phash, file.getPhash());

                    file.setHammingDistance(distance);
                    file.setSimilarityScore(1.0 - (double) distance / 64);

                    return file;
                })
                .filter(file -> file.getHammingDistance() <= PHASH_THRESHOLD)
                .sorted(Comparator.comparingInt(CbaFile::getHammingDistance))
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public List<CbaFile> findSimilarBySimhash(Long simhash, String excludeFileId, int limit) {
        // A null or zero SimHash returns an empty list.
        if (simhash == null || simhash == 0) {
            return new ArrayList<>();
        }

        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        // No type filter is applied, so files of every type with a stored SimHash are compared.
        wrapper.isNotNull(CbaFile::getSimhash)
                .ne(CbaFile::getId, excludeFileId)  // 排除源文件
                .eq(CbaFile::getDeleted, 0);

        List<CbaFile> allFiles = this.list(wrapper);

        log.info("【SimHash查询】源SimHash={}, 候选文件数={}", simhash, allFiles.size());

        return allFiles.stream()
                .map(file -> {
                    // A row with a null SimHash passes through without a distance being computed,
                    // and the non-null check in the filter drops it when no distance is set.
                    if (file.getSimhash() == null) {
                        return file;
                    }

                    int distance = SimHashUtil.hammingDistance(simhash, file.getSimhash());
                    double similarity = 1.0 - (double) distance / 64;

                    file.setHammingDistance(distance);
                    file.setSimilarityScore(similarity);

                    log.debug("【SimHash对比】文件={}, 距离={}, 相似度={:.3f}, 阈值={}",
                            file.getName(), distance, similarity, SIMHASH_THRESHOLD);

                    return file;
                })
                .filter(file -> file.getHammingDistance() != null && file.getHammingDistance() <= SIMHASH_THRESHOLD)
                .sorted(Comparator.comparingInt(CbaFile::getHammingDistance))
                .limit(limit)
                .collect(Collectors.toList());
    }


    /**
     * 根据标签和名称查找相似文件
     */
    @Override
    public List<CbaFile> findSimilarByTagsAndName(CbaFile sourceFile, String excludeFileId, int limit) {
        // Candidates are all live files except the source, narrowed to the source's type when it
        // has one; a source without a type is compared against every type.
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.ne(CbaFile::getId, excludeFileId)
                .eq(CbaFile::getDeleted, 0);

        // 同类型文件
        if (StringUtils.isNotEmpty(sourceFile.getType())) {
            wrapper.eq(CbaFile::getType, sourceFile.getType());
        }

        List<CbaFile> candidates = this.list(wrapper);

        // 计算标签和名称相似度
        return candidates.stream()
                .map(file -> {
                    int score = 0;

                    // 标签匹配
                    if (ObjectUtil.isNotEmpty(sourceFile.getTags()) && ObjectUtil.isNotEmpty(file.getTags())) {
                        Set<String> sourceTags = new HashSet<>(sourceFile.getTags());
                        Set<String> fileTags = new HashSet<>(file.getTags());
                        // retainAll leaves only the shared tags in sourceTags, a fresh set, so the
                        // source entity's own tag list is not modified.
                        sourceTags.retainAll(fileTags);

                        // Each shared tag is worth 10 points; duplicates within one tag list count
                        // once, because both sides were turned into sets.
                        score += sourceTags.size() * 10;
                    }

                    // 名称相似度（互相包含匹配）
                    if (StringUtils.isNotEmpty(sourceFile.getName()) && StringUtils.isNotEmpty(file.getName())) {
                        if (file.getName().toLowerCase().contains(sourceFile.getName().toLowerCase()) ||
                                sourceFile.getName().toLowerCase().contains(file.getName().toLowerCase())) {
                            // Name containment is checked case-insensitively in either direction
                            // and adds 5 points once, so "Trip" and "trip photos" match.
                            score += 5;
                        }
                    }

                    // Dividing by 100 turns points into the score: two shared tags plus a name
                    // match give 25 points, i.e. 0.25. Only positive scores survive, sorted
                    // highest first and cut to limit. Scores are not capped at 1.0; eleven shared
                    // tags give 1.1.
                    file.setSimilarityScore(score / 100.0); // 简单归一化

                    return file;
                })
                .filter(file -> file.getSimilarityScore() > 0)
                .sorted((a, b) -> Double.compare(b.getSimilarityScore(), a.getSimilarityScore()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * 计算汉明距离
     */
    private int hammingDistance(Long hash1, Long hash2) {
        // A null on either side returns 64, the largest possible distance between 64-bit values.
        if (hash1 == null || hash2 == null) {
            return 64;
        }

        // Set bits in the XOR mark the differing positions: 0b1011 ^ 0b0110 = 0b1101, so the
        // distance is 3.
        long xor = hash1 ^ hash2;

        return Long.bitCount(xor);
    }

    /**
     * Rebuilds a video's sprite-sheet screenshots. It validates the row, clears old screenshot
     * rows and files, ensures a duration, derives the frame interval from it, and asks FFmpegUtil
     * for the sprite images and a VTT index. It then stores one vtt row plus one sprite row per
     * image and returns the number of sprite images.
     */
    @Override
    public int generateScreenshots(String fileId) throws Exception {
        // 1. 查询视频
        CbaFile video = this.getById(fileId);

        // A missing row or a non-VIDEO type throws RuntimeException before anything is deleted.
        if (video == null) {
            throw new RuntimeException("视频不存在，ID: " + fileId);
        }

        if (!"VIDEO".equals(video.getType())) {
            throw new RuntimeException("文件不是视频类型");
        }

        log.info("【雪碧图生成】开始处理视频: {}, ID: {}", video.getPath(), fileId);

        // 2. 清除旧的截图记录
        int clearedCount = physicalDeleteScreenshots(fileId);

        // Clearing happens before generation, so if generation below fails, the video is left with
        // no screenshot rows.
        if (clearedCount > 0) {
            log.info("【雪碧图生成】清除旧记录: {} 条", clearedCount);
        }

        // The stored duration is divided by 1000 into seconds; a null or non-positive value falls
        // through to probing the file.
        try {
            // 3. 获取视频时长（毫秒转换为秒）
            double durationSeconds = video.getDuration() != null ?
                    video.getDuration() / 1000.0 : 0;

            // 如果没有时长，从视频文件获取
            if (durationSeconds <= 0) {
                String fullPath = fileConfig.getFileFullPath(video.getPath());
                // The probe result is also divided by 1000, so it is handled as milliseconds, and
                // the truncated millisecond value is written back onto the entity.
                durationSeconds = fFmpegUtil.getVideoDuration(fullPath) / 1000.0;
                video.setDuration((long) (durationSeconds * 1000));
                // only the duration: a whole-row update would undo what other jobs wrote meanwhile
                this.lambdaUpdate().eq(CbaFile::getId, fileId).set(CbaFile::getDuration, video.getDuration()).update();
            }

            // 4. 计算动态间隔
            double intervalSeconds = intervalCalculator.calculateInterval(durationSeconds);

            log.info("【雪碧图生成】视频时长: {}秒, 使用间隔: {}秒",
                    durationSeconds, intervalSeconds);

            // 5. 生成雪碧图
            FFmpegUtil.SpriteGenerationResult result = fFmpegUtil.generateSpriteSheet(
                    video.getPath(),
                    intervalSeconds,
                    spriteConfig.getCols(),
                    spriteConfig.getRows(),
                    320,  // 单帧宽度
                    180   // 单帧高度
            );

            // 6. 保存数据库记录
            List<CbaFileImages> imageRecords = new ArrayList<>();

            // 6.1 保存VTT记录
            CbaFileImages vttRecord = new CbaFileImages();

            vttRecord.setFileId(fileId);
            vttRecord.setPath(result.getVttPath());
            vttRecord.setImageType("vtt");
            // The interval is stored as whole seconds with Math.round, so 7.5 becomes 8 and 7.4
            // becomes 7.
            vttRecord.setIntervalSeconds((int) Math.round(result.getIntervalSeconds()));
            // Width and height are taken from the result rather than the 320x180 requested, so
            // whatever size FFmpegUtil reports is what gets stored.
            vttRecord.setWidth(result.getThumbWidth());
            vttRecord.setHeight(result.getThumbHeight());
            vttRecord.setDeleted(0);
            vttRecord.setCreateTime(new Date());

            imageRecords.add(vttRecord);

            // 6.2 保存每张雪碧图记录
            List<String> spritePaths = result.getSpritePaths();

            for (int i = 0; i < spritePaths.size(); i++) {
                CbaFileImages spriteRecord = new CbaFileImages();

                spriteRecord.setFileId(fileId);
                spriteRecord.setPath(spritePaths.get(i));
                spriteRecord.setImageType("sprite");
                spriteRecord.setCols(result.getCols());
                spriteRecord.setRows(result.getRows());
                spriteRecord.setIntervalSeconds((int) Math.round(result.getIntervalSeconds()));
                // spriteIndex records each sheet's position in the result's list, starting at 0,
                // so readers can restore the sheet order.
                spriteRecord.setSpriteIndex(i);
                spriteRecord.setWidth(result.getSpriteWidth());
                spriteRecord.setHeight(result.getSpriteHeight());
                spriteRecord.setDeleted(0);
                spriteRecord.setCreateTime(new Date());

                imageRecords.add(spriteRecord);
            }

            // 批量保存
            if (!imageRecords.isEmpty()) {
                // The list always holds at least the VTT row, and all rows are saved in one batch.
                fileImagesService.saveBatch(imageRecords);

                log.info("【雪碧图生成】保存 {} 条记录到数据库", imageRecords.size());
            }

            log.info("【雪碧图生成】完成！视频: {}, 雪碧图: {} 张, 格子尺寸: {}x{}",
                    video.getPath(), spritePaths.size(),
                    result.getThumbWidth(), result.getThumbHeight());

            // The return value counts sprite images only, not the VTT row.
            return spritePaths.size();
        } catch (Exception e) {
            // Errors are logged and rethrown unchanged; the rows deleted earlier are not restored.
            log.error("【雪碧图生成】失败: {}", video.getPath(), e);

            throw e;
        }
    }

    /**
     * Lists every file whose stored path starts with the given directory, subfolders included, and
     * optionally deleted rows as well.
     */
    @Override
    public List<CbaFile> findFilesInDirectory(String directoryPath, boolean includeDeleted) {
        // 确保路径以 "/" 结尾，防止匹配到前缀相似的其他路径
        String normalizedPath = directoryPath;

        // "/a/b" becomes "/a/b/", so "/a/bc/x.jpg" no longer matches while "/a/b/c/x.jpg" still
        // does.
        if (!normalizedPath.endsWith("/")) {
            normalizedPath = normalizedPath + "/";
        }

        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();

        // likeRight produces LIKE 'prefix%'. The path is not passed through getFileSonPath, so it
        // is matched against stored paths exactly as the caller gives it.
        wrapper.likeRight(CbaFile::getPath, normalizedPath);

        // With includeDeleted false, only deleted = 0 rows are returned; with true, the filter is
        // dropped entirely.
        if (!includeDeleted) {
            wrapper.eq(CbaFile::getDeleted, 0);
        }

        return this.list(wrapper);
    }

    @Override
    public String generateSummary(String content) {
        // Null or empty content returns the fixed placeholder "无内容"; content of up to 1000
        // characters is returned whole, with no ellipsis.
        if (content == null || content.isEmpty()) return "无内容";

        if (content.length() <= 1000) {
            return content;
        }

        // 尝试在标点符号处截断
        String preview = content.substring(0, 1000);

        // The marks are tried in this listed order, and the first one found past index 0 wins, not
        // the latest mark overall. With "。" at 300 and "." at 900 in the preview, the summary is
        // the first 301 characters plus "...".
        String[] punctuations = {"。", "！", "？", "\n", ".", "!", "?"};

        for (String p : punctuations) {
            int lastIndex = preview.lastIndexOf(p);

            // A mark at index 0 is ignored, so the summary is never a single character, and the
            // mark itself is kept before the "...".
            if (lastIndex > 0) {
                return content.substring(0, lastIndex + 1) + "...";
            }
        }

        // When no mark qualifies, the cut is the plain first 1000 characters plus "...".
        return preview + "...";
    }


}
