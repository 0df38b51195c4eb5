/*
 * Wires the pay checks into Spring MVC. `PayInterceptor` is registered on every path from
 * `PayInterceptUrlsEnum`. A `RequestBodyReserveFilter` is registered only on the two report paths
 * whose JSON body the interceptor reads itself.
 */
package org.jeecg.modules.pay.interceptor;

import org.jeecg.config.filter.RequestBodyReserveFilter;
import org.jeecg.modules.pay.enums.PayInterceptUrlsEnum;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * @Description: 支付配置
 */
@Configuration
public class PayConfiguration implements WebMvcConfigurer {

    public PayInterceptor payInterceptor() {
        return new PayInterceptor();
    }

    /**
     * The path list is evaluated once, when Spring MVC builds its interceptor chain.
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        // 支付拦截器
        registry.addInterceptor(payInterceptor()).addPathPatterns(PayInterceptUrlsEnum.payInterceptUrls());
    }

    /*--------------------------------积木报表的过滤器：支持获取request流------------------------*/

    /**
     * bean名称与过滤器注册时的名称一致，都是payRequestBodyReserveFilter
     */
    @Bean(name="payRequestBodyReserveFilter")
    public RequestBodyReserveFilter requestBodyFilter(){
        return new RequestBodyReserveFilter();
    }


    /**
     * The registration name matches the filter bean's name. The URL patterns are limited to the
     * report save and data-source paths, which are the only paths where PayInterceptor calls
     * getRequestBody.
     */
    @Bean(name = "payReqBodyFilterRegistrationBean")
    public FilterRegistrationBean<RequestBodyReserveFilter> reqBodyFilterRegistrationBean() {
        FilterRegistrationBean<RequestBodyReserveFilter> registration = new FilterRegistrationBean<>();
        // Inside a @Configuration class this call goes through Spring's proxy, so it returns the
        // same payRequestBodyReserveFilter bean instead of building a second filter.
        registration.setFilter(this.requestBodyFilter());
        registration.setName("payRequestBodyReserveFilter");
        registration.addUrlPatterns(new String[]{PayInterceptUrlsEnum.JM_REPORT_ADD_SOURCE_URL.getUrl(),
                PayInterceptUrlsEnum.JM_REPORT_ADD_URL.getUrl()});
        return registration;
    }
}
