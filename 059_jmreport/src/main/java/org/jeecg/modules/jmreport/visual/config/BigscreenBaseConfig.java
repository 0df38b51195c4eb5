/*
 * Binds properties under jeecg.jmreport into a Spring bean that holds the tenant-mode switch, the
 * run mode, whether tokens are verified, and which method names need verification.
 */
package org.jeecg.modules.jmreport.visual.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置文件
 */
@Component("bigscreenBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class BigscreenBaseConfig {

	//判断是否租户模式版本
	private Boolean saas = false;
	/**
	 * 运行模式
	 */
	private String mode = "dev";

	/**
	 * 是否需要校验token
	 */
	private Boolean isVerifyToken = true;

	/**
	 * Held as one comma-separated string of method names.
	 */
	private String verifyMethods = "remove,delete,save,add,update";

	public Boolean getSaas() {
		return saas;
	}

	public void setSaas(Boolean saas) {
		this.saas = saas;
	}


	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * The bound property name follows these accessors (is_verify_token), not the field name
	 * isVerifyToken.
	 */
	public Boolean getIs_verify_token() {
		return isVerifyToken;
	}

	public void setIs_verify_token(Boolean is_verify_token) {
		this.isVerifyToken = is_verify_token;
	}

	/**
	 * Bound through the verify_methods accessor names, as with is_verify_token.
	 */
	public String getVerify_methods() {
		return verifyMethods;
	}

	public void setVerify_methods(String verify_methods) {
		this.verifyMethods = verify_methods;
	}
}
