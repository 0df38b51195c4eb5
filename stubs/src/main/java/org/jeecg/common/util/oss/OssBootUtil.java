package org.jeecg.common.util.oss;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.springframework.web.multipart.MultipartFile;

/**
 * STAND-IN for the Aliyun OSS object storage (no OSS here): a bucket is a folder of the local
 * upload path (jeecg.path.upload); an object's address is staticDomain + "/" + object name.
 */
public final class OssBootUtil {

    private static String staticDomain = "";

    /** The bucket that upload(file, fileDir) writes to (the configured bucket of a real OSS). */
    private static final String DEFAULT_BUCKET = "oss";

    private OssBootUtil() {
    }

    public static void setStaticDomain(String domain) {
        staticDomain = domain == null ? "" : domain;
    }

    private static String objectName(String url) {
        String name = !staticDomain.isEmpty() && url.startsWith(staticDomain) ? url.substring(staticDomain.length()) : url;
        return name.startsWith("/") ? name.substring(1) : name;
    }

    private static File object(String bucket, String url) throws IOException {
        File base = new File(SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload()).getCanonicalFile();
        File file = new File(new File(base, bucket), objectName(url)).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("object outside the storage: " + url);
        }
        return file;
    }

    /** The object's content; null if there is no such object. */
    public static InputStream getOssFile(String objectUrl, String bucketName) {
        try {
            File file = object(bucketName, objectUrl);
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Removes the object of an address of the eoa bucket. */
    public static void deleteUrl(String url) {
        try {
            File file = object("eoafile", url);
            if (file.isFile()) {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("object " + url + " not removed: " + e.getMessage(), e);
        }
    }

    /** The object's address (signed until expiration with a real OSS; here it does not expire). */
    public static String getObjectUrl(String bucketName, String objectName, Date expiration) {
        return staticDomain + "/" + objectName(objectName);
    }

    /** Stores the file in the default bucket as fileDir/name_millis.ext; its address. */
    public static String upload(MultipartFile file, String fileDir) {
        String orgName = file.getOriginalFilename() == null ? "file" : file.getOriginalFilename();
        orgName = orgName.substring(Math.max(orgName.lastIndexOf('/'), orgName.lastIndexOf('\\')) + 1);
        int dot = orgName.lastIndexOf('.');
        String name = fileDir + "/" + (dot < 0 ? orgName : orgName.substring(0, dot)) + "_" + System.currentTimeMillis()
                + (dot < 0 ? "" : orgName.substring(dot));
        try {
            File target = object(DEFAULT_BUCKET, name);
            target.getParentFile().mkdirs();
            file.transferTo(target);
        } catch (IOException e) {
            throw new IllegalStateException("object " + name + " not stored: " + e.getMessage(), e);
        }
        return staticDomain + "/" + name;
    }

    /** Stores the stream in the default bucket under the given name; its address. */
    public static String upload(InputStream stream, String relativePath) {
        try {
            File target = object(DEFAULT_BUCKET, relativePath);
            target.getParentFile().mkdirs();
            java.nio.file.Files.copy(stream, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("object " + relativePath + " not stored: " + e.getMessage(), e);
        }
        return staticDomain + "/" + objectName(relativePath);
    }
}
