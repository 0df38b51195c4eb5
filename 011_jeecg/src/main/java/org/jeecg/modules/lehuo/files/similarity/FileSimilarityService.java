/*
 * Recommends files similar to a source file, choosing an image, video or document path by the
 * source's type. The image and document paths gather candidates from several repository queries
 * (SimHash, pHash, dHash, tags/name) and merge them per id through addSimilarityScore into
 * parallel score and weight-sum maps. Each candidate's score is then their weighted average, and
 * for images it is also multiplied by a colour penalty. The video path hands every other
 * non-deleted video to VideoSimilarityService. Each path drops results below a per-type threshold,
 * keeps at most limit, fills display paths and size text, and wraps them in SimilarityResult;
 * missing SimHash and colour features are computed on demand and written back to the database.
 */
package org.jeecg.modules.lehuo.files.similarity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.util.ColorFeatureUtil;
import org.jeecg.modules.lehuo.files.util.PHashUtil;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 综合相似文件推荐服务
 * 颜色特征惩罚 + 相似度阈值过滤
 */
@Service
public class FileSimilarityService {

    private static final Logger log = LoggerFactory.getLogger(FileSimilarityService.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private SimHashUtil simHashUtil;

    @Autowired
    private ColorFeatureUtil colorFeatureUtil;

    @Autowired
    private PHashUtil pHashUtil;

    @Autowired
    private VideoSimilarityService videoSimilarityService;

    @Autowired
    private FileConfig fileConfig;

    /**
     * Prefix removed from each result's path by processPreviewInfo to produce sonPath.
     */
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;

    /**
     * Prefix removed from each result's cover by processPreviewInfo to produce sonCover.
     */
    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;

    // ==================== 图片相似度权重 ====================
    private static final double WEIGHT_PHASH = 0.25;
    /**
     * The weights need not sum to one, because each candidate is divided by the sum of weights of
     * only the methods that found it. A file found by dHash alone at 0.8 scores 0.28 / 0.35 = 0.8,
     * so the weights only shift the result when several methods found the same file.
     */
    private static final double WEIGHT_DHASH = 0.35;
    private static final double WEIGHT_SIMHASH = 0.15;

    // ==================== 相似度阈值（低于此值不推荐） ====================
    private static final double IMAGE_THRESHOLD = 0.38;  // 图片阈值
    /**
     * Each threshold is compared with >= against the final score. For images that score already
     * includes the colour penalty; for documents and videos it does not.
     */
    private static final double DOCUMENT_THRESHOLD = 0.35;  // 文档阈值
    private static final double VIDEO_THRESHOLD = 0.35;  // 视频阈值

    // ==================== 主入口 ====================

    public SimilarityResult getSimilarFiles(CbaFile sourceFile, int limit) {
        // Any type other than IMAGE or VIDEO, including a null type, takes the document path;
        // sourceFile itself must be non-null.
        String fileType = sourceFile.getType();
        if ("IMAGE".equals(fileType)) {
            return getSimilarImages(sourceFile, limit);
        } else if ("VIDEO".equals(fileType)) {
            return getSimilarVideos(sourceFile, limit);
        } else {
            return getSimilarDocuments(sourceFile, limit);
        }
    }

    // ==================== 图片相似查询（带颜色特征惩罚 + 阈值过滤） ====================

    private SimilarityResult getSimilarImages(CbaFile sourceFile, int limit) {
        // 1. 获取源文件颜色特征（使用缓存或即时计算）
        ColorFeatureUtil.ColorFeatures sourceColorFeatures = getOrComputeColorFeatures(sourceFile);

        // The source colour features are computed once, before any query, so every candidate's
        // penalty is measured against the same source values.
        log.info("========== 相似图片查询开始 ==========");
        log.info("源文件: id={}, name={}, 尺寸={}x{}",
                sourceFile.getId(), sourceFile.getName(),
                sourceFile.getWidth(), sourceFile.getHeight());
        log.info("源文件颜色特征: 复杂度={}, 低饱和比={}, 边缘方差={}, 纯色边缘={}",
                String.format("%.3f", sourceColorFeatures.getComplexity()),
                String.format("%.3f", sourceColorFeatures.getLowSatRatio()),
                String.format("%.1f", sourceColorFeatures.getEdgeVariance()),
                sourceColorFeatures.isSolidEdge());

        // 2. 基础相似度计算
        Map<String, CbaFile> fileMap = new LinkedHashMap<>();
        // scoreMap holds the sum of weight × similarity per id and weightSumMap the sum of
        // weights. fileMap is a LinkedHashMap, so first-discovery order survives into the list and
        // decides ties in the stable sort below.
        Map<String, Double> scoreMap = new HashMap<>();
        Map<String, Double> weightSumMap = new HashMap<>();
        // Filled only so the debug log can print each file's penalty.
        Map<String, Double> colorPenaltyMap = new HashMap<>();

        String fileId = sourceFile.getId();
        // May compute the SimHash from content and persist it as a side effect; a null or zero
        // result skips the SimHash query.
        Long sourceSimHash = ensureSimHash(sourceFile);

        // 2.1 SimHash 相似查询
        if (sourceSimHash != null && sourceSimHash != 0) {
            // SimHash fetches three times limit while each perceptual hash fetches twice limit,
            // leaving room for threshold filtering. A null repository similarity counts as 0 but
            // still adds the full weight, which lowers that file's average.
            List<CbaFile> simhashSimilar = cbaFileService.findSimilarBySimhash(sourceSimHash, fileId, limit * 3);
            for (CbaFile file : simhashSimilar) {
                double similarity = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0;
                double weightedScore = similarity * WEIGHT_SIMHASH;
                addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, WEIGHT_SIMHASH, "SimHash");
            }
            log.info("SimHash 找到 {} 个相似文件", simhashSimilar.size());
        }

        // 2.2 pHash 相似查询
        if (sourceFile.getPhash() != null && sourceFile.getPhash() != 0) {
            // The repository's pHash similarity is weighted 0.25; the stored pHash of 0 or null is
            // treated as absent.
            List<CbaFile> phashSimilar = cbaFileService.findSimilarByPhash(sourceFile.getPhash(), fileId, limit * 2);
            for (CbaFile file : phashSimilar) {
                double similarity = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0;
                double weightedScore = similarity * WEIGHT_PHASH;
                addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, WEIGHT_PHASH, "pHash");
            }
            log.info("pHash 找到 {} 个相似文件", phashSimilar.size());
        }

        // 2.3 dHash 相似查询
        if (sourceFile.getDhash() != null && sourceFile.getDhash() != 0) {
            // dHash carries the largest image weight (0.35), so agreement on dHash moves the
            // average most.
            List<CbaFile> dhashSimilar = cbaFileService.findSimilarByDHash(sourceFile.getDhash(), fileId, limit * 2);
            for (CbaFile file : dhashSimilar) {
                double similarity = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0;
                double weightedScore = similarity * WEIGHT_DHASH;
                addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, WEIGHT_DHASH, "dHash");
            }
            log.info("dHash 找到 {} 个相似文件", dhashSimilar.size());
        }

        // 2.4 标签相似查询
        if (fileMap.size() < 5) {
            // The tag/name fallback runs only when the hash queries produced fewer than 5
            // candidates, and it asks for limit minus the candidates already found. Files already
            // present are skipped, a missing score defaults to 0.5, and scores of 0.3 or less are
            // ignored. A tag-only file scoring 0.6 gets 0.09 / 0.15 = 0.6.
            List<CbaFile> tagSimilar = cbaFileService.findSimilarByTagsAndName(sourceFile, fileId, limit - fileMap.size());
            final double TAG_WEIGHT = 0.15;
            for (CbaFile file : tagSimilar) {
                if (!fileMap.containsKey(file.getId())) {
                    double tagScore = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0.5;
                    if (tagScore > 0.3) {
                        double weightedScore = tagScore * TAG_WEIGHT;
                        addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, TAG_WEIGHT, "Tag");
                    }
                }
            }
            log.info("标签匹配找到 {} 个相似文件", tagSimilar.size());
        }

        // 3. 计算最终分数（应用颜色惩罚）
        List<CbaFile> similarFiles = new ArrayList<>();
        for (Map.Entry<String, CbaFile> entry : fileMap.entrySet()) {
            String id = entry.getKey();
            CbaFile file = entry.getValue();
            Double totalWeightedScore = scoreMap.get(id);
            Double totalWeight = weightSumMap.get(id);

            if (totalWeightedScore != null && totalWeight != null && totalWeight > 0) {
                // Example: pHash 0.9 and dHash 0.7 give (0.225 + 0.245) / 0.6 = 0.783.
                double baseScore = totalWeightedScore / totalWeight;

                // 获取目标文件颜色特征（同样使用缓存或即时计算）
                ColorFeatureUtil.ColorFeatures targetColorFeatures = getOrComputeColorFeatures(file);

                // 应用颜色惩罚系数
                double colorPenalty = colorFeatureUtil.computeColorPenalty(sourceColorFeatures, targetColorFeatures);
                colorPenaltyMap.put(id, colorPenalty);

                // With a penalty of 0.5, that 0.783 becomes 0.392, which still just passes the
                // 0.38 image threshold. The unpenalised value is not kept on the entity; only
                // comprehensiveScore and colorPenalty are set.
                double finalScore = baseScore * colorPenalty;
                file.setComprehensiveScore(finalScore);
                file.setColorPenalty(colorPenalty);
            } else {
                // A file without both totals or with a zero weight sum is given 0, so it sorts
                // last and is removed by the threshold.
                file.setComprehensiveScore(0.0);
            }
            similarFiles.add(file);
        }

        // 4. 排序
        similarFiles.sort((a, b) -> Double.compare(
                b.getComprehensiveScore() != null ? b.getComprehensiveScore() : 0,
                a.getComprehensiveScore() != null ? a.getComprehensiveScore() : 0));

        // 5. 详细调试日志
        log.info("========== 相似图片排序结果 ==========");
        // Recomputes the base score only for logging. Colour features are fetched again; for
        // entities without cached values this re-reads the image, because the asynchronous
        // write-back changes only the database row, not the in-memory entity.
        for (CbaFile file : similarFiles) {
            Double weightSum = weightSumMap.get(file.getId());
            Double rawScore = scoreMap.get(file.getId());
            Double baseScore = weightSum != null && weightSum > 0 ? rawScore / weightSum : 0;
            Double colorPenalty = colorPenaltyMap.get(file.getId());

            // 获取目标文件颜色特征（再次获取，可能从缓存拿）
            ColorFeatureUtil.ColorFeatures targetFeatures = getOrComputeColorFeatures(file);

            log.info("文件: {}, 类型: {}, 尺寸={}x{}",
                    file.getName(), file.getSimilarityType(),
                    file.getWidth(), file.getHeight());
            log.info("  ├─ 目标颜色: 复杂度={}, 低饱和比={}, 纯色边缘={}",
                    String.format("%.3f", targetFeatures.getComplexity()),
                    String.format("%.3f", targetFeatures.getLowSatRatio()),
                    targetFeatures.isSolidEdge());
            log.info("  ├─ 基础分={}, 颜色惩罚={}, 最终分={}",
                    String.format("%.4f", baseScore),
                    colorPenalty != null ? String.format("%.2f", colorPenalty) : "N/A",
                    String.format("%.4f", file.getComprehensiveScore()));
        }

        // 6. 阈值过滤
        List<CbaFile> filteredFiles = similarFiles.stream()
                .filter(f -> f.getComprehensiveScore() != null && f.getComprehensiveScore() >= IMAGE_THRESHOLD)
                .limit(limit)
                .collect(Collectors.toList());

        // Filtering happens after sorting, so limit keeps the highest-scoring files that passed.
        log.info("阈值过滤: 阈值={}, 过滤前={}, 过滤后={}",
                IMAGE_THRESHOLD, similarFiles.size(), filteredFiles.size());

        // Mutates the returned entities in place; only the files that survived filtering get
        // preview paths and size text.
        processPreviewInfo(filteredFiles);

        return new SimilarityResult(sourceFile, filteredFiles);
    }

    // ==================== 文档相似查询（阈值过滤） ====================

    private SimilarityResult getSimilarDocuments(CbaFile sourceFile, int limit) {
        log.info("========== 相似文档查询开始 ==========");
        log.info("源文件: id={}, name={}, type={}", sourceFile.getId(), sourceFile.getName(), sourceFile.getType());

        Map<String, CbaFile> fileMap = new LinkedHashMap<>();
        Map<String, Double> scoreMap = new HashMap<>();
        Map<String, Double> weightSumMap = new HashMap<>();
        // Documents use only SimHash and tags, with no colour penalty.
        String fileId = sourceFile.getId();

        Long sourceSimHash = ensureSimHash(sourceFile);

        if (sourceSimHash != null && sourceSimHash != 0) {
            List<CbaFile> simhashSimilar = cbaFileService.findSimilarBySimhash(sourceSimHash, fileId, limit * 3);
            // The tag loop skips ids already found by SimHash, so each document normally gets a
            // single source. Its average then equals that source's raw similarity: SimHash 0.5
            // gives 0.4 / 0.8 = 0.5, and the two weights cancel out.
            final double SIMHASH_WEIGHT = 0.8;
            for (CbaFile file : simhashSimilar) {
                double similarity = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0;
                double weightedScore = similarity * SIMHASH_WEIGHT;
                addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, SIMHASH_WEIGHT, "SimHash");
            }
            log.info("SimHash 找到 {} 个相似文件", simhashSimilar.size());
        }

        if (fileMap.size() < 5) {
            // Same fallback rule as for images: fewer than 5 candidates, limit minus those found,
            // a default of 0.5 and scores above 0.3 only.
            List<CbaFile> tagSimilar = cbaFileService.findSimilarByTagsAndName(sourceFile, fileId, limit - fileMap.size());
            final double TAG_WEIGHT = 0.2;
            for (CbaFile file : tagSimilar) {
                if (!fileMap.containsKey(file.getId())) {
                    double tagScore = file.getSimilarityScore() != null ? file.getSimilarityScore() : 0.5;
                    if (tagScore > 0.3) {
                        double weightedScore = tagScore * TAG_WEIGHT;
                        addSimilarityScore(fileMap, scoreMap, weightSumMap, file, weightedScore, TAG_WEIGHT, "Tag");
                    }
                }
            }
            log.info("标签匹配找到 {} 个相似文件", tagSimilar.size());
        }

        List<CbaFile> similarFiles = new ArrayList<>();
        for (Map.Entry<String, CbaFile> entry : fileMap.entrySet()) {
            String id = entry.getKey();
            CbaFile file = entry.getValue();
            Double totalWeightedScore = scoreMap.get(id);
            Double totalWeight = weightSumMap.get(id);
            if (totalWeightedScore != null && totalWeight != null && totalWeight > 0) {
                // Same weighted average as for images, without any penalty.
                file.setComprehensiveScore(totalWeightedScore / totalWeight);
            } else {
                file.setComprehensiveScore(0.0);
            }
            similarFiles.add(file);
        }

        similarFiles.sort((a, b) -> Double.compare(
                b.getComprehensiveScore() != null ? b.getComprehensiveScore() : 0,
                a.getComprehensiveScore() != null ? a.getComprehensiveScore() : 0));

        log.info("========== 相似文档排序结果 ==========");
        for (CbaFile file : similarFiles) {
            Double weightSum = weightSumMap.get(file.getId());
            Double rawScore = scoreMap.get(file.getId());
            Double baseScore = weightSum != null && weightSum > 0 ? rawScore / weightSum : 0;
            log.info("文件: {}, 类型: {}, 基础分={}, 最终分={}",
                    file.getName(), file.getSimilarityType(),
                    String.format("%.4f", baseScore),
                    String.format("%.4f", file.getComprehensiveScore()));
        }

        // 阈值过滤
        List<CbaFile> filteredFiles = similarFiles.stream()
                .filter(f -> f.getComprehensiveScore() != null && f.getComprehensiveScore() >= DOCUMENT_THRESHOLD)
                .limit(limit)
                .collect(Collectors.toList());

        // Documents below 0.35 are dropped before the limit is applied.
        log.info("阈值过滤: 阈值={}, 过滤前={}, 过滤后={}",
                DOCUMENT_THRESHOLD, similarFiles.size(), filteredFiles.size());

        processPreviewInfo(filteredFiles);
        return new SimilarityResult(sourceFile, filteredFiles);
    }

    // ==================== 视频相似查询（阈值过滤） ====================
    private SimilarityResult getSimilarVideos(CbaFile sourceFile, int limit) {
        log.info("========== 相似视频查询开始 ==========");
        // The duration is divided by 1000 only for the seconds shown in the log; a null duration
        // is logged as 0.
        log.info("源视频: id={}, name={}, tags={}, 时长={}s",
                sourceFile.getId(), sourceFile.getName(), sourceFile.getTags(),
                sourceFile.getDuration() != null ? sourceFile.getDuration() / 1000 : 0);

        // 1. 获取候选视频（只取视频类型）
        List<CbaFile> candidates = cbaFileService.lambdaQuery()
                .eq(CbaFile::getType, "VIDEO")
                .eq(CbaFile::getDeleted, 0)
                .ne(CbaFile::getId, sourceFile.getId())
                .list();

        // Every non-deleted video except the source is a candidate, so the work done by the video
        // service grows with the total number of videos.
        log.info("候选视频数: {}", candidates.size());

        // With no candidates, returns an empty result without calling the video service or
        // processPreviewInfo.
        if (candidates.isEmpty()) {
            return new SimilarityResult(sourceFile, new ArrayList<>());
        }

        // 2. 计算相似度
        List<VideoSimilarityService.VideoSimilarityResult> results =
                videoSimilarityService.findSimilarVideos(sourceFile, candidates, limit);

        // 3. 打印详细结果
        log.info("========== 相似视频排序结果 ==========");
        // Logs at most the first 15 results, whatever limit is.
        for (int i = 0; i < Math.min(15, results.size()); i++) {
            VideoSimilarityService.VideoSimilarityResult r = results.get(i);
            log.info("{}. {} : 类型={}, SimHash={}, pHash={}, dHash={}, 综合={}",
                    i + 1, r.targetFile.getName(), r.matchType,
                    String.format("%.2f", r.simhashSimilarity),
                    String.format("%.2f", r.phashSimilarity),
                    String.format("%.2f", r.dhashSimilarity),
                    String.format("%.2f", r.comprehensiveScore));
        }

        // 4. 阈值过滤
        List<CbaFile> similarVideos = results.stream()
                .filter(r -> r.comprehensiveScore >= VIDEO_THRESHOLD)
                .limit(limit)
                .map(r -> {
                    // Copies the video service's scores onto the candidate entity. Here
                    // similarityScore becomes the comprehensive score, whereas the image path
                    // keeps the best single-method similarity there and puts the combined value in
                    // comprehensiveScore.
                    CbaFile file = r.targetFile;
                    file.setSimilarityScore(r.comprehensiveScore);
                    file.setSimilarityType(r.matchType);
                    file.setSimhashSimilarity(r.simhashSimilarity);
                    file.setPhashSimilarity(r.phashSimilarity);
                    file.setDhashSimilarity(r.dhashSimilarity);
                    return file;
                })
                .collect(Collectors.toList());

        log.info("最终返回 {} 个相似视频", similarVideos.size());

        // The stream keeps the order returned by the video service; filtering and limit do not
        // re-sort.
        processPreviewInfo(similarVideos);
        return new SimilarityResult(sourceFile, similarVideos);
    }

    // ==================== 辅助方法 ====================

    private Long ensureSimHash(CbaFile file) {
        // A stored SimHash, including 0, is returned unchanged. Only a null hash with non-empty
        // content is recomputed. The result is saved on the entity and persisted through
        // updateById only when it is non-null and nonzero, so a computed 0 is returned but not
        // saved and is recomputed on each call.
        Long simHash = file.getSimhash();
        if (simHash == null && StringUtils.isNotEmpty(file.getContent())) {
            simHash = simHashUtil.computeSimHash(file.getContent());
            if (simHash != null && simHash != 0) {
                file.setSimhash(simHash);
                cbaFileService.updateById(file);
                log.info("实时计算 SimHash 并更新，文件ID: {}, SimHash: {}", file.getId(), simHash);
            }
        }
        return simHash;
    }

    /**
     * 获取或即时计算图片颜色特征
     */
    private ColorFeatureUtil.ColorFeatures getOrComputeColorFeatures(CbaFile file) {
        // A cache hit needs both complexity and low-saturation ratio. Edge variance then defaults
        // to 50, and solidEdge is derived as variance < 30, so that default yields false.
        // solidEdge is never stored and is always rederived.
        ColorFeatureUtil.ColorFeatures features = new ColorFeatureUtil.ColorFeatures();

        // 如果数据库中有缓存，直接使用
        if (file.getColorComplexity() != null && file.getLowSatRatio() != null) {
            features.setComplexity(file.getColorComplexity());
            features.setLowSatRatio(file.getLowSatRatio());
            features.setEdgeVariance(file.getEdgeVariance() != null ? file.getEdgeVariance() : 50.0);
            features.setSolidEdge(features.getEdgeVariance() < 30);
            return features;
        }

        // 即时计算
        try {
            // The stored path is resolved to an absolute file path through FileConfig before the
            // image is read.
            String fullPath = fileConfig.getFileFullPath(file.getPath());
            File imageFile = new File(fullPath);
            if (imageFile.exists()) {
                // Freshly extracted features are returned right away, while the write-back runs in
                // the background.
                features = pHashUtil.extractColorFeatures(imageFile);

                // 异步更新数据库
                updateColorFeaturesAsync(file.getId(), features);
            } else {
                // A missing image yields neutral defaults and nothing is written back, so the
                // lookup is repeated on the next request.
                features = getDefaultColorFeatures();
            }
        } catch (Exception e) {
            // Any failure while reading or extracting is logged, and neutral defaults are used
            // instead of failing the whole query.
            log.warn("获取颜色特征失败: {}", file.getPath(), e);
            features = getDefaultColorFeatures();
        }

        return features;
    }

    /**
     * Midpoint defaults. An edge variance of 50 matches the cached-branch default and is above the
     * solid-edge cut-off of 30.
     */
    private ColorFeatureUtil.ColorFeatures getDefaultColorFeatures() {
        ColorFeatureUtil.ColorFeatures features = new ColorFeatureUtil.ColorFeatures();
        features.setComplexity(0.5);
        features.setLowSatRatio(0.5);
        features.setEdgeVariance(50);
        features.setSolidEdge(false);
        return features;
    }

    /**
     * 异步更新数据库中的颜色特征
     */
    private void updateColorFeaturesAsync(String fileId, ColorFeatureUtil.ColorFeatures features) {
        // runAsync without an executor runs on the common ForkJoinPool. The caller does not wait,
        // and a failed update is only logged, so the next request may compute the features again.
        CompletableFuture.runAsync(() -> {
            try {
                cbaFileService.lambdaUpdate()
                        .eq(CbaFile::getId, fileId)
                        .set(CbaFile::getColorComplexity, features.getComplexity())
                        .set(CbaFile::getLowSatRatio, features.getLowSatRatio())
                        .set(CbaFile::getEdgeVariance, features.getEdgeVariance())
                        .update();
                log.debug("异步更新颜色特征成功: fileId={}", fileId);
            } catch (Exception e) {
                log.warn("异步更新颜色特征失败: fileId={}", fileId, e);
            }
        });
    }

    /**
     * Merges one query hit into the three per-id maps. Scores and weights are summed, so the same
     * id returned twice by one query is counted twice.
     */
    private void addSimilarityScore(Map<String, CbaFile> fileMap,
                                    Map<String, Double> scoreMap,
                                    Map<String, Double> weightSumMap,
                                    CbaFile file,
                                    double weightedScore,
                                    double weight,
                                    String type) {
        String id = file.getId();

        // 累加加权分数
        Double currentScore = scoreMap.getOrDefault(id, 0.0);
        scoreMap.put(id, currentScore + weightedScore);

        // 累加权重
        Double currentWeight = weightSumMap.getOrDefault(id, 0.0);
        weightSumMap.put(id, currentWeight + weight);

        // Later hits for an id update the first entity stored for it; the later instance's other
        // fields are discarded.
        CbaFile existing = fileMap.get(id);
        if (existing != null) {
            // 合并类型
            String existingType = existing.getSimilarityType();
            // Types are joined with "+", for example "SimHash+pHash". The check is a substring
            // test, and none of the four labels contains another, so repeat hits add nothing.
            if (existingType != null && !existingType.contains(type)) {
                existing.setSimilarityType(existingType + "+" + type);
            }
            // 更新最高相似度（用于展示）
            if (file.getSimilarityScore() != null &&
                    (existing.getSimilarityScore() == null || file.getSimilarityScore() > existing.getSimilarityScore())) {
                // Keeps the highest single-method similarity for display; the ranking uses the
                // weighted totals instead.
                existing.setSimilarityScore(file.getSimilarityScore());
            }
        } else {
            // Overwrites whatever similarityType the repository set on the entity with the label
            // of the query that found it first.
            file.setSimilarityType(type);
            fileMap.put(id, file);
        }
    }

    private void processPreviewInfo(List<CbaFile> files) {
        for (CbaFile file : files) {
            if (StringUtils.isNotEmpty(file.getPath())) {
                // String.replace removes every occurrence of the prefix, not only a leading one.
                // For a storage root of /root and a path of /root/a/b.jpg, sonPath becomes
                // /a/b.jpg.
                file.setSonPath(file.getPath().replace(fileStoragePath, ""));
            }
            if (StringUtils.isNotEmpty(file.getCover())) {
                // Covers are stripped of the thumbnail root in the same way; empty or null covers
                // leave sonCover untouched.
                file.setSonCover(file.getCover().replace(videoThumbPath, ""));
            }
            formatFileSize(file);
        }
    }

    private void formatFileSize(CbaFile file) {
        // A null size leaves sizeText unset. The bounds are strict, so exactly 1024 bytes gives
        // "1.0KB" and 1536 gives "1.5KB". The decimal separator follows the default locale.
        if (file.getSize() != null) {
            long size = file.getSize();
            if (size < 1024) {
                file.setSizeText(size + "B");
            } else if (size < 1024 * 1024) {
                file.setSizeText(String.format("%.1fKB", size / 1024.0));
            } else if (size < 1024 * 1024 * 1024) {
                file.setSizeText(String.format("%.1fMB", size / (1024.0 * 1024)));
            } else {
                file.setSizeText(String.format("%.1fGB", size / (1024.0 * 1024 * 1024)));
            }
        }
    }

    /**
     * Pairs the source with the list it was given; no copy is made, so later changes to that list
     * show through getSimilarFiles and getTotal.
     */
    public static class SimilarityResult {
        private final CbaFile sourceFile;
        private final List<CbaFile> similarFiles;

        public SimilarityResult(CbaFile sourceFile, List<CbaFile> similarFiles) {
            this.sourceFile = sourceFile;
            this.similarFiles = similarFiles;
        }

        public CbaFile getSourceFile() {
            return sourceFile;
        }

        public List<CbaFile> getSimilarFiles() {
            return similarFiles;
        }

        public int getTotal() {
            return similarFiles.size();
        }
    }
}
