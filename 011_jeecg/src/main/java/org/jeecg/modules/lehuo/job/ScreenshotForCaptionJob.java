/*
 * Quartz job that captures a still frame for caption rows. It repeatedly draws one random
 * CbaFileCaption with flag 1 and no screenshot, looks up its video, and runs the ffmpeg binary
 * from FFmpegConfig to write a JPEG. The frame is taken at the caption's screenshot time or, if
 * that is empty, its start time. A quick capture that seeks before decoding is tried first, and a
 * slower one runs only when the quick one returns no path. Both go through doGenerateThumbnail,
 * which builds the output path, runs the process with a 30-second limit and returns the path only
 * on exit code 0.
 */
package org.jeecg.modules.lehuo.job;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.config.file.FFmpegConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.jeecg.modules.lehuo.service.ICbaFileCaptionService;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ScreenshotForCaptionJob implements Job {
    private static final Logger log = LoggerFactory.getLogger(ScreenshotForCaptionJob.class);

    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private ICbaFileCaptionService cbaFileCaptionService;

    @Autowired
    private ICbaConfigService configService;

    @Autowired
    private ICbaFileImagesService fileImagesService;

    @Autowired
    FFmpegConfig fFmpegConfig;
    
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info(String.format(" 视频截屏 ScreenshotForCaptionJob !  执行时间:" + DateUtils.getTimestamp()));
        log.error("视频截屏 ScreenshotForCaptionJob !  执行时间"  + DateUtils.getTimestamp());
        // 每次随机取一条无截图的说明语进行截屏，直到没有数据
        Boolean hasData = true;
        // Ids drawn in this run are excluded from every later query, so the loop ends even when a
        // row keeps failing. The list lives only for one execute call, so failed rows are drawn
        // again on the next run.
        List<Object> triedIds = new ArrayList<>();
        // The loop ends when no untried row with flag 1 and a null screenshot remains. A row whose
        // capture fails, or that has no time, is not drawn again in the same run.
        while (hasData){
            LambdaQueryWrapper<CbaFileCaption> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(CbaFileCaption::getFlag, 1);
            wrapper.isNull(CbaFileCaption::getScreenshot);
            // A false condition skips notIn on the first pass, so no empty NOT IN () clause is
            // emitted.
            wrapper.notIn(!triedIds.isEmpty(), CbaFileCaption::getId, triedIds);
            // last() appends raw SQL. ORDER BY RAND() is MySQL syntax (SQLite, the desktop's
            // database, names it RANDOM()), and LIMIT 1 fetches a single random row per pass.
            wrapper.last(CommonUtils.getDatabaseTypeEnum() == DbType.SQLITE ? "ORDER BY RANDOM() LIMIT 1" : "ORDER BY RAND() LIMIT 1");
            List<CbaFileCaption> records = cbaFileCaptionService.list(wrapper);
            if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
                // The id is recorded before the capture, so the row is excluded from the next pass
                // whatever doScreenshot does with it.
                triedIds.add(records.get(0).getId());
                doScreenshot(records.get(0));
            }else {
                hasData=false;
            }
        }
    }

    private void doScreenshot(CbaFileCaption record) {
        log.error("=========1");
        CbaFile video = cbaFileService.getById(record.getVideoId());
        if(StringUtils.isNotEmpty(video.getPath())){
            // 开始截图
            try {
                String screenshotTime = "";
                // screenshotVideoTime takes precedence over startTime. When both are empty, no
                // capture runs and the row keeps its null screenshot.
                if(StringUtils.isNotEmpty(record.getScreenshotVideoTime())){
                    screenshotTime = record.getScreenshotVideoTime();
                }else if(StringUtils.isNotEmpty(record.getStartTime())){
                    screenshotTime = record.getStartTime();
                }
                if(StringUtils.isNotEmpty(screenshotTime)) {
                    // 先用快速截屏方式进行截屏
                    log.error("=========1."+"先用快速截屏方式进行截屏");
                    String screenshotPath = generateThumbnailQuick(video.getPath(), screenshotTime);
                    log.error("=========2."+"快速截屏方式截屏失败，用慢速截屏方式");
                    // The slow capture runs only when the quick one returned null, which means
                    // ffmpeg exited non-zero. A timeout in the quick capture throws
                    // TimeoutException into the catch below, so the slow capture is then not
                    // tried.
                    if(StringUtils.isEmpty(screenshotPath)){
                        screenshotPath = generateThumbnailSlow(video.getPath(), screenshotTime);
                    }
                    // Only a non-empty path is saved. Once updateById writes it, the row no longer
                    // matches the screenshot IS NULL filter in any later run.
                    if(StringUtils.isNotEmpty(screenshotPath)) {
                        record.setScreenshot(screenshotPath);
                        cbaFileCaptionService.updateById(record);
                    }
                }
            }catch (Exception e){
                log.error(e.getMessage());
            }
        }
    }

    /**
     * 生成视频缩略图
     * @param videoPath 视频路径
     * @param screenshotTime 用于生成缩略图的开始时间
     * @return 缩略图路径
     * @throws IOException 异常
     * @throws InterruptedException 异常
     * @throws TimeoutException 异常
     */
    public String generateThumbnailQuick(String videoPath, String screenshotTime) throws IOException, InterruptedException, TimeoutException {
        // A value without ':' is read as seconds, so "2.066" becomes "00:00:02.066". An SRT-style
        // "00:00:02,066" has its comma changed to a dot, the fraction separator in ffmpeg's time
        // syntax.
        if(screenshotTime.indexOf(":")==-1){
            screenshotTime = convertSecondsToTimeFormat(screenshotTime);
        }else {
            screenshotTime = screenshotTime.replace(",", ".");
        }
        // 使用快速seek但降低质量
        String[] command = {
                fFmpegConfig.getFfmpegPath(),
                "-y",
                "-ss", screenshotTime,  // 在输入前使用seek
                "-i", videoPath,
                "-vframes", "1",
                "-q:v", "12",      // 降低质量以提高速度
        };
        // The command array has no output file yet. doGenerateThumbnail appends the output path as
        // the last argument, where ffmpeg reads it as the output.
        return doGenerateThumbnail(videoPath, screenshotTime, command);
    }


    /**
     * 生成视频缩略图
     * 用于生成缩略图的开始时间screenshotTime支持两种格式：秒和时分秒
     * @param videoPath 视频路径
     * @param screenshotTime 用于生成缩略图的开始时间
     * @return 缩略图路径
     * @throws IOException 异常
     * @throws InterruptedException 异常
     * @throws TimeoutException 异常
     */
    public String generateThumbnailSlow(String videoPath, String screenshotTime) throws IOException, InterruptedException, TimeoutException {
        // This is the same normalization as the quick variant, so both produce the same output
        // file name for a given time. With -y, the slow capture overwrites any file left by a
        // quick one.
        if(screenshotTime.indexOf(":")==-1){
            screenshotTime = convertSecondsToTimeFormat(screenshotTime);
        }else {
            screenshotTime = screenshotTime.replace(",", ".");
        }
        // 构建FFmpeg命令
        // 使用-ss参数在输入文件之后，这样需要处理完整文件，但是能保证帧的精确度。
        // -ss参数放在输入文件后，可以精确定位到指定帧
        // -vframes 1参数表示只抽取一帧
        // -q:v 12参数表示在生成图片的质量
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
     * 生成视频缩略图
     * @param videoPath 视频路径
     * @param screenshotTime 用于生成缩略图的开始时间
     * @param command 命令
     * @return 缩略图路径
     * @throws IOException 异常
     * @throws InterruptedException 异常
     * @throws TimeoutException 异常
     */
    public String doGenerateThumbnail(String videoPath, String screenshotTime, String[] command) throws IOException, InterruptedException, TimeoutException {
        // The directory is everything before the last '/', so the path must use '/'; with none,
        // lastIndexOf returns -1 and substring throws. The scan root is then swapped for the
        // thumbnail root by plain text replacement, so a video outside fileStoragePath keeps its
        // own directory. A folder named by the current date, yyyyMMdd, is appended, grouping
        // captures by the day they were taken.
        log.error("=========正式开始截屏");
        // 生成缩略图保存路径
        String thumbnailDir = videoPath.substring(0, videoPath.lastIndexOf("/"));
        // 确保路径以/结尾
        if (!thumbnailDir.endsWith("/")) {
            thumbnailDir = thumbnailDir + "/";
        }
        // 替换掉扫描目录为缩略图目录
        thumbnailDir = thumbnailDir.replace(fileStoragePath, videoThumbPath);
        // 按日期分组
        String folder = DateUtil.format(DateUtil.date(), "yyyyMMdd");
        thumbnailDir = thumbnailDir + folder + "/";
        // 替换掉路径中的、字符
        thumbnailDir = thumbnailDir.replace("、", "");
        // 路径中的,或，换成.
        thumbnailDir = thumbnailDir.replace(",", ".").replace("，", ".").replace(":", "-").replace(" ", "-");

        // 确保目录存在
        File dir = new File(thumbnailDir);
        // mkdirs creates all missing parents. Its result is not checked, so a directory that
        // cannot be made shows up only as ffmpeg failing to write.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 生成缩略图文件名
        String fileName = videoPath.substring(videoPath.lastIndexOf("/") + 1);

        // For example, with roots /scan and /thumb, video /scan/a/ep1.mp4 and time 00:00:02.066,
        // the result is /thumb/a/<date>/ep1.mp4_00-00-02.066.jpg. The replacements that follow
        // turn the colons in the time into '-', and they apply to the whole path.
        String outputPath = thumbnailDir + fileName+"_"+screenshotTime + ".jpg";
        // 替换掉路径中的,或，换成.
        outputPath = outputPath.replace(",", ".").replace("，", ".").replace(":", "-").replace(" ", "-");
        log.error("=========输出路径："+outputPath);
        // 修改命令，添加输出路径
        ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(command));
        arrayList.add(outputPath);
        command = arrayList.toArray(new String[arrayList.size()]);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        // ffmpeg writes its progress to stderr, so merging stderr into stdout lets one reader
        // drain everything and keeps a full pipe from stalling the child process.
        processBuilder.redirectErrorStream(true);

        // The output is read to its end before waitFor is called. The read blocks until ffmpeg
        // closes its output, so the 30-second limit counts only from that point.
        Process process = processBuilder.start();

        // 读取FFmpeg的输出以避免缓冲区阻塞
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 输出仅被读取丢弃
            }
        }

        // 等待进程完成，设置超时时间
        boolean finished = process.waitFor(30, TimeUnit.SECONDS);
        // On timeout the process is destroyed and TimeoutException propagates to doScreenshot's
        // catch, which logs it.
        if (!finished) {
            process.destroy();
            throw new TimeoutException("生成缩略图超时");
        }

        int exitCode = process.exitValue();
        if (exitCode != 0) {
            // A null return is how doScreenshot learns that the capture failed and should fall
            // back to the slow capture or give up.
            return null;
        }

        return outputPath;
    }

    /**
     * 将字符串形式的时间转换为秒数字符串，支持毫秒部分，格式如：00:00:02,066
     * @param timeStr 时间字符串，格式为：时:分:秒,毫秒
     * @return 转换后的秒数字符串，保留3位小数
     */
    public String convertToSeconds(String timeStr) {
        // 分离逗号前后的部分
        String[] parts = timeStr.split(",");
        // Exactly one comma is required, so "00:00:02" without milliseconds throws.
        if (parts.length != 2) {
            throw new IllegalArgumentException("时间格式错误，正确示例：00:00:02,066");
        }

        String timePart = parts[0];
        String milliPart = parts[1];

        // 解析时、分、秒
        String[] timeComponents = timePart.split(":");
        if (timeComponents.length != 3) {
            throw new IllegalArgumentException("时间格式错误，必须包含小时、分钟、秒");
        }

        int hours = Integer.parseInt(timeComponents[0]);
        int minutes = Integer.parseInt(timeComponents[1]);
        int seconds = Integer.parseInt(timeComponents[2]);
        // The millisecond part is parsed as a plain integer, so it must have three digits to mean
        // milliseconds: "066" gives 66, which is 0.066 s.
        int millis = Integer.parseInt(milliPart);

        // 计算总秒数
        double totalSeconds = hours * 3600 + minutes * 60 + seconds + millis / 1000.0;

        // 格式化输出，保留3位小数
        DecimalFormat df = new DecimalFormat("#.000");
        // For "01:02:03,066", the total is 3600 + 120 + 3 + 0.066 = 3723.066, formatted as
        // "3723.066". With the "#" integer pattern, a value below one loses its leading zero, so
        // 0.5 prints as ".500".
        return df.format(totalSeconds);
    }

    /**
     * 将秒格式的字符串转换为标准时间格式 (HH:mm:ss.SSS)
     * @param secondsStr 秒数字符串（支持小数点形式）
     * @return 格式化后的时间字符串
     */
    public String convertSecondsToTimeFormat(String secondsStr) {
        // For "3725.5", totalMillis is 3725500, so millis is 500 and totalSeconds is 3725. That
        // gives 1 h, 2 min and 5 s, formatted as "01:02:05.500". The int cast truncates, so 2.0669
        // becomes 2066 ms.
        double seconds = Convert.toDouble(secondsStr);

        // 处理毫秒部分（保留3位小数）
        int totalMillis = (int)(seconds * 1000);
        int millis = totalMillis % 1000;
        int totalSeconds = totalMillis / 1000;

        // 计算小时、分钟、秒
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int secs = totalSeconds % 60;

        // Hours are not wrapped at 24, and %02d simply widens for values of 100 or more.
        return String.format("%02d:%02d:%02d.%03d",
                hours, minutes, secs, millis);
    }
}
