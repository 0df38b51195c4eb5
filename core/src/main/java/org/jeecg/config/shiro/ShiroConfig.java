package org.jeecg.config.shiro;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;

import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.spring.security.interceptor.AuthorizationAttributeSourceAdvisor;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Shiro without sessions: every request is checked by {@link JwtFilter} against
 * {@link ShiroRealm}; the log-in routes and the error page pass. Controllers' @RequiresRoles
 * and @RequiresPermissions are enforced.
 */
@Configuration
public class ShiroConfig {

    /** Routes that pass without a token: the log-in routes and the error page. */
    private static final String[] ANONYMOUS = {"/protal/login", "/error", "/report/heartBeat/noToken/**"};

    @Bean("securityManager")
    public DefaultWebSecurityManager securityManager(ShiroRealm realm) {
        // This single realm answers both the log-in checks and the authorization checks.
        DefaultWebSecurityManager manager = new DefaultWebSecurityManager(realm);
        DefaultSessionStorageEvaluator evaluator = new DefaultSessionStorageEvaluator();
        // Without session storage Shiro does not save the subject after login, so JwtFilter logs
        // the token in again on every request.
        evaluator.setSessionStorageEnabled(false);
        DefaultSubjectDAO subjectDAO = new DefaultSubjectDAO();
        subjectDAO.setSessionStorageEvaluator(evaluator);
        manager.setSubjectDAO(subjectDAO);
        // also for threads outside a request (jobs, listeners): their subject has no user
        SecurityUtils.setSecurityManager(manager);
        return manager;
    }

    /**
     * The handler mapping goes in as a provider so that JwtFilter can look it up per request; the
     * qualifier picks the controller mapping among several beans of that type.
     */
    @Bean("shiroFilterFactoryBean")
    public ShiroFilterFactoryBean shiroFilter(SecurityManager securityManager,
                                              @Qualifier("requestMappingHandlerMapping") ObjectProvider<RequestMappingHandlerMapping> handlerMapping) {
        ShiroFilterFactoryBean factory = new ShiroFilterFactoryBean();
        factory.setSecurityManager(securityManager);
        Map<String, Filter> filters = new LinkedHashMap<>();
        // Created with new instead of as a bean: Spring Boot registers Filter beans as servlet
        // filters, and this one should run only inside Shiro's chain under the name jwt.
        filters.put("jwt", new JwtFilter(handlerMapping));
        factory.setFilters(filters);
        // LinkedHashMap keeps insertion order, which Shiro follows when it picks the first
        // matching pattern.
        Map<String, String> chain = new LinkedHashMap<>();
        for (String url : ANONYMOUS) {
            chain.put(url, "anon");
        }
        // Put last so the anon entries above take precedence; every other path goes through
        // JwtFilter.
        chain.put("/**", "jwt");
        factory.setFilterChainDefinitionMap(chain);
        return factory;
    }

    @Bean
    public AuthorizationAttributeSourceAdvisor authorizationAttributeSourceAdvisor(SecurityManager securityManager) {
        // Lets @RequiresRoles and @RequiresPermissions ask the security manager, which calls
        // ShiroRealm.doGetAuthorizationInfo.
        AuthorizationAttributeSourceAdvisor advisor = new AuthorizationAttributeSourceAdvisor();
        advisor.setSecurityManager(securityManager);
        return advisor;
    }
}
