package org.jeecg.modules.lehuo.files.util;

public class VideoUtil {
}
