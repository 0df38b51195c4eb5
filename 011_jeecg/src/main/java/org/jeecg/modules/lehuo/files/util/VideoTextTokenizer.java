/*
 * Turns a video's file name, alias, tags and parent folder name into lowercase keywords, weights
 * them, and scores the keyword overlap between two videos. extractKeywords tokenizes each source
 * that is present into a TokenResult and runs calculateWeights last, once allTokens is complete;
 * tokensToText and calculateKeywordSimilarity then read allTokens and tokenWeights. tokenize
 * removes digit runs, splits on whitespace and punctuation, and drops short tokens and stop words.
 * Similarity blends a weighted Jaccard score (70%) with plain token coverage (30%).
 */
package org.jeecg.modules.lehuo.files.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 视频文本分词器
 * 从文件名、别名、标签和文件夹路径中提取关键词
 */
@Component
public class VideoTextTokenizer {

    private static final Logger log = LoggerFactory.getLogger(VideoTextTokenizer.class);

    /** 停用词 */
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "the", "a", "an", "and", "or", "but", "in", "on", "at", "to", "for",
            "of", "with", "by", "from", "as", "is", "was", "are", "were", "been",
            "的", "了", "是", "在", "和", "与", "或", "这", "那", "有", "个", "也", "都",
            "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9", "v10",
            "version", "final", "draft", "copy", "副本", "最终版", "修订版",
            "mp4", "avi", "mov"
    ));

    /** 版本号模式 */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[vV]?\\d+(\\.\\d+)*|\\d+(\\.\\d+)*[vV]?|_?\\d+(\\.\\d+)*_?");

    /** 分隔符模式 */
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[\\s_\\-.,;:!?()\\[\\]{}<>]+");

    /**
     * 分词结果
     */
    public static class TokenResult {
        /**
         * The per-source sets are replaced with fresh ones only when that source is present,
         * otherwise they stay empty; alias tokens get no set of their own.
         */
        public Set<String> fileNameTokens = new HashSet<>();
        public Set<String> folderTokens = new HashSet<>();
        public Set<String> tagTokens = new HashSet<>();
        /**
         * Insertion-ordered set, so each token appears once: file-name tokens first, then any
         * alias, tag and folder tokens not already present.
         */
        public Set<String> allTokens = new LinkedHashSet<>();
        /**
         * Filled by calculateWeights with exactly one entry per token in allTokens.
         */
        public Map<String, Double> tokenWeights = new HashMap<>();
    }

    /**
     * 提取视频的所有关键词（文件名 + 别名 + 标签 + 文件夹）
     *
     * @param fileName 文件名
     * @param aliasName 文件别名
     * @param folderPath 文件夹路径
     * @param tags 文件标签列表
     * @return 分词结果
     */
    public TokenResult extractKeywords(String fileName, String aliasName, String folderPath, List<String> tags) {
        TokenResult result = new TokenResult();

        // 1. 文件名分词（最高权重）
        if (fileName != null) {
            // An empty file name yields an empty token set, because tokenize returns early.
            String baseName = stripExtension(fileName);
            result.fileNameTokens = tokenize(baseName);
            for (int i = 0; i < 3; i++) {
                result.allTokens.addAll(result.fileNameTokens);
            }
        }

        // 2. 文件别名分词（高权重）
        if (aliasName != null && !aliasName.isEmpty()) {
            Set<String> aliasTokens = tokenize(aliasName);
            for (int i = 0; i < 2; i++) {
                result.allTokens.addAll(aliasTokens);
            }
        }

        // 3. 标签分词（中等权重）
        if (tags != null && !tags.isEmpty()) {
            // Tokens from all tags accumulate in one set; null or empty tags are skipped.
            result.tagTokens = new HashSet<>();
            for (String tag : tags) {
                if (tag != null && !tag.isEmpty()) {
                    Set<String> tokens = tokenize(tag);
                    result.tagTokens.addAll(tokens);
                    for (int i = 0; i < 2; i++) {
                        result.allTokens.addAll(tokens);
                    }
                }
            }
        }

        // 4. 文件夹路径分词（最低权重）- 只取父级文件夹名
        if (folderPath != null && !folderPath.isEmpty()) {
            // Only a single path segment contributes; extractParentFolderName picks it.
            String folderName = extractParentFolderName(folderPath);
            if (folderName != null && !folderName.isEmpty()) {
                result.folderTokens = tokenize(folderName);
                result.allTokens.addAll(result.folderTokens);
            }
        }

        // 计算权重
        calculateWeights(result);

        return result;
    }

    /**
     * 提取关键词文本
     *
     * @param result 分词结果
     * @return 关键词字符串
     */
    public String tokensToText(TokenResult result) {
        StringBuilder sb = new StringBuilder();
        for (String token : result.allTokens) {
            sb.append(token).append(" ");
        }
        // Tokens are joined by single spaces in allTokens order; trim drops the trailing space,
        // and no tokens gives an empty string.
        return sb.toString().trim();
    }

    /**
     * 提取父文件夹名称（路径只有一段时返回该段）
     */
    private String extractParentFolderName(String path) {
        if (path == null || path.isEmpty()) return null;

        // Backslashes become slashes and one leading slash is removed, so the first segment is not
        // empty.
        String normalizedPath = path.replace('\\', '/');
        if (normalizedPath.startsWith("/")) {
            normalizedPath = normalizedPath.substring(1);
        }

        String[] parts = normalizedPath.split("/");
        if (parts.length >= 2) {
            // split drops trailing empty strings, so "a/b/c" → "b", "a/b/" → "a" and "videos/" →
            // "videos".
            return parts[parts.length - 2];
        } else if (parts.length == 1) {
            return parts[0];
        }

        // Reached when split yields no parts, e.g. for "//".
        return null;
    }

    /**
     * 去除扩展名
     */
    private String stripExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 keeps names like ".hidden" whole, while "clip.final.mp4" becomes
        // "clip.final".
        return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
    }

    /**
     * 分词
     */
    private Set<String> tokenize(String text) {
        Set<String> tokens = new LinkedHashSet<>();

        if (text == null || text.isEmpty()) {
            return tokens;
        }

        // 转小写
        text = text.toLowerCase();

        // 去除版本号
        text = VERSION_PATTERN.matcher(text).replaceAll(" ");

        // 按分隔符分割
        String[] parts = SEPARATOR_PATTERN.split(text);

        // Trace for "Beach_Trip_v2.mp4": after the extension is removed and the text is
        // lowercased, "v2" matches the version pattern and becomes a space, and splitting leaves
        // "beach" and "trip". Text without separators, such as a run of Chinese characters, stays
        // a single token.
        for (String part : parts) {
            part = part.trim();

            // 过滤条件：
            // 1. 长度至少2个字符
            // 2. 不是纯数字
            // 3. 不在停用词列表中
            if (part.length() >= 2
                    && !part.matches("^\\d+$")
                    && !STOP_WORDS.contains(part)) {
                // Duplicates within one text collapse, and first-seen order is kept.
                tokens.add(part);
            }
        }

        return tokens;
    }

    /**
     * 计算权重
     */
    private void calculateWeights(TokenResult result) {
        // 计算词频
        Map<String, Integer> freq = new HashMap<>();
        for (String token : result.allTokens) {
            freq.put(token, freq.getOrDefault(token, 0) + 1);
        }

        // 计算权重（TF + 位置权重）
        result.tokenWeights = new HashMap<>();
        for (String token : result.allTokens) {
            // Weight starts at 1.0 and is multiplied by 1.5 for a file-name token and by 1.2 for a
            // tag token, so a token in both gets 1.8; alias or folder tokens found in neither stay
            // at 1.0.
            double weight = 1.0;

            // 文件名词：最高权重
            if (result.fileNameTokens.contains(token)) {
                weight *= 1.5;
            }

            // 标签词：中等权重
            if (result.tagTokens != null && result.tagTokens.contains(token)) {
                weight *= 1.2;
            }

            // 高频词：提高权重
            int count = freq.get(token);
            if (count > 1) {
                weight *= (1.0 + (count - 1) * 0.1);
            }

            result.tokenWeights.put(token, weight);
        }
    }

    /**
     * 计算关键词相似度
     * 基于加权 Jaccard 与覆盖率的混合算法
     */
    public double calculateKeywordSimilarity(TokenResult source, TokenResult target) {
        // Returning 0 for an empty side before any division also keeps the union weight below
        // positive.
        if (source.allTokens.isEmpty() || target.allTokens.isEmpty()) {
            return 0.0;
        }

        // 交集
        Set<String> intersection = new LinkedHashSet<>(source.allTokens);
        // The intersection keeps source order and depends only on token identity, not on weight.
        intersection.retainAll(target.allTokens);

        if (intersection.isEmpty()) {
            return 0.0;
        }

        // 加权 Jaccard
        double sourceWeight = 0;
        double targetWeight = 0;
        double matchWeight = 0;

        for (String token : source.allTokens) {
            // A missing weight defaults to 1.0, so a TokenResult built without calculateWeights
            // still scores.
            double w = source.tokenWeights.getOrDefault(token, 1.0);
            sourceWeight += w;
            if (intersection.contains(token)) {
                // Each shared token adds the smaller of its two weights, which forms the
                // weighted-Jaccard intersection.
                matchWeight += Math.min(w, target.tokenWeights.getOrDefault(token, 1.0));
            }
        }

        // The target total feeds the union weight sourceWeight + targetWeight − matchWeight.
        // Example: source {beach 1.5, trip 1.5} and target {beach 1.0, sunset 1.0} give match 1.0,
        // union 3.0 + 2.0 − 1.0 = 4.0 and Jaccard 0.25; coverage is 1/2 = 0.5, so the score is
        // 0.175 + 0.15 = 0.325.
        for (String token : target.allTokens) {
            targetWeight += target.tokenWeights.getOrDefault(token, 1.0);
        }

        // Jaccard = 交集权重 / 并集权重
        double jaccard = matchWeight / (sourceWeight + targetWeight - matchWeight);

        // 覆盖率：交集词数 / 较大方词数
        double coverage = (double) intersection.size() / Math.max(source.allTokens.size(), target.allTokens.size());

        // 综合分数：Jaccard * 0.7 + 覆盖率 * 0.3
        return jaccard * 0.7 + coverage * 0.3;
    }
}
