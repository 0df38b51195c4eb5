/*
 * Binds the jeecg.minio.* properties when jeecg.uploadType is "minio" or unset, normalizes the URL
 * and copies all four values into the static MinioSettings holder. Because matchIfMissing is true,
 * this class is also active alongside the OSS one when no upload type is configured.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.oss.MinioSettings;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * @Description: minio 配置文件
 */
@Data
@Component("jimuMinioConfig")
@ConfigurationProperties(prefix = "jeecg.minio")
@ConditionalOnProperty(value = "jeecg.uploadType", havingValue = "minio", matchIfMissing = true)
public class JimuMinioConfig {
	private static final Logger log = LoggerFactory.getLogger(JimuMinioConfig.class);
	private String minioUrl;
	private String minioName;
	private String minioPass;
	private String bucketName;

	@Bean
	public JimuMinioConfig initJimuMinio(){
		if(ObjectUtil.isNotEmpty(minioUrl)){
			if(!minioUrl.startsWith("http")){
				minioUrl = "http://" + minioUrl;
			}
			if(!minioUrl.endsWith("/")){
				minioUrl = minioUrl.concat("/");
			}
		}
		// NoClassDefFoundError is caught and logged so startup continues even when the MinIO
		// library version does not match.
		try {
			MinioSettings.setMinioUrl(minioUrl);
			MinioSettings.setMinioName(minioName);
			MinioSettings.setMinioPass(minioPass);
			MinioSettings.setBucketName(bucketName);
		} catch (NoClassDefFoundError error) {
			log.error("[JimuReport] 加载上传配置失败，Minio版本不匹配，请升级Minio依赖到8.0.3+", error);
		}
		return new JimuMinioConfig();
	}
}
