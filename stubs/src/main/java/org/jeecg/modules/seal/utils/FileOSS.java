package org.jeecg.modules.seal.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.seal.config.ResponseResult;

/**
 * STAND-IN for the seal module's Aliyun OSS bucket (no OSS here): the bucket is the folder "seal"
 * of the local upload path (jeecg.path.upload); an object's address is DOMAIN + its name. Nothing
 * is ever fetched from that address.
 */
public final class FileOSS {

    public static final String DOMAIN = "https://seal-bucket.oss-stand-in.com/";

    private FileOSS() {
    }

    private static Path object(String name) throws IOException {
        Path base = new File(SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload(), "seal").getCanonicalFile().toPath();
        Path file = base.resolve(name).normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IOException("object outside the bucket: " + name);
        }
        return file;
    }

    /** Downloads an object into a temporary file; the result is that file's path. */
    public static ResponseResult<Object> fileGetOss(String name) throws IOException {
        Path tmp = Files.createTempFile("seal-", "-" + new File(name).getName());
        Files.copy(object(name), tmp, StandardCopyOption.REPLACE_EXISTING);
        return ResponseResult.getSuccessResult(tmp.toString());
    }

    /** Uploads a file as the object name; returns the object's address. */
    public static String fileUploadOss(File file, String name) throws IOException {
        Path target = object(name);
        Files.createDirectories(target.getParent());
        Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        return DOMAIN + name;
    }
}
