package org.jeecg.modules.jmreport.config.init;

import jakarta.servlet.Filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jeecg.modules.jmreport.common.filter.JimuReportFilter;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.interceptor.JimuReportSignatureInterceptor;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.config.firewall.interceptor.JimuReportTokenInterceptor;
import org.jeecg.modules.jmreport.config.firewall.interceptor.handlers.JmIPermissionsVerifyHandler;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleInterceptor;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleResolver;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.http.CacheControl;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 传统SpringMvc方式的配置
 *
 */
@Configuration("jimuReportConfiguration")
@PropertySource({"classpath:config/default-config.properties"})
@ComponentScan(basePackages = {"org.jeecg.modules.jmreport","org.jeecg.modules.drag"})
public class JimuReportConfiguration implements InitializingBean, WebMvcConfigurer {

    private static final Logger log = LoggerFactory.getLogger(JimuReportConfiguration.class);

    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;

    // Declared as a bean so Spring fills the handler's @Autowired token client, which a plain new
    // elsewhere would leave null.
    @Bean("jmPermissionsVerifyHandler")
    JmIPermissionsVerifyHandler jmPermissionsVerifyHandler() {
        return new JmIPermissionsVerifyHandler();
    }

    @Bean
    public JimuReportTokenInterceptor jimuReportInterceptor() {
        return new JimuReportTokenInterceptor();
    }

    @Bean
    public JimuReportSignatureInterceptor jmSignatureInterceptor() {
        return new JimuReportSignatureInterceptor();

    }

    @Bean
    public Filter jmFilter() {
        // Printing the banner here means it is logged once, when the filter bean is created.
        LogoPrinter.print();
        return new JimuReportFilter();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //静态资源(样式/js/图片等)不经过token拦截
        String[] commonExcludePathPatterns = {"/*.js", "/*.css", "/*.svg", "/*.pdf", "/*.jpg", "/*.png", "/*.ico", "/*.html", "/html/**", "/js/**", "/css/**", "/images/**"};
        // Inside a proxied @Configuration class this call returns the singleton bean, so the
        // registered interceptor is the same instance Spring has already injected.
        registry.addInterceptor(jimuReportInterceptor()).excludePathPatterns(commonExcludePathPatterns).addPathPatterns("/jmreport/**","/drag/**");
        // Only these four exact paths pass through signature checking.
        registry.addInterceptor(jmSignatureInterceptor()).addPathPatterns("/jmreport/queryFieldBySql", "/jmreport/loadTableData", "/jmreport/dictCodeSearch", "/jmreport/testConnection");
        // The locale bean is conditional on the i18n property. When it is off the call can throw,
        // and the catch leaves locale handling out so startup continues.
        try {
            registry.addInterceptor(jimuLocaleInterceptor());
        } catch (Exception e) {
            // 国际化未开启时忽略
        }
    }

    @Bean
    public FilterRegistrationBean jmFilterRegistration() {
        // The raw FilterRegistrationBean registers the filter under the name jmFilter.
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(jmFilter());
        registration.setName("jmFilter");
        // Servlet URL patterns without wildcards match exact paths only, so the filter runs on
        // these eleven endpoints and no others.
        registration.addUrlPatterns("/jmreport/queryFieldBySql",
                "/jmreport/loadTableData",
                "/jmreport/show",
                "/jmreport/exportPdfStream",
                "/jmreport/exportAllExcelStream",
                "/jmreport/qurestSql",
                "/jmreport/map/queryMapByCode",
                "/jmreport/qurestApi",
                "/jmreport/getCharData",
                "/jmreport/testConnection",
                "/jmreport/save",
                "/jmreport/form/submit");
        return registration;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info(" Init JimuReport Config [ Token Interceptor & Resource Locations ] ");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Designer assets come from the classpath and may be cached by browsers for 30 days.
        registry.addResourceHandler("/jmreport/desreport_/**").addResourceLocations("classpath:/static/jmreport/desreport_/").setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));
        // Uploaded images are served from the configured upload directory on disk. The trailing
        // slashes make the location a directory, for example an upload path of /data/up gives
        // file:/data/up//.
        registry.addResourceHandler("/jmreport/img/**").addResourceLocations("file:" + jmReportUploadConfig.getPath().getUpload() + "//").setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS));
    }


    @Bean(name = "jmTaskScheduler")
    protected TaskScheduler jmTaskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
        // Eight threads, named with the prefix below so report tasks can be told apart in thread
        // dumps.
        taskScheduler.setPoolSize(8);
        taskScheduler.setThreadNamePrefix("scheduled-thread-jm-");
        return taskScheduler;
    }

    /**
     * 默认noSql配置（未依赖NoSQL扩展模块时使用）
     */
    @Bean(name = "jmreportNoSqlServiceImpl")
    @ConditionalOnMissingBean(IJmreportNoSqlService.class)
    public IJmreportNoSqlService defaultJmreportNoSqlService() {
        // Registered only when no other IJmreportNoSqlService bean exists. Every one of its four
        // methods throws JimuAlertException, so any NoSQL query fails with that message until an
        // extension module supplies a real service.
        return new IJmreportNoSqlService() {
            @Override
            public List<Map<String, Object>> findList(String sql, String dbKey) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public Boolean testConnection(JmreportDynamicDataSourceVo dbSource) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }
        };
    }

    /**
     * 配置国际化转换配置类
     */
    @Bean(name = "jimuI18nUtils")
    @ConditionalOnProperty(name = "jeecg.jmreport.i18n.enable", havingValue = "true", matchIfMissing = false)
    public JimuI18nUtils jimuI18nUtils() {
        return new JimuI18nUtils();
    }

    @Bean(name = "jimuLocaleInterceptor")
    @ConditionalOnProperty(name = "jeecg.jmreport.i18n.enable", havingValue = "true", matchIfMissing = false)
    public JimuLocaleInterceptor jimuLocaleInterceptor() {
        return new JimuLocaleInterceptor(new JimuLocaleResolver());
    }


}
