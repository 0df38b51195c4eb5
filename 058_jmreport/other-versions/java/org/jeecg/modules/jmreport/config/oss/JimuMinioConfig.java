/*
 * Binds the jeecg.minio properties when jeecg.uploadType is minio or absent. At startup it
 * normalizes the server URL and passes all four values to static setters on a. If those classes
 * cannot load, it logs the error instead of failing.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.a.a;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 描述: minio 配置
 *
 */
@Data
@Slf4j
@Component("jimuMinioConfig")
@ConfigurationProperties(prefix = "jeecg.minio")
@ConditionalOnProperty(value = "jeecg.uploadType", havingValue = "minio", matchIfMissing = true)
public class JimuMinioConfig {
    /**
     * minio 服务地址
     */
    private String minioUrl;
    private String minioName;
    private String minioPass;
    private String bucketName;
    /**
     * 作用: 初始化 静态变量
     */
    @Bean
    public JimuMinioConfig initJimuMinio() {
        // 规范minio地址: 补全协议头和结尾的 /
        if (OkConvertUtils.isNotEmpty(minioUrl)) {
            if (!minioUrl.startsWith("http")) {
                minioUrl = "http://" + minioUrl;
            }

            if (!minioUrl.endsWith("/")) {
                minioUrl = minioUrl.concat("/");
            }
        }

        // A NoClassDefFoundError from these setters is logged and swallowed, so context startup
        // goes on.
        try {
            a.setMinioUrl(minioUrl);
            a.setMinioName(minioName);
            a.setMinioPass(minioPass);
            a.setBucketName(bucketName);
        } catch (NoClassDefFoundError e) {
            log.error("[JimuReport] 加载上传配置失败，Minio版本不匹配，请升级Minio依赖到8.0.3+", e);
        }
        // The returned bean is newly constructed, so its fields are null; the normalized values
        // stay on this bound instance.
        return new JimuMinioConfig();
    }
}
