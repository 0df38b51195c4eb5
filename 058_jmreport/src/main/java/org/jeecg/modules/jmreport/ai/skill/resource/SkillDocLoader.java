/*
 * Reads SKILL.md from the classpath once and keeps the text in an AtomicReference for later calls.
 */
package org.jeecg.modules.jmreport.ai.skill.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 读取 classpath {@code skills/jimureport/SKILL.md} 作为 skill 总纲，读取后缓存。
 */
@Slf4j
@Component("jimuSkillLoader")
public class SkillDocLoader {

    private static final String SKILL_PATH = "skills/jimureport/SKILL.md";

    private final AtomicReference<String> cache = new AtomicReference<String>();

    /**
     * 返回 SKILL.md 文本；资源缺失或读取失败时返回空字符串，不抛异常。
     */
    public String load() {
        String existing = cache.get();
        if (existing != null) {
            return existing;
        }
        // Two threads may both read the file on first use; compareAndSet keeps whichever value is
        // stored first, and the other thread just returns its own copy of the same text.
        String content = readSkillDoc();
        cache.compareAndSet(null, content);
        return content;
    }

    private String readSkillDoc() {
        ClassPathResource resource = new ClassPathResource(SKILL_PATH);
        if (!resource.exists()) {
            log.warn("[Skill] 未找到 {}，agentic 路径将不下发 skill 总纲", SKILL_PATH);
            // The empty string is cached like real content, so a missing file is not looked up
            // again for the life of this instance.
            return "";
        }
        try (InputStream in = resource.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[Skill] 读取 {} 失败", SKILL_PATH, e);
            return "";
        }
    }
}
