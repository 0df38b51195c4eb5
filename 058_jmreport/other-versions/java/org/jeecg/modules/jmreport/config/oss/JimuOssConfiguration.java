/*
 * Binds the jeecg.oss properties when jeecg.uploadType is alioss or absent, so with no uploadType
 * set this and the MinIO config are both active. At startup it copies the five values into static
 * setters on b.
 */
package org.jeecg.modules.jmreport.config.oss;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.a.b;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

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

	/**
	 * 作用: 初始化 静态变量
	 */
	@Bean
	public b initJimuOssBootConfiguration() {
		// Unlike the MinIO URL, the endpoint gets no normalization, and a property left unbound is
		// passed on as null.
		b.setEndPoint(endpoint);
		b.setAccessKeyId(accessKey);
		b.setAccessKeySecret(secretKey);
		b.setBucketName(bucketName);
		b.setStaticDomain(staticDomain);
		return new b();
	}

}
