/*
 * Binds the jeecg.oss.* properties and, when the bean is created, passes all five values to static
 * OssUploader setters before registering an OssUploader bean. It loads when jeecg.uploadType is
 * alioss or unset, so with no upload type both this and the MinIO config load.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 加载OSS配置
 */
@Data
@Component("jimuOssConfiguration")
@ConfigurationProperties(prefix = "jeecg.oss")
@ConditionalOnProperty(value = "jeecg.uploadType", havingValue = "alioss", matchIfMissing = true)
public class JimuOssConfiguration {

    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String bucketName;
    private String staticDomain;

    @Bean
    public OssUploader initJimuOssBootConfiguration() {
        OssUploader.setEndPoint(endpoint);
        OssUploader.setAccessKeyId(accessKey);
        OssUploader.setAccessKeySecret(secretKey);
        OssUploader.setBucketName(bucketName);
        OssUploader.setStaticDomain(staticDomain);
        return new OssUploader();
    }
}
