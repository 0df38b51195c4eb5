/*
 * Registers three beans: the license verifier, the context shutdown handler, and a runner that
 * needs both. Spring calls installLicense when the verifier is created and unInstallLicense when
 * it is destroyed.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.conf;

import org.jeecg.modules.jmreport.desreport.express.jtl.LicenseVerify;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**提供自动配置功能
 */
@Configuration
public class LicenseAutoConfiguration {
		/**
		 * The property default is empty, and Spring's field injection runs after the initializer.
		 * So when the property is absent, licPath becomes "" rather than keeping "/opt/license".
		 */
		@Value("${jeecg.lic-path:}")
		private String licPath = "/opt/license";

		 @Bean(initMethod= "installLicense",destroyMethod="unInstallLicense")
		public LicenseVerify licenseVerify(){
			try {
				return new LicenseVerify(licPath);
			} catch (Exception e) {
				// Any failure in the constructor is swallowed, and the bean method returns null.
				return null;
			}
		}
		/**
		 * 关闭Spring容器的处理类
		 * @return
		 */
		@Bean
		public  ContextShutdownHandler shutdownContext(){
		    return new ContextShutdownHandler();
		}

		/**
		 * ApplicationRunner, App加载后进行license校验
		 * @param shutdownContext
		 * @param licenseVerify
		 * @return
		 */
		@Bean
		public LicenseVerifyRunner verifyAfterAppRun(ContextShutdownHandler shutdownContext, LicenseVerify licenseVerify){
		    return new LicenseVerifyRunner(shutdownContext, licenseVerify);
		}
	}
