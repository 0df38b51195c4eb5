/*
 * Exports reports from a URL-encoded JSON array of export requests. A one-entry array streams a
 * single Excel, PDF or Word file straight into the HTTP response. Larger arrays write each file
 * into a fresh per-call folder under the upload path, then stream that folder back as one zip and
 * delete the files as they are added. Excel and PDF rendering returns a map holding a base64
 * "file" and a "name", while Word goes through an ExportHandler. Batch file names get a
 * zero-padded index prefix, and every target name is checked so it stays inside the batch folder.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.Assertions;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.pdf.cell.PdfTableRender;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.export.layout.WordExporter;
import org.jeecg.modules.jmreport.export.writer.ExportHandler;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表导出服务实现（单个导出与批量导出）
 */
@Service("JmReportExportServiceImpl")
public class ReportExportServiceImpl implements IJmReportExportService {

    private static final Logger LOG = LoggerFactory.getLogger(ReportExportServiceImpl.class);

    /**
     * Produces the workbook and its name that buildExcelData turns into base64.
     */
    @Autowired
    private IJmReportExportExcel reportExportExcel;
    /**
     * Its show call loads the report definition used for PDF and Word rendering, and the report
     * name used for batch Word files.
     */
    @Autowired
    private IJimuReportService jmReportDesignService;
    /**
     * fillInRender produces the render JSON that is attached to the loaded report before PDF or
     * Word output.
     */
    @Autowired
    private IJimuFormService jmReportFormService;

    /**
     * Supplies the upload base path under which each batch call gets its own folder.
     */
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    /**
     * exportParams arrives URL-encoded, so it is decoded before JSON parsing. An array of exactly
     * one entry goes to exportSingle and returns early. Any other count, zero included, takes the
     * batch-and-zip path.
     */
    @Override
    public void exportReport(HttpServletResponse response, HttpServletRequest request,
                             String exportParams, String zipName) {
        try {
            // The charset name is fixed, so the checked UnsupportedEncodingException is only
            // wrapped, not handled.
            exportParams = URLDecoder.decode(exportParams, "UTF-8");
            JSONArray jsonArray = JSONArray.parseArray(exportParams);
            if (jsonArray.size() == 1) {
                //单个导出
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                exportSingle(jsonObject, response, request);
                return;
            }
            // A random compact UUID under "apiExport" keeps batch calls from sharing files, e.g.
            // upload/apiExport/<uuid>.
            String downPath = jimuReportUploadConfig.getPath().getUpload() + File.separator + "apiExport" + File.separator + RandomStringUtil.getInstance().randomUuidCompact();
            //批量导出
            exportMore(jsonArray, request, response, downPath);
            //下载压缩包
            zipDownloadFiles(zipName, downPath, response);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 单个导出
     *
     * @param jsonObject
     * @param response
     * @param request
     */
    private void exportSingle(JSONObject jsonObject, HttpServletResponse response, HttpServletRequest request) {
        // Each entry carries reportId, exportType, an optional URL-encoded JSON queryParam, an
        // optional fileName and an optional sheetId.
        String reportId = jsonObject.getString("reportId");
        String exportType = jsonObject.getString("exportType");
        Object queryParam = jsonObject.get("queryParam");
        Object fileName = jsonObject.get("fileName");
        Object sheetId = jsonObject.get("sheetId");
        JSONObject exportAllObj = new JSONObject();
        exportAllObj.put("excelConfigId", reportId);
        // Here sheetId is added whenever it is non-null, while exportMore adds it only when it is
        // non-empty.
        if (null != sheetId) {
            exportAllObj.put("sheetId", sheetId);
        }
        // queryParam is itself URL-encoded JSON. When it is absent, an empty object is stored, so
        // the later getJSONObject("queryParam") calls get an object they can add printAll to.
        if (OkConvertUtils.isNotEmpty(queryParam)) {
            try {
                exportAllObj.put("queryParam", JSONObject.parse(URLDecoder.decode(queryParam.toString(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            exportAllObj.put("queryParam", new JSONObject());
        }
        // The export type is matched ignoring case, and an unrecognised type writes nothing to the
        // response.
        if ("excel".equalsIgnoreCase(exportType)) {
            try {
                Map result = this.generateExcel(reportId, exportAllObj);
                if (null != result) {
                    this.writeExcelResponse(result, fileName, response);
                }
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        } else if ("pdf".equalsIgnoreCase(exportType)) {
            try {
                Map result = this.renderPdf(response, request, reportId, exportAllObj);
                if (null != result) {
                    this.writePdfResponse(result, fileName, response);
                }
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        } else if ("word".equalsIgnoreCase(exportType)) {
            try {
                ExportHandler exportHandler = this.createWordHandler(request, reportId, exportAllObj);
                // The Word exporter writes to the response itself, using the caller's fileName
                // cast to String.
                exportHandler.export(response, (String) fileName);
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        }

    }

    /**
     * 批量导出
     *
     * @param jsonArray
     * @param request
     * @param response
     * @param downloadPath
     */
    @Override
    public void exportMore(JSONArray jsonArray, HttpServletRequest request, HttpServletResponse response, String downloadPath) {
        // downloadPath must be non-empty because every file of the batch is written under it.
        Assertions.assertNotEmpty("\u4e0b\u8f7d\u8def\u5f84\u4e0d\u80fd\u4e3a\u7a7a", downloadPath);
        int size = jsonArray.size();
        // Index width equals the digit count of the entry count, e.g. 12 entries give width 2 and
        // prefixes "01" to "12".
        int digits = String.valueOf(size).length();
        // Matches names already starting with digits followed by a space, underscore or hyphen,
        // such as "3_sales" or "07-report".
        Pattern numberedPattern = Pattern.compile("^\\d+([ _-]).*");

        // 遍历导出每个报表文件到下载目录
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String reportId = jsonObject.getString("reportId");
            String exportType = jsonObject.getString("exportType");
            Object queryParam = jsonObject.get("queryParam");
            Object fileNameObj = jsonObject.get("fileName");
            Object sheetId = jsonObject.get("sheetId");
            JSONObject exportAllObj = new JSONObject();
            exportAllObj.put("excelConfigId", reportId);
            Map result = null;
            try {
                if (OkConvertUtils.isNotEmpty(queryParam)) {
                    exportAllObj.put("queryParam", JSONObject.parse(URLDecoder.decode(queryParam.toString(), "UTF-8")));
                } else {
                    exportAllObj.put("queryParam", new JSONObject());
                }
                if (OkConvertUtils.isNotEmpty(sheetId)) {
                    exportAllObj.put("sheetId", sheetId);
                }
                // Builds the 1-based, zero-padded prefix, e.g. i=0 with width 2 gives "01".
                String indexPrefix = String.format("%0" + digits + "d", i + 1);
                String rawFileName = OkConvertUtils.getString(fileNameObj, "");
                String suffix = "";
                if ("excel".equalsIgnoreCase(exportType)) {
                    result = this.generateExcel(reportId, exportAllObj);
                    suffix = ".xlsx";
                    // For Excel, "name" is the workbook file name from buildExcelData. For PDF, it
                    // is the report name.
                    String originalName = OkConvertUtils.getString(result.get("name"), "");
                    String finalFileName = buildFileName(indexPrefix, rawFileName, originalName, numberedPattern);
                    // finalFileName always contains at least the index prefix, so saveFile uses it
                    // rather than the rendered name.
                    saveFile(result, suffix, finalFileName, downloadPath);
                } else if ("pdf".equalsIgnoreCase(exportType)) {
                    result = this.renderPdf(response, request, reportId, exportAllObj);
                    suffix = ".pdf";
                    String originalName = OkConvertUtils.getString(result.get("name"), "");
                    String finalFileName = buildFileName(indexPrefix, rawFileName, originalName, numberedPattern);
                    saveFile(result, suffix, finalFileName, downloadPath);
                } else if ("word".equalsIgnoreCase(exportType)) {
                    // Word files get their default name from the report definition, loaded here
                    // only to read that name.
                    JSONObject exportQueryParam = exportAllObj.getJSONObject("queryParam");
                    Result show = jmReportDesignService.show(reportId, exportQueryParam.toJSONString(),null);
                    String originalName = OkConvertUtils.getString(show.getResult() != null ? ((JimuReport) show.getResult()).getName() : "", "");
                    String finalFileName = buildFileName(indexPrefix, rawFileName, originalName, numberedPattern);
                    // The path check runs before export because the Word exporter writes the file
                    // into the folder itself.
                    checkInsideFolder(downloadPath, finalFileName);
                    ExportHandler exportHandler = this.createWordHandler(request, reportId, exportAllObj);
                    exportHandler.export(downloadPath, finalFileName);
                }
            } catch (IOException e) {
                // An IOException aborts the loop, so entries after the failing one are not
                // exported.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A non-empty fileName replaces the rendered name, and the suffix is appended when missing,
     * e.g. "01_sales" becomes "01_sales.xlsx" while "report.pdf" with suffix ".pdf" stays as it
     * is. The name is path-checked, the base64 payload decoded, and the bytes saved at the
     * normalized path.
     */
    private static void saveFile(Map<String, Object> result, String suffix, Object fileName, String downPath) throws IOException {
        if (null != result) {
            Object file = result.get("file");
            Object name = result.get("name");
            String filename = name.toString();
            if (OkConvertUtils.isNotEmpty(fileName)) {
                filename = fileName + suffix;
            }
            if (!filename.endsWith(suffix)) {
                filename = filename + suffix;
            }
            checkInsideFolder(downPath, filename);
            byte[] bytes = Base64.decodeBase64(file.toString());
            InputStream input = new ByteArrayInputStream(bytes);
            String finalFilePath = downPath + File.separator + filename;
            finalFilePath = ReportUtil2.normalizePath(finalFilePath);
            FileUtil.saveStream(input, finalFilePath);
        }
    }

    /**
     * Resolves the name against the absolute, normalized folder and rejects any result outside it
     * or equal to it. For example, folder /data/a with "../b.pdf" resolves to /data/b.pdf and
     * throws, and "." resolves to the folder itself and throws.
     */
    private static void checkInsideFolder(String folder, String fileName) {
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new JimuReportException("\u6587\u4ef6\u540d\u79f0\u4e0d\u5408\u6cd5");
        }
    }

    /**
     * The header name is the caller's fileName or the report name, each with ".pdf" appended and
     * URL-encoded, where URLEncoder turns spaces into '+'. The PDF content type was already set in
     * renderPdf.
     */
    private void writePdfResponse(Map<String, Object> result, Object fileName, HttpServletResponse response) throws IOException {
        Object fileBase64 = result.get("file");
        Object name = result.get("name");
        String filename = URLEncoder.encode(name.toString() + ".pdf", "UTF-8");
        if (OkConvertUtils.isNotEmpty(fileName)) {
            filename = URLEncoder.encode(fileName + ".pdf", "UTF-8");
        }
        String disposition = "attachment; filename=" + filename;
        response.addHeader("Content-Disposition", disposition);
        byte[] bytes = Base64.decodeBase64(fileBase64.toString());
        ServletOutputStream outputStream = response.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
        outputStream.close();
    }

    private void writeExcelResponse(Map<String, Object> result, Object fileName, HttpServletResponse response) throws IOException {
        Object fileBase64 = result.get("file");
        Object name = result.get("name");
        // The rendered name is encoded without adding an extension, whereas a caller-supplied name
        // gets ".xlsx" appended.
        String filename = URLEncoder.encode(name.toString(), "UTF-8");
        if (OkConvertUtils.isNotEmpty(fileName)) {
            // Both a custom Excel name and the report's own name are URL-encoded for the header.
            filename = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
        }
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        String disposition = "attachment; filename=" + filename;
        response.addHeader("Content-Disposition", disposition);
        byte[] bytes = Base64.decodeBase64(fileBase64.toString());
        // The decoded bytes are written in one piece and the stream is closed, so nothing more can
        // be written to this response.
        ServletOutputStream outputStream = response.getOutputStream();
        outputStream.write(bytes);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * An empty reportId is rejected before any rendering. The response may be null, in which case
     * only the PDF data is built.
     */
    private Map<String, Object> renderPdf(HttpServletResponse response, HttpServletRequest request, String reportId, JSONObject exportAllObj) throws IOException {
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff0c\u62a5\u8868id\u4e0d\u80fd\u4e3a\u7a7a");
        }
        if (null != response) {
            response.setContentType("text/plain;charaset=utf-8");
            // This call replaces the content type set just above. In batch mode, zipDownloadFiles
            // later sets its own type on the same response.
            response.setContentType("application/vnd.ms-pdf");
        }
        return buildPdfData(request, exportAllObj);
    }

    /**
     * Rejects an empty reportId, then delegates to buildExcelData, which reads the id again from
     * exportAllObj.
     */
    private Map<String, Object> generateExcel(String reportId, JSONObject exportAllObj) throws IOException {
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff0c\u62a5\u8868id\u4e0d\u80fd\u4e3a\u7a7a");
        }
        return buildExcelData(exportAllObj);
    }

    /**
     * Sets printAll on the shared queryParam object, loads the report and attaches the filled
     * render JSON before building the exporter.
     */
    private ExportHandler createWordHandler(HttpServletRequest request, String reportId, JSONObject exportAllObj) {
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        queryParam.put("printAll", true);
        Result show = jmReportDesignService.show(reportId, queryParam.toJSONString(),null);
        JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport) show.getResult(), queryParam);
        JimuReport result = (JimuReport) show.getResult();
        result.setJsonStrJson(jsonObject);
        // DPI defaults to 96 and can be overridden by an integer "dpi" request parameter. A
        // non-integer value makes Integer.parseInt throw.
        int dpi = 96;
        if (null != request) {
            String dpiString = request.getParameter("dpi");
            if (OkConvertUtils.isNotEmpty(dpiString)) {
                dpi = Integer.parseInt(dpiString);
            }
        }
        // Both callers build exportAllObj without "base64Arry", so layerData is null on these
        // paths.
        JSONArray layerData = exportAllObj.getJSONArray("base64Arry");
        return new WordExporter(result, dpi, layerData, queryParam);
    }

    /**
     * Sends every regular file under downPath as one zip. Each entry name is the path relative to
     * downPath, e.g. downPath/01_a.xlsx becomes "01_a.xlsx".
     */
    private void zipDownloadFiles(String zipName, String downPath, HttpServletResponse response) {
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/force-download");
        try (ZipOutputStream ziops = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()))) {
            // Without a zipName, the default name is a fixed prefix plus the current epoch
            // milliseconds plus ".zip".
            String fileName = "\u6279\u91cf\u5bfc\u51fa" + new Date().getTime() + ".zip";
            if (OkConvertUtils.isNotEmpty(zipName)) {
                fileName = zipName + ".zip";
            }
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            // Lets browser scripts read Content-Disposition on cross-origin responses, so they can
            // use the file name.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            // 使用DEFLATED压缩方式
            ziops.setMethod(ZipOutputStream.DEFLATED);
            Path sourcePath = Paths.get(downPath);
            // Directories are filtered out, so only files become entries. Each file is deleted
            // right after it is copied, and the directories stay on disk.
            Files.walk(sourcePath).filter(path -> {
                return !Files.isDirectory(path);
            }).forEach(path -> {
                ZipEntry zipEntry = new ZipEntry(sourcePath.relativize(path).toString());
                try {
                    ziops.putNextEntry(zipEntry);
                    Files.copy(path, ziops);
                    ziops.closeEntry();
                    FileUtil.deleteRecursive(path.toFile());
                } catch (IOException e) {
                    // An IOException inside the lambda is wrapped, so it propagates out of forEach
                    // rather than reaching the catch below.
                    throw new RuntimeException(e);
                }
            });
            response.flushBuffer();
        } catch (IOException e) {
            // IOExceptions from opening or closing the zip are only printed. Closing the stream
            // writes the zip's central directory.
            System.err.println("Error zipping files: " + e);
        }
    }

    /**
     * Passes the chart images in "base64Arry" and the bigDataMode flag to exportExcel. The flag is
     * read from queryParam and parsed from its string form, so a missing value means false. The
     * resulting SXSSF workbook is written to memory and returned as base64 together with the bare
     * file name.
     */
    public Map<String, Object> buildExcelData(JSONObject exportAllObj) throws IOException {
        String excelConfigId = exportAllObj.getString("excelConfigId");
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        System.currentTimeMillis();
        List echartBase = exportAllObj.getJSONArray("base64Arry");
        Object bigDataMode = false;
        if (null != queryParam) {
            bigDataMode = queryParam.get("bigDataMode");
        }
        String sheetId = exportAllObj.getString("sheetId");
        Map map = reportExportExcel.exportExcel(excelConfigId, queryParam, echartBase, Boolean.parseBoolean(OkConvertUtils.getString(bigDataMode, "false")), sheetId);
        // File.getName keeps only the last path segment of the returned name, e.g.
        // "a/b/sales.xlsx" becomes "sales.xlsx".
        File file = new File(map.get("name").toString());
        SXSSFWorkbook workbook = (SXSSFWorkbook) map.get("workbook");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Map mape = new HashMap(5);
        try {
            workbook.write(bos);
        } finally {
            // dispose and close run in finally, so the streaming workbook's backing resources are
            // released even when writing fails.
            workbook.dispose();
            workbook.close();
        }
        String fileBase = Base64.encodeBase64String(bos.toByteArray());
        mape.put("file", fileBase);
        mape.put("success", true);
        mape.put("name", file.getName());
        bos.close();
        System.currentTimeMillis();
        return mape;
    }

    public Map<String, Object> buildPdfData(HttpServletRequest request, JSONObject exportAllObj) throws IOException {
        String excelConfigId = exportAllObj.getString("excelConfigId");
        JSONObject queryParam = exportAllObj.getJSONObject("queryParam");
        // printAll is added to queryParam before the report is loaded, and the sheetId is passed
        // so that a single sheet can be rendered.
        queryParam.put("printAll", true);
        // pdf 导出sheet传参
        String sheetId = exportAllObj.getString("sheetId");
        Result show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(),null, sheetId);
        JSONObject jsonObject = jmReportFormService.fillInRender((JimuReport) show.getResult(), queryParam);
        JimuReport result = (JimuReport) show.getResult();
        result.setJsonStrJson(jsonObject);
        // DPI defaults to 96 and can be overridden by a "dpi" request parameter parsed as a float.
        float dpi = 96.0F;
        if (null != request) {
            String dpiString = request.getParameter("dpi");
            if (OkConvertUtils.isNotEmpty(dpiString)) {
                dpi = Float.parseFloat(dpiString);
            }
        }
        PdfTableRender tableRender = new PdfTableRender(result.getJsonStrJson(), dpi, null, queryParam);
        Map map = new HashMap();
        byte[] bytes = tableRender.buildPdf();
        String fileBase = Base64.encodeBase64String(bytes);
        map.put("file", fileBase);
        map.put("success", true);
        // The report name carries no ".pdf", so writers and saveFile add the extension.
        map.put("name", result.getName());
        return map;
    }

    /**
     * 根据填写情况生成文件最终名称：
     * 1) 不填写：以配置名称(originalName)为名称，自动添加序号
     * 2) 填写了不带序号的名称：在填写名称前自动添加序号
     * 3) 填写了带序号的名称：使用填写的名称
     */
    private String buildFileName(String indexPrefix, String rawFileName, String originalName, Pattern numberedPattern) {
        rawFileName = stripExtension(rawFileName);
        originalName = stripExtension(originalName);
        boolean hasCustom = OkConvertUtils.isNotEmpty(rawFileName);
        if (!hasCustom) {
            if (OkConvertUtils.isNotEmpty(originalName)) {
                return indexPrefix + "_" + originalName;
            }
            return indexPrefix;
        }
        if (numberedPattern.matcher(rawFileName).matches()) {
            return rawFileName;
        }
        return indexPrefix + "_" + rawFileName;
    }

    /**
     * Only the last extension is removed, e.g. "a.b.c" becomes "a.b". A dot at index 0 is kept, so
     * ".env" is unchanged, and null or empty input is returned as it is.
     */
    private String stripExtension(String name) {
        if (OkConvertUtils.isEmpty(name)) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(0, dot);
        }
        return name;
    }
}
