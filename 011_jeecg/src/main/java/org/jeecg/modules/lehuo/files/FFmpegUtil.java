package org.jeecg.modules.lehuo.files;

public class FFmpegUtil {
}
