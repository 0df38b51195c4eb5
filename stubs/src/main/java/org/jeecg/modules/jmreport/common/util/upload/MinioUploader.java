package org.jeecg.modules.jmreport.common.util.upload;

import org.springframework.web.multipart.MultipartFile;

/**
 * STAND-IN for the report's MinIO uploader (no MinIO server here): the file is kept as the
 * object storage stand-in keeps it (OssUploader), a folder of the report's upload path.
 */
public final class MinioUploader {

    private MinioUploader() {
    }

    public static String upload(MultipartFile file, String bizPath) {
        return OssUploader.upload(file, bizPath);
    }

    public static String upload(MultipartFile file, String bizPath, String fileName) {
        return OssUploader.upload(file, bizPath, fileName);
    }

    // settings handed in by the report's MinIO configuration; the folder stand-in needs none of them
    private static String minioUrl;

    public static void setMinioUrl(String value) {
        minioUrl = value;
    }

    private static String minioName;

    public static void setMinioName(String value) {
        minioName = value;
    }

    private static String minioPass;

    public static void setMinioPass(String value) {
        minioPass = value;
    }

    private static String bucketName;

    public static void setBucketName(String value) {
        bucketName = value;
    }
}
