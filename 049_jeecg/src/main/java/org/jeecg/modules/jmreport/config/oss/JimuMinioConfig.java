/*
 * Binds the jeecg.minio.* properties. When the bean is created, it normalizes the server URL and
 * copies all four values into static MinioUploader settings. It loads when jeecg.uploadType is
 * minio or is not set at all.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 加载minio配置
 */
@Data
@Component("jimuMinioConfig")
@ConfigurationProperties(prefix = "jeecg.minio")
@ConditionalOnProperty(value = "jeecg.uploadType", havingValue = "minio", matchIfMissing = true)
@Slf4j
public class JimuMinioConfig {

    private String minioUrl;
    private String minioName;
    private String minioPass;
    private String bucketName;

    /**
     * 加载Minio工具
     */
    @Bean
    public JimuMinioConfig initJimuMinio() {
        // 检查配置信息
        if(OkConvertUtils.isNotEmpty(minioUrl)) {
            if(!minioUrl.startsWith("http")) {
                minioUrl = "http://" + minioUrl;
            }
            if(!minioUrl.endsWith("/")) {
                minioUrl = minioUrl.concat("/");
            }
        }

        // If MinioUploader's MinIO classes cannot be loaded, the NoClassDefFoundError is logged
        // and startup goes on without these settings.
        try {
            MinioUploader.setMinioUrl(minioUrl);
            MinioUploader.setMinioName(minioName);
            MinioUploader.setMinioPass(minioPass);
            MinioUploader.setBucketName(bucketName);
        } catch (NoClassDefFoundError e) {
            // 若缺少相关依赖，不影响其他使用
            log.error("[JimuReport] 加载上传配置失败，Minio版本不匹配，请升级Minio依赖到8.0.3+", e);
        }
        return new JimuMinioConfig();
    }


}
