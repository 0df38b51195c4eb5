/*
 * Scores how alike two video records are by comparing three 64-bit fingerprints through Hamming
 * distance: a text SimHash built from name, alias, folder path and tags, plus the stored phash and
 * dhash. ensureSimHash fills in the text fingerprint on the in-memory entity when it is missing.
 * calculateSimilarity turns each usable distance into a 0–1 similarity and averages them by
 * weight. findSimilarVideos runs both over a candidate list, keeps scores above 0.15 and sorts
 * them highest first; a null or 0 fingerprint on either side drops that dimension instead of
 * counting as a mismatch.
 */
package org.jeecg.modules.lehuo.files.similarity;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.files.util.VideoTextTokenizer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 视频相似度判定服务
 * 使用混合算法：文本 SimHash + 感知哈希 + 差异哈希
 *
 * phash / dhash 为 0 或 null 时自动跳过对应比对
 *
 * @Description: 视频查重相似度引擎
 */
@Slf4j
@Service
public class VideoSimilarityService {

    @Autowired
    private VideoTextTokenizer tokenizer;

    @Autowired
    private SimHashUtil simHashUtil;

    // ========================= 相似度算法权重配置 =========================
    // 文本 SimHash 相似度权重
    private static final double WEIGHT_SIMHASH = 0.6;

    // 感知哈希权重（封面相似）
    private static final double WEIGHT_PHASH = 0.25;

    // 差异哈希权重
    private static final double WEIGHT_DHASH = 0.15;

    // 相似度阈值（超过此阈值判定为相似/重复）
    private static final double SIMILARITY_THRESHOLD = 0.35;

    /**
     * 视频相似度计算结果值对象
     */
    public static class VideoSimilarityResult {
        /** 目标视频 */
        public CbaFile targetFile;

        /** SimHash 相似度 (0-1) */
        public double simhashSimilarity;

        /** 封面感知哈希相似度 (0-1) */
        public double phashSimilarity;

        /** 差异哈希相似度 (0-1) */
        public double dhashSimilarity;

        /** 关键词相似度 (0-1) */
        public double keywordSimilarity;

        /** 综合相似度得分 (0-1) */
        public double comprehensiveScore;

        /** 匹配类型（SimHash/封面等） */
        public String matchType;
    }

    /**
     * 为视频构建文本内容（用于文本相似度计算）
     *
     * @param video 视频文件对象
     * @return 拼接后的文本
     */
    public String buildVideoText(CbaFile video) {
        String fileName = video.getName();
        String aliasName = video.getAliasName();
        String folderPath = video.getPath();
        List<String> tags = video.getTags();

        // 提取关键词
        VideoTextTokenizer.TokenResult tokens = tokenizer.extractKeywords(
                fileName, aliasName, folderPath, tags
        );

        // 转换为文本字符串
        return tokenizer.tokensToText(tokens);
    }

    /**
     * 为视频计算 SimHash 文本指纹
     * 仅在内存中计算并写入视频对象，不写库
     *
     * @param video 视频文件对象
     * @return SimHash 值
     */
    public Long ensureSimHash(CbaFile video) {
        // 如果已有 SimHash，直接返回
        if (video.getSimhash() != null && video.getSimhash() != 0L) {
            // A non-zero stored SimHash short-circuits the work, so content and contentLength are
            // not refreshed; when it is computed, only the entity object changes and nothing is
            // persisted here.
            return video.getSimhash();
        }

        // 计算文本
        String text = buildVideoText(video);
        // With no text the method returns 0 and leaves the entity untouched, so its simhash stays
        // null or 0 and calculateSimilarity later skips the text dimension for this video.
        if (text == null || text.isEmpty()) {
            return 0L;
        }

        // 计算 SimHash
        long hash = simHashUtil.computeSimHash(text);

        // 更新到视频对象
        video.setSimhash(hash);
        video.setContent(text);
        video.setContentLength(text.length());

        log.debug("计算视频 SimHash: {} -> {}", video.getName(), hash);
        return hash;
    }

    /**
     * 计算两个视频之间的综合相似度
     *
     * @param source 源视频（待检测视频）
     * @param target 目标视频（待比对视频）
     * @return 相似度结果对象
     */
    public VideoSimilarityResult calculateSimilarity(CbaFile source, CbaFile target) {
        VideoSimilarityResult result = new VideoSimilarityResult();
        result.targetFile = target;

        // The final score is a weighted average over only the dimensions that get counted.
        // Example: SimHash distance 16 gives 0.75 and phash distance 8 gives 0.875, so (0.75*0.6 +
        // 0.875*0.25) / 0.85 ≈ 0.787; with nothing counted the score is 0.
        double comprehensiveScore = 0;
        double totalWeight = 0;
        List<String> matchTypes = new ArrayList<>();

        // 获取各维度哈希
        Long sourceSimHash = source.getSimhash();
        Long targetSimHash = target.getSimhash();

        // 1. SimHash 文本相似度
        if (sourceSimHash != null && targetSimHash != null
            && sourceSimHash != 0 && targetSimHash != 0) {
            int hammingDist = SimHashUtil.hammingDistance(sourceSimHash, targetSimHash);
            double simhashSim = 1.0 - (hammingDist / 64.0);
            result.simhashSimilarity = simhashSim;

            // 只有相似度较高时才使用（避免误判）
            if (hammingDist <= 30) {
                // Only distances up to 30 count, so any counted dimension adds at least 1 - 30/64
                // = 0.53125, and the final average is either 0 or at least 0.53125.
                comprehensiveScore += simhashSim * WEIGHT_SIMHASH;
                totalWeight += WEIGHT_SIMHASH;

                // A counted SimHash is at least 0.53125, so this test always passes once the
                // distance check has, and a counted text fingerprint always adds the SimHash
                // label.
                if (simhashSim > 0.5) {
                    matchTypes.add("SimHash");
                }
            }
        }

        // 2. 感知哈希（封面相似度）
        // 判空，如果值为 0 或 null，跳过该项比对
        if (source.getPhash() != null && target.getPhash() != null
            && source.getPhash() != 0 && target.getPhash() != 0) {
            int phashDist = SimHashUtil.hammingDistance(source.getPhash(), target.getPhash());
            double phashSim = 1.0 - (phashDist / 64.0);
            result.phashSimilarity = phashSim;

            if (phashDist <= 30) {
                comprehensiveScore += phashSim * WEIGHT_PHASH;
                totalWeight += WEIGHT_PHASH;

                // The cover label needs similarity above 0.6, meaning a distance of 25 or less;
                // distances 26 to 30 still count toward the score without a label.
                if (phashSim > 0.6) {
                    matchTypes.add("封面");
                }
            }
        }

        // 3. 差异哈希
        // 判空，如果值为 0 或 null，跳过该项比对
        if (source.getDhash() != null && target.getDhash() != null
            && source.getDhash() != 0 && target.getDhash() != 0) {
            int dhashDist = SimHashUtil.hammingDistance(source.getDhash(), target.getDhash());
            double dhashSim = 1.0 - (dhashDist / 64.0);
            result.dhashSimilarity = dhashSim;

            if (dhashDist <= 30) {
                comprehensiveScore += dhashSim * WEIGHT_DHASH;
                totalWeight += WEIGHT_DHASH;
            }
        }

        // 计算最终综合得分
        result.comprehensiveScore = totalWeight > 0 ? comprehensiveScore / totalWeight : 0;

        // 设置匹配类型描述
        if (!matchTypes.isEmpty()) {
            result.matchType = String.join("+", matchTypes);
        } else if (result.comprehensiveScore > 0.2) {
            // Reached when something was counted but gave no label, such as dhash alone or phash
            // at distance 26 to 30; given the 0.53125 floor, every non-zero score passes the 0.2
            // test.
            result.matchType = "弱匹配";
        } else {
            result.matchType = "无";
        }

        return result;
    }

    /**
     * 在候选列表中查找与源视频相似的视频
     *
     * @param source 源视频
     * @param candidates 候选视频列表
     * @param limit 结果数量参考值（最多收集 limit * 3 个结果）
     * @return 相似度排序后的结果列表
     */
    public List<VideoSimilarityResult> findSimilarVideos(
            CbaFile source,
            List<CbaFile> candidates,
            int limit) {

        // 1. 确保源视频有 SimHash
        ensureSimHash(source);

        log.info("源视频: {}, SimHash={}, 文本长度={}", source.getName(),
            source.getSimhash(), source.getContentLength());

        // 2. 遍历候选，排除自身并执行相似度计算
        List<VideoSimilarityResult> results = new ArrayList<>();
        for (CbaFile candidate : candidates) {
            // Skipping the source's own id keeps a video from matching itself; the candidate's id
            // is dereferenced here, so it must not be null.
            if (candidate.getId().equals(source.getId())) {
                continue;
            }

            // 确保候选也有 SimHash
            ensureSimHash(candidate);

            VideoSimilarityResult simResult = calculateSimilarity(source, candidate);

            // 只保留相似度超过阈值的结果
            if (simResult.comprehensiveScore > 0.15) {
                // 0.15 is below the 0.53125 floor of any non-zero score, so in effect every
                // candidate with at least one counted dimension is kept.
                results.add(simResult);
            }

            // The cap is checked after adding and counts kept results only; with limit 10 scanning
            // stops at 30 results, and limit 0 or less stops after the first non-source candidate,
            // so later candidates are never scored.
            if (results.size() >= limit * 3) {  // 限制候选范围
                break;
            }
        }

        // 3. 按综合相似度降序排序
        results.sort((a, b) -> Double.compare(b.comprehensiveScore, a.comprehensiveScore));

        // Results are sorted by comprehensiveScore descending; List.sort is stable, so ties keep
        // candidate order, and the list is not trimmed to limit.
        return results;
    }

}
