package org.jeecg.modules.lehuo.files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jeecg.config.file.FFmpegConfig;
import org.jeecg.config.file.FileConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * Video jobs run through the ffmpeg/ffprobe programs of FFmpegConfig: duration, size, a cover
 * frame, MP4 conversion and sprite sheets with their WebVTT index.
 */
@Slf4j
@Component
public class FFmpegUtil {

    @Autowired
    private FFmpegConfig fFmpegConfig;

    @Autowired
    private FileConfig fileConfig;

    /** Sprite sheets of one video and the VTT file that maps times to their cells. */
    @Data
    public static class SpriteGenerationResult {
        private String vttPath;
        private List<String> spritePaths = new ArrayList<>();
        private double intervalSeconds;
        private int cols;
        private int rows;
        private int thumbWidth;
        private int thumbHeight;
        private int spriteWidth;
        private int spriteHeight;
    }

    /** Duration in milliseconds. */
    public long getVideoDuration(String path) throws IOException {
        String out = run(Arrays.asList(fFmpegConfig.getFfprobePath(), "-v", "error", "-show_entries", "format=duration",
                "-of", "default=noprint_wrappers=1:nokey=1", resolve(path).getAbsolutePath())).trim();
        return Math.round(Double.parseDouble(out.split("\\s+")[0]) * 1000);
    }

    /** Width and height of the first video stream, or null. */
    public Integer[] getWidthHeight(String path) {
        try {
            String out = run(Arrays.asList(fFmpegConfig.getFfprobePath(), "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "stream=width,height", "-of", "csv=s=x:p=0", resolve(path).getAbsolutePath())).trim();
            String[] wh = out.split("\\s+")[0].split("x");
            return new Integer[]{Integer.valueOf(wh[0]), Integer.valueOf(wh[1])};
        } catch (Exception e) {
            log.warn("cannot read the size of {}: {}", path, e.getMessage());
            return null;
        }
    }

    /** Writes the frame at the given second as a JPEG under the thumbnail folder; returns its absolute path. */
    public String generateThumbnail(String videoPath, String coverTime) throws IOException {
        File out = new File(fileConfig.getThumbFullPath(UUID.randomUUID().toString().replace("-", "") + ".jpg"));
        out.getParentFile().mkdirs();
        String time = coverTime == null || coverTime.isEmpty() ? "5" : coverTime;
        run(Arrays.asList(fFmpegConfig.getFfmpegPath(), "-y", "-v", "error", "-ss", time, "-i", resolve(videoPath).getAbsolutePath(),
                "-frames:v", "1", out.getAbsolutePath()));
        if (!out.exists()) {
            // a video shorter than the cover time: take its first frame
            run(Arrays.asList(fFmpegConfig.getFfmpegPath(), "-y", "-v", "error", "-i", resolve(videoPath).getAbsolutePath(),
                    "-frames:v", "1", out.getAbsolutePath()));
        }
        return out.exists() ? out.getAbsolutePath() : null;
    }

    /** Converts to H.264/AAC MP4; returns the output path, or null when ffmpeg fails. */
    public String convertToMp4(String inputPath, String outputPath) {
        try {
            run(Arrays.asList(fFmpegConfig.getFfmpegPath(), "-y", "-v", "error", "-i", resolve(inputPath).getAbsolutePath(),
                    "-c:v", "libx264", "-preset", "veryfast", "-c:a", "aac", "-movflags", "+faststart", "-f", "mp4", resolve(outputPath).getAbsolutePath()));
            File out = resolve(outputPath);
            return out.exists() && out.length() > 0 ? outputPath : null;
        } catch (Exception e) {
            log.warn("mp4 conversion failed: {}", inputPath, e);
            return null;
        }
    }

    /**
     * Takes a frame every intervalSeconds, tiles them cols x rows per sheet (thumbWidth x
     * thumbHeight a cell) and writes a WebVTT file whose cues point at each cell (#xywh).
     * Paths in the result are relative to the thumbnail folder.
     */
    public SpriteGenerationResult generateSpriteSheet(String videoPath, double intervalSeconds, int cols, int rows,
                                                      int thumbWidth, int thumbHeight) throws IOException {
        File video = resolve(videoPath);
        String dirName = "sprite/" + UUID.randomUUID().toString().replace("-", "");
        File dir = new File(fileConfig.getThumbFullPath(dirName));
        dir.mkdirs();
        String fps = String.format(Locale.ROOT, "1/%s", intervalSeconds);
        run(Arrays.asList(fFmpegConfig.getFfmpegPath(), "-y", "-v", "error", "-i", video.getAbsolutePath(),
                "-vf", "fps=" + fps + ",scale=" + thumbWidth + ":" + thumbHeight + ",tile=" + cols + "x" + rows,
                new File(dir, "sprite_%03d.jpg").getAbsolutePath()));
        File[] sheets = dir.listFiles((d, n) -> n.startsWith("sprite_") && n.endsWith(".jpg"));
        if (sheets == null || sheets.length == 0) {
            throw new IOException("ffmpeg made no sprite sheet for " + videoPath);
        }
        Arrays.sort(sheets);
        SpriteGenerationResult result = new SpriteGenerationResult();
        result.setIntervalSeconds(intervalSeconds);
        result.setCols(cols);
        result.setRows(rows);
        result.setThumbWidth(thumbWidth);
        result.setThumbHeight(thumbHeight);
        result.setSpriteWidth(thumbWidth * cols);
        result.setSpriteHeight(thumbHeight * rows);
        for (File sheet : sheets) {
            result.getSpritePaths().add(fileConfig.getThumbSonPath(sheet.getAbsolutePath()));
        }
        double duration = getVideoDuration(video.getAbsolutePath()) / 1000.0;
        int frames = Math.max(1, (int) Math.ceil(duration / intervalSeconds));
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        int perSheet = cols * rows;
        for (int i = 0; i < frames && i / perSheet < sheets.length; i++) {
            int cell = i % perSheet;
            vtt.append(vttTime(i * intervalSeconds)).append(" --> ").append(vttTime(Math.min(duration, (i + 1) * intervalSeconds))).append('\n')
                    .append(sheets[i / perSheet].getName()).append("#xywh=").append(cell % cols * thumbWidth).append(',')
                    .append(cell / cols * thumbHeight).append(',').append(thumbWidth).append(',').append(thumbHeight).append("\n\n");
        }
        File vttFile = new File(dir, "sprite.vtt");
        Files.write(vttFile.toPath(), vtt.toString().getBytes(StandardCharsets.UTF_8));
        result.setVttPath(fileConfig.getThumbSonPath(vttFile.getAbsolutePath()));
        return result;
    }

    private static String vttTime(double seconds) {
        long ms = Math.round(seconds * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** The path as given when it exists, else resolved under the file root. */
    private File resolve(String path) {
        File f = new File(path);
        return f.exists() ? f : new File(fileConfig.getFileFullPath(path));
    }

    /** Runs a command, returns its standard output; fails on a non-zero exit or after 30 minutes. */
    public static String run(List<String> cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream in = p.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            if (!p.waitFor(30, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException("timed out: " + cmd.get(0));
            }
            if (p.exitValue() != 0) {
                throw new IOException(cmd.get(0) + " exited with " + p.exitValue());
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
