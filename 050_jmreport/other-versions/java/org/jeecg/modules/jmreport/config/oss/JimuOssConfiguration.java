/*
 * Binds the jeecg.oss properties into this component and copies endpoint, access key, secret,
 * bucket and static domain into OssBootUtil's static setters when the bean method runs; it loads
 * when jeecg.uploadType is alioss or not set.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.OssBootUtil;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 功能：加载OSS上传配置到JimuReport
 */
@Data
@Component("jimuOssConfiguration")
@ConfigurationProperties(prefix = "jeecg.oss")
@ConditionalOnProperty(value="jeecg.uploadType" ,havingValue = "alioss",matchIfMissing = true)
public class JimuOssConfiguration {
    /** oss文件服务器地址 */
    private String endpoint;
    /** oss文件accessKey */
    private String accessKey;
    /** oss文件secretKey */
    private String secretKey;
    /** 存储桶名称 */
    private String bucketName;
    /** 自定义域名 */
    private String staticDomain;

    /**
     * 引擎启动后，给工具类配置oss基本信息
     * @return
     */
    @Bean
    public OssBootUtil initJimuOssBootConfiguration(){
        // Values are copied as bound, with no normalization, so null settings reach OssBootUtil as
        // null.
        OssBootUtil.setEndPoint(this.endpoint);
        OssBootUtil.setAccessKeyId(this.accessKey);
        OssBootUtil.setAccessKeySecret(this.secretKey);
        OssBootUtil.setBucketName(this.bucketName);
        OssBootUtil.setStaticDomain(this.staticDomain);
        // The new instance is what gets registered as the bean.
        return new OssBootUtil();
    }

}
