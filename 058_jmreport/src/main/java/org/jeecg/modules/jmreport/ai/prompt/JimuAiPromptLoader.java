/*
 * Loads prompt templates from the classpath, splits each into a system part and a user part at
 * marker lines, and caches the pair per biz name; render then fills placeholders in either part.
 * Because load goes through the cache, a template file is read and split once per name, and
 * callers get the same array instance each time.
 */
package org.jeecg.modules.jmreport.ai.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * AI 提示词模板加载器
 *
 * <p>模板位于 classpath 的 {@code prompt/ai/<biz>.txt}，使用
 * {@code ===SYSTEM===} / {@code ===USER===} 标记拆分两段。
 *
 * <p>懒加载 + ConcurrentHashMap 缓存，进程内只读一次。
 */
@Component("jimuAiPromptLoader")
public class JimuAiPromptLoader {

    /**
     * Case-insensitive and multiline, so a line such as "  == system ==" counts as a marker: at
     * least two equals signs on each side, optional blanks, and nothing else on the line.
     */
    private static final Pattern SYS_MARKER = Pattern.compile("(?im)^[ \\t]*={2,}[ \\t]*SYSTEM[ \\t]*={2,}[ \\t]*$");
    private static final Pattern USER_MARKER = Pattern.compile("(?im)^[ \\t]*={2,}[ \\t]*USER[ \\t]*={2,}[ \\t]*$");

    private final Map<String, String[]> cache = new ConcurrentHashMap<>();

    /**
     * 加载模板。{@code biz} 即模板文件名（不含 .txt 后缀）。
     * @return [0]=system 段, [1]=user 段
     */
    public String[] load(String biz) {
        // If doLoad throws, ConcurrentHashMap records no entry, so a missing or broken template is
        // tried again on the next call.
        return cache.computeIfAbsent(biz, this::doLoad);
    }

    private String[] doLoad(String biz) {
        String path = "prompt/ai/" + biz + ".txt";
        ClassPathResource res = new ClassPathResource(path);
        if (!res.exists()) {
            throw new JimuReportException("未找到AI提示词模板: " + path);
        }
        String content;
        try (InputStream in = res.getInputStream()) {
            content = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new JimuReportException("读取AI提示词模板失败: " + path, e);
        }

        Matcher sm = SYS_MARKER.matcher(content);
        Matcher um = USER_MARKER.matcher(content);
        // Only the first match of each marker is used.
        int sysStart = sm.find() ? sm.start() : -1;
        int sysEnd = sysStart >= 0 ? sm.end() : -1;
        int userStart = um.find() ? um.start() : -1;
        int userEnd = userStart >= 0 ? um.end() : -1;
        if (userStart < 0) {
            throw new JimuReportException("AI提示词模板缺少 ===USER=== 标记: " + path);
        }
        String system = "";
        // When the SYSTEM marker is missing or comes after the USER marker, the system part stays
        // empty; text before the first marker belongs to neither part.
        if (sysStart >= 0 && sysStart < userStart) {
            system = content.substring(sysEnd, userStart).trim();
        }
        String user = content.substring(userEnd).trim();
        return new String[]{system, user};
    }

    /**
     * 渲染模板变量：将 {@code {{name}}} 或 {@code {name}} 替换为传入值。
     * 值为 null 时替换为空串。
     */
    public String render(String template, Map<String, String> vars) {
        String out = template;
        for (Map.Entry<String, String> e : vars.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();
            // Double braces are replaced before single ones: with x=A, "{{x}}" becomes "A",
            // whereas the reverse order would leave "{A}".
            out = out.replace("{{" + e.getKey() + "}}", value);
            out = out.replace("{" + e.getKey() + "}", value);
        }
        return out;
    }
}
