/*
 * Wires the report module into Spring MVC: it registers the token, signature, low-code and locale
 * interceptors on the report URL prefixes, a request-wrapping filter on a fixed list of endpoints,
 * static resource handlers with cache headers, and a scheduler pool. It also supplies fallback
 * NoSQL and Echarts beans that apply only when no other bean of that type exists. Because the
 * class is a @Configuration, calls from addInterceptors and jmFilterRegistration to @Bean methods
 * return the container's singletons rather than new objects. afterPropertiesSet runs once after
 * injection and only logs; it never blocks startup.
 */
package org.jeecg.modules.jmreport.config.init;

import javax.servlet.Filter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.filter.RequestWrapperFilter;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.interceptor.JimuReportSignatureInterceptor;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.firewall.interceptor.JimuLowCodeModeInterceptor;
import org.jeecg.modules.jmreport.config.firewall.interceptor.JimuReportTokenInterceptor;
import org.jeecg.modules.jmreport.config.firewall.interceptor.enums.JimuLowCodeUrlsEnum;
import org.jeecg.modules.jmreport.config.firewall.interceptor.handlers.JmIPermissionsVerifyHandler;
import org.jeecg.modules.jmreport.config.locale.JimuI18nProperties;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleInterceptor;
import org.jeecg.modules.jmreport.config.locale.JimuLocaleResolver;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;
import org.springframework.http.CacheControl;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 在线报表相关配置
 */
@Slf4j
@Configuration("jimuReportConfiguration")
@PropertySource(value = "classpath:config/default-config.properties", ignoreResourceNotFound = true)
public class JimuReportConfiguration implements InitializingBean,WebMvcConfigurer {


    @Bean("jmPermissionsVerifyHandler")
    JmIPermissionsVerifyHandler jmPermissionsVerifyHandler(){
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
    public JimuLowCodeModeInterceptor jimuLowCodeModeInterceptor() {
        return new JimuLowCodeModeInterceptor();
    }
    /**
     * The logo is printed when this method body runs; since jmFilterRegistration reaches the same
     * singleton through the proxied call, it is printed once at bean creation.
     */
    @Bean
    public Filter jmFilter() {
        LogoPrinter.print();
        return new RequestWrapperFilter();
    }

    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;

    /**
     * Interceptors run in registration order (token, then signature, then low-code), except the
     * locale interceptor, whose HIGHEST_PRECEDENCE order puts it ahead of the others even though
     * it is added last.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //静态资源不拦截
        String[] excludes = new String[]{"/*.js", "/*.css", "/*.svg", "/*.pdf","/*.jpg", "/*.png", "/*.ico","/*.html","/html/**","/js/**","/css/**","/images/**"};
        registry.addInterceptor(jimuReportInterceptor()).excludePathPatterns(excludes).addPathPatterns("/jmreport/**","/drag/**","/jimu/**");
        registry.addInterceptor(jmSignatureInterceptor()).excludePathPatterns(excludes).addPathPatterns("/jmreport/**","/drag/**","/jimu/**");
        registry.addInterceptor(jimuLowCodeModeInterceptor()).addPathPatterns(JimuLowCodeUrlsEnum.getLowCodeInterceptUrls());

        // The locale interceptor bean exists only when jeecg.jmreport.i18n.enable is true; when it
        // is absent, the proxied lookup fails and the empty catch lets the other registrations
        // stand.
        try{
            registry.addInterceptor(jimuLocaleInterceptor()).addPathPatterns("/jmreport/**","/drag/**","/jimu/**").order(Ordered.HIGHEST_PRECEDENCE);
        }catch (Exception e){}
    }

    /**
     * Limits RequestWrapperFilter to the listed endpoints, so requests to any other URL never pass
     * through it; the wildcard entry covers every path directly under /jmreport/ai/tableMeta/.
     */
    @Bean
    public FilterRegistrationBean jmFilterRegistration() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        registration.setFilter(jmFilter());
        registration.setName("jmFilter");
        registration.addUrlPatterns(
                "/jmreport/queryFieldBySql"
                ,"/jmreport/loadTableData"
                ,"/jmreport/show"
                ,"/jmreport/exportPdfStream"
                ,"/jmreport/exportAllExcelStream"
                ,"/jmreport/export/word"
                ,"/jmreport/qurestSql"
                ,"/jmreport/map/queryMapByCode"
                ,"/jmreport/qurestApi"
                ,"/jmreport/getCharData"
                ,"/jmreport/testConnection"
                ,"/jmreport/save"
                ,"/jmreport/form/submit"
                ,"/jmreport/getQueryInfo"
                ,"/jmreport/ai/tableMeta/*"
                ,"/jmreport/auto/export/python/plugin");
        return registration;
    }



    @Override
    public void afterPropertiesSet() throws Exception {
        log.info(" Init JimuReport Config [ Token Interceptor & Resource Locations ] ");
        // 已开启HTTP导出接口但未配置打印插件签名密钥时，启动期输出错误提示
        try {
            // The bean is fetched through the static context helper rather than injected, and any
            // failure is caught, so a missing or unready config bean only skips this check.
            JmReportBaseConfig baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            // Boolean.TRUE.equals treats a null enable flag as off, so the error appears only when
            // export is explicitly enabled and the secret is empty.
            if (baseConfig != null && Boolean.TRUE.equals(baseConfig.getEnableHttpExport())
                    && OkConvertUtils.isEmpty(baseConfig.getHttpExportSignSecret())) {
                log.error("已开启HTTP导出接口，但打印插件签名密钥未配置(jeecg.jmreport.http-export-sign-secret)，"
                        + "打印插件接口将全部拒绝请求；请配置自定义密钥(需与Python打印客户端同步修改)");
            }
        } catch (Exception ignored) { /* 忽略异常，不影响启动 */ }
    }

    /**
     * 配置静态访问信息（具体路由前缀如果不是默认的jmreport  可在这里改）
     */
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Bundled designer and drag-screen assets are cached by clients for 30 days.
        registry.addResourceHandler("/jmreport/desreport_/**").addResourceLocations("classpath:/static/jmreport/desreport_/").setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));
        registry.addResourceHandler("/drag/lib/**").addResourceLocations("classpath:/static/drag/lib/").setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));
        registry.addResourceHandler("/drag/list/**").addResourceLocations("classpath:/static/drag/list/").setCacheControl(CacheControl.maxAge(30, TimeUnit.DAYS));

        // Uploaded images are served from the filesystem upload directory with a 10-day cache; for
        // an upload path of /opt/upFiles the location becomes file:/opt/upFiles//, and the
        // trailing separator makes Spring resolve it as a directory.
        registry.addResourceHandler("/jmreport/img/**").addResourceLocations("file:" + jmReportUploadConfig.getPath().getUpload() + "//").setCacheControl(CacheControl.maxAge(10, TimeUnit.DAYS));

    }


    /**
     * Dedicated scheduler for the module's timed jobs, exposed under a fixed name so it can be
     * selected apart from any other TaskScheduler in the context.
     */
    @Bean(name = "jmTaskScheduler")
    protected TaskScheduler jmTaskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // 定时任务执行线程池核心线程数
        scheduler.setPoolSize(8);
        // Threads are named with this prefix followed by a counter, for example
        // scheduled-thread-jm-1, which separates them in thread dumps and logs.
        scheduler.setThreadNamePrefix("scheduled-thread-jm-");
        return scheduler;
    }

    /**
     * Default used when no NoSQL extension supplies an IJmreportNoSqlService; every method throws
     * JimuAlertException with the same tip, so a NoSQL query fails with an alert message instead
     * of returning empty data.
     */
    @Bean(name = "jmreportNoSqlServiceImpl")
    @ConditionalOnMissingBean(IJmreportNoSqlService.class)
    public IJmreportNoSqlService defaultJmreportNoSqlService() {
        return new IJmreportNoSqlService() {

            private final String TIP_MSG="不支持的查询，请先依赖NoSQL扩展模块!";
            @Override
            public List<Map<String, Object>> findList(String sql, String dbKey) {
                throw new JimuAlertException(TIP_MSG);
            }

            @Override
            public Boolean testConnection(JmreportDynamicDataSourceVo dbSource) {
                throw new JimuAlertException(TIP_MSG);
            }

            @Override
            public List<Map<String, Object>> findListByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException(TIP_MSG);
            }

            @Override
            public Object findOneByCalcite(String dbKey, String sql, Map<String, Object> param) {
                throw new JimuAlertException(TIP_MSG);
            }
        };
    }

    /**
     * 国际化消息工具bean
     */
    @Bean(name = "jimuI18nUtils")
    @ConditionalOnProperty(name = "jeecg.jmreport.i18n.enable", havingValue = "true",matchIfMissing = false)
    public JimuI18nUtils jimuI18nUtils(JimuI18nProperties i18nProperties) {
        // The default language and the language list are taken from JimuI18nProperties when the
        // bean is created.
        return new JimuI18nUtils(i18nProperties.getDefaultLang(), i18nProperties.getLangs());
    }

    /**
     * 国际化拦截器bean
     */
    @Bean(name = "jimuLocaleInterceptor")
    @ConditionalOnProperty(name = "jeecg.jmreport.i18n.enable", havingValue = "true",matchIfMissing = false)
    public JimuLocaleInterceptor jimuLocaleInterceptor() {
        return new JimuLocaleInterceptor(new JimuLocaleResolver());
    }

    /**
     * Fallback for server-side chart rendering when no IJimuEchartsRender bean exists; each call
     * logs a warning and returns null, so callers get no rendered output.
     */
    @Bean(name = "jimuEchartsRender")
    @ConditionalOnMissingBean(IJimuEchartsRender.class)
    public IJimuEchartsRender defaultIJimuEchartsRender() {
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
