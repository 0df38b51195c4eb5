/*
 * Spring bean that reports whether the application registers a request mapping for /drag/page/add.
 * It checks every RequestMappingHandlerMapping bean in the context on the first call to isPresent
 * and caches the answer in a volatile field.
 */
package org.jeecg.modules.chat2bi.common;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 检测是否集成了积木BI：在已注册的请求映射中查找 {@code /drag/page/add} 接口。
 * 探测失败时按未集成处理。
 */
@Component("chat2biDragSupport")
@Slf4j
public class Chat2biDragSupport {

    /** 用于判断积木BI是否存在的接口路径 */
    private static final String DRAG_PAGE_ADD = "/drag/page/add";

    @Autowired
    private ApplicationContext applicationContext;

    /** 探测结果缓存，首次调用 isPresent() 时才探测 */
    private volatile Boolean present;

    /**
     * Concurrent first calls may each run detect() and write the same answer. A false answer,
     * whether from no match or from an exception, is also cached and never checked again.
     */
    public boolean isPresent() {
        Boolean p = present;
        if (p == null) {
            p = detect();
            present = p;
        }
        return p;
    }

    private boolean detect() {
        try {
            for (RequestMappingHandlerMapping mapping : applicationContext
                    .getBeansOfType(RequestMappingHandlerMapping.class).values()) {
                for (RequestMappingInfo info : mapping.getHandlerMethods().keySet()) {
                    // The pattern must equal the path exactly, so a mapping with another prefix or
                    // with path variables is not counted.
                    if (info.getPatternValues().contains(DRAG_PAGE_ADD)) return true;
                }
            }
        } catch (Exception e) {
            log.warn("[chat2bi] 探测积木BI集成失败，按未集成处理：{}", e.getMessage());
        }
        return false;
    }
}
