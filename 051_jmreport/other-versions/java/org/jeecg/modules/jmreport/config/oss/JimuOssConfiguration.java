/*
 * Binds the jeecg.oss.* properties when jeecg.uploadType is "alioss" or unset and copies them into
 * the static OssSettings holder during bean creation. The returned OssSettings instance only
 * registers the bean, because the values live in the static setters.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.oss.OssSettings;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * @Description: oss 配置文件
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
	public OssSettings initJimuOssBootConfiguration(){
		// Values are passed unchanged, with no URL normalization as in the MinIO config, so an
		// absent property arrives as null.
		OssSettings.setEndPoint(endpoint);
		OssSettings.setAccessKeyId(accessKey);
		OssSettings.setAccessKeySecret(secretKey);
		OssSettings.setBucketName(bucketName);
		OssSettings.setStaticDomain(staticDomain);
		return new OssSettings();
	}
}
