package org.jeecg.common.util.filter;

import java.util.Arrays;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;

/**
 * Refuses to hand out files whose type can run on a server or reveal its set-up (scripts,
 * programs, configuration).
 */
public final class SsrfFileTypeFilter {

    private static final List<String> FORBIDDEN = Arrays.asList("jsp", "jspx", "php", "asp", "aspx", "exe", "sh", "bat", "cmd",
            "class", "jar", "war", "py", "yml", "yaml", "properties", "conf", "key", "pem");

    private SsrfFileTypeFilter() {
    }

    /** E.g. "a/b.txt" passes, "../conf/app.yml" is refused. */
    public static void checkDownloadFileType(String filePath) {
        String name = filePath == null ? "" : filePath.substring(filePath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if (FORBIDDEN.contains(type)) {
            throw new JeecgBootException("下载文件类型不允许: " + type);
        }
    }
}
