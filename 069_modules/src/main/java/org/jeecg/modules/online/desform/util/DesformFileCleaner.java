package org.jeecg.modules.online.desform.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.MinioUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.vo.JeecgMinio;
import org.jeecg.config.vo.JeecgOSS;
import org.jeecg.config.vo.Path;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.springframework.util.CollectionUtils;

/**
 * Deletes uploaded files that are no longer used. It first drops all their system file records in
 * one mapper call. It then frees storage for each URL, picking the backend from the URL itself:
 * MinIO if a MinIO URL is configured and appears in it, else OSS if an endpoint is configured and
 * appears in it, else the local upload directory if one is configured. Each file's failure is
 * logged rather than thrown, so the remaining URLs are still processed. Configuration and mapper
 * come from the Spring context, so a running application context is required.
 */
@Slf4j
public class DesformFileCleaner {

    /**
     * 删除已从服务器移除的文件。
     *
     * @param removeFileUrls 从服务器删除的文件 URL 列表。
     */
    public static void deleteRemovedFiles(List<String> removeFileUrls) {
        if (CollectionUtils.isEmpty(removeFileUrls)) {
            return;
        }
        // minio、oss、本地上传路径三者须配置其一，否则无法删除上传的文件
        JeecgBaseConfig jeecgBaseConfig = SpringContextUtils.getBean(JeecgBaseConfig.class);
        DesignFormDataMapper designFormDataMapper = SpringContextUtils.getBean(DesignFormDataMapper.class);

        JeecgMinio minio = jeecgBaseConfig.getMinio();
        String minioUrl = minio == null ? null : minio.getMinio_url();
        boolean hasMinio = oConvertUtils.isNotEmpty(minioUrl);
        // The trailing slash lets the bucket name be cut cleanly from the front of the remaining
        // URL.
        if (hasMinio && !minioUrl.endsWith("/")) {
            minioUrl += "/";
        }
        JeecgOSS oss = jeecgBaseConfig.getOss();
        String ossUrl = oss == null ? null : oss.getEndpoint();
        boolean hasOss = oConvertUtils.isNotEmpty(ossUrl);
        Path path = jeecgBaseConfig.getPath();
        String localPath = path == null ? null : path.getUpload();
        boolean hasLocal = oConvertUtils.isNotEmpty(localPath);

        // 从系统数据表中删除文件记录
        designFormDataMapper.deleteSysFilesByUrlList(removeFileUrls);
        // 释放存储空间
        for (String removeFileUrl : removeFileUrls) {
            // MinIO is tested before OSS, so a URL containing both prefixes goes to MinIO.
            if (hasMinio && removeFileUrl.contains(minioUrl)) {
                try {
                    String bucketName = removeFileUrl.replace(minioUrl, "").split("/")[0];
                    // Continuing the example, the object name is "/a/b.png", with its leading
                    // slash kept.
                    String objectName = removeFileUrl.replace(minioUrl + bucketName, "");
                    MinioUtil.removeObject(bucketName, objectName);
                    log.info("已从 minio 删除文件: bucketName = {}, objectName = {}", bucketName, objectName);
                } catch (Exception e) {
                    log.error("文件 {} 删除失败，请检查文件权限！", removeFileUrl, e);
                }
            } else if (hasOss && removeFileUrl.contains(ossUrl)) {
                try {
                    OssBootUtil.deleteUrl(removeFileUrl);
                    log.info("已从 oss 删除文件: url = {}", removeFileUrl);
                } catch (Exception e) {
                    log.error("文件 {} 删除失败，请检查文件权限！", removeFileUrl, e);
                }
            } else if (hasLocal) {
                String localFilePath = localPath;
                // Joins the two parts with exactly one slash: "/opt/up/" plus "/a.png" and
                // "/opt/up" plus "a.png" both give "/opt/up/a.png".
                if (removeFileUrl.startsWith("/")) {
                    if (localPath.endsWith("/")) {
                        localFilePath = localPath.substring(0, localPath.length() - 1);
                    }
                } else {
                    if (!localPath.endsWith("/")) {
                        localFilePath += "/";
                    }
                }
                localFilePath += removeFileUrl;

                File file = new File(localFilePath);
                // Paths that resolve outside the upload directory, such as one containing "../",
                // are skipped and not deleted.
                if (!isInsideFolder(new File(localPath), file)) {
                    log.error("文件 {} 删除失败，路径不在上传目录内！", localFilePath);
                    continue;
                }
                if (file.exists()) {
                    boolean delResult = file.delete();
                    if (delResult) {
                        log.info("已从本地删除文件: {}", localFilePath);
                    } else {
                        log.error("文件 {} 删除失败，请检查文件权限！", localFilePath);
                    }
                } else {
                    // A missing file is only logged; its database record is already gone.
                    log.error("文件 {} 删除失败，在本地没有找到该文件文件！", localFilePath);
                }
            } else {
                log.error("文件 {} 删除失败，未找到对应的存储位置！", removeFileUrl);
            }
        }
    }

    /**
     * Compares canonical paths component by component, so "/upload2/x" is not inside "/upload". An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
}
