/*
 * On first use, builds a sorted index of every readable file under
 * skills/jimubi-bigscreen/references/ on the classpath, keyed by its path relative to that folder.
 * Each key carries a one-line summary, and the Resource is kept in a parallel map. Listing,
 * existence checks and reads all go through index(), so the classpath scan happens once per
 * instance. Reads accept only paths that pass the pattern check and appear in the index, and
 * return null otherwise.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

/**
 * 大屏骨架 skill 参考资源读取器（按需读取）。
 *
 * <p>从 classpath 枚举 {@code skills/jimubi-bigscreen/references/**} 下全部参考资源，
 * 以相对 references/ 的路径建立索引，并为每份资源生成摘要
 * （.md 取首个标题，其余取文件名）。</p>
 */
@Slf4j
@Component("bigScreenSkillReader")
public class BigScreenSkillReader {

    private static final String REF_MARKER = "skills/jimubi-bigscreen/references/";
    private static final String REF_PATTERN = "classpath*:" + REF_MARKER + "**";
    /**
     * A path must start with a letter, digit or underscore and contain only those plus '.', '/'
     * and '-'. Leading slashes, spaces and backslashes are therefore rejected, and '..' is
     * excluded separately.
     */
    private static final Pattern SAFE_PATH = Pattern.compile("^[A-Za-z0-9_][A-Za-z0-9_./-]*$");

    /**
     * Both maps are assigned once under the lock, resources first, so a thread that sees a
     * non-null index also sees the resource map.
     */
    private volatile Map<String, String> referenceIndex;
    private volatile Map<String, Resource> referenceResources;

    /** 列出全部参考资源（相对 references/ 的路径 + 摘要）。 */
    public List<Map<String, String>> listReferences() {
        Map<String, String> index = index();
        List<Map<String, String>> list = new ArrayList<>(index.size());
        // The TreeMap order makes the list sorted by path.
        index.forEach((path, desc) -> {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("path", path);
            item.put("summary", desc);
            list.add(item);
        });
        return list;
    }

    /** 读取某参考资源原文；不存在或路径非法返回 null。 */
    public String readReference(String relPath) {
        if (!isSafe(relPath)) {
            return null;
        }
        // Lookup is by exact relative path, e.g. scripts/spec_builder.py, with no prefix matching.
        Resource resource = indexResources().get(relPath);
        if (resource == null || !resource.exists()) {
            log.warn("[BigScreenSkill] 参考资源缺失: {}", relPath);
            return null;
        }
        try (InputStream in = resource.getInputStream()) {
            return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("[BigScreenSkill] 读取参考资源失败: {}", relPath, e);
            return null;
        }
    }

    public boolean exists(String relPath) {
        return isSafe(relPath) && index().containsKey(relPath);
    }

    private boolean isSafe(String relPath) {
        return StringUtils.hasText(relPath)
                && !relPath.contains("..")
                && SAFE_PATH.matcher(relPath).matches()
                && index().containsKey(relPath);
    }

    private Map<String, Resource> indexResources() {
        index();
        return referenceResources;
    }

    private Map<String, String> index() {
        Map<String, String> current = referenceIndex;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            // Re-checked under the lock so that concurrent first callers scan only once.
            if (referenceIndex != null) {
                return referenceIndex;
            }
            Map<String, String> idx = new TreeMap<>();
            Map<String, Resource> res = new TreeMap<>();
            try {
                Resource[] resources = new PathMatchingResourcePatternResolver().getResources(REF_PATTERN);
                for (Resource r : resources) {
                    if (!r.isReadable()) {
                        continue;
                    }
                    String rel = relativePath(r);
                    if (rel == null || rel.isEmpty() || rel.endsWith("/") || rel.contains("__pycache__") || rel.endsWith(".pyc")) {
                        continue;
                    }
                    // Resources whose relative path fails the pattern are left out, so they can
                    // never be listed or read.
                    if (!SAFE_PATH.matcher(rel).matches()) {
                        continue;
                    }
                    idx.put(rel, summary(r, rel));
                    res.put(rel, r);
                }
            } catch (IOException e) {
                // The maps built so far are still published after this, so a failed scan is not
                // retried on later calls.
                log.error("[BigScreenSkill] 扫描参考资源目录失败", e);
            }
            referenceResources = res;
            referenceIndex = idx;
            log.info("[BigScreenSkill] 已加载 {} 份参考资源", idx.size());
            return idx;
        }
    }

    private static String relativePath(Resource r) {
        try {
            String url = r.getURL().toString();
            int i = url.indexOf(REF_MARKER);
            if (i < 0) {
                return null;
            }
            return url.substring(i + REF_MARKER.length());
        } catch (IOException e) {
            return null;
        }
    }

    private static String summary(Resource r, String relPath) {
        if (relPath.endsWith(".md")) {
            try (InputStream in = r.getInputStream()) {
                String content = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
                // With a limit of 60, splitting stops after 59 lines and the rest of the file
                // becomes one last piece, which counts only if it begins with '#'. For example,
                // '## Charts guide' becomes 'Charts guide'.
                for (String line : content.split("\n", 60)) {
                    String t = line.trim();
                    if (t.startsWith("#")) {
                        return t.replaceAll("^#+\\s*", "").trim();
                    }
                }
            } catch (Exception ignored) {
                // fallback to filename
            }
        }
        // Non-markdown files, and markdown with no heading found, use the file name instead, e.g.
        // scripts/spec_builder.py gives spec_builder.py.
        int slash = relPath.lastIndexOf('/');
        return slash >= 0 ? relPath.substring(slash + 1) : relPath;
    }
}
