package org.jeecg.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jeecg.config.JeecgBaseConfig;

/**
 * STAND-IN for the MinIO object storage (no MinIO server here): a bucket is a folder of the local
 * upload path (jeecg.path.upload) and an object a file in it; an object's address is
 * minioUrl + bucket + "/" + object.
 */
public final class MinioUtil {

    private static String minioUrl = "";

    /** The bucket that upload(stream, path) writes to (the configured bucket of a real MinIO). */
    private static final String DEFAULT_BUCKET = "minio";

    private MinioUtil() {
    }

    public static String getMinioUrl() {
        return minioUrl;
    }

    public static void setMinioUrl(String url) {
        minioUrl = url == null ? "" : url;
    }

    static File object(String bucketName, String objectName) throws IOException {
        File base = new File(SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload()).getCanonicalFile();
        File file = new File(new File(base, bucketName), objectName.startsWith("/") ? objectName.substring(1) : objectName).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("object outside the storage: " + bucketName + "/" + objectName);
        }
        return file;
    }

    /** The object's content; null if there is no such object. */
    public static InputStream getMinioFile(String bucketName, String objectName) {
        try {
            File file = object(bucketName, objectName);
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void removeObject(String bucketName, String objectName) {
        try {
            File file = object(bucketName, objectName);
            if (file.isFile() && !file.delete()) {
                throw new IOException("not deleted");
            }
        } catch (IOException e) {
            throw new IllegalStateException("object " + bucketName + "/" + objectName + " not removed: " + e.getMessage(), e);
        }
    }

    /** The object's address (valid for the given days with a real server; here it does not expire). */
    public static String getObjectUrl(String bucketName, String objectName, Integer expires) {
        return minioUrl + bucketName + (objectName.startsWith("/") ? "" : "/") + objectName;
    }

    /** Stores the stream as an object of the default bucket; its address. */
    public static String upload(InputStream stream, String relativePath) {
        try {
            File file = object(DEFAULT_BUCKET, relativePath);
            file.getParentFile().mkdirs();
            java.nio.file.Files.copy(stream, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("object " + relativePath + " not stored: " + e.getMessage(), e);
        }
        return getObjectUrl(DEFAULT_BUCKET, relativePath, null);
    }
}
