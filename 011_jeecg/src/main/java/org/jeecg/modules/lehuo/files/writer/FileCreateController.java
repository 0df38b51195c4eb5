/*
 * Creates blank Word, Excel, PowerPoint or text files on disk under a configured root, and
 * suggests file names that do not collide with existing ones. createFile validates the request and
 * joins the directory with the name and a type-derived extension into a relative path. It rejects
 * any ".." segment, resolves the absolute path through fileConfig and writes starter content with
 * Apache POI or plain UTF-8 bytes. It then polls the database for a CbaFile row with that relative
 * path; the row is not inserted here, and a timeout still returns success. suggestFileName uses
 * the same extension mapping and path check, then scans both the database and the directory
 * listing for the highest numeric suffix.
 */
package org.jeecg.modules.lehuo.files.writer;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTextBox;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jeecg.common.api.vo.Result;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.writer.vo.CreateFileRequestVO;
import org.jeecg.modules.lehuo.files.writer.vo.SuggestFileNameVO;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文件创建控制器
 */
@RestController
@RequestMapping("/lehuo/file/create")
@Api(tags = "文件创建")
public class FileCreateController {

    private static final Logger log = LoggerFactory.getLogger(FileCreateController.class);

    /**
     * Only read in this class, to look up CbaFile rows by exact path or by name pattern; rows with
     * deleted other than 0 are ignored.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Turns a relative path into the absolute disk path; both endpoints pass it the same relative
     * form that is matched against CbaFile paths.
     */
    @Autowired
    private FileConfig fileConfig;

    /**
     * 新建文件
     */
    @PostMapping("/new")
    @ApiOperation("新建文件")
    public Result<?> createFile(@RequestBody CreateFileRequestVO request) {
        // Any exception below, including a null request body's NullPointerException, becomes an
        // error Result carrying the exception message.
        try {
            // These checks reject only null or empty strings, so a whitespace-only directory, name
            // or type still passes.
            if (request.getDirectoryPath() == null || request.getDirectoryPath().isEmpty()) {
                return Result.error("目录路径不能为空");
            }
            
            if (request.getFileName() == null || request.getFileName().isEmpty()) {
                return Result.error("文件名不能为空");
            }
            
            if (request.getFileType() == null || request.getFileType().isEmpty()) {
                return Result.error("文件类型不能为空");
            }

            // 计算完整文件名（基础名 + 扩展名）
            String fullFileName = generateFullFileName(request);
            // 构建相对路径（供 CbaFile 使用）
            String filePath = request.getDirectoryPath() + File.separator + fullFileName;
            // Checked on the joined path so that a ".." in either the directory or the file name
            // is caught; for example "docs/../x" is rejected but "a..b" is not.
            if (containsParentSegment(filePath)) {
                return Result.error("文件路径不合法");
            }
            // 构建绝对路径（供物理文件创建使用）
            String absolutePath = fileConfig.getFileFullPath(filePath);
            File file = new File(absolutePath);
            
            // 检查文件是否已存在
            if (file.exists()) {
                // Returning here leaves an existing file untouched rather than overwriting it.
                return Result.error("文件已存在: " + fullFileName);
            }

            // 确保目录存在
            File parentDir = file.getParentFile();
            // The result of mkdirs is not checked; if the directory cannot be made, the content
            // writer fails to open its stream and the request ends in the error below.
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 根据文件类型创建不同格式的文件
            boolean success = createFileContent(file, request.getFileType());

            // An unrecognised fileType also lands here, because createFileContent returns false
            // for it before any file is opened.
            if (!success) {
                return Result.error("创建文件内容失败");
            }

            // 文件已生成，等待文件监听器处理
            log.info("文件已创建: {}, 等待文件监听器处理...", absolutePath);
            
            // 轮询等待文件记录创建，最多等待 5 秒
            CbaFile savedFile = waitForFileRecord(filePath, 5000);
            
            // Both outcomes are Result.OK, but the data is the CbaFile entity in one case and a
            // plain message string in the other, so callers must handle both shapes.
            if (savedFile != null) {
                log.info("文件记录已创建: id={}, name={}", savedFile.getId(), savedFile.getName());
                return Result.OK(savedFile);
            } else {
                // 超时后只返回成功消息，物理文件已生成
                log.warn("等待超时，文件记录未创建，但物理文件已生成: {}", filePath);
                return Result.OK("文件创建成功，正在处理中");
            }
        } catch (Exception e) {
            log.error("创建文件失败", e);
            return Result.error("创建文件失败: " + e.getMessage());
        }
    }

    /**
     * 等待文件记录创建完成
     * @param filePath 文件路径
     * @param timeoutMs 超时时间（毫秒）
     * @return 文件记录，如果超时则返回 null
     */
    private CbaFile waitForFileRecord(String filePath, long timeoutMs) {
        // Elapsed time is measured on the wall clock; the loop condition is checked before each
        // query, so the last sleep can overrun timeoutMs by up to 500 ms.
        long startTime = System.currentTimeMillis();
        int retryCount = 0;
        
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            try {
                retryCount++;
                // The match is on the exact relative path built by createFile, so the record must
                // store the path with the same separator and extension.
                CbaFile file = cbaFileService.lambdaQuery()
                        .eq(CbaFile::getPath, filePath)
                        .eq(CbaFile::getDeleted, 0)
                        .one();
                
                if (file != null) {
                    log.info("等待完成，第 {} 次查询找到文件记录，耗时: {} ms", 
                        retryCount, System.currentTimeMillis() - startTime);
                    return file;
                }
                
                // 动态调整等待间隔：前期快速检查，后期适当延长
                long waitTime = Math.min(100 * retryCount, 500); // 100ms -> 500ms
                Thread.sleep(waitTime);
                
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling stops at once, so the method returns
                // null and the caller takes the timeout branch.
                Thread.currentThread().interrupt();
                log.warn("等待被中断");
                break;
            } catch (Exception e) {
                // A failed query is logged and the loop goes straight to the next attempt,
                // skipping the sleep for that round.
                log.warn("查询文件记录失败: {}", e.getMessage());
            }
        }
        
        log.warn("等待超时，共重试 {} 次，耗时 {} ms", 
            retryCount, System.currentTimeMillis() - startTime);
        return null;
    }

    /**
     * 建议文件名（自动去重）
     */
    @PostMapping("/suggest-filename")
    @ApiOperation("建议文件名（自动去重）")
    public Result<?> suggestFileName(@RequestBody SuggestFileNameVO request) {
        try {
            String baseName = request.getBaseName();
            String directoryPath = request.getDirectoryPath();
            String fileType = request.getFileType();
            // Directory and base name are checked separately because getUniqueFileName joins them
            // itself. A null value passes this check, while a null fileType makes
            // getExtensionByType throw, and that exception becomes an error result.
            if (containsParentSegment(directoryPath) || containsParentSegment(baseName)) {
                return Result.error("文件路径不合法");
            }
            String extension = getExtensionByType(fileType);
            // The suggestion is a base name without extension, in the form createFile expects in
            // fileName.
            String suggestedName = getUniqueFileName(directoryPath, baseName, extension);
            return Result.ok(suggestedName);
        } catch (Exception e) {
            log.error("建议文件名失败", e);
            return Result.error("建议文件名失败: " + e.getMessage());
        }
    }

    /**
     * 获取唯一的文件名（自动去重）
     */
    private String getUniqueFileName(String directoryPath, String baseName, String extension) {
        // 检查文件是否存在（相对路径）
        String fullPath = directoryPath + File.separator + baseName + "." + extension;
        // 构建绝对路径用于检查
        String absolutePath = fileConfig.getFileFullPath(fullPath);
        File file = new File(absolutePath);
        
        // A free base name is returned unchanged, even if numbered variants such as "name-2"
        // already exist.
        if (!file.exists()) {
            return baseName;
        }

        // 文件已存在，查找数据库中最大的序号
        int maxNumber = 0;
        // Quoting makes dots and other regex characters in the base name literal. Because find()
        // is used, the pattern may match anywhere inside a stored name.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                java.util.regex.Pattern.quote(baseName) + "-(\\d+)\\." + 
                java.util.regex.Pattern.quote(extension));
        
        // 查询数据库中所有同名文件
        String likePattern = baseName + "-%." + extension;
        // In the LIKE pattern, any % or _ in the base name acts as a wildcard, so the regex loop
        // below re-checks every row.
        java.util.List<CbaFile> files = cbaFileService.lambdaQuery()
                .eq(CbaFile::getDeleted, 0)
                .like(CbaFile::getName, baseName + "-")
                .apply("name LIKE {0}", likePattern)
                .list();
        
        for (CbaFile existingFile : files) {
            java.util.regex.Matcher matcher = pattern.matcher(existingFile.getName());
            if (matcher.find()) {
                // A digit run too large for int throws here. Nothing in this method catches it, so
                // suggestFileName returns an error.
                int num = Integer.parseInt(matcher.group(1));
                maxNumber = Math.max(maxNumber, num);
            }
        }
        
        // 同时查询物理文件系统中的文件
        File parentDir = new File(fileConfig.getFileFullPath(directoryPath));
        if (parentDir.exists()) {
            // The filter accepts only exact names: "base.ext" or "base-N.ext" with digits for N.
            File[] existingFiles = parentDir.listFiles((dir, fileName) -> {
                return fileName.matches(Pattern.quote(baseName) + "(-\\d+)?\\." + 
                        Pattern.quote(extension));
            });
            
            if (existingFiles != null) {
                for (File existingFile : existingFiles) {
                    String name = existingFile.getName();
                    // 移除扩展名
                    String nameWithoutExt = name.substring(0, name.lastIndexOf('.'));
                    
                    // The plain name adds 0, which leaves maxNumber unchanged.
                    if (nameWithoutExt.equals(baseName)) {
                        maxNumber = Math.max(maxNumber, 0);
                    } else if (nameWithoutExt.startsWith(baseName + "-")) {
                        try {
                            // Here an overflowing suffix is skipped instead of failing the whole
                            // request.
                            int num = Integer.parseInt(nameWithoutExt.substring(baseName.length() + 1));
                            maxNumber = Math.max(maxNumber, num);
                        } catch (NumberFormatException e) {
                            // 忽略格式不正确的
                        }
                    }
                }
            }
        }
        
        // Both branches produce maxNumber + 1. For example, with report.docx, report-1.docx and
        // report-3.docx the result is "report-4"; with only report.docx it is "report-1".
        if (maxNumber > 0) {
            return baseName + "-" + (maxNumber + 1);
        } else {
            return baseName + "-1";
        }
    }

    /**
     * 判断路径中是否包含上级目录（..）片段
     */
    private boolean containsParentSegment(String path) {
        // Null counts as having no parent segment, so callers must check for null themselves.
        if (path == null) {
            return false;
        }
        // The path is split on both slash and backslash whatever the platform separator is.
        // Trimming makes " .. " count, and the empty parts from "//" are ignored.
        for (String part : path.split("[\\\\/]")) {
            if ("..".equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 生成完整文件名（基础名 + 扩展名）
     */
    private String generateFullFileName(CreateFileRequestVO request) {
        // The caller has already rejected a null or empty type, so toUpperCase in
        // getExtensionByType cannot fail here.
        String extension = getExtensionByType(request.getFileType());
        return request.getFileName() + "." + extension;
    }

    /**
     * 根据文件类型获取扩展名
     */
    private String getExtensionByType(String fileType) {
        // The match ignores case, so "word" and "Word" both give docx; any other type falls back
        // to txt.
        switch (fileType.toUpperCase()) {
            case "WORD":
                return "docx";
            case "EXCEL":
                return "xlsx";
            case "PPT":
                return "pptx";
            case "TEXT":
                return "txt";
            default:
                return "txt";
        }
    }

    /**
     * 根据文件类型获取 MIME 类型
     */
    private String getContentType(String fileType) {
        switch (fileType.toUpperCase()) {
            case "WORD":
                return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "EXCEL":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "PPT":
                return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "TEXT":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * 创建文件内容
     */
    private boolean createFileContent(File file, String fileType) {
        // Catches runtime exceptions from POI as well, so each path from this method returns a
        // boolean instead of throwing.
        try {
            switch (fileType.toUpperCase()) {
                case "WORD":
                    return createWordFile(file);
                case "EXCEL":
                    return createExcelFile(file);
                case "PPT":
                    return createPptFile(file);
                case "TEXT":
                    return createTextFile(file);
                default:
                    return false;
            }
        } catch (Exception e) {
            log.error("创建文件内容失败", e);
            return false;
        }
    }

    /**
     * 创建 Word 文件
     */
    private boolean createWordFile(File file) {
        // The output stream is opened before the document is built. Both resources are closed on
        // exit, in reverse order of opening.
        try (XWPFDocument document = new XWPFDocument();
             FileOutputStream out = new FileOutputStream(file)) {

            // 添加标题
            XWPFParagraph titlePara = document.createParagraph();
            XWPFRun titleRun = titlePara.createRun();
            titleRun.setText("新建文档");
            titleRun.setBold(true);
            titleRun.setFontSize(24);
            // The break adds a line after the title inside the same run, and the two breaks after
            // the date do the same below it.
            titleRun.addBreak();

            // 添加日期
            XWPFParagraph datePara = document.createParagraph();
            XWPFRun dateRun = datePara.createRun();
            String currentTime = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            dateRun.setText("创建时间：" + currentTime);
            dateRun.setFontSize(12);
            dateRun.addBreak();
            dateRun.addBreak();

            // 添加提示内容
            XWPFParagraph contentPara = document.createParagraph();
            XWPFRun contentRun = contentPara.createRun();
            contentRun.setText("这是自动生成的新建文档。");
            contentRun.setFontSize(12);

            // Content reaches the file only at this call, so any exception earlier leaves it
            // empty.
            document.write(out);
            return true;
        } catch (IOException e) {
            log.error("创建 Word 文件失败", e);
            return false;
        }
    }

    /**
     * 创建 Excel 文件
     */
    private boolean createExcelFile(File file) {
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(file)) {

            // A fresh workbook has no sheets, so one is created before any row is added.
            XSSFSheet sheet = workbook.createSheet("Sheet1");

            // 添加标题
            XSSFRow titleRow = sheet.createRow(0);
            XSSFCell titleCell = titleRow.createCell(0);
            titleCell.setCellValue("新建表格");

            // 添加日期
            XSSFRow dateRow = sheet.createRow(1);
            XSSFCell dateCell = dateRow.createCell(0);
            String currentTime = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            dateCell.setCellValue("创建时间：" + currentTime);

            workbook.write(out);
            return true;
        } catch (IOException e) {
            log.error("创建 Excel 文件失败", e);
            return false;
        }
    }

    /**
     * 创建 PPT 文件
     */
    private boolean createPptFile(File file) {
        try (XMLSlideShow ppt = new XMLSlideShow();
             FileOutputStream out = new FileOutputStream(file)) {

            // 创建标题幻灯片
            XSLFSlide slide1 = ppt.createSlide();

            // 添加标题
            XSLFTextBox titleShape = slide1.createTextBox();
            // Rectangle takes x, y, width and height; the title box spans 600 by 100 at (50, 50),
            // and the date box below it starts at y 200.
            titleShape.setAnchor(new Rectangle(50, 50, 600, 100));
            titleShape.setText("新建演示文稿");

            // 添加日期
            XSLFTextBox dateShape = slide1.createTextBox();
            dateShape.setAnchor(new Rectangle(50, 200, 400, 50));
            String currentTime = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            dateShape.setText("创建时间：" + currentTime);

            ppt.write(out);
            return true;
        } catch (IOException e) {
            log.error("创建 PPT 文件失败", e);
            return false;
        }
    }

    /**
     * 创建文本文件
     */
    private boolean createTextFile(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            String currentTime = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String content = "新建文本文件\n" +
                    "创建时间：" + currentTime + "\n\n" +
                    "这是自动生成的新建文档。";
            // The encoding is explicit, so the Chinese text is written as UTF-8 without a
            // byte-order mark, whatever the platform default is.
            out.write(content.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            log.error("创建文本文件失败", e);
            return false;
        }
    }

}
