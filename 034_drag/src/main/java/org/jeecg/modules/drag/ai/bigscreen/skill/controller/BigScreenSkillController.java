/*
 * Exposes the big-screen skill over HTTP, and each handler delegates to one of three helpers: the
 * loader (skill.md text and frontmatter), the reader (indexed reference files) or the extractor
 * (an on-disk copy of the skill). The outcome is wrapped in Result.OK or Result.error rather than
 * thrown. Reload is the handler that changes shared state: it empties the loader and prompt
 * caches, reads skill.md again, then re-extracts the files.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.controller;

import com.alibaba.fastjson.JSONObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.ai.bigscreen.prompt.BigScreenAiPromptLoader;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenScriptExtractor;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenSkillLoader;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenSkillReader;
import org.jeecg.modules.drag.config.common.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 大屏骨架 skill 配置接口。
 *
 * <ul>
 *   <li>GET /skill/meta        —— skill 名称、描述等元信息；</li>
 *   <li>GET /skill/main        —— skill 总纲（skill.md）；</li>
 *   <li>GET /skill/reload      —— 重新加载 skill.md 与提示词缓存并重解 skill 资源；</li>
 *   <li>GET /skill/references  —— 参考资源列表（含摘要）；</li>
 *   <li>GET /skill/reference   —— 获取某参考原文；</li>
 *   <li>GET /skill/extract     —— 物化 skill 资源到临时目录。</li>
 * </ul>
 */
@Slf4j
@RestController("bigScreenSkillController")
@RequestMapping("/drag/bigscreen/skill")
public class BigScreenSkillController {

    @Autowired
    private BigScreenSkillLoader skillLoader;

    @Autowired
    private BigScreenSkillReader skillReader;

    @Autowired
    private BigScreenScriptExtractor scriptExtractor;

    /** 重新加载时一并清除提示词缓存。 */
    @Autowired
    private BigScreenAiPromptLoader promptLoader;

    /** skill 元信息（name / description / 参考资源数）。 */
    @GetMapping("/meta")
    public Result<JSONObject> meta() {
        // loadMeta returns an empty map when skill.md is missing, so the defaults fill in: name
        // falls back to "jimubi-bigscreen" and description to an empty string. referenceCount
        // comes from the reader's index, which is built on first use.
        Map<String, String> meta = skillLoader.loadMeta();
        JSONObject data = new JSONObject();
        data.put("name", meta.getOrDefault("name", "jimubi-bigscreen"));
        data.put("description", meta.getOrDefault("description", ""));
        data.put("referenceCount", skillReader.listReferences().size());
        return Result.OK(data);
    }

    /** skill 总纲正文。 */
    @GetMapping("/main")
    public Result<String> main() {
        String md = skillLoader.loadSkillMd();
        // The loader returns an empty string rather than null when the file is absent or
        // unreadable, so both cases end up in this error.
        if (md == null || md.isEmpty()) {
            return Result.error("未找到大屏 skill 总纲(skill.md)，请确认资源已正确打包");
        }
        return Result.OK(md);
    }

    /** 重新加载 skill.md 并强制重解 skill 资源，修改后无需重启即可生效。 */
    @GetMapping("/reload")
    public Result<String> reload() {
        // 清除 skill.md 与 skill-generate.md 缓存
        skillLoader.clearCache();
        // 同时清除提示词缓存
        promptLoader.clearCache();
        // Runs after both caches are cleared, so this reads skill.md from the classpath again and
        // refills the cache.
        String md = skillLoader.loadSkillMd();
        if (md == null || md.isEmpty()) {
            return Result.error("skill.md 重新加载失败：未找到文件，请确认资源已正确打包");
        }
        // A failed re-extract does not fail the request: skill.md is already reloaded, so the
        // reply is still OK and carries the exception message.
        try {
            Path scriptDir = scriptExtractor.forceReExtract();
            return Result.OK("skill.md 与提示词缓存已重新加载（skill.md " + md.length() + " 字符），脚本已重新解压到：" + scriptDir);
        } catch (Exception e) {
            log.warn("[BigScreenSkill] 脚本重解压失败，skill.md 已生效", e);
            return Result.OK("skill.md 已重新加载（" + md.length() + " 字符），脚本重解压失败：" + e.getMessage());
        }
    }

    /** 参考资源清单（路径 + 摘要）。 */
    @GetMapping("/references")
    public Result<List<Map<String, String>>> references() {
        return Result.OK(skillReader.listReferences());
    }

    /** 获取某参考原文（相对 references/ 的路径）。 */
    @GetMapping("/reference")
    public Result<String> reference(@RequestParam("path") String path) {
        // Passes only for paths that match the reader's allowed pattern and appear in its index.
        // Reading can still return null if the stream fails, hence the second check below.
        if (!skillReader.exists(path)) {
            return Result.error("参考资源不存在或路径非法: " + path);
        }
        String content = skillReader.readReference(path);
        if (content == null) {
            return Result.error("读取参考资源失败: " + path);
        }
        return Result.OK(content);
    }

    /** 将 skill 资源（含 scripts）物化到临时目录。 */
    @GetMapping("/extract")
    public Result<JSONObject> extract() {
        try {
            // scriptsDir() calls ensureSkillDir() again, which returns the cached directory at
            // once while its marker file is still present.
            Path skillDir = scriptExtractor.ensureSkillDir();
            Path scriptsDir = scriptExtractor.scriptsDir();
            JSONObject data = new JSONObject();
            data.put("skillDir", skillDir.toString());
            data.put("scriptsDir", scriptsDir.toString());
            return Result.OK(data);
        } catch (Exception e) {
            log.error("[BigScreenSkill] 物化 skill 资源失败", e);
            return Result.error("物化 skill 资源失败: " + e.getMessage());
        }
    }
}
