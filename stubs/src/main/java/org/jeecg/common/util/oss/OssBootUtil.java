package org.jeecg.common.util.oss;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;

/**
 * STAND-IN for the Aliyun OSS object storage (no OSS here): a bucket is a folder of the local
 * upload path (jeecg.path.upload); an object's address is staticDomain + "/" + object name.
 */
public final class OssBootUtil {

    private static String staticDomain = "";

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
}
