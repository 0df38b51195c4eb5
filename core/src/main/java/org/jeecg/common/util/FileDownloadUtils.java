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

    /** Saves the file at fileUrl as storePath (its folders made) and returns storePath. */
    public static String download2DiskFromNet(String fileUrl, String storePath) {
        try (InputStream in = getDownInputStream(fileUrl, null)) {
            if (in == null) {
                throw new IOException("no file at " + fileUrl);
            }
            File file = new File(storePath);
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return storePath;
        } catch (IOException e) {
            throw new org.jeecg.common.exception.JeecgBootException("文件下载失败: " + e.getMessage());
        }
    }

    /** Writes the files on disk at filePaths to the response as one zip, zipName.zip. */
    public static void downloadFileMulti(javax.servlet.http.HttpServletResponse response, java.util.List<String> filePaths, String zipName) throws IOException {
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment;filename=" + java.net.URLEncoder.encode(zipName + ".zip", "UTF-8"));
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(response.getOutputStream())) {
            for (String path : filePaths) {
                File file = new File(path);
                if (file.isFile()) {
                    zip.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
                    java.nio.file.Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
    }
}
