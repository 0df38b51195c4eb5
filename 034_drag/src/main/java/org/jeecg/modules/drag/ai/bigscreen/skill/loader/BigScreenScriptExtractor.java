/*
 * Copies every classpath resource under skills/jimubi-bigscreen/ into a temp directory so the
 * scripts can run from the filesystem. The directory is kept in an AtomicReference and counts as
 * ready only while the marker file exists inside it. ensureSkillDir first checks without locking,
 * then re-checks and extracts under the instance lock; forceReExtract always extracts under that
 * same lock. Both write into targetDir(), which reuses one temp directory per instance unless it
 * has vanished.
 */
package org.jeecg.modules.drag.ai.bigscreen.skill.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 将打包在 classpath 内的大屏 skill 资源物化到临时目录，供脚本执行。
 *
 * <p>首次使用时解压整个 skill 目录到 {@code <java.io.tmpdir>} 下新建的仅当前进程使用的临时目录。
 */
@Slf4j
@Component("bigScreenScriptExtractor")
public class BigScreenScriptExtractor {

    private static final String SKILL_PATTERN = "classpath*:skills/jimubi-bigscreen/**";
    private static final String SKILL_MARKER = "skills/jimubi-bigscreen/";
    /** 解压完整性校验用的标记文件：存在即表示正确解压的 skill 目录。 */
    private static final String MARKER_FILE = "references/scripts/spec_builder.py";

    /**
     * Set only after an extraction that produced the marker file. It is cleared at the start of a
     * forced re-extract, so concurrent callers fall through to the locked path meanwhile.
     */
    private final AtomicReference<Path> cached = new AtomicReference<>();

    /** Private temp directory created for this instance; accessed only while holding the lock. */
    private Path skillDir;

    /**
     * 确保 skill 根目录已就绪并返回其目录。
     *
     * @return skill 根目录（其下含 references/scripts/）
     */
    public Path ensureSkillDir() throws IOException {
        Path existing = cached.get();
        if (existing != null && Files.exists(existing.resolve(MARKER_FILE))) {
            return existing;
        }
        synchronized (this) {
            // Re-read under the lock: a thread that waited here finds the directory another thread
            // just extracted and skips copying again.
            existing = cached.get();
            if (existing != null && Files.exists(existing.resolve(MARKER_FILE))) {
                return existing;
            }
            Path dir = targetDir();
            Files.createDirectories(dir);
            List<String> files = extractTo(dir);
            // The marker check catches an extraction that produced no usable skill, e.g. when the
            // pattern matched nothing. The cache then stays empty, so the next call retries.
            if (!Files.exists(dir.resolve(MARKER_FILE))) {
                throw new IOException("skill 资源解压后未找到 " + MARKER_FILE + "（共解压 " + files.size() + " 个）");
            }
            cached.set(dir);
            log.info("[BigScreenSkill] 已物化 {} 个 skill 资源到 {}", files.size(), dir);
            return dir;
        }
    }

    /**
     * 强制重新解压 skill 资源。
     *
     * <p>清除缓存后重新将全部资源解压到同一目录，覆盖已有文件。</p>
     */
    public Path forceReExtract() throws IOException {
        synchronized (this) {
            cached.set(null);
            Path dir = targetDir();
            Files.createDirectories(dir);
            List<String> files = extractTo(dir);
            if (!Files.exists(dir.resolve(MARKER_FILE))) {
                throw new IOException("强制重解压后未找到 " + MARKER_FILE + "（共解压 " + files.size() + " 个）");
            }
            cached.set(dir);
            log.info("[BigScreenSkill] 强制重解压完成，共覆盖 {} 个 skill 资源到 {}", files.size(), dir);
            return dir;
        }
    }

    /** skill 脚本目录。 */
    public Path scriptsDir() throws IOException {
        return ensureSkillDir().resolve("references").resolve("scripts");
    }

    private Path targetDir() throws IOException {
        // Creates a fresh temp directory on first use or if the old one was removed; otherwise the
        // files are written over the previous copy.
        if (skillDir == null || !Files.isDirectory(skillDir)) {
            skillDir = Files.createTempDirectory("jimu-bigscreen-skill");
        }
        return skillDir;
    }

    private List<String> extractTo(Path dir) throws IOException {
        Resource[] resources = new PathMatchingResourcePatternResolver().getResources(SKILL_PATTERN);
        List<String> extracted = new ArrayList<>();
        for (Resource r : resources) {
            if (!r.isReadable()) {
                continue;
            }
            String rel = relativePath(r);
            // Skips directory entries (URLs ending in '/'), Python bytecode caches, and anything
            // whose URL lacks the marker.
            if (rel == null || rel.isEmpty() || rel.endsWith("/") || rel.contains("__pycache__") || rel.endsWith(".pyc")) {
                continue;
            }
            // normalize() folds any '..' segments, and the startsWith check then drops a resource
            // that would land outside the target directory.
            Path target = dir.resolve(rel).normalize();
            if (!target.startsWith(dir)) {
                log.warn("[BigScreenSkill] 跳过越界资源: {}", rel);
                continue;
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = r.getInputStream(); OutputStream out = Files.newOutputStream(target)) {
                StreamUtils.copy(in, out);
            }
            extracted.add(rel);
        }
        return extracted;
    }

    private static String relativePath(Resource r) {
        try {
            // The relative path is whatever follows the marker in the URL. For example, a URL
            // ending in .../skills/jimubi-bigscreen/references/a.md gives references/a.md, whether
            // it points into a jar or a plain folder.
            String url = r.getURL().toString();
            int i = url.indexOf(SKILL_MARKER);
            if (i < 0) {
                return null;
            }
            return url.substring(i + SKILL_MARKER.length());
        } catch (IOException e) {
            return null;
        }
    }
}
