/*
 * Pulls embedded pictures out of docx, xlsx, pptx and PDF files, runs OCR on each distinct
 * picture, keeps one database row per picture and returns the document's joined OCR text.
 * extractImagesWithOcr drives the work: it loads the MD5s of the file's live image rows, calls one
 * format-specific extractor that yields ImageData in document order, then walks that list. A
 * picture whose MD5 is already stored only has its index and page refreshed and reuses the stored
 * text. A new picture goes through processAndSaveImage, which writes it to disk, runs OCR on a
 * temp copy, computes hashes and colour features, and inserts a row. Rows whose MD5 is no longer
 * in the document are then soft-deleted and their files removed.
 */
package org.jeecg.modules.lehuo.files.extractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureData;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFileImages;
import org.jeecg.modules.lehuo.files.ocr.OcrEngineManager;
import org.jeecg.modules.lehuo.files.ocr.OcrValidator;
import org.jeecg.modules.lehuo.files.util.ColorFeatureUtil;
import org.jeecg.modules.lehuo.files.util.PHashUtil;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.service.ICbaFileImagesService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文档图片提取服务
 * 对 PDF、Word（docx）、Excel（xlsx）、PPT（pptx）中的图片进行专门处理
 * 提取图片 → 执行 OCR → 计算 MD5 → 保存路径信息到数据库（不保存Base64）
 * 支持增量更新：自动识别新增、删除的图片，避免重复 OCR
 */
@Component
public class ImageExtractorService {

    private static final Logger log = LoggerFactory.getLogger(ImageExtractorService.class);

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private ICbaFileImagesService cbaFileImagesService;

    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Optional bean: when it is absent, performOcr returns null, so every new picture is stored
     * with no text and content flag 2.
     */
    @Autowired(required = false)
    private OcrEngineManager ocrEngineManager;

    /**
     * OCR text that this validator rejects is dropped before saving, so the row counts as having
     * no content and gets no SimHash.
     */
    @Autowired
    private OcrValidator ocrValidator;

    /**
     * Supplies both the perceptual hash and the difference hash, each computed from the temporary
     * image file.
     */
    @Autowired
    private PHashUtil pHashUtil;

    /**
     * Only used on OCR text that passed validation; pictures without valid text keep a null
     * simhash.
     */
    @Autowired
    private SimHashUtil simHashUtil;

    /**
     * Gives complexity, low-saturation ratio and edge variance, all read from the temporary image
     * file.
     */
    @Autowired
    private ColorFeatureUtil colorFeatureUtil;

    /**
     * 图片数据容器
     */
    private static class ImageData {
        /**
         * Picture bytes exactly as they will be hashed and saved: raw library bytes for Office
         * files, re-encoded bytes for PDF.
         */
        byte[] data;
        /**
         * Drives the saved file's extension; xlsx and PDF get synthetic image_N names, where N is
         * the list size at insertion, so N counts across all sheets or pages.
         */
        String fileName;
        /**
         * Derived at construction; processAndSaveImage derives its own extension from fileName
         * instead of reading this field.
         */
        String extension;
        /**
         * 1-based sheet, slide or PDF page number; null for Word pictures, which then never
         * overwrite a stored page number.
         */
        Integer pageNo;      // PDF/PPT/Excel 用
        /**
         * Set only through the four- and five-argument constructors; the Word extractor passes
         * null here.
         */
        Integer slideIndex;
        /**
         * 1-based count of Word body paragraphs; processAndSaveImage receives only pageNo, so this
         * position is not written to the row.
         */
        Integer paragraphIndex;  // Word 用

        /**
         * The five-argument constructor chains to the four-argument one, which chains to this one,
         * so the extension is always derived here.
         */
        ImageData(byte[] data, String fileName, Integer pageNo) {
            this.data = data;
            this.fileName = fileName;
            this.extension = getExtensionFromFileName(fileName);
            this.pageNo = pageNo;
        }

        ImageData(byte[] data, String fileName, Integer pageNo, Integer slideIndex) {
            this(data, fileName, pageNo);
            this.slideIndex = slideIndex;
        }

        ImageData(byte[] data, String fileName, Integer pageNo, Integer slideIndex, Integer paragraphIndex) {
            this(data, fileName, pageNo, slideIndex);
            this.paragraphIndex = paragraphIndex;
        }

        /**
         * Lower-cases the text after the last dot and falls back to png. For example, "photo.JPEG"
         * gives "jpeg", while ".hidden" (dot at index 0), "a." and "noext" all give "png".
         */
        private static String getExtensionFromFileName(String fileName) {
            if (fileName == null) {
                return "png";
            }
            int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0 && lastDot < fileName.length() - 1) {
                return fileName.substring(lastDot + 1).toLowerCase();
            }
            return "png";
        }
    }

    /**
     * 从文档中提取图片并执行 OCR（支持增量更新）
     */
    public String extractImagesWithOcr(File file, String fileId, String extension) {
        // Returns OCR blocks shaped as "[图片N]", then the text and a blank line, where N is the
        // 1-based position among distinct pictures, including reused ones. The extension must not
        // be null. Any exception during extraction is logged, and the text gathered so far is
        // returned; an empty string means no text was found.
        log.info("【图片提取】开始从文档提取图片: {}, fileId: {}, ext: {}", file.getName(), fileId, extension);

        // Lower-casing lets "PDF" or "Docx" reach the matching case below.
        String ext = extension.toLowerCase();
        StringBuilder allOcrResults = new StringBuilder();

        // 获取文档已有的图片 MD5 集合（用于增量更新）
        Set<String> existingMd5Set = getExistingImageMd5Set(fileId);
        // 当前文档的图片 MD5 集合
        Set<String> currentMd5Set = new HashSet<>();

        // If the lookup of existing MD5s failed, the set is empty, so every picture is treated as
        // new and cleanup finds nothing to remove.
        try {
            List<ImageData> images = new ArrayList<>();

            // An unsupported extension leaves the list empty, but cleanup still runs with an empty
            // current set, so every live row for this fileId is soft-deleted. An extractor that
            // throws skips cleanup entirely.
            switch (ext) {
                case "docx":
                    images = extractImagesFromDocx(file);
                    break;
                case "xlsx":
                    images = extractImagesFromXlsx(file);
                    break;
                case "pptx":
                    images = extractImagesFromPptx(file);
                    break;
                case "pdf":
                    images = extractImagesFromPdf(file);
                    break;
                default:
                    log.warn("【图片提取】不支持的文件格式: {}", ext);
                    break;
            }

            // 处理每张图片（增量更新）
            int imageIndex = 1;
            // imageIndex advances only for pictures that pass the MD5 and duplicate checks. For
            // pictures A, A and B, A gets index 1, the second A is skipped, and B gets index 2.
            for (ImageData image : images) {
                String md5 = calculateMd5(image.data);
                // A null MD5 only comes from a digest failure; such a picture consumes no index
                // and is neither saved nor kept from cleanup.
                if (md5 == null) {
                    continue;
                }

                // Set.add returns false for an MD5 already seen in this pass, so repeats are
                // skipped and keep no index of their own.
                if (!currentMd5Set.add(md5)) {
                    // 同一文档中重复出现的图片只保存一次
                    continue;
                }

                // 已存在的图片不重复 OCR
                if (existingMd5Set.contains(md5)) {
                    // 增量处理：更新图片位置信息，并收集已有的OCR结果
                    String existingOcrText = updateImagePosition(fileId, md5, imageIndex, image.pageNo);
                    // A stored row can have null content when earlier OCR found no valid text; the
                    // index is still consumed, so later headers keep their numbering.
                    if (existingOcrText != null && !existingOcrText.isEmpty()) {
                        allOcrResults.append("[图片").append(imageIndex).append("]\n")
                              .append(existingOcrText).append("\n\n");
                    } else {
                        log.warn("【图片提取】已存在图片但没有OCR结果，md5={}", md5);
                    }
                    // Kept in step with the post-increment used for new pictures, so reused and
                    // new pictures share one numbering.
                    imageIndex++;
                    continue;
                }

                // 处理新图片
                String ocrText = processAndSaveImage(image.data, image.fileName,
                        fileId, imageIndex++, image.pageNo, md5);
                // The call above post-incremented imageIndex, so imageIndex - 1 is the index
                // actually stored. With imageIndex 3, the call receives 3, the counter becomes 4,
                // and the header prints 3. A null result adds no block, but its MD5 stays in the
                // current set.
                if (ocrText != null && !ocrText.isEmpty()) {
                    allOcrResults.append("[图片").append(imageIndex - 1).append("]\n")
                          .append(ocrText).append("\n\n");
                }
            }

            // 清理已删除的图片（标记为删除状态）
            cleanupDeletedImages(fileId, currentMd5Set, existingMd5Set);

        } catch (Exception e) {
            // Reached when parsing fails; cleanup has not run, so an unreadable file leaves its
            // existing rows untouched.
            log.error("【图片提取】提取失败: {}", file.getAbsolutePath(), e);
        }

        log.info("【图片提取】完成，OCR结果长度: {}", allOcrResults.length());
        return allOcrResults.toString();
    }

    /**
     * 更新图片位置信息
     *
     * @return 已有的OCR文本（如果存在），null 表示不存在
     */
    private String updateImagePosition(String fileId, String md5, int newImageIndex, Integer newPageNo) {
        // Looks up the single live row for this file and picture. Any failure of the query,
        // including more than one matching row, lands in the catch and yields null, so that
        // picture adds no text block.
        try {
            CbaFileImages existingImage = cbaFileImagesService.lambdaQuery()
                    .eq(CbaFileImages::getFileId, fileId)
                    .eq(CbaFileImages::getFileMd5, md5)
                    .eq(CbaFileImages::getDeleted, 0)
                    .one();

            if (existingImage == null) {
                return null;
            }

            boolean needUpdate = false;
            // The null check must come first, because the != comparison unboxes the Integer and
            // would throw on null.
            if (existingImage.getImageIndex() == null || existingImage.getImageIndex() != newImageIndex) {
                existingImage.setImageIndex(newImageIndex);
                needUpdate = true;
            }
            // A null new page number (Word) leaves the stored one as it is; otherwise any change,
            // including from null, is written.
            if (newPageNo != null && (existingImage.getPageNo() == null || !existingImage.getPageNo().equals(newPageNo))) {
                existingImage.setPageNo(newPageNo);
                needUpdate = true;
            }

            // The row is written only when index or page changed, so unchanged documents cause no
            // updates and no new update time.
            if (needUpdate) {
                existingImage.setUpdateTime(new Date());
                cbaFileImagesService.updateById(existingImage);
                log.debug("【图片提取】更新图片位置: id={}, newIndex={}, newPageNo={}",
                        existingImage.getId(), newImageIndex, newPageNo);
            }

            // 返回已有的OCR文本
            return existingImage.getContent();

        } catch (Exception e) {
            log.warn("【图片提取】更新图片位置失败", e);
            return null;
        }
    }

    /**
     * 获取文档已有的图片 MD5 集合
     */
    private Set<String> getExistingImageMd5Set(String fileId) {
        // Rows with a null MD5 are left out, so cleanupDeletedImages never selects them. On a
        // query failure an empty set is returned, not null.
        Set<String> md5Set = new HashSet<>();
        try {
            List<CbaFileImages> existingImages = cbaFileImagesService.lambdaQuery()
                    .eq(CbaFileImages::getFileId, fileId)
                    .eq(CbaFileImages::getDeleted, 0)
                    .list();

            for (CbaFileImages image : existingImages) {
                if (image.getFileMd5() != null) {
                    md5Set.add(image.getFileMd5());
                }
            }

            log.debug("【图片提取】文档已有 {} 张图片", md5Set.size());

        } catch (Exception e) {
            log.warn("【图片提取】获取已有图片MD5失败", e);
        }
        return md5Set;
    }

    /**
     * 获取已存在图片的OCR结果
     * @param fileId 文件ID
     * @param md5 图片MD5
     * @return OCR结果，如果不存在或没有OCR结果则返回null
     */
    private String getExistingOcrText(String fileId, String md5) {
        // Runs the same live-row lookup as updateImagePosition without changing the row; both a
        // missing row and null content give null.
        try {
            CbaFileImages existingImage = cbaFileImagesService.lambdaQuery()
                    .eq(CbaFileImages::getFileId, fileId)
                    .eq(CbaFileImages::getFileMd5, md5)
                    .eq(CbaFileImages::getDeleted, 0)
                    .one();

            if (existingImage == null || existingImage.getContent() == null) {
                return null;
            }
            return existingImage.getContent();
        } catch (Exception e) {
            log.warn("【图片提取】获取已有OCR结果失败", e);
            return null;
        }
    }

    /**
     * 清理已删除的图片（标记为删除状态）
     */
    @Transactional
    private void cleanupDeletedImages(String fileId, Set<String> currentMd5Set, Set<String> existingMd5Set) {
        // The copy keeps the caller's set unchanged. With existing {a,b,c} and current {b,d}, the
        // MD5s to delete are {a,c}; d is new, and b stays.
        try {
            Set<String> toDeleteMd5Set = new HashSet<>(existingMd5Set);
            toDeleteMd5Set.removeAll(currentMd5Set);

            // Returning early also avoids building an IN condition from an empty collection.
            if (toDeleteMd5Set.isEmpty()) {
                return;
            }

            log.info("【图片提取】检测到 {} 张图片已从文档中删除，开始清理", toDeleteMd5Set.size());

            List<CbaFileImages> toDeleteImages = cbaFileImagesService.lambdaQuery()
                    .eq(CbaFileImages::getFileId, fileId)
                    .in(CbaFileImages::getFileMd5, toDeleteMd5Set)
                    .eq(CbaFileImages::getDeleted, 0)
                    .list();

            // Each row is soft-deleted first, then its file is removed; a failed file removal is
            // only logged, so the row stays marked deleted.
            for (CbaFileImages image : toDeleteImages) {
                // 标记为删除
                image.setDeleted(1);
                image.setUpdateTime(new Date());
                cbaFileImagesService.updateById(image);

                // 删除物理文件
                deleteImageFile(image.getPath());

                log.info("【图片提取】已删除图片: id={}, path={}, index={}, pageNo={}",
                        image.getId(), image.getPath(), image.getImageIndex(), image.getPageNo());
            }

        } catch (Exception e) {
            // A failure stops further deletions but is not rethrown, so extractImagesWithOcr still
            // returns its text.
            log.error("【图片提取】清理图片失败", e);
        }
    }

    /**
     * 删除物理文件
     */
    private void deleteImageFile(String relativePath) {
        try {
            // Stored paths are produced by fileConfig.getFileSonPath, and here they are resolved
            // back to an absolute path. A missing file is silently skipped, and the delete result
            // is not checked.
            String fullPath = fileConfig.getFileFullPath(relativePath);
            File file = new File(fullPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            log.warn("【图片提取】删除磁盘文件异常: {}", relativePath, e);
        }
    }

    /**
     * 计算图片的 MD5 值
     */
    private String calculateMd5(byte[] imageData) {
        try {
            // Produces 32 lowercase hex characters; %02x on a byte of -1 prints "ff" and on 5
            // prints "05", so every byte takes exactly two characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(imageData);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            log.warn("【图片提取】计算MD5失败", e);
            return null;
        }
    }

    /**
     * 从 Word 文档提取图片
     */
    private List<ImageData> extractImagesFromDocx(File file) throws Exception {
        List<ImageData> images = new ArrayList<>();
        // Counts every top-level body paragraph, including those without pictures, starting at 1;
        // only the runs of these paragraphs are searched.
        int paragraphIndex = 1;

        try (FileInputStream fis = new FileInputStream(file);
             XWPFDocument document = new XWPFDocument(fis)) {

            for (XWPFParagraph paragraph : document.getParagraphs()) {
                for (XWPFRun run : paragraph.getRuns()) {
                    List<XWPFPicture> embeddedPictures = run.getEmbeddedPictures();
                    for (XWPFPicture xwpfPicture : embeddedPictures) {
                        XWPFPictureData pictureData = xwpfPicture.getPictureData();
                        // A picture whose data cannot be resolved is skipped and consumes no
                        // position.
                        if (pictureData != null) {
                            images.add(new ImageData(
                                pictureData.getData(),
                                pictureData.getFileName(),
                                null,
                                null,
                                paragraphIndex
                            ));
                        }
                    }
                }
                paragraphIndex++;
            }
        }

        log.info("【图片提取】从 Word 文档提取到 {} 张图片", images.size());
        return images;
    }

    /**
     * 从 Excel 文档提取图片（OOXML 格式 .xlsx）
     * 按 Sheet 索引（从 1 开始）记录位置
     */
    private List<ImageData> extractImagesFromXlsx(File file) throws Exception {
        List<ImageData> images = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(file);
             XSSFWorkbook workbook = new XSSFWorkbook(fis)) {

            // Sheets are visited in workbook order; the sheet number stored as pageNo is
            // sheetIndex + 1, so the first sheet is 1.
            for (int sheetIndex = 0; sheetIndex < workbook.getNumberOfSheets(); sheetIndex++) {
                XSSFSheet sheet = workbook.getSheetAt(sheetIndex);
                // Null when a sheet has no drawing, so sheets without pictures are skipped.
                XSSFDrawing drawing = sheet.getDrawingPatriarch();
                if (drawing != null) {
                    List<XSSFShape> shapes = drawing.getShapes();
                    for (XSSFShape shape : shapes) {
                        if (shape instanceof XSSFPicture) {
                            XSSFPicture picture = (XSSFPicture) shape;
                            XSSFPictureData pictureData = picture.getPictureData();
                            // The name is always image_<count>.png whatever the real format, so
                            // xlsx pictures are saved with a png extension; the third picture in
                            // the workbook is named image_2.png.
                            if (pictureData != null) {
                                // Sheet 索引从 1 开始
                                images.add(new ImageData(
                                    pictureData.getData(),
                                    "image_" + images.size() + ".png",
                                    sheetIndex + 1  // pageNo = sheet 索引 + 1
                                ));
                            }
                        }
                    }
                }
            }
        }

        log.info("【图片提取】从 Excel 文档提取到 {} 张图片", images.size());
        return images;
    }

    /**
     * 从 PPT 文档提取图片（OOXML 格式 .pptx）
     * 按幻灯片索引（从 1 开始）记录位置
     */
    private List<ImageData> extractImagesFromPptx(File file) throws Exception {
        List<ImageData> images = new ArrayList<>();

        try (FileInputStream fis = new FileInputStream(file);
             XMLSlideShow ppt = new XMLSlideShow(fis)) {

            List<XSLFSlide> slides = ppt.getSlides();
            // Slides are visited in order, and pageNo is slideIdx + 1. The picture keeps its
            // package file name, so its real extension (for example jpeg) is used when saving.
            for (int slideIdx = 0; slideIdx < slides.size(); slideIdx++) {
                XSLFSlide slide = slides.get(slideIdx);
                for (XSLFShape shape : slide.getShapes()) {
                    if (shape instanceof XSLFPictureShape) {
                        XSLFPictureShape pictureShape = (XSLFPictureShape) shape;
                        XSLFPictureData pictureData = pictureShape.getPictureData();
                        if (pictureData != null) {
                            // 幻灯片索引从 1 开始
                            images.add(new ImageData(
                                pictureData.getData(),
                                pictureData.getFileName(),
                                slideIdx + 1  // pageNo = 幻灯片索引 + 1
                            ));
                        }
                    }
                }
            }
        }

        log.info("【图片提取】从 PPT 文档提取到 {} 张图片", images.size());
        return images;
    }

    /**
     * 从 PDF 提取图片（按页记录位置）
     * 只从 XObject 资源中提取，不从内容流中提取
     * 页面索引从 1 开始
     */
    private List<ImageData> extractImagesFromPdf(File file) throws Exception {
        List<ImageData> images = new ArrayList<>();

        // The whole document is loaded and closed by try-with-resources once all pages are read.
        try (PDDocument document = PDDocument.load(file)) {

            int pageCount = document.getNumberOfPages();

            for (int pageNum = 0; pageNum < pageCount; pageNum++) {

                PDPage page = document.getPage(pageNum);
                PDResources resources = page.getResources();

                // 只从 XObject 资源中提取图片，不从内容流中提取
                for (COSName name : resources.getXObjectNames()) {
                    PDXObject xobject = resources.getXObject(name);

                    if (xobject instanceof PDImageXObject) {
                        PDImageXObject image = (PDImageXObject) xobject;
                        // The image is decoded and then re-encoded below, so the stored bytes and
                        // their MD5 come from this re-encoding, not from the PDF's raw stream.
                        BufferedImage bufferedImage = image.getImage();

                        if (bufferedImage != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            // The suffix names the encoding the image was stored with, such as jpg
                            // or png; null falls back to png.
                            String format = image.getSuffix();
                            if (format == null) {
                                format = "png";
                            }

                            // ImageIO.write returns false when no writer exists for the format;
                            // the buffer is reset before retrying as PNG, so the two outputs never
                            // mix.
                            if (!ImageIO.write(bufferedImage, format, baos)) {
                                format = "png";
                                baos.reset();
                                ImageIO.write(bufferedImage, format, baos);
                            }

                            // 页面索引从 1 开始
                            images.add(new ImageData(
                                    baos.toByteArray(),
                                    "image_" + images.size() + "." + format,
                                    pageNum + 1  // pageNo 从 1 开始
                            ));
                        }
                    }
                }
            }
        }

        log.info("【图片提取】从 PDF 文档提取到 {} 张图片", images.size());
        return images;
    }

    /**
     * 处理并保存图片
     */
    private String processAndSaveImage(byte[] imageData, String originalFileName, String fileId, int imageIndex,
                                       Integer pageNo, String md5) {
        // Created after the disk save and removed in the finally block on every path, including
        // failures.
        File tempImageFile = null;
        try {
            // 1. 获取文件扩展名
            String extension = getExtensionFromFileName(originalFileName);

            // 2. 获取图片尺寸
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageData));
            // Width and height stay 0 when ImageIO has no reader for the bytes; the row is still
            // saved with these zeros.
            int width = 0, height = 0;
            if (bufferedImage != null) {
                width = bufferedImage.getWidth();
                height = bufferedImage.getHeight();
            }

            // 3. 保存图片到磁盘
            String relativePath = saveImageToDisk(imageData, extension, fileId, imageIndex);
            // Without a saved file no row is inserted and null is returned, so the caller adds no
            // text block for this picture.
            if (relativePath == null) {
                return null;
            }

            // 4. 创建临时文件（用于 OCR 和特征提取）
            tempImageFile = File.createTempFile("img_feature_", "." + extension);
            Files.write(tempImageFile.toPath(), imageData);

            // 5. 执行 OCR
            String ocrText = performOcr(tempImageFile);
            // 判断是否有内容
            boolean hasContent = ocrText != null && !ocrText.isEmpty() && ocrValidator.isValidOcrResult(ocrText);
            // Content flag is 1 when text survived validation and 2 otherwise, including when OCR
            // is unavailable.
            if (!hasContent) {
                ocrText = null;  // 只保留有效内容
            }

            // 6. 提取图像特征 - 对所有图片都提取
            Long phash = null;
            Long dhash = null;
            Double colorComplexity = null;
            Double lowSatRatio = null;
            Double edgeVariance = null;

            // Hash and colour failures are caught separately, so one failing leaves only its own
            // fields null and still saves the row.
            if (tempImageFile.exists()) {
                try {
                    phash = pHashUtil.computePHash(tempImageFile);
                    dhash = pHashUtil.computeDHash(tempImageFile);
                } catch (Exception e) {
                    log.warn("【图片提取】计算pHash/dHash失败: {}", e.getMessage());
                }

                try {
                    ColorFeatureUtil.ColorFeatures features = colorFeatureUtil.extractFeatures(tempImageFile);
                    colorComplexity = features.getComplexity();
                    lowSatRatio = features.getLowSatRatio();
                    edgeVariance = features.getEdgeVariance();
                } catch (Exception e) {
                    log.warn("【图片提取】计算颜色特征失败", e);
                }
            }

            // 7. 计算 SimHash
            Long simhash = null;
            // SimHash is computed only from validated OCR text.
            if (hasContent && ocrText != null) {
                simhash = simHashUtil.computeSimHash(ocrText);
            }

            // 8. 保存到数据库
            CbaFileImages imageRecord = new CbaFileImages();
            imageRecord.setFileId(fileId);
            // Stores the path through getFileSonPath; deleteImageFile later turns it back into an
            // absolute path with getFileFullPath.
            imageRecord.setPath(fileConfig.getFileSonPath(relativePath));
            imageRecord.setPageNo(pageNo);
            imageRecord.setImageIndex(imageIndex);
            imageRecord.setWidth(width);
            imageRecord.setHeight(height);
            imageRecord.setContent(ocrText);
            imageRecord.setFileMd5(md5);
            imageRecord.setSimhash(simhash);
            imageRecord.setPhash(phash);
            imageRecord.setDhash(dhash);
            imageRecord.setContentFlag(hasContent ? 1 : 2);
            imageRecord.setColorComplexity(colorComplexity);
            imageRecord.setLowSatRatio(lowSatRatio);
            imageRecord.setEdgeVariance(edgeVariance);
            imageRecord.setCreateTime(new Date());
            imageRecord.setUpdateTime(new Date());
            imageRecord.setDeleted(0);

            // A failure here or at any earlier step is caught below and returns null, so the
            // caller counts the index but adds no text.
            cbaFileImagesService.save(imageRecord);

            log.debug("【图片提取】保存成功: {}, MD5: {}, OCR长度: {}",
                    relativePath, md5, ocrText != null ? ocrText.length() : 0);

            return ocrText;

        } catch (Exception e) {
            log.error("【图片提取】处理图片失败", e);
            return null;
        } finally {
            // The temp file is removed even after a failure; the saved copy on disk is the one
            // referenced by the row.
            if (tempImageFile != null && tempImageFile.exists()) {
                tempImageFile.delete();
            }
        }
    }

    /**
     * 保存图片到磁盘
     */
    private String saveImageToDisk(byte[] imageData, String extension, String fileId, int imageIndex) {
        try {
            // Builds the layout <thumb root>/extracted/yyyy/MM/dd/<name>; the returned relative
            // path always uses forward slashes, for example extracted/2020/01/31/f1_3_<millis>_<8
            // hex>.png.
            String datePath = getDatePath();
            String baseThumbDir = fileConfig.getThumbFullPath("");
            String thumbnailDir = baseThumbDir + File.separator + "extracted" + File.separator + datePath;

            File dir = new File(thumbnailDir);
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the directory is missing, the write
                // below throws and null is returned.
                dir.mkdirs();
            }

            String fileName = generateFileName(fileId, imageIndex, extension);
            String fullPath = thumbnailDir + File.separator + fileName;
            String relativePath = "extracted/" + datePath + "/" + fileName;

            Files.write(new File(fullPath).toPath(), imageData);

            return relativePath;
        } catch (Exception e) {
            log.error("【图片提取】保存图片到磁盘失败", e);
            return null;
        }
    }

    /**
     * 执行 OCR 识别
     */
    private String performOcr(File imageFile) {
        // Returns null when the engine bean is missing, reports itself unavailable, or throws;
        // recognition failures are logged only at debug level.
        if (ocrEngineManager == null || !ocrEngineManager.isAvailable()) {
            log.debug("【OCR】引擎不可用");
            return null;
        }

        try {
            return ocrEngineManager.recognize(imageFile);
        } catch (Exception e) {
            log.debug("【OCR】识别失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从文件名获取扩展名
     */
    private String getExtensionFromFileName(String fileName) {
        // Uses the same rule as the ImageData helper: lower-cased text after the last dot, else
        // png; "scan.TIFF" gives "tiff".
        if (fileName == null) {
            return "png";
        }
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            return fileName.substring(lastDot + 1).toLowerCase();
        }
        return "png";
    }

    /**
     * 获取日期路径（yyyy/MM/dd）
     */
    private String getDatePath() {
        // A new SimpleDateFormat is built per call because the class is not thread-safe; it uses
        // the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        return sdf.format(new Date());
    }

    /**
     * 生成文件名
     */
    private String generateFileName(String fileId, int index, String extension) {
        // The millisecond timestamp and the first 8 characters of a random UUID keep names
        // distinct when the same fileId and index are saved again.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String random = UUID.randomUUID().toString().substring(0, 8);
        return fileId + "_" + index + "_" + timestamp + "_" + random + "." + extension;
    }
}
