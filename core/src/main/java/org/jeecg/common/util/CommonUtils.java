package org.jeecg.common.util;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.toolkit.JdbcUtils;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.config.JeecgBaseConfig;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

/**
 * Uploads to the local upload folder ({@code jeecg.path.upload}), file names, the server's base
 * address and the database type.
 */
@Slf4j
public class CommonUtils {

    /** The database type of the primary data source, read once. */
    private static DbType dbType;

    public static void logInfo(String format, Object... args) {
        log.info(format, args);
    }

    /** A file name without folders and without characters that a file system refuses. */
    public static String getFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        return name.replaceAll("[\\\\/:*?\"<>|#%&\\s]", "_");
    }

    /** scheme://host:port/context-path of the request. */
    public static String getBaseUrl(HttpServletRequest request) {
        int port = request.getServerPort();
        String scheme = request.getScheme();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }

    /** Stores the file; every upload type is kept in the local upload folder here. */
    public static String upload(MultipartFile file, String bizPath, String uploadType) {
        return uploadLocal(file, bizPath, SpringContextUtils.getBean(JeecgBaseConfig.class).getPath().getUpload());
    }

    public static String upload(MultipartFile file, String bizPath, String uploadType, String customBucket) {
        return upload(file, bizPath, uploadType);
    }

    /**
     * Stores the file under uploadPath/bizPath with a unique name and returns its path relative to
     * uploadPath ("bizPath/name_xxxx.ext"), as /sys/common/static/ serves it.
     */
    public static String uploadLocal(MultipartFile file, String bizPath, String uploadPath) {
        try {
            String name = getFileName(file.getOriginalFilename());
            return save(file.getBytes(), name == null || name.isEmpty() ? "file" : name, bizPath, uploadPath);
        } catch (IOException e) {
            throw new JeecgBootException("文件上传失败：" + e.getMessage(), e);
        }
    }

    /** Stores image bytes as a .png under uploadPath/bizPath; returns the relative path. */
    public static String uploadOnlineImage(byte[] data, String uploadPath, String bizPath, String uploadType) {
        try {
            return save(data, "image.png", bizPath, uploadPath);
        } catch (IOException e) {
            throw new JeecgBootException("图片保存失败：" + e.getMessage(), e);
        }
    }

    private static String save(byte[] data, String name, String bizPath, String uploadPath) throws IOException {
        String biz = bizPath == null ? "" : bizPath.replace('\\', '/');
        if (biz.contains("..")) {
            throw new JeecgBootException("上传路径不合法：" + bizPath);
        }
        File dir = new File(uploadPath, biz);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        int dot = name.lastIndexOf('.');
        String unique = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        String stored = dot > 0 ? name.substring(0, dot) + "_" + unique + name.substring(dot) : name + "_" + unique;
        FileCopyUtils.copy(data, new File(dir, stored));
        return (biz.isEmpty() ? "" : biz.replaceAll("/+$", "") + "/") + stored;
    }

    /** Copies the source's entries into the target; nested objects are merged the same way. */
    public static void mergeJSON(JSONObject target, JSONObject source) {
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof JSONObject && e.getValue() instanceof JSONObject) {
                mergeJSON((JSONObject) old, (JSONObject) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The database type of the primary data source. */
    public static DbType getDatabaseTypeEnum() {
        if (dbType == null) {
            try (Connection connection = SpringContextUtils.getBean(DataSource.class).getConnection()) {
                dbType = JdbcUtils.getDbType(connection.getMetaData().getURL());
            } catch (SQLException e) {
                throw new JeecgBootException("无法识别数据库类型：" + e.getMessage(), e);
            }
        }
        return dbType;
    }
}
