/*
 * Copies every .py script found under skills/jimureport/scripts on the classpath into a temporary
 * directory and hands out that directory's path. resolveScriptsDir first checks, without locking,
 * whether the last published directory still contains the entry script. Only if it does not does
 * it lock, check again, pick or create the temp directory, copy the scripts, and publish the path.
 */
package org.jeecg.modules.jmreport.ai.skill.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 将 classpath 下 {@code skills/jimureport/scripts/*.py} 全部物化到临时目录。
 * <p>
 * 物化成功后复用同一目录；入口脚本缺失时重新解压。
 */
@Slf4j
@Component("jimuScriptExtractor")
public class ScriptExtractor {

    private static final String SCRIPT_PATTERN = "classpath*:skills/jimureport/scripts/*.py";
    private static final String ENTRY_SCRIPT = "jimureport_creator.py";

    private final AtomicReference<Path> extractedDir = new AtomicReference<Path>();

    /** Private temp directory created for this instance; accessed only while holding the lock. */
    private Path scriptsDir;

    /**
     * 解析（必要时解压）脚本目录，返回可用的物化路径。
     * @return 已解压目录
     * @throws IOException 解压失败
     */
    public Path resolveScriptsDir() throws IOException {
        Path existing = extractedDir.get();
        if (existing != null && Files.exists(existing.resolve(ENTRY_SCRIPT))) {
            return existing;
        }
        synchronized (this) {
            // The second check runs under the lock, so threads that waited behind a successful
            // extraction return its result instead of copying again.
            Path current = extractedDir.get();
            if (current != null && Files.exists(current.resolve(ENTRY_SCRIPT))) {
                return current;
            }
            Path dir = resolveTargetDir();
            Files.createDirectories(dir);
            int count = copyScriptResources(dir);
            // The path is published only after this check, so a failed copy leaves extractedDir
            // unchanged and the next call retries.
            if (!Files.exists(dir.resolve(ENTRY_SCRIPT))) {
                throw new IOException("脚本解压后未找到 " + ENTRY_SCRIPT + "（共解压 " + count + " 个）");
            }
            extractedDir.set(dir);
            log.info("[Skill] 已物化 {} 个脚本到 {}", count, dir);
            return dir;
        }
    }

    private Path resolveTargetDir() throws IOException {
        // A new private directory under java.io.tmpdir, kept for this instance while it exists.
        if (scriptsDir == null || !Files.isDirectory(scriptsDir)) {
            scriptsDir = Files.createTempDirectory("jimu-ai-scripts");
        }
        return scriptsDir;
    }

    private int copyScriptResources(Path dir) throws IOException {
        PathMatchingResourcePatternResolver resolver =
                new PathMatchingResourcePatternResolver();
        Resource[] resources = resolver.getResources(SCRIPT_PATTERN);
        int count = 0;
        for (Resource r : resources) {
            String name = r.getFilename();
            // classpath* can match the same file name in several jars; each copy overwrites the
            // earlier file in dir, yet every copy adds to count.
            if (name == null || !name.endsWith(".py")) {
                continue;
            }
            try (InputStream in = r.getInputStream();
                 OutputStream out = Files.newOutputStream(dir.resolve(name))) {
                StreamUtils.copy(in, out);
            }
            count++;
        }
        return count;
    }
}
