package org.jeecg.modules.jmreport.config.init;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;

import org.jeecg.modules.jmreport.common.filter.ReportFilter;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.interceptor.JimuReportSignatureInterceptor;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.firewall.interceptor.JimuReportTokenInterceptor;
import org.jeecg.modules.jmreport.config.firewall.interceptor.handlers.JmIPermissionsVerifyHandler;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleInterceptor;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleResolver;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jetbrains.annotations.Nullable;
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
 * 配置初始化
 */
@PropertySource("classpath:config/default-config.properties")
@ComponentScan(basePackages = { "org.jeecg.modules.jmreport", "org.jeecg.modules.drag", "org.jeecg.modules.chat2bi"})
@Configuration("jimuReportConfiguration")
public class JimuReportConfiguration implements InitializingBean, WebMvcConfigurer{

    private static final Logger log = LoggerFactory.getLogger(JimuReportConfiguration.class);

    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;

    @Bean("jmPermissionsVerifyHandler")
    JmIPermissionsVerifyHandler jmPermissionsVerifyHandler() {
        // Because this object is returned from a @Bean method, Spring runs autowiring on it, which
        // fills its token client field.
        return new JmIPermissionsVerifyHandler();
    }

    @Bean
    public JimuReportTokenInterceptor jimuReportInterceptor() {
        return new JimuReportTokenInterceptor();
    }

    /**
     * 签名拦截器
     * @return
     */
    @Bean
    public JimuReportSignatureInterceptor jmSignatureInterceptor() {
        return new JimuReportSignatureInterceptor();
    }

    /**
     * 过滤器
     * @return
     */
    @Bean
    public Filter jmFilter(){
        // jmFilter() is also called from jmFilterRegistration. Inside a @Configuration class that
        // call returns the same singleton, so the logo is printed once, when the filter bean is
        // first created.
        LogoPrinter.print();
        return new ReportFilter();
    }

    /**
     * 添加拦截器
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //不拦截静态资源
        String[] excludes = {"/*.js","/*.css","/*.svg","/*.pdf","/*.jpg","/*.png","/*.ico","/*.html","/html/**","/js/**","/css/**","/images/**"};
        //添加JimuReport自定义拦截器
        registry.addInterceptor(jimuReportInterceptor()).excludePathPatterns(excludes).addPathPatterns("/jmreport/**","/drag/**","/jimu/**");
        //添加JimuReport自定义拦截器
        registry.addInterceptor(jmSignatureInterceptor()).excludePathPatterns(excludes).addPathPatterns("/jmreport/**","/drag/**","/jimu/**");
        // jimuLocaleInterceptor is only registered as a bean when i18n is enabled. Any exception
        // while adding it is swallowed, so the two interceptors above stay in place.
        try {
            //国际化拦截器不可用时忽略
            registry.addInterceptor(jimuLocaleInterceptor());
        } catch (Exception e) {
        }
    }

    /**
     * 添加过滤器
     * @return
     */
    @Bean
    public FilterRegistrationBean jmFilterRegistration(){
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(jmFilter());
        registration.setName("jmFilter");
        registration.addUrlPatterns(
                "/jmreport/queryFieldBySql",
                "/jmreport/loadTableData",
                "/jmreport/show",
                "/jmreport/exportPdfStream",
                "/jmreport/exportAllExcelStream",
                "/jmreport/export/word",
                "/jmreport/qurestSql",
                "/jmreport/map/queryMapByCode",
                "/jmreport/qurestApi",
                "/jmreport/getCharData",
                "/jmreport/testConnection",
                "/jmreport/save",
                "/jmreport/form/submit",
                "/jmreport/getQueryInfo",
                "/jmreport/ai/tableMeta/*",
                "/jmreport/auto/export/python/plugin");
        return registration;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        log.info(" Init JimuReport Config [ Token Interceptor & Resource Locations ] ");
        // The lookup and check run inside a try block, so a missing bean or any other failure is
        // ignored and never stops startup. The only effect of the check is the error log.
        try {
            // 检查 http export 签名密钥配置
            JmReportBaseConfig baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            // Boolean.TRUE.equals treats a null enableHttpExport as disabled.
            if (baseConfig != null && Boolean.TRUE.equals(baseConfig.getEnableHttpExport())) {
                if (OkConvertUtils.isEmpty(baseConfig.getHttpExportSignSecret())) {
                    log.error("已开启HTTP导出接口，但打印插件签名密钥未配置(jeecg.jmreport.http-export-sign-secret)，" +
                            "打印插件接口将全部拒绝请求；请配置自定义密钥(需与Python打印客户端同步修改)");
                }
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // maxAge(30, DAYS) becomes Cache-Control max-age=2592000, that is 30 × 86400 seconds.
        registry.addResourceHandler("/jmreport/desreport_/**").addResourceLocations("classpath:/static/jmreport/desreport_/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));

        registry.addResourceHandler("/drag/lib/**").addResourceLocations("classpath:/static/drag/lib/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));

        registry.addResourceHandler("/drag/list/**").addResourceLocations("classpath:/static/drag/list/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));

        //上传目录映射
        registry.addResourceHandler("/jmreport/img/**").addResourceLocations("file:"+jmReportUploadConfig.getPath().getUpload()+"//")
                .setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS));

    }

    @Bean(name = "jmTaskScheduler")
    protected TaskScheduler jmTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // Eight threads are named with the prefix plus a running number, for example
        // scheduled-thread-jm-1.
        scheduler.setPoolSize(8);
        scheduler.setThreadNamePrefix("scheduled-thread-jm-");
        return scheduler;
    }

    // @ConditionalOnMissingBean lets any other IJmreportNoSqlService replace this fallback. In the
    // fallback, every method throws JimuAlertException instead of returning data.
    @Bean(name = "jmreportNoSqlServiceImpl")
    @ConditionalOnMissingBean(IJmreportNoSqlService.class)
    public IJmreportNoSqlService defaultJmreportNoSqlService() {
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
            public List<Map<String, Object>> findListByCalcite(String dbKey, String sqlText, Map<String, Object> map) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }

            @Override
            public Object findOneByCalcite(String dbKey, String sqlText, Map<String, Object> map) {
                throw new JimuAlertException("不支持的查询，请先依赖NoSQL扩展模块!");
            }
        };
    }

    /**
     * 开启国际化(jeecg.jmreport.i18n.enable=true)时注册
     * @return
     */
    @Bean(name = "jimuI18nUtils")
    @ConditionalOnProperty(name = {"jeecg.jmreport.i18n.enable"}, havingValue = "true", matchIfMissing = false)
    public JimuI18nUtils jimuI18nUtils() {
        return new JimuI18nUtils();
    }

    /**
     * 开启国际化(jeecg.jmreport.i18n.enable=true)时注册
     * @return
     */
    @Bean(name = "jimuLocaleInterceptor")
    @ConditionalOnProperty(name = {"jeecg.jmreport.i18n.enable"}, havingValue = "true", matchIfMissing = false)
    public JimuLocaleInterceptor jimuLocaleInterceptor() {
        return new JimuLocaleInterceptor(new JimuLocaleResolver());
    }

    /**
     * 未提供Echarts后端渲染实现时的默认实现，只记录警告并返回null
     */
    @Bean(name = "jimuEchartsRender")
    @ConditionalOnMissingBean(IJimuEchartsRender.class)
    public IJimuEchartsRender defaultIJimuEchartsRender () {
        // Callers receive null from this fallback instead of rendered output, and a warning is
        // logged on each call.
        return new IJimuEchartsRender() {
            @Override
            @Nullable
            public String render(JimuEchartsRenderParams params) {
                log.warn("目前不支持后端渲染Echarts图表，请依赖图表渲染扩展模块(org.jeecgframework.jimureport:jimureport-echarts-starter)。");
                return null;
            }
        };
    }
}
