/*
 * Decides, for each file row, whether its stored metadata is incomplete, and re-runs the matching
 * file processor to fill the gaps. needsCompensation first requires the file to exist on disk and
 * then checks the basic fields. It then hands off by type to one of four checkers, whose
 * strictness grows from QUICK to AUTO to FULL. compensateSingleFile loads a row, repeats that
 * check, picks a processor from the factory by type and passes it the physical file;
 * compensateAsync and checkAndCompensateAsync drive it over lists of IDs.
 * findFilesNeedingCompensation and getCompensationStats query the database directly, with SQL
 * conditions that cover only part of the in-memory checks.
 */
package org.jeecg.modules.lehuo.files.metadata;

import cn.hutool.core.convert.Convert;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.processor.FileProcessor;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 文件元数据补偿服务
 * <p>
 * 提供异步补偿机制，当检测到元数据不完整时触发补救。
 * </p>
 */
@Slf4j
@Service
public class MetadataCompensationService {

    /**
     * Source of file rows: single lookups by ID, batch lookups by ID list, and the lambda queries
     * used for searching and counting.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Maps a stored type string to the FileProcessor that recomputes its metadata;
     * compensateSingleFile skips the file when this returns null.
     */
    @Autowired
    private FileProcessorFactory processorFactory;

    @Autowired
    private FileDatabaseService fileDatabaseService;

    /**
     * 文件配置（用于获取物理路径）
     */
    @Autowired
    private FileConfig fileConfig;

    // ==================== 补偿模式定义 ====================

    /**
     * 补偿模式枚举
     * <p>
     * 定义不同级别的补偿检查：
     * - QUICK: 快速检查，不检查元数据字段及 OCR 等高级字段
     * - AUTO: 在快速检查基础上额外检查元数据字段
     * - FULL: 完整检查，包括元数据、图片高级特征、OCR、SimHash 等
     * </p>
     */
    public enum CompensationMode {
        /**
         * 快速补偿模式
         */
        QUICK,

        /**
         * 自动补偿模式
         */
        AUTO,

        /**
         * 完整补偿模式
         */
        FULL
    }

    // ==================== 同步检测方法 ====================

    /**
     * 判断文件是否需要快速补偿
     *
     * @param file 文件实体
     * @return true 表示需要快速补偿
     */
    public boolean needsQuickCompensation(CbaFile file) {
        // QUICK runs the fewest checks. It covers image size and hashes, every video field, and
        // document and text content state, but not the metadata field, image features, OCR text or
        // SimHash.
        return needsCompensation(file, CompensationMode.QUICK);
    }

    /**
     * 判断文件是否需要完整补偿
     * <p>
     * 完整补偿检查所有可能的元数据字段，包括 OCR、作者等
     * </p>
     *
     * @param file 文件实体
     * @return true 表示需要完整补偿
     */
    public boolean needsFullCompensation(CbaFile file) {
        // On top of AUTO, FULL adds image colour, saturation and edge features, the OCR state, and
        // SimHash for images, documents and text whose content_flag is 1.
        return needsCompensation(file, CompensationMode.FULL);
    }

    /**
     * 根据模式判断文件是否需要补偿
     * <p>
     * 如果文件物理不存在，返回 false（跳过补偿）。
     * 如果 FS 层必要字段缺失（MD5、Size 为空），返回 true（需要补偿）。
     * 根据文件类型检查对应的分析元数据是否完整。
     * </p>
     *
     * @param file 文件实体
     * @param mode 补偿模式
     * @return true 表示需要补偿
     */
    private boolean needsCompensation(CbaFile file, CompensationMode mode) {
        // A null entity counts as nothing to repair.
        if (file == null) {
            return false;
        }

        // =============================================================
        // 1. 物理文件存在性检查
        // =============================================================
        String fullPath = fileConfig.getFileFullPath(file.getPath());
        // The disk check comes first, so a row whose file is gone or is a directory is never
        // reported as needing repair, whatever its fields hold.
        java.io.File diskFile = new java.io.File(fullPath);
        
        // 如果文件在磁盘上不存在，直接返回 false (不需要补偿)
        if (!diskFile.exists() || !diskFile.isFile()) {
            return false;
        }

        String type = file.getType();
        if (type == null) {
            // A null type is reported as needing repair before MD5 or size are looked at, because
            // the type switch below cannot run on null.
            return true;
        }

        // =============================================================
        // 2. 检查 FS 层必要字段 (数据库里的字段为空，但磁盘文件存在)
        // =============================================================
        
        // 如果 MD5 为空，需要补偿
        if (isEmpty(file.getFileMd5())) {
            log.debug("缺少 MD5，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }
        
        // 如果大小为空，也需要补偿
        if (file.getSize() == null || file.getSize() == 0) {
            log.debug("缺少 Size，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }

        // 检查扩展名
        if (isEmpty(file.getExt())) {
            log.debug("缺少 Ext，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }
        
        // 检查类型
        if (isEmpty(file.getType())) {
            // Only an empty type string can reach this check, because a null type has already
            // returned true above.
            log.debug("缺少 Type，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }

        // =============================================================
        // 3. 根据文件类型检查业务元数据
        // =============================================================
        switch (type) {
            // Labels must match the stored type exactly, in upper case. Any other type passes as
            // complete once the basic fields are present.
            case "IMAGE":
                if (checkImageCompensation(file, mode)) return true;
                break;
            case "VIDEO":
                if (checkVideoCompensation(file, mode)) return true;
                break;
            case "WORD":
            case "EXCEL":
            case "PPT":
            case "PDF":
                if (checkDocumentCompensation(file, mode)) return true;
                break;
            case "TEXT":
                if (checkTextCompensation(file, mode)) return true;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * 检查图片文件是否需要补偿
     * <p>根据补偿模式检查不同的元数据字段</p>
     */
    private boolean checkImageCompensation(CbaFile file, CompensationMode mode) {
        // 尺寸
        if (file.getWidth() == null || file.getWidth() == 0 ||
                file.getHeight() == null || file.getHeight() == 0) {
            log.debug("图片缺少尺寸，需要补偿: id={}", file.getId());
            return true;
        }
        
        // AUTO/FULL 模式需要检查元数据
        if ((mode == CompensationMode.AUTO || mode == CompensationMode.FULL) 
                && isEmpty(file.getMetadata())) {
            // The metadata field is skipped only in QUICK mode.
            log.debug("图片缺少元数据，需要补偿: id={}", file.getId());
            return true;
        }
        
        // 感知哈希
        if (file.getPhash() == null || file.getPhash() == 0L) {
            // A hash of 0 is read the same as null, meaning not yet computed.
            log.debug("图片缺少 pHash，需要补偿: id={}", file.getId());
            return true;
        }
        // 检测 dHash 是否缺失
        if (file.getDhash() == null || file.getDhash() == 0L) {
            log.debug("图片缺少 dHash，需要补偿: id={}", file.getId());
            return true;
        }
        
        // FULL 模式需要检查高级特征
        if (mode == CompensationMode.FULL) {
            // These three features are only null-checked, so a stored 0 counts as computed.
            if (file.getColorComplexity() == null) {
                log.debug("图片缺少颜色复杂度，需要补偿: id={}", file.getId());
                return true;
            }
            if (file.getLowSatRatio() == null) {
                log.debug("图片缺少低饱和比例，需要补偿: id={}", file.getId());
                return true;
            }
            if (file.getEdgeVariance() == null) {
                log.debug("图片缺少边缘方差，需要补偿: id={}", file.getId());
                return true;
            }
        }
        // FULL 模式下检查 OCR 是否已执行过
        if (mode == CompensationMode.FULL) {
            // content_flag works as a small state: null or 0 means OCR has not been tried, 1 means
            // text was found, and 2 means the image was found to hold none.
            Integer contentFlag = file.getContentFlag();

            // 状态机检查：如果完全没有标记，说明还没跑过 OCR
            if (contentFlag == null || contentFlag == 0) {
                log.debug("图片未尝试 OCR（content_flag={}），需要补偿: id={}", contentFlag, file.getId());
                return true;
            }

            // 如果标记为"有文字"(1)，检查内容是否为空
            if (contentFlag == 1) {
                // With flag 1, the OCR text is checked first and then its SimHash; with flag 2
                // there is no text, so no SimHash is required.
                if (isEmpty(file.getContent())) {
                    log.debug("图片标记有文字但 content 为空，需要补偿: id={}", file.getId());
                    return true;
                }
                // 检查 SimHash 是否缺失（只有明确识别出文字才需要算 SimHash）
                if (file.getSimhash() == null || file.getSimhash() == 0L) {
                    log.debug("图片有 OCR 文字但缺少 SimHash，需要补偿: id={}", file.getId());
                    return true;
                }
            }

            // 已标记为"无文字"(2)，直接跳过 OCR 补偿
            if (contentFlag == 2) {
                log.debug("图片已确认无文字（content_flag=2），跳过 OCR 补偿: id={}", file.getId());
                return false;
            }
        }
        
        // Flag values other than null, 0, 1 and 2 are treated as done, the same as flag 2.
        return false;
    }

    /**
     * 检查视频文件是否需要补偿
     */
    private boolean checkVideoCompensation(CbaFile file, CompensationMode mode) {
        // Mode is never consulted here: every mode applies the same checks on duration, size and
        // cover, so QUICK and FULL always agree for videos.
        if (file.getDuration() == null || file.getDuration() == 0) {
            log.debug("视频缺少时长，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }
        if (file.getWidth() == null || file.getWidth() == 0 || file.getHeight() == null || file.getHeight() == 0) {
            log.debug("视频缺少尺寸，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }
        // An empty cover string counts as missing, the same as null.
        if (isEmpty(file.getCover())) {
            log.debug("视频缺少封面，需要补偿: id={}, path={}", file.getId(), file.getPath());
            return true;
        }
        return false;
    }

    /**
     * 检查文档文件是否需要补偿
     * <p>根据 content_flag 判断 - 如果为 2（无文字）则跳过内容补偿</p>
     * <p><b>注意：</b>MD5、Size 等基础字段已在 needsCompensation 开头统一检查</p>
     */
    private boolean checkDocumentCompensation(CbaFile file, CompensationMode mode) {
        // Unlike images, a document's content state is checked in every mode, QUICK included.
        Integer contentFlag = file.getContentFlag();

        // 检查 content_flag 是否为空或 0（从未尝试提取内容）
        if (contentFlag == null || contentFlag == 0) {
            log.debug("文档未尝试提取内容（content_flag={}），需要补偿: id={}, path={}", 
                contentFlag, file.getId(), file.getPath());
            return true;
        }

        // 如果 content_flag=1（有内容），检查 content 是否为空
        if (contentFlag == 1) {
            if (isEmpty(file.getContent())) {
                log.debug("文档标记有内容但 content 为空，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
            
            // 检查内容长度是否为 0
            if (file.getContentLength() == null || file.getContentLength() == 0) {
                // Both the text and its recorded length must be set; non-empty content with a null
                // or zero content_length still counts as incomplete.
                log.debug("文档标记有内容但内容长度为0，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
        }

        // 如果 content_flag=2（无文字），跳过内容补偿
        if (contentFlag == 2) {
            // Flag 2 only logs, and control falls through, so in AUTO and FULL a document with no
            // text can still be flagged for a missing metadata field.
            log.debug("文档已确认无内容（content_flag=2），跳过内容补偿: id={}, path={}", 
                file.getId(), file.getPath());
            // 继续检查元数据
        }

        // 检查元数据 - 仅在 AUTO/FULL 模式
        if (mode == CompensationMode.AUTO || mode == CompensationMode.FULL) {
            // The same metadata check also runs under FULL.
            if (isEmpty(file.getMetadata())) {
                log.debug("文档缺少元数据，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
        }

        // FULL 模式：额外检查 SimHash
        if (mode == CompensationMode.FULL) {
            // 只有在 content_flag=1 但 simhash 为空时才补偿
            if (contentFlag == 1 && (file.getSimhash() == null || file.getSimhash() == 0L)) {
                log.debug("文档有内容但缺少 SimHash，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
            
            // A missing author only writes a log line and never changes the result, so it cannot
            // by itself keep a document queued.
            if (isEmpty(file.getAuthor())) {
                // 作者字段可能确实为空，这里只做日志记录，不强制补偿
                log.debug("文档缺少作者信息，将尝试补充: id={}", file.getId());
            }
        }

        return false;
    }

    /**
     * 检查文本文件是否需要补偿
     * <p>根据 content_flag 判断 - 如果为 2（无文字）则跳过内容补偿</p>
     */
    private boolean checkTextCompensation(CbaFile file, CompensationMode mode) {
        // Content checks are the same as for documents, but metadata is required only in FULL, so
        // AUTO and QUICK give the same answer for text files.
        Integer contentFlag = file.getContentFlag();

        // 检查 content_flag 是否为空或 0（从未尝试提取内容）
        if (contentFlag == null || contentFlag == 0) {
            log.debug("文本文件未尝试提取内容（content_flag={}），需要补偿: id={}, path={}", 
                contentFlag, file.getId(), file.getPath());
            return true;
        }

        // 如果 content_flag=1（有内容），检查内容字段
        if (contentFlag == 1) {
            if (isEmpty(file.getContent())) {
                log.debug("文本文件标记有内容但 content 为空，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
            
            // 检查内容长度是否为 0
            if (file.getContentLength() == null || file.getContentLength() == 0) {
                log.debug("文本文件标记有内容但内容长度为0，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
        }

        // 如果 content_flag=2（无文字），跳过内容补偿
        if (contentFlag == 2) {
            log.debug("文本文件已确认无内容（content_flag=2），跳过内容补偿: id={}, path={}", 
                file.getId(), file.getPath());
        }

        if (mode == CompensationMode.FULL) {
            // 只有在 content_flag=1 但 simhash 为空时才补偿
            if (contentFlag == 1 && (file.getSimhash() == null || file.getSimhash() == 0L)) {
                log.debug("文本文件有内容但缺少 SimHash，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
            // Checked after SimHash, and only in FULL mode.
            if (isEmpty(file.getMetadata())) {
                log.debug("文本文件缺少元数据统计，需要补偿: id={}, path={}", 
                    file.getId(), file.getPath());
                return true;
            }
        }

        return false;
    }

    /**
     * 检查字符串是否为空
     */
    private boolean isEmpty(String str) {
        // A whitespace-only string counts as present.
        return str == null || str.isEmpty();
    }

    /**
     * 检查列表是否为空
     */
    private boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    // ==================== 异步补偿方法 ====================

    /**
     * 异步补偿元数据
     * <p>
     * 在后台线程中执行元数据补充，不阻塞主流程。
     * 使用 FileProcessorFactory 获取对应的处理器进行补充。
     * </p>
     *
     * @param fileIds 需要补偿的文件ID列表
     */
    @Async
    public void compensateAsync(List<String> fileIds) {
        // Null or empty input returns before the start and finish log lines are written.
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }

        log.info("开始异步补偿元数据，共 {} 个文件", fileIds.size());
        long startTime = System.currentTimeMillis();
        int successCount = 0;
        int failCount = 0;

        // 批量处理，每批10个，单个文件失败不影响其他文件
        for (List<String> batch : partition(fileIds, 10)) {
            // Batches run one after another in this same call. For example, 23 IDs give batches of
            // 10, 10 and 3, handled in list order.
            for (String fileId : batch) {
                try {
                    // Every ID is re-evaluated under FULL, whatever mode was used to select it. A
                    // false return covers both nothing to do and a failure, so a file already
                    // complete is tallied as a failure.
                    if (compensateSingleFile(fileId, CompensationMode.FULL)) {
                        successCount++;
                    } else {
                        failCount++;
                    }
                } catch (Exception e) {
                    // compensateSingleFile catches its own exceptions. This catch keeps one ID
                    // from ending the loop if anything still escapes.
                    log.error("补偿文件异常: fileId={}", fileId, e);
                    failCount++;
                }
            }
        }

        long cost = System.currentTimeMillis() - startTime;
        log.info("异步补偿元数据完成: 成功={}, 失败={}, 耗时={}ms", successCount, failCount, cost);
    }

    /**
     * 补偿单个文件
     * <p>
     * 根据文件类型和补偿模式，调用对应的处理器执行元数据补充。
     * </p>
     *
     * @param fileId 文件ID
     * @param mode   补偿模式
     * @return true 表示补偿成功
     */
    public boolean compensateSingleFile(String fileId, CompensationMode mode) {
        try {
            // 获取文件实体
            CbaFile file = cbaFileService.getById(fileId);
            // An ID with no row returns false instead of throwing.
            if (file == null) {
                log.debug("文件不存在，跳过补偿: {}", fileId);
                return false;
            }

            // 检查是否需要补偿
            if (!needsCompensation(file, mode)) {
                log.debug("文件元数据完整，无需补偿: {}", file.getPath());
                return false;
            }

            // 获取对应的处理器
            FileProcessor processor = processorFactory.getProcessor(file.getType());
            if (processor == null) {
                log.debug("无对应处理器，跳过补偿: type={}", file.getType());
                return false;
            }

            // 通过 FileConfig 获取物理文件
            String fullPath = fileConfig.getFileFullPath(file.getPath());
            File physicalFile = new File(fullPath);

            // This repeats the disk check from needsCompensation, using exists() alone, for a file
            // removed between that check and now.
            if (!physicalFile.exists()) {
                log.debug("物理文件不存在，跳过补偿: {}", fullPath);
                return false;
            }

            log.info("开始补偿文件元数据: id={}, path={}, type={}",
                    fileId, file.getPath(), file.getType());

            // The loaded entity goes to the processor's new-file entry point, so that processor
            // decides which fields are refreshed and saved. This method only reports whether the
            // call returned without an exception.
            processor.processNewFile(physicalFile, file.getPath(), file, file.getExt());

            log.info("文件元数据补偿完成: id={}, path={}", fileId, file.getPath());
            return true;

        } catch (Exception e) {
            // Any exception from the lookup, the check or the processing becomes false, which
            // callers cannot tell apart from not needed.
            log.error("补偿文件元数据失败: fileId={}", fileId, e);
            return false;
        }
    }

    // ==================== 定时检测方法 ====================

    /**
     * 检测并补偿不完整的存量数据
     * <p>
     * 此方法可在扫描完成后调用，检测本次扫描的文件中是否有需要补偿的。
     * </p>
     *
     * @param fileIds 本次扫描的文件ID列表
     * @param mode    补偿模式
     */
    @Async
    public void checkAndCompensateAsync(List<String> fileIds, CompensationMode mode) {
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }

        // 筛选需要补偿的文件
        List<String> needCompensate = new ArrayList<>();
        // Only rows that exist come back, so the total in the log below may be larger than the
        // number of rows checked.
        List<CbaFile> files = cbaFileService.listByIds(fileIds);

        for (CbaFile file : files) {
            // Filtering uses the caller's mode. Each mode's checks are a subset of FULL's, so a
            // file chosen here still needs FULL compensation when compensateAsync re-checks it,
            // unless the row changed in between.
            if (needsCompensation(file, mode)) {
                needCompensate.add(file.getId());
            }
        }

        if (!needCompensate.isEmpty()) {
            log.info("从 {} 个文件中发现 {} 个需要完整补偿", fileIds.size(), needCompensate.size());
            compensateAsync(needCompensate);
        } else {
            log.debug("所有文件元数据已完整，无需补偿");
        }
    }

    /**
     * 查找需要完整补偿的文件ID列表
     * <p>
     * 扫描数据库中需要完整补偿的文件。
     * </p>
     *
     * @param limit    返回数量限制
     * @param fileType 文件类型（当前未参与查询）
     * @return 需要完整补偿的文件ID列表
     */
    public List<String> findFilesNeedingCompensation(int limit, String fileType) {
        // 1. 收集所有需要补偿的 ID
        List<String> allNeededIds = new ArrayList<>();

        // 2. 查找缺少基础信息的文件 (MD5/Size)
        List<CbaFile> basicMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .and(w -> w.isNull(CbaFile::getFileMd5)
                        .or().eq(CbaFile::getFileMd5, "")
                        .or().isNull(CbaFile::getSize)
                        .or().eq(CbaFile::getSize, 0))
                // LIMIT 需追加到 SQL 末尾
                .last(limit > 0 ? "LIMIT " + limit : "")
                .list();

        // First query: rows not deleted that lack an MD5 or a size, capped in SQL by last() when
        // limit is positive.
        allNeededIds.addAll(basicMissing.stream().map(CbaFile::getId).collect(Collectors.toList()));

        // 如果已经达到 limit，直接返回
        if (allNeededIds.size() >= limit) {
            // The capped query cannot return more than limit rows. With limit 0 it runs uncapped,
            // but this check is true at once and an empty list is returned.
            return allNeededIds.subList(0, limit);
        }

        // 计算剩余配额
        int remainingLimit = limit - allNeededIds.size();

        // 3. 查找缺少 IMAGE 元数据的文件
        List<CbaFile> imageMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .eq(CbaFile::getType, "IMAGE")
                .and(w -> w.isNull(CbaFile::getWidth)
                        .or().eq(CbaFile::getWidth, 0)
                        .or().isNull(CbaFile::getHeight)
                        .or().eq(CbaFile::getHeight, 0))
                .last(limit > 0 ? "LIMIT " + remainingLimit : "")
                .list();
        // Worked quota: with limit 50 and 12 basic rows, the image query asks for 38; if it finds
        // 30, the total is 42 and the video query asks for 8.
        allNeededIds.addAll(imageMissing.stream().map(CbaFile::getId).collect(Collectors.toList()));

        // Each later query runs only while quota remains, and asks for at most what is left, so
        // with a positive limit the result never holds more than limit IDs.
        if (allNeededIds.size() >= limit) return allNeededIds;
        remainingLimit = limit - allNeededIds.size();

        // 4. 查找缺少 VIDEO 元数据的文件 (含封面检查)
        List<CbaFile> videoMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .eq(CbaFile::getType, "VIDEO")
                .and(w -> w.isNull(CbaFile::getDuration)
                        .or().eq(CbaFile::getDuration, 0)
                        .or().isNull(CbaFile::getWidth)
                        .or().eq(CbaFile::getWidth, 0)
                        .or().isNull(CbaFile::getHeight)
                        .or().eq(CbaFile::getHeight, 0)
                        // 缺封面的也找出来
                        .or().isNull(CbaFile::getCover)
                        .or().eq(CbaFile::getCover, ""))
                .last(limit > 0 ? "LIMIT " + remainingLimit : "")
                .list();
        // These conditions match checkVideoCompensation: duration, width, height and cover.
        allNeededIds.addAll(videoMissing.stream().map(CbaFile::getId).collect(Collectors.toList()));

        if (allNeededIds.size() >= limit) return allNeededIds;
        remainingLimit = limit - allNeededIds.size();

        // 5. 查找缺少文档元数据的文件
        List<String> docTypes = Arrays.asList("WORD", "EXCEL", "PPT", "PDF", "TEXT");
        // TEXT is grouped with the document types here. The SQL looks only at content and its
        // length, not at content_flag, metadata or SimHash as the in-memory checks do.
        List<CbaFile> docMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .in(CbaFile::getType, docTypes)
                .and(w -> w.isNull(CbaFile::getContent)
                        .or().eq(CbaFile::getContent, "")
                        .or().isNull(CbaFile::getContentLength)
                        .or().eq(CbaFile::getContentLength, 0))
                .last(limit > 0 ? "LIMIT " + remainingLimit : "")
                .list();
        allNeededIds.addAll(docMissing.stream().map(CbaFile::getId).collect(Collectors.toList()));

        return allNeededIds;
    }

    /**
     * 获取需要补偿的文件统计信息
     *
     * @return 统计信息 Map
     */
    public Map<String, Integer> getCompensationStats() {
        Map<String, Integer> stats = new HashMap<>();

        // 基础信息缺失
        long basicMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .and(w -> w.isNull(CbaFile::getFileMd5)
                        .or().eq(CbaFile::getFileMd5, "")
                        .or().isNull(CbaFile::getSize)
                        .or().eq(CbaFile::getSize, 0))
                .count();
        // Each count uses the same conditions as findFilesNeedingCompensation, with no limit;
        // Convert.toInt narrows the long count to int.
        stats.put("basicMissing", Convert.toInt(basicMissing));

        // 图片元数据缺失
        long imageMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .eq(CbaFile::getType, "IMAGE")
                .and(w -> w.isNull(CbaFile::getWidth)
                        .or().eq(CbaFile::getWidth, 0)
                        .or().isNull(CbaFile::getHeight)
                        .or().eq(CbaFile::getHeight, 0))
                .count();
        // Images are counted only on missing width or height, not on hashes, metadata or OCR
        // state.
        stats.put("imageMissing", Convert.toInt(imageMissing));

        // 视频元数据缺失
        long videoMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .eq(CbaFile::getType, "VIDEO")
                .and(w -> w.isNull(CbaFile::getDuration)
                        .or().eq(CbaFile::getDuration, 0)
                        .or().isNull(CbaFile::getWidth)
                        .or().eq(CbaFile::getWidth, 0)
                        .or().isNull(CbaFile::getHeight)
                        .or().eq(CbaFile::getHeight, 0)
                        // 统计缺失封面的视频
                        .or().isNull(CbaFile::getCover)
                        .or().eq(CbaFile::getCover, ""))
                .count();
        // Covers are part of the condition, so a video with a known size and duration but no cover
        // is counted.
        stats.put("videoMissing", Convert.toInt(videoMissing));

        // 文档元数据缺失
        List<String> docTypes = Arrays.asList("WORD", "EXCEL", "PPT", "PDF", "TEXT");
        long docMissing = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .in(CbaFile::getType, docTypes)
                .and(w -> w.isNull(CbaFile::getContent)
                        .or().eq(CbaFile::getContent, "")
                        .or().isNull(CbaFile::getContentLength)
                        .or().eq(CbaFile::getContentLength, 0))
                .count();
        // Uses the same five-type list and content-only condition as the search above.
        stats.put("docMissing", Convert.toInt(docMissing));

        // totalMissing adds the four category counts. A row that falls in two categories, such as
        // an image with neither an MD5 nor a width, adds to the total twice.
        stats.put("totalMissing", Convert.toInt(
                Convert.toInt(basicMissing) + Convert.toInt(imageMissing) + Convert.toInt(videoMissing) + Convert.toInt(docMissing)));

        return stats;
    }

    /**
     * 列表分区工具
     */
    private <T> List<List<T>> partition(List<T> list, int size) {
        // Each partition is a subList view backed by the input list, not a copy.
        List<List<T>> partitions = new ArrayList<>();
        // With 23 items and size 10, i takes 0, 10 and 20, giving ranges [0,10), [10,20) and
        // [20,23); the last one is clamped by Math.min.
        for (int i = 0; i < list.size(); i += size) {
            partitions.add(list.subList(i, Math.min(i + size, list.size())));
        }
        return partitions;
    }
}
