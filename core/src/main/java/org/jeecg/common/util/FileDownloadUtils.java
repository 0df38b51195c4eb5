package org.jeecg.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import lombok.extern.slf4j.Slf4j;

/**
 * Opens files that a job names by address: a web address, or a path on this machine.
 */
@Slf4j
public class FileDownloadUtils {

    private static final int TIMEOUT_MILLIS = 30_000;

    private FileDownloadUtils() {
    }

    /**
     * A stream of the file at fileUrl: downloaded when it starts with http(s), else read from disk,
     * a relative path under storePath. Null when there is no such file or it can't be opened.
     */
    public static InputStream getDownInputStream(String fileUrl, String storePath) {
        if (oConvertUtils.isEmpty(fileUrl)) {
            return null;
        }
        try {
            if (fileUrl.toLowerCase().startsWith("http://") || fileUrl.toLowerCase().startsWith("https://")) {
                URLConnection connection = new URL(fileUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                return connection.getInputStream();
            }
            File file = new File(fileUrl);
            if (!file.isAbsolute() && oConvertUtils.isNotEmpty(storePath)) {
                file = new File(storePath, fileUrl);
            }
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            log.warn("file not opened: {} ({})", fileUrl, e.getMessage());
            return null;
        }
    }
}
