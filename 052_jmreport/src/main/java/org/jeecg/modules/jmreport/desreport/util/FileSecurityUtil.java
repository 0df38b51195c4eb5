package org.jeecg.modules.jmreport.desreport.util;

import java.util.Arrays;
import java.util.List;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Checks of the designer's uploads and of the file paths it reads: a file whose type runs on a
 * server or shows its set-up is refused, and so is a path that climbs out of the upload folder.
 */
public class FileSecurityUtil {

    private static final List<String> FORBIDDEN = Arrays.asList("jsp", "jspx", "php", "asp", "aspx", "exe", "sh", "bat",
            "cmd", "class", "jar", "war", "py", "html", "htm", "js", "yml", "yaml", "properties", "conf", "key", "pem");

    /** Refuses an uploaded file of a forbidden type, e.g. "a.jsp". */
    public static void verifyUploadFile(MultipartFile file) {
        if (file == null) {
            throw new JimuReportException("上传文件为空");
        }
        verifyType(file.getOriginalFilename());
    }

    /** Refuses "../a.png", "a\0.png" and a path of a forbidden type. */
    public static void verifyPath(String path) {
        if (path == null || path.contains("..") || path.indexOf('\0') >= 0) {
            throw new JimuReportException("文件路径不合法: " + path);
        }
        verifyType(path);
    }

    private static void verifyType(String name) {
        String baseName = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        int dot = baseName.lastIndexOf('.');
        String type = dot < 0 ? "" : baseName.substring(dot + 1).toLowerCase();
        if (FORBIDDEN.contains(type)) {
            throw new JimuReportException("文件类型不允许: " + type);
        }
    }
}
