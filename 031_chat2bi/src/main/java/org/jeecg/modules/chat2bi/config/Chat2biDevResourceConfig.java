/*
 * Registers the URL mappings for the Chat2BI front-end static files. A classpath mapping is always
 * added. When DevResourceSupport.resolveResourcesDir finds a source resources folder that contains
 * static/chat2bi, its css, js and libs folders are also mapped from disk with caching turned off.
 * The disk mappings sit under /chat2bi/ and the classpath one under /jimu/chat2bi/, so the two
 * never share a path pattern.
 */
package org.jeecg.modules.chat2bi.config;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.DevResourceSupport;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Chat2BI 静态资源映射
 *
 * <p>默认：{@code /jimu/chat2bi/**} → classpath:/static/chat2bi/。
 *
 * <p><b>开发期热更新：</b>若能定位到源码资源目录且其中存在 {@code static/chat2bi}，
 * 则 {@code /chat2bi/css/**}、{@code /chat2bi/js/**}、{@code /chat2bi/libs/**} 改为从该目录提供，
 * 并禁用浏览器缓存；定位不到时只保留 classpath 映射。
 *
 * @see DevResourceSupport
 */
@Configuration("chat2biDevResourceConfig")
@Slf4j
public class Chat2biDevResourceConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // ① 默认：类路径映射
        registry.addResourceHandler("/jimu/chat2bi/**").addResourceLocations("classpath:/static/chat2bi/");

        // ② 开发期覆盖：仅当源码目录下存在 static/chat2bi 时注册 css/js/libs 的映射
        File resourcesDir = DevResourceSupport.resolveResourcesDir();
        // Either early return skips only the disk mappings. The classpath mapping registered above
        // stays in place.
        if (resourcesDir == null) return;
        File staticDir = new File(resourcesDir, "static/chat2bi");
        if (!staticDir.isDirectory()) return;
        // File.toURI adds a trailing slash only when the directory exists at call time. The append
        // makes sure Spring resolves sub paths inside the folder rather than next to it.
        String URL = staticDir.toURI().toString();
        if (!URL.endsWith("/")) URL += "/";

        // For example, /chat2bi/js/app.js is served from the js folder under staticDir.
        for (String sub : new String[] {"css", "js", "libs"}) {
            registry.addResourceHandler("/chat2bi/" + sub + "/**").addResourceLocations(URL + sub + "/").setCachePeriod(0);// css/js/libs 禁用缓存，保证每次刷新都是最新源码
        }
        log.warn("Chat2BI 静态资源使用开发目录加载(热更新, 仅限开发): {}", staticDir.getAbsolutePath());
    }
}
