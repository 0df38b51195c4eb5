package org.jeecg.config.file;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The ffmpeg and ffprobe programs and their work folder ({@code ffmpeg.path},
 * {@code ffmpeg.ffprobe-path}, {@code ffmpeg.temp-dir}, passed by the launcher); by default the
 * programs on the PATH.
 */
@Data
@Component
@ConfigurationProperties(prefix = "ffmpeg")
public class FFmpegConfig {

    private String path = "ffmpeg";

    private String ffprobePath = "ffprobe";

    private String tempDir = System.getProperty("java.io.tmpdir");

    public String getFfmpegPath() {
        return path;
    }
}
