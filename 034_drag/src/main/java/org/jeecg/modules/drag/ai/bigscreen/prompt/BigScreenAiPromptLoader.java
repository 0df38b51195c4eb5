/*
 * Loads prompt text from classpath files at skills/jimubi-bigscreen/prompts/<name>.md, caches each
 * result by name, and fills placeholders in templates. text looks a name up in a concurrent map
 * and reads the file only on first use. clearCache empties the map, so the next text call reads
 * the files again.
 */
package org.jeecg.modules.drag.ai.bigscreen.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

@Slf4j
@Component("bigScreenAiPromptLoader")
public class BigScreenAiPromptLoader {

    private static final String PROMPT_DIR = "skills/jimubi-bigscreen/prompts/";

    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public String text(String name) {
        // A missing or unreadable file caches an empty string, so it is not retried until
        // clearCache runs.
        return cache.computeIfAbsent(name, this::doLoad);
    }

    private String doLoad(String name) {
        String path = PROMPT_DIR + name + ".md";
        ClassPathResource resource = new ClassPathResource(path);
        if (!resource.exists()) {
            log.warn("[BigScreen-AI] 提示词文件缺失: {}", path);
            return "";
        }
        try (InputStream in = resource.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8).strip();
        } catch (IOException e) {
            log.error("[BigScreen-AI] 读取提示词文件失败: {}", path, e);
            return "";
        }
    }

    public void clearCache() {
        cache.clear();
        log.info("[BigScreen-AI] 提示词缓存已清除，下次请求将重新加载");
    }

    // Replaces both {{key}} and {key} placeholders with the given values
    public String render(String template, Map<String, String> vars) {
        if (template == null || template.isEmpty() || vars == null || vars.isEmpty()) {
            return template;
        }
        String out = template;
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            // A null value removes the placeholder, replacing it with an empty string.
            String value = entry.getValue() == null ? "" : entry.getValue();
            // Order matters: with name=Tom, replacing {name} first would turn {{name}} into {Tom},
            // so the double-brace form is replaced before the single one.
            out = out.replace("{{" + entry.getKey() + "}}", value);
            out = out.replace("{" + entry.getKey() + "}", value);
        }
        return out;
    }
}
