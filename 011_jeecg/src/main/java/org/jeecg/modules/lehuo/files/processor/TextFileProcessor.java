/*
 * Reads plain-text content from a file into its CbaFile record, derives length, content flag,
 * simhash, MD5 and JSON metadata from it, and saves the record with cbaFileService.updateById. New
 * and restored files take the same path and compute the MD5 only when it is missing. Modified
 * files are reprocessed only when contentChanged is true, and they always recompute fileMd5.
 * readTextContent tries UTF-8 first and falls back to GBK. If both reads fail it returns an empty
 * string, which the callers handle exactly like an empty file.
 */
package org.jeecg.modules.lehuo.files.processor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文本文件处理器
 * 处理纯文本文件
 * 读取文件内容，计算MD5
 */
@Slf4j
@Component
public class TextFileProcessor extends BaseFileProcessor {

    @Autowired
    private FileDatabaseService fileDatabaseService;

    @Override
    public String getSupportedType() {
        return "TEXT";
    }

    @Override
    public void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【文本处理】开始处理新文本文件: {}", relativePath);

        // 1. 读取文本内容
        String content = readTextContent(file);
        // readTextContent never returns null but gives "" on a failed read, so unreadable files
        // are recorded like empty ones; a file holding only a line break yields "\n" and counts as
        // having content.
        boolean hasContent = (content != null && !content.isEmpty());

        if (hasContent) {
            // 有内容：设置内容和长度
            fileInfo.setContent(content);
            fileInfo.setContentLength(content.length());
            setContentFlag(fileInfo, true);
            log.debug("【文本处理】内容长度: {}", content.length());
        } else {
            // 空文件
            fileInfo.setContent(null);
            fileInfo.setContentLength(0);
            setContentFlag(fileInfo, false); // 空文件 = 2
            log.debug("【文本处理】文本内容为空，content_flag=2");
        }

        // 2. 设置 simhash（空文件 = 0，有内容从内容计算）
        if (hasContent) {
            // Runs after content is stored on fileInfo, since fileInfo is the only argument the
            // helper receives.
            setSimHashFromContent(fileInfo);
        } else {
            fileInfo.setSimhash(0L);
        }

        // 3. 计算文件MD5（如果未设置）
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            String md5 = fileDatabaseService.calculateFileMd5(file);
            fileInfo.setFileMd5(md5);
            // fileMd5 and rawMd5 receive the same value here; an MD5 already present is kept, so a
            // restored file reuses its stored hash.
            fileInfo.setRawMd5(md5);
        }

        // 4. 提取文本元数据信息
        if (hasContent) {
            fileInfo.setMetadata(extractTextMetadata(fileInfo.getContent(), extension));
        }

        // 5. 更新数据库
        cbaFileService.updateById(fileInfo);

        log.info("【文本处理】完成: {}, content_flag: {}", relativePath, fileInfo.getContentFlag());
    }

    @Override
    public void processModifiedFile(File file, String relativePath, CbaFile fileInfo, String extension,
                                    boolean contentChanged) {
        if (!contentChanged) {
            log.debug("【文本处理】内容未变化，跳过: {}", relativePath);
            return;
        }

        log.info("【文本处理】文本内容变化，重新处理: {}", relativePath);

        // 重新读取内容
        String content = readTextContent(file);
        boolean hasContent = (content != null && !content.isEmpty());

        if (hasContent) {
            fileInfo.setContent(content);
            fileInfo.setContentLength(content.length());
            setContentFlag(fileInfo, true);
            // Metadata is rebuilt only when text exists; for an empty file the earlier metadata
            // stays on the record.
            fileInfo.setMetadata(extractTextMetadata(content, extension));
        } else {
            fileInfo.setContent(null);
            fileInfo.setContentLength(0);
            setContentFlag(fileInfo, false); // 空文件 = 2
        }

        // 重新设置 simhash
        if (hasContent) {
            setSimHashFromContent(fileInfo);
        } else {
            fileInfo.setSimhash(0L);
        }

        // 更新MD5
        String md5 = fileDatabaseService.calculateFileMd5(file);
        // Recomputed on every content change, unlike processNewFile; rawMd5 is not touched and
        // keeps its earlier value.
        fileInfo.setFileMd5(md5);

        cbaFileService.updateById(fileInfo);
    }

    @Override
    public void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【文本处理】文本文件恢复: {}", relativePath);

        // 与新文件处理逻辑相同
        processNewFile(file, relativePath, fileInfo, extension);
    }

    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // 文本文件需要补充元数据：
        // 1. 没有 size（文件信息未同步）
        // 2. 没有 fileMd5（MD5未计算）
        // 3. 没有 content（内容未提取）
        if (fileInfo.getSize() == null || fileInfo.getSize() == 0) {
            // A size of 0 counts as missing, just like null.
            return true;
        }
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            return true;
        }
        if (fileInfo.getContent() == null || fileInfo.getContent().isEmpty()) {
            // Empty files are saved with null content, so they return true here on every check.
            return true;
        }
        return false;
    }

    /**
     * 读取文本文件内容
     */
    private String readTextContent(File file) {
        // 最大文件大小限制（10MB），避免读取超大文件导致内存问题
        final int MAX_CONTENT_SIZE = 10 * 1024 * 1024;
        // 最大行数限制
        final int MAX_LINES = 10000;

        try {
            StringBuilder content = new StringBuilder();
            // Bytes that are not valid UTF-8 make readLine throw an IOException; the partial UTF-8
            // text is then discarded and the whole file is read again as GBK.
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                int lineCount = 0;
                int totalBytes = 0;
                // The line count is tested only after readLine has fetched the next line, so at
                // most 10000 lines are kept; every kept line gets a "\n", even the last one.
                while ((line = reader.readLine()) != null && lineCount < MAX_LINES) {
                    content.append(line).append("\n");
                    lineCount++;
                    // Counts the UTF-8 length of the line text only, without line breaks.
                    totalBytes += line.getBytes(StandardCharsets.UTF_8).length;
                    // Checked after the append, so the line that crosses 10MB stays in the result
                    // and reading stops after it.
                    if (totalBytes > MAX_CONTENT_SIZE) {
                        log.warn("文件 [{}] 超过大小限制 ({}MB)，只读取前 {} 行", file.getName(), MAX_CONTENT_SIZE / 1024 / 1024, MAX_LINES);
                        break;
                    }
                }
            }
            return content.toString();
        } catch (IOException e) {
            // 尝试其他编码
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(),
                    Charset.forName("GBK"))) {
                StringBuilder gbkContent = new StringBuilder();
                String line;
                int lineCount = 0;
                int totalBytes = 0;
                // Same limits as the UTF-8 loop, checked before each read; the size is still
                // measured in UTF-8 bytes of the decoded text, not in the file's GBK bytes.
                while (lineCount < MAX_LINES && totalBytes <= MAX_CONTENT_SIZE
                        && (line = reader.readLine()) != null) {
                    gbkContent.append(line).append("\n");
                    lineCount++;
                    totalBytes += line.getBytes(StandardCharsets.UTF_8).length;
                }
                return gbkContent.toString();
            } catch (IOException ex) {
                log.warn("读取文本文件失败: {}", file.getAbsolutePath(), ex);
                // An empty string rather than null, so callers take the empty-file branch.
                return "";
            }
        }
    }

    /**
     * 提取文本元数据
     */
    private String extractTextMetadata(String content, String extension) {
        JsonObject metadata = new JsonObject();

        // Worked example: "a b\nc\n" gives lineCount 2, because split drops trailing empty
        // strings; charCount 6; and wordCount 3 (a, b, c).
        if (content != null) {
            // 行数
            int lines = content.split("\n").length;
            metadata.addProperty("lineCount", lines);

            // 字符数
            int charCount = content.length();
            metadata.addProperty("charCount", charCount);

            // 词数（按空白和标点分割）
            String[] words = content.split("[\\s\\p{Punct}]+");
            // Text that starts with whitespace or punctuation yields a leading empty token, so "
            // x" counts as 2 words.
            metadata.addProperty("wordCount", words.length);
        }

        // Added even when content is null, so the JSON always carries fileType.
        metadata.addProperty("fileType", extension);

        return new Gson().toJson(metadata);
    }

    /**
     * 提取关键词，目前返回空字符串
     */
    public String extractKeywords(String content) {
        return "";
    }
}
