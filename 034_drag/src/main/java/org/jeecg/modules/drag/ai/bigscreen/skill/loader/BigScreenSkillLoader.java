/*
 * Reads skill.md and skill-generate.md from the classpath once each and keeps the text in two
 * AtomicReferences until clearCache empties them. A missing or unreadable file yields an empty
 * string, never null. In that case loadSkillGenerateMd falls back to the skill.md text. loadMeta
 * pulls name and description out of the frontmatter of the cached skill.md.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 大屏骨架 skill 总纲加载器。
 *
 * <p>从 classpath 读取 {@code skills/jimubi-bigscreen/skill.md}（frontmatter + markdown 正文），
 * 并缓存在进程内。
 */
@Slf4j
@Component("bigScreenSkillLoader")
public class BigScreenSkillLoader {

    private static final String SKILL_PATH = "skills/jimubi-bigscreen/skill.md";
    private static final String SKILL_GENERATE_PATH = "skills/jimubi-bigscreen/skill-generate.md";
    private static final Pattern FRONT_NAME = Pattern.compile("(?m)^name:\\s*(.+)$");
    private static final Pattern FRONT_DESC = Pattern.compile("(?m)^description:\\s*(.+)$");

    private final AtomicReference<String> cached = new AtomicReference<>();
    private final AtomicReference<String> cachedGenerate = new AtomicReference<>();

    /** skill.md 总纲原文（进程内缓存）。 */
    public String loadSkillMd() {
        String existing = cached.get();
        if (existing != null) {
            return existing;
        }
        String content = doLoad(SKILL_PATH);
        // compareAndSet keeps whichever text was stored first when two threads load at once; this
        // caller still returns the text it read itself.
        cached.compareAndSet(null, content);
        return content;
    }

    /**
     * skill-generate.md 精简总纲。
     * 缺失时降级返回完整 skill.md。
     */
    public String loadSkillGenerateMd() {
        String existing = cachedGenerate.get();
        if (existing != null) {
            return existing;
        }
        String content = doLoad(SKILL_GENERATE_PATH);
        // Empty means missing or unreadable. The fallback text is then cached under the generate
        // key as well, so later calls skip the classpath lookup until clearCache.
        if (content.isEmpty()) {
            log.warn("[BigScreenSkill] skill-generate.md 缺失，降级使用完整 skill.md");
            content = loadSkillMd();
        }
        cachedGenerate.compareAndSet(null, content);
        return content;
    }

    /**
     * 清除 skill.md 与 skill-generate.md 缓存，使下次加载重新读取 classpath 资源。
     *
     * <p>由 {@link org.jeecg.modules.drag.ai.bigscreen.skill.controller.BigScreenSkillController#reload()} 调用。</p>
     */
    public void clearCache() {
        cached.set(null);
        cachedGenerate.set(null);
        log.info("[BigScreenSkill] skill.md / skill-generate.md 缓存已清除，下次请求将重新加载");
    }

    /** 解析 frontmatter 中的 name / description 等元信息。 */
    public Map<String, String> loadMeta() {
        Map<String, String> meta = new LinkedHashMap<>();
        String md = loadSkillMd();
        if (md.isEmpty()) {
            return meta;
        }
        String front = md;
        // Searching from index 3 skips the opening '---'. For "---\nname: demo\n---\nbody", end
        // points at the newline before the second '---' and front becomes "---\nname: demo".
        // Without a leading '---' and a closing line, the whole document is scanned.
        int end = md.indexOf("\n---", 3);
        if (md.startsWith("---") && end > 0) {
            front = md.substring(0, end);
        }
        // The patterns are multiline, so the first line starting with "name:" or "description:"
        // wins. Its value runs to the end of that line and is trimmed.
        Matcher n = FRONT_NAME.matcher(front);
        if (n.find()) {
            meta.put("name", n.group(1).trim());
        }
        Matcher d = FRONT_DESC.matcher(front);
        if (d.find()) {
            meta.put("description", d.group(1).trim());
        }
        return meta;
    }

    private String doLoad(String path) {
        ClassPathResource resource = new ClassPathResource(path);
        if (!resource.exists()) {
            log.warn("[BigScreenSkill] 未找到 {}，将返回空内容", path);
            return "";
        }
        try (InputStream in = resource.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[BigScreenSkill] 读取 {} 失败", path, e);
            return "";
        }
    }
}
