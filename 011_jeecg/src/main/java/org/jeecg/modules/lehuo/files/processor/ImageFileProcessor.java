/*
 * Indexes image files into a CbaFile record and saves it through cbaFileService. New, changed and
 * restored images all go through one pipeline. Tika metadata is parsed into dimension, camera and
 * GPS columns, and ImageIO fills in missing dimensions. OCR text is validated and cleaned before
 * it becomes content, then pHash and dHash, the file MD5 and colour features are added before a
 * single updateById. Failures in metadata parsing, ImageIO reading, OCR and colour extraction are
 * caught and logged so the record is still written, and needsMetadata uses the stored columns to
 * decide whether a record must be processed again.
 */
package org.jeecg.modules.lehuo.files.processor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.extractor.TikaExtractor;
import org.jeecg.modules.lehuo.files.ocr.OcrEngineManager;
import org.jeecg.modules.lehuo.files.ocr.OcrValidator;
import org.jeecg.modules.lehuo.files.util.ColorFeatureUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 图片文件处理器
 *
 * 处理图片文件的索引更新：元数据提取 → OCR → SimHash → pHash → dHash → 颜色特征
 *
 * 核心特点:
 * 1. 使用 Tika 提取元数据（不提取内容）
 * 2. 使用 ImageIO 补充获取图片尺寸
 * 3. 使用 OCR 实际识别图片内容
 */
@Component
public class ImageFileProcessor extends BaseFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ImageFileProcessor.class);

    /**
     * Used here only to compute the file's MD5 when the record has none stored.
     */
    @Autowired
    private FileDatabaseService fileDatabaseService;

    /**
     * Tika 提取器 - 用于提取图片元数据
     * 注意：只提取元数据，不提取内容
     */
    @Autowired
    private TikaExtractor tikaExtractor;

    /**
     * OCR 引擎管理器（可选）
     */
    @Autowired(required = false)
    private OcrEngineManager ocrEngineManager;

    /**
     * OCR 结果验证器
     */
    @Autowired
    private OcrValidator ocrValidator;

    /**
     * 颜色特征工具类
     */
    @Autowired
    private ColorFeatureUtil colorFeatureUtil;

    /**
     * One Gson instance parses the metadata JSON in both metadata parsers; Gson instances can be
     * shared across threads.
     */
    private final Gson gson = new Gson();

    @Override
    public String getSupportedType() {
        return "IMAGE";
    }
    /**
     * Fills fileInfo in place and persists it with one updateById at the end. The order matters:
     * the ImageIO fallback only checks the dimensions left after metadata parsing, so metadata
     * must run first.
     */
    @Override
    public void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【图片处理】开始处理新图片: {}", relativePath);

        // ===== 元数据提取（使用 Tika，只提取元数据，不提取内容）=====
        String metadataJson = tikaExtractor.extractMetadataOnly(file);
        boolean hasMetadata = false;
        // A null, empty or bare "{}" result counts as no metadata, so the metadata column and the
        // fields derived from it are not touched by this block.
        if (metadataJson != null && !metadataJson.isEmpty() && !"{}".equals(metadataJson)) {
            fileInfo.setMetadata(metadataJson);
            // 提取 EXIF 信息到固定列
            extractMetadataToFields(metadataJson, fileInfo);
            hasMetadata = true;
            log.debug("【图片处理】从 Tika 提取到元数据，尺寸: {}x{}", fileInfo.getWidth(), fileInfo.getHeight());
        }

        // 用 ImageIO 补充获取尺寸（当 Tika 提取不到时）
        if (fileInfo.getWidth() == null || fileInfo.getWidth() == 0
                || fileInfo.getHeight() == null || fileInfo.getHeight() == 0) {
            // Reached when either dimension is still null or 0, for example when Tika gave a width
            // of 800 but no height. ImageIO then decodes the image and overwrites both values, and
            // it returns null when no installed reader handles the format.
            try {
                BufferedImage img = ImageIO.read(file);
                if (img != null) {
                    fileInfo.setWidth(img.getWidth());
                    fileInfo.setHeight(img.getHeight());
                    log.info("【图片处理】使用 ImageIO 获取尺寸: {}x{}", img.getWidth(), img.getHeight());
                } else {
                    log.warn("【图片处理】ImageIO 无法读取图片: {}", file.getAbsolutePath());
                }
            } catch (Exception e) {
                // A read error leaves the dimensions as they were, and the pipeline continues with
                // OCR.
                log.warn("【图片处理】ImageIO 读取尺寸失败: {}", e.getMessage());
            }
        }

        // ===== OCR 识别总是执行（实际识别图片内容）=====
        String ocrText = performOcr(file);

        // ===== 【质量验证】使用共用验证器判断 OCR 结果是否有效 =====
        boolean isValidOcr = ocrValidator.isValidOcrResult(ocrText);
        // OCR runs whether or not metadata was found. The empty string that performOcr returns
        // when the engine is missing, unavailable or failing goes to the validator like any other
        // text.
        if (isValidOcr) {
            // ===== 【数据清洗】清洗 OCR 文本（压缩多余换行和空白）=====
            String cleanedContent = cleanContent(ocrText);
            // ===== OCR 识别到有效文字，写入数据库 =====
            fileInfo.setContent(cleanedContent);
            // The length is taken after cleaning so it matches the stored text: raw "a   b" is
            // stored as "a b" with length 3.
            fileInfo.setContentLength(cleanedContent.length());
            setContentFlag(fileInfo, true);  // 使用 setContentFlag 设置 content_flag=1
            // Called only after the cleaned text has been placed on fileInfo.
            setSimHashFromContent(fileInfo);
            log.info("【图片处理】OCR识别到有效文字 {} 个字符", cleanedContent.length());
        } else {
            // ===== OCR识别为无效（纯噪音或操作失败），content_flag=2 =====
            fileInfo.setContent(null); // 不存储无效内容
            fileInfo.setContentLength(0);
            setContentFlag(fileInfo, false);  // 使用 setContentFlag 设置 content_flag=2
            // Resetting simhash to 0 stops a value from an earlier run with valid text from
            // staying on the record.
            fileInfo.setSimhash(0L);
            log.info("【图片处理】OCR识别结果无效（噪音），content_flag=2");
        }

        // 计算图片指纹 hash（pHash + dHash）
        setPHash(file, fileInfo);
        // Both image hashes are computed whatever the OCR outcome was.
        setDHash(file, fileInfo);

        // 计算 file_md5（直接使用文件的 MD5）
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            // Calculated only when no MD5 is stored; on this path fileMd5 and rawMd5 both receive
            // the same value.
            String md5 = fileDatabaseService.calculateFileMd5(file);
            fileInfo.setFileMd5(md5);
            fileInfo.setRawMd5(md5);
        }

        // ===== 提取颜色特征 =====
        try {
            ColorFeatureUtil.ColorFeatures features = colorFeatureUtil.extractFeatures(file);
            fileInfo.setColorComplexity(features.getComplexity());
            fileInfo.setLowSatRatio(features.getLowSatRatio());
            fileInfo.setEdgeVariance(features.getEdgeVariance());
            log.debug("【颜色特征】复杂度={:.3f}, 低饱和比={:.3f}", features.getComplexity(), features.getLowSatRatio());
        } catch (Exception e) {
            // On any failure the three colour columns get fixed values (0.5, 0.5, 50.0), so the
            // record still receives values for them before it is saved.
            log.warn("提取颜色特征失败: {}", relativePath, e);
            // 设置默认值
            fileInfo.setColorComplexity(0.5);
            fileInfo.setLowSatRatio(0.5);
            fileInfo.setEdgeVariance(50.0);
        }

        // 更新数据库
        log.info("【图片处理】更新前尺寸: width={}, height={}, content_flag={}",
                fileInfo.getWidth(), fileInfo.getHeight(), fileInfo.getContentFlag());
        // The only database write in this method; every field gathered above is persisted here
        // together.
        cbaFileService.updateById(fileInfo);
        log.info("【图片处理】完成: {}, content_flag: {}", relativePath, fileInfo.getContentFlag());
    }

    /**
     * Same pipeline as processNewFile, gated on contentChanged. When it is false the method
     * returns without reading the file or writing the record.
     */
    @Override
    public void processModifiedFile(File file, String relativePath, CbaFile fileInfo,
                                    String extension, boolean contentChanged) {
        // 图片文件：只有内容变化时才处理
        if (contentChanged) {
            log.info("【图片处理】图片内容变化，重新处理: {}", relativePath);

            // ===== 元数据提取（使用 Tika，只提取元数据，不提取内容）=====
            String metadataJson = tikaExtractor.extractMetadataOnly(file);
            boolean hasMetadata = false;
            if (metadataJson != null && !metadataJson.isEmpty() && !"{}".equals(metadataJson)) {
                fileInfo.setMetadata(metadataJson);
                // 提取 EXIF 信息到固定列
                extractMetadataToFields(metadataJson, fileInfo);
                hasMetadata = true;
                log.debug("【图片处理】从 Tika 提取到元数据，尺寸: {}x{}", fileInfo.getWidth(), fileInfo.getHeight());
            }

            // 用 ImageIO 补充获取尺寸（当 Tika 提取不到时）
            if (fileInfo.getWidth() == null || fileInfo.getWidth() == 0
                    || fileInfo.getHeight() == null || fileInfo.getHeight() == 0) {
                try {
                    BufferedImage img = ImageIO.read(file);
                    if (img != null) {
                        fileInfo.setWidth(img.getWidth());
                        fileInfo.setHeight(img.getHeight());
                        log.info("【图片处理】使用 ImageIO 获取尺寸: {}x{}", img.getWidth(), img.getHeight());
                    } else {
                        log.warn("【图片处理】ImageIO 无法读取图片: {}", file.getAbsolutePath());
                    }
                } catch (Exception e) {
                    log.warn("【图片处理】ImageIO 读取尺寸失败: {}", e.getMessage());
                }
            }

            // ===== OCR 识别（实际识别图片内容）=====
            String ocrText = performOcr(file);

            // ===== 【质量验证】使用共用验证器判断 OCR 结果是否有效 =====
            boolean isValidOcr = ocrValidator.isValidOcrResult(ocrText);
            // Same validity branch as for new files: a changed image that no longer yields valid
            // text loses its previous content and its simhash.
            if (isValidOcr) {
                // ===== 【数据清洗】清洗 OCR 文本（压缩多余换行和空白）=====
                String cleanedContent = cleanContent(ocrText);
                // ===== OCR 识别到有效文字 =====
                fileInfo.setContent(cleanedContent);
                fileInfo.setContentLength(cleanedContent.length());
                setContentFlag(fileInfo, true);  // 使用 setContentFlag 设置 content_flag=1
                setSimHashFromContent(fileInfo);
                log.info("【图片处理】OCR识别到有效文字 {} 个字符", cleanedContent.length());
            } else {
                // ===== OCR识别为无效（纯噪音或操作失败），content_flag=2 =====
                fileInfo.setContent(null); // 不存储无效内容
                fileInfo.setContentLength(0);
                setContentFlag(fileInfo, false);  // 使用 setContentFlag 设置 content_flag=2
                fileInfo.setSimhash(0L);
                log.info("【图片处理】OCR识别结果无效（噪音），content_flag=2");
            }

            // 重新计算图片指纹 hash（pHash + dHash）
            setPHash(file, fileInfo);
            setDHash(file, fileInfo);

            // 补充计算 file_md5（为空时）
            if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
                // Unlike processNewFile, only fileMd5 is filled here and rawMd5 keeps whatever it
                // held. An existing fileMd5 is not recalculated.
                String md5 = fileDatabaseService.calculateFileMd5(file);
                fileInfo.setFileMd5(md5);
            }

            // ===== 提取颜色特征 =====
            try {
                ColorFeatureUtil.ColorFeatures features = colorFeatureUtil.extractFeatures(file);
                fileInfo.setColorComplexity(features.getComplexity());
                fileInfo.setLowSatRatio(features.getLowSatRatio());
                fileInfo.setEdgeVariance(features.getEdgeVariance());
                log.debug("【颜色特征】复杂度={:.3f}, 低饱和比={:.3f}", features.getComplexity(), features.getLowSatRatio());
            } catch (Exception e) {
                log.warn("提取颜色特征失败: {}", relativePath, e);
                fileInfo.setColorComplexity(0.5);  // 中等复杂度
                fileInfo.setLowSatRatio(0.5);
                fileInfo.setEdgeVariance(50.0);
            }

            // 更新数据库
            log.info("【图片处理】更新前尺寸: width={}, height={}, content_flag={}",
                    fileInfo.getWidth(), fileInfo.getHeight(), fileInfo.getContentFlag());
            // Persisted only inside the contentChanged branch.
            cbaFileService.updateById(fileInfo);
            log.info("【图片处理】完成: {}, content_flag: {}", relativePath, fileInfo.getContentFlag());
        }
    }

    /**
     * 从 Tika 提取的元数据 JSON 中解析 EXIF 信息到固定列
     */
    private void extractMetadataToFields(String metadataJson, CbaFile fileInfo) {
        // Copies dimensions, camera make and model, and GPS from the JSON onto fileInfo. For each
        // field it tries several key spellings in a fixed priority, so "tiff:ImageWidth" wins over
        // "Width" when both are present. Any parse or type error is caught and logged, and fields
        // already set before the error stay set.
        try {
            JsonObject metadata = gson.fromJson(metadataJson, JsonObject.class);
            if (metadata == null) {
                return;
            }

            // 提取图片尺寸（支持多种字段名）
            int width = 0;
            int height = 0;

            // 宽度字段
            if (metadata.has("tiff:ImageWidth")) {
                // Gson parses a string primitive as an integer, so "800" works, but a value with
                // extra text throws and ends the whole parse, leaving the later fields unset.
                width = metadata.get("tiff:ImageWidth").getAsInt();
            } else if (metadata.has("ImageWidth")) {
                width = metadata.get("ImageWidth").getAsInt();
            } else if (metadata.has("Image Width")) {
                width = metadata.get("Image Width").getAsInt();
            } else if (metadata.has("Width")) {
                width = metadata.get("Width").getAsInt();
            }

            // 高度字段
            if (metadata.has("tiff:ImageLength")) {
                height = metadata.get("tiff:ImageLength").getAsInt();
            } else if (metadata.has("ImageLength")) {
                height = metadata.get("ImageLength").getAsInt();
            } else if (metadata.has("ImageHeight")) {
                height = metadata.get("ImageHeight").getAsInt();
            } else if (metadata.has("Image Height")) {
                height = metadata.get("Image Height").getAsInt();
            } else if (metadata.has("Height")) {
                height = metadata.get("Height").getAsInt();
            }

            // 设置尺寸（仅在宽高都有效时）
            if (width > 0 && height > 0) {
                fileInfo.setWidth(width);
                fileInfo.setHeight(height);
                log.debug("【图片处理】提取到尺寸: {}x{}", width, height);
            } else {
                log.debug("【图片处理】未能提取尺寸, width={}, height={}", width, height);
            }

            // 提取相机信息
            String make = null;
            String model = null;
            if (metadata.has("tiff:Make")) {
                make = metadata.get("tiff:Make").getAsString();
            } else if (metadata.has("Make")) {
                make = metadata.get("Make").getAsString();
            }
            if (metadata.has("tiff:Model")) {
                model = metadata.get("tiff:Model").getAsString();
            } else if (metadata.has("Model")) {
                model = metadata.get("Model").getAsString();
            }

            // Make and model are joined with a space: make "Canon" and model "EOS R5" give "Canon
            // EOS R5". A model alone gives just the model, and a make alone gives just the make.
            if (make != null || model != null) {
                String author = make != null ? make : "";
                if (model != null) {
                    author = author.isEmpty() ? model : author + " " + model;
                }
                fileInfo.setAuthor(author);
            }

            // 提取 GPS 坐标
            Double latitude = null;
            Double longitude = null;
            // GPS values go through getAsDouble. A value that is not a plain number throws and
            // ends parsing; a latitude already set stays, but the longitude is then skipped.
            if (metadata.has("exif:GPSLatitude")) {
                latitude = metadata.get("exif:GPSLatitude").getAsDouble();
            } else if (metadata.has("GPS:Latitude")) {
                latitude = metadata.get("GPS:Latitude").getAsDouble();
            }
            if (latitude != null) {
                fileInfo.setGpsLatitude(latitude);
            }

            if (metadata.has("exif:GPSLongitude")) {
                longitude = metadata.get("exif:GPSLongitude").getAsDouble();
            } else if (metadata.has("GPS:Longitude")) {
                longitude = metadata.get("GPS:Longitude").getAsDouble();
            }
            if (longitude != null) {
                fileInfo.setGpsLongitude(longitude);
            }

        } catch (Exception e) {
            log.warn("【图片处理】提取元数据到辅助列失败: {}", e.getMessage());
        }
    }

    /**
     * 清洗 OCR 文本（压缩多余换行和空白）
     *
     * @param content OCR 提取的原始文本
     * @return 清洗后的文本
     */
    private String cleanContent(String content) {
        // A null input yields an empty string rather than null.
        if (content == null) {
            return "";
        }
        // 替换多个连续换行符为双换行符
        String cleaned = content.replaceAll("\\n{3,}", "\n\n");
        // 去除多余空格
        cleaned = cleaned.replaceAll("[ \\t]+", " ");
        // Example: "  a\t\tb\n\n\n\nc " becomes "a b\n\nc". Runs of three or more newlines shrink
        // to two, runs of spaces and tabs shrink to one space, and the ends are trimmed.
        return cleaned.trim();
    }

    /**
     * Restored images are always fully reprocessed by calling processModifiedFile with
     * contentChanged forced to true, so they get metadata, OCR, hashes and a database write.
     */
    @Override
    public void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【图片处理】图片恢复，重新处理: {}", relativePath);

        // ===== 恢复时强制重新提取元数据 =====
        processModifiedFile(file, relativePath, fileInfo, extension, true);
    }

    /**
     * 判断图片文件是否需要更新元数据
     *
     * 满足以下任一条件即需要更新：
     * 1. width 或 height 为 0 或 null
     * 2. metadata 字段为空
     * 3. phash 为 0 或 null（未计算）
     * 4. caption_flag 为 null 或 0
     * 5. caption_flag = 1 且（content 为空或 simhash 为 0）
     *
     * @param fileInfo 文件记录
     * @return true=需要更新元数据，false=已存在有效元数据，跳过
     */
    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // 调用父类方法检查
        if (super.needsMetadata(fileInfo)) {
            // Any base-class condition already forces processing; the checks below only add
            // image-specific ones.
            return true;
        }

        // 检查1: width 或 height
        if (fileInfo.getWidth() == null || fileInfo.getWidth() == 0) {
            return true;
        }
        if (fileInfo.getHeight() == null || fileInfo.getHeight() == 0) {
            return true;
        }

        // 检查2: metadata 字段
        if (fileInfo.getMetadata() == null || fileInfo.getMetadata().isEmpty()) {
            return true;
        }

        // 检查3: phash（图片指纹必须存在）
        if (fileInfo.getPhash() == null || fileInfo.getPhash() == 0) {
            // A phash of null or 0 is treated as not yet computed.
            return true;
        }

        // ===== 检查4: caption_flag 逻辑 =====
        // caption_flag = 0: 从未尝试过 OCR，需要执行
        // caption_flag = 1: 已尝试识别，根据 content 和 simhash 判断
        // 其他值: 跳过
        Integer captionFlag = fileInfo.getCaptionFlag();
        // Worked cases: a flag of null or 0 returns true. A flag of 1 with content "abc" and
        // simhash 0 returns true. A flag of 1 with content and a non-zero simhash returns false. A
        // flag of 2 returns false without looking at content.
        if (captionFlag != null && captionFlag != 0) {
            if (captionFlag == 1) {
                // caption_flag=1: 判断 content 和 simhash
                if (fileInfo.getContent() == null || fileInfo.getContent().isEmpty()) {
                    // content 为空，需要重试
                    return true;
                }
                if (fileInfo.getSimhash() == null || fileInfo.getSimhash() == 0) {
                    // simhash 为 0，需要重试
                    return true;
                }
            }
            // 其他 caption_flag：跳过不重试
            return false;
        }

        // caption_flag 为 null 或 0: 从未尝试过 OCR，需要执行
        return true;
    }

    /**
     * 解析 Tika 元数据 JSON，提取图片元数据
     * - 提取图片尺寸、相机信息、GPS 信息等
     *
     * @param metadataJson Tika 提取的元数据 JSON
     * @param fileInfo 文件信息（用于设置尺寸等字段）
     * @param contentBuilder 内容构建器（用于添加元数据到 content）
     */
    private void enrichMetadataFromTika(String metadataJson, CbaFile fileInfo, StringBuilder contentBuilder) {
        // Parses the same JSON as extractMetadataToFields but with shorter key lists (two width
        // keys, three height keys). Besides setting fileInfo columns, it appends readable lines to
        // contentBuilder; for example, width 4000 and height 3000 add "图片尺寸: 4000 x 3000像素".
        // Errors are caught, and lines appended before an error stay in the builder.
        try {
            JsonObject metadata = gson.fromJson(metadataJson, JsonObject.class);
            if (metadata == null) {
                return;
            }

            // 提取图片尺寸
            int width = 0;
            int height = 0;
            if (metadata.has("tiff:ImageWidth")) {
                width = metadata.get("tiff:ImageWidth").getAsInt();
            } else if (metadata.has("ImageWidth")) {
                width = metadata.get("ImageWidth").getAsInt();
            }
            if (metadata.has("tiff:ImageLength")) {
                height = metadata.get("tiff:ImageLength").getAsInt();
            } else if (metadata.has("ImageLength")) {
                height = metadata.get("ImageLength").getAsInt();
            } else if (metadata.has("ImageHeight")) {
                height = metadata.get("ImageHeight").getAsInt();
            }

            if (width > 0 && height > 0) {
                fileInfo.setWidth(width);
                fileInfo.setHeight(height);
                contentBuilder.append("图片尺寸: ").append(width).append(" x ").append(height).append("像素\n");
            }

            // 提取相机信息
            String make = null;
            String model = null;
            if (metadata.has("tiff:Make")) {
                make = metadata.get("tiff:Make").getAsString();
            } else if (metadata.has("Make")) {
                make = metadata.get("Make").getAsString();
            }
            if (metadata.has("tiff:Model")) {
                model = metadata.get("tiff:Model").getAsString();
            } else if (metadata.has("Model")) {
                model = metadata.get("Model").getAsString();
            }

            if (make != null || model != null) {
                String author = make != null ? make : "";
                if (model != null) {
                    author = author.isEmpty() ? model : author + " " + model;
                }
                fileInfo.setAuthor(author);
                if (make != null) {
                    contentBuilder.append("相机品牌: ").append(make).append("\n");
                }
                if (model != null) {
                    contentBuilder.append("相机型号: ").append(model).append("\n");
                }
            }

            // 提取 EXIF 信息
            if (metadata.has("exif:DateTimeOriginal")) {
                contentBuilder.append("拍摄时间: ").append(metadata.get("exif:DateTimeOriginal").getAsString()).append("\n");
            }
            if (metadata.has("exif:FNumber")) {
                // The aperture is read as a double, so 2.8 is written as "光圈: F/2.8". ISO is read
                // as an int, while exposure time and focal length are copied as strings.
                contentBuilder.append("光圈: F/").append(metadata.get("exif:FNumber").getAsDouble()).append("\n");
            }
            if (metadata.has("exif:ExposureTime")) {
                contentBuilder.append("快门: ").append(metadata.get("exif:ExposureTime").getAsString()).append("秒\n");
            }
            if (metadata.has("exif:ISOSpeedRatings")) {
                contentBuilder.append("ISO: ").append(metadata.get("exif:ISOSpeedRatings").getAsInt()).append("\n");
            }
            if (metadata.has("exif:FocalLength")) {
                contentBuilder.append("焦距: ").append(metadata.get("exif:FocalLength").getAsString()).append("\n");
            }

            // 提取 GPS 坐标
            Double latitude = null;
            Double longitude = null;
            if (metadata.has("exif:GPSLatitude")) {
                latitude = metadata.get("exif:GPSLatitude").getAsDouble();
            } else if (metadata.has("GPS:Latitude")) {
                latitude = metadata.get("GPS:Latitude").getAsDouble();
            }
            if (latitude != null) {
                fileInfo.setGpsLatitude(latitude);
                contentBuilder.append("GPS纬度: ").append(latitude).append("\n");
            }

            if (metadata.has("exif:GPSLongitude")) {
                longitude = metadata.get("exif:GPSLongitude").getAsDouble();
            } else if (metadata.has("GPS:Longitude")) {
                longitude = metadata.get("GPS:Longitude").getAsDouble();
            }
            if (longitude != null) {
                fileInfo.setGpsLongitude(longitude);
                contentBuilder.append("GPS经度: ").append(longitude).append("\n");
            }

        } catch (Exception e) {
            log.warn("【图片处理】解析 Tika 元数据失败: {}", e.getMessage());
        }
    }

    /**
     * 执行 OCR 识别
     *
     * @param imageFile 图片文件
     * @return OCR 识别的文本，失败返回空字符串
     */
    private String performOcr(File imageFile) {
        // The manager bean is optional, so null means none was injected. Both null and an
        // unavailable engine return "" without attempting recognition.
        if (ocrEngineManager == null || !ocrEngineManager.isAvailable()) {
            log.debug("【OCR】引擎不可用");
            return "";
        }

        try {
            // The engine's result is passed through unchanged. Any exception becomes "" and is
            // logged with its stack trace.
            return ocrEngineManager.recognize(imageFile);
        } catch (Exception e) {
            log.warn("【OCR】识别失败: {}", imageFile.getName(), e);
            return "";
        }
    }


}
