/*
 * Binds the jeecg.minio properties into this component and, when its bean method runs at startup,
 * normalizes the server URL and hands the URL, credentials and bucket to MinioUtil through static
 * setters; the component is active when jeecg.uploadType is minio or not set at all.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.MinioUtil;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * 功能：加载MINIO上传配置到JimuReport
 */
@Data
@Component("jimuMinioConfig")
@ConfigurationProperties(prefix = "jeecg.minio")
@ConditionalOnProperty(value="jeecg.uploadType" ,havingValue = "minio",matchIfMissing = true)
public class JimuMinioConfig {

    private static final Logger log = LoggerFactory.getLogger(JimuMinioConfig.class);

    /** oss文件服务器地址 */
    private String minioUrl;
    /** oss文件accessKey */
    private String minioName;
    /** oss文件secretKey */
    private String minioPass;
    /** 存储桶名称 */
    private String bucketName;


    /**
     * 引擎启动后，给工具类配置oss基本信息
     * @return
     */
    @Bean
    public JimuMinioConfig initJimuMinio(){
        // An empty URL skips normalization and is passed on unchanged.
        if(oConvertUtils.isNotEmpty(this.minioUrl)) {
            if(!this.minioUrl.startsWith("http")) {
                this.minioUrl = "http://" + this.minioUrl;
            }
            if(!this.minioUrl.endsWith("/")) {
                this.minioUrl = this.minioUrl.concat("/");
            }
        }
		// A missing MinIO class is only logged, so application startup still continues.
		try {
			MinioUtil.setMinioUrl(minioUrl);
            MinioUtil.setMinioName(minioName);
            MinioUtil.setMinioPass(minioPass);
            MinioUtil.setBucketName(bucketName);
		} catch (NoClassDefFoundError e) {
			log.error("[JimuReport] 加载上传配置失败，Minio版本不匹配，请升级Minio依赖到8.0.3+", e);
		}
        // The returned instance has no bound fields; the settings take effect through MinioUtil,
        // not through this bean.
        return new JimuMinioConfig();
    }

}
