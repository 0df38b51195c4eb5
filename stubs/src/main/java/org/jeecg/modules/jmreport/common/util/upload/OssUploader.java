package org.jeecg.modules.jmreport.common.util.upload;

import java.io.File;
import java.io.IOException;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.springframework.web.multipart.MultipartFile;

/**
 * STAND-IN for the report's object storage uploader (no OSS here): the file is written under the
 * report's upload path (jeecg.jmreport path.upload) in the folder bizPath; the answer is its path
 * under the upload folder, which the report serves at /jmreport/img/.
 */
public final class OssUploader {

    public OssUploader() {
    }

    public static String upload(MultipartFile file, String bizPath) {
        return upload(file, bizPath, System.currentTimeMillis() + "_" + file.getOriginalFilename());
    }

    public static String upload(MultipartFile file, String bizPath, String fileName) {
        try {
            File base = new File(JimuSpringContextUtils.getBean(JmReportUploadConfig.class).getPath().getUpload()).getCanonicalFile();
            File target = new File(new File(base, bizPath == null ? "" : bizPath), new File(fileName).getName()).getCanonicalFile();
            if (!target.toPath().startsWith(base.toPath())) {
                throw new IOException("outside the upload folder: " + bizPath);
            }
            target.getParentFile().mkdirs();
            file.transferTo(target);
            return base.toPath().relativize(target.toPath()).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new IllegalStateException("upload failed: " + e.getMessage(), e);
        }
    }

    // settings handed in by the report's OSS configuration; the folder stand-in needs none of them
    private static String endPoint;

    public static void setEndPoint(String value) {
        endPoint = value;
    }

    private static String accessKeyId;

    public static void setAccessKeyId(String value) {
        accessKeyId = value;
    }

    private static String accessKeySecret;

    public static void setAccessKeySecret(String value) {
        accessKeySecret = value;
    }

    private static String bucketName;

    public static void setBucketName(String value) {
        bucketName = value;
    }

    private static String staticDomain;

    public static void setStaticDomain(String value) {
        staticDomain = value;
    }
}
