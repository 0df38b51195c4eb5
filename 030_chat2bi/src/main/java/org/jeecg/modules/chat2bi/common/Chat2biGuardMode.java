/*
 * Holds a process-wide strict/compatible validation flag that Spring sets once from configuration
 * and that any code can read statically through isStrict.
 */
package org.jeecg.modules.chat2bi.common;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 全局开关：chat2bi 安全校验模式。
 *
 * <p>配置键 {@code jeecg.chat2bi.guard-mode}（默认 compat）：取值 strict（不区分大小写）时为严格模式，
 * 其它取值均为兼容模式。</p>
 */
@Slf4j
@Component("chat2biGuardMode")
public class Chat2biGuardMode {

    public static final String STRICT = "strict";

    /**
     * Static and volatile so the value written by the Spring-invoked setter is visible to static
     * readers on other threads.
     */
    private static volatile boolean strict = false;

    @Value("${jeecg.chat2bi.guard-mode:compat}")
    public void setMode(String mode) {
        // Surrounding whitespace is trimmed and null is treated as compatible mode.
        strict = STRICT.equalsIgnoreCase(mode == null ? "" : mode.trim());
        log.info("[chat2bi] 安全校验模式：{}", strict ? "strict（严格）" : "compat（兼容存量，默认）");
    }

    public static boolean isStrict() {
        return strict;
    }
}
