package org.jeecg.modules.jmreport.config;

import org.jeecg.modules.jmreport.common.interceptor.JimuReportInterceptor;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 描述: 加载拦截器等资源
 */
@Configuration("jimuReportConfiguration")
@PropertySource("classpath:config/default-config.properties")
public class JimuReportConfiguration implements InitializingBean, WebMvcConfigurer {

	/**
	 * The placeholder configurer below ignores unresolvable placeholders, so a missing property
	 * does not stop startup here.
	 */
	@Value("${spring.resource.static-locations}")
	private String staticLocations;

	private static final Logger log = LoggerFactory.getLogger(JimuReportConfiguration.class);
	/**
	 * Supplies the upload directory that addResourceHandlers puts first in its resource locations.
	 */
	@Autowired
	private JmReportUploadConfig jmReportUploadConfig;

	/**
	 * 拦截器
	 */
	@Bean
	public JimuReportInterceptor jimuReportInterceptor() {
		return new JimuReportInterceptor();
	}

	/**
	 * 拦截器注册，拦截 /jmreport/**，静态资源路径不拦截
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		String[] excludes = {"/*.js", "/*.css", "/*.svg", "/*.pdf", "/*.jpg", "/*.png", "/*.ico",
				"/*.html", "/html/**", "/js/**", "/css/**", "/images/**"};
		// Within a @Configuration class, calling the @Bean method returns the container's
		// singleton, so the registered interceptor is the managed bean. A path that matches both
		// an include and an exclude pattern skips the interceptor.
		registry.addInterceptor(this.jimuReportInterceptor()).excludePathPatterns(excludes)
				.addPathPatterns("/jmreport/**");
	}

	/**
	 * Declared static so Spring can create this post-processor early, without first building the
	 * configuration class.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
		PropertySourcesPlaceholderConfigurer c = new PropertySourcesPlaceholderConfigurer();
		c.setIgnoreUnresolvablePlaceholders(true);
		return c;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		log.info(" --- Init JimuReport Config --- ");
	}

	/**
	 * 将上传目录和静态资源目录映射到 /**，可在浏览器直接访问上传的文件
	 */
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// Example: "classpath:/custom/," becomes "classpath:/custom/,,classpath:/static/", and the
		// replace trims that to one comma. Once the default is present, a later call adds nothing
		// more.
		if (oConvertUtils.isEmpty(this.staticLocations)) {
			staticLocations = "classpath:/static/";
		} else if (oConvertUtils.isNotEmpty(staticLocations) && staticLocations.indexOf("classpath:/static/") == -1) {
			staticLocations = staticLocations + ",classpath:/static/";
			staticLocations = staticLocations.replace(",,", ",");
		}
		// Locations are searched in the order given, so an uploaded file hides a static file with
		// the same path. A comma-separated value gives one location per entry.
		registry.addResourceHandler("/**")
				.addResourceLocations("file:" + jmReportUploadConfig.getPath().getUpload() + "//")
				.addResourceLocations(staticLocations.split(","));
	}
}
