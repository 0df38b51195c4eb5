/*
 * Turns a URL-encoded JSON array of export requests into a download. A single entry is rendered
 * straight to the response as Excel, PDF or Word. Several entries are each written to a file in a
 * new upload subdirectory, then streamed back as one zip. The Excel and PDF builders return a map
 * holding the document as a Base64 string plus a name, which the writers decode back to bytes;
 * Word goes through a WordExporter that writes to the response or to a file itself. In batch mode
 * every file must be on disk before zipDirectory walks the directory.
 */
package org.jeecg.modules.jmreport.desreport.service.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.IdGenerator;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.render.pdf.PdfRenderer;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.export.word.base.WordExporter;
import org.jeecg.modules.jmreport.export.word.impl.ReportWordExporter;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportExportServiceImpl implements IJmReportExportService {
    private static final Logger log = LoggerFactory.getLogger(ReportExportServiceImpl.class);

    @Autowired
    private IJmReportExportExcel reportExportExcel;
    @Autowired
    private IJimuReportService jmReportDesignService;
    @Autowired
    private IJimuFormService jmReportFormService;
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    private static final String excelType = "excel";
    private static final String pdfType = "pdf";
    private static final String wordType = "word";

    @Override
    public void exportReport(HttpServletResponse response, HttpServletRequest request, String exportParams, String zipName) {
        try {
            String params = URLDecoder.decode(exportParams, "UTF-8");
            JSONArray queryParam = JSONArray.parseArray(params);
            if (queryParam.size() == 1) {
                JSONObject params1 = queryParam.getJSONObject(0);
                this.exportSingle(params1, response, request);
            } else {
                this.exportBatch(queryParam, response, request);
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Reads reportId, exportType, queryParam and fileName from one request, then builds
     * queryParamObj with the keys excelConfigId and queryParam, which is the shape the Excel, PDF
     * and Word builders read.
     */
    private void exportSingle(JSONObject params,
                              HttpServletResponse response,
                              HttpServletRequest request) {
        String exportReportId = params.getString("reportId");
        String exportType = params.getString("exportType");
        Object queryParam = params.get("queryParam");
        Object fileName = params.get("fileName");
        log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u7c7b\u578b\uff1a" + exportType);
        log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u540d\u79f0\uff1a" + fileName);
        log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u53c2\u6570\uff1a" + queryParam);
        JSONObject queryParamObj = new JSONObject();
        queryParamObj.put("excelConfigId", exportReportId);
        // queryParam arrives as a URL-encoded JSON string, so it is decoded a second time before
        // parsing. When it is absent or empty, an empty object is stored instead, because the PDF
        // and Word builders call put on it and would otherwise throw NullPointerException.
        if (OkConvertUtils.isNotEmpty(queryParam)) {
            try {
                String queryParamStr = queryParam.toString();
                String decode = URLDecoder.decode(queryParamStr, "UTF-8");
                Object jsonObject = JSONObject.parse(decode);
                queryParamObj.put("queryParam", jsonObject);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else {
            queryParamObj.put("queryParam", new JSONObject());
        }


        // Each branch checks exportType against the literal names. Any other value writes nothing
        // to the response.
        if ("excel".equals(exportType)) {
            try {
                Map<String, Object> resultExcel = this.buildExcelMap(request, exportReportId, queryParamObj);
                // A null map from the builder skips writing, leaving the response without a body.
                if (null != resultExcel) {
                    this.writeExcelResponse(resultExcel, fileName, response);
                }
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        } else if ("pdf".equals(exportType)) {
            try {
                Map<String, Object> resultPdf = this.buildPdfMap(response, request, exportReportId, queryParamObj);
                if (null != resultPdf) {
                    this.writePdfResponse(resultPdf, fileName, response);
                }
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        } else if ("word".equals(exportType)) {
            try {
                WordExporter wordPage = this.buildWordDocument(request, exportReportId, queryParamObj);
                // The Word exporter writes headers and bytes to the response itself, using
                // fileName cast to String.
                wordPage.exportToResponse(response, (String) fileName);
            } catch (IOException e) {
                throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
            }
        }
    }


    /**
     * 批量导出
     *
     * @param paramArry
     * @param response
     * @param request
     */
    private void exportBatch(JSONArray paramArry, HttpServletResponse response, HttpServletRequest request) {
        // Each batch writes into its own folder named by a fresh id under the upload path. For
        // example, an upload path of /data/up gives /data/up/apiExport/<id>.
        String dirPath = jimuReportUploadConfig.getPath().getUpload() + File.separator + "apiExport" + File.separator + IdGenerator.getInstance().nextId();
        for (int i = 0; i < paramArry.size(); i++) {
            JSONObject params = paramArry.getJSONObject(i);
            String reportId = params.getString("reportId");
            String exportType = params.getString("exportType");
            Object queryParam = params.get("queryParam");
            Object fileName = params.get("fileName");
            log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u7c7b\u578b\uff1a" + exportType);
            log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u540d\u79f0\uff1a" + fileName);
            log.info("\u5f53\u671f\u5bfc\u51fa\u62a5\u8868\u53c2\u6570\uff1a" + queryParam);

            // A new queryParamObj is built per entry, so one report's parameters never carry over
            // into the next entry.
            JSONObject queryParamObj = new JSONObject();
            queryParamObj.put("excelConfigId", reportId);
            try {
                if (OkConvertUtils.isNotEmpty(queryParam)) {
                    String queryParamStr = queryParam.toString();
                    String decode = URLDecoder.decode(queryParamStr, "UTF-8");
                    Object jsonObject = JSONObject.parse(decode);
                    queryParamObj.put("queryParam", jsonObject);
                } else {
                    queryParamObj.put("queryParam", new JSONObject());
                }
                // The suffix picked by exportType is appended to the output file name; an unknown
                // type leaves result null and writes no file for that entry.
                String suffix = "";
                Map<String, Object> result = null;
                if ("excel".equals(exportType)) {
                    result = this.buildExcelMap(request, reportId, queryParamObj);
                    suffix = ".xlsx";

                } else if ("pdf".equals(exportType)) {
                    result = this.buildPdfMap(response, request, reportId, queryParamObj);
                    suffix = ".pdf";

                } else if ("word".equals(exportType)) {
                    suffix = ".docx";
                    WordExporter wordPage = this.buildWordDocument(request, reportId, queryParamObj);
                    // Without a fileName the Word file is named after the report id. For example,
                    // reportId abc gives abc.docx.
                    String wordName = OkConvertUtils.isNotEmpty(fileName) ? fileName.toString() : reportId;
                    wordPage.exportToFile(resolveExportFile(dirPath, wordName + suffix));
                }

                // Word has already written its file above; only Excel and PDF return Base64 maps
                // that still need saving to disk.
                if ("excel".equals(exportType) || "pdf".equals(exportType)) {
                    saveBase64File(result, suffix, fileName, dirPath);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // The archive name comes from the request's zipName parameter, not from the JSON entries.
        zipDirectory(request.getParameter("zipName"), dirPath, response);
    }

    /**
     * Decodes the builder's Base64 file into dirPath. The name is the map's name plus suffix,
     * unless the caller supplied fileName. For example, name sales, suffix .pdf and fileName Q1
     * give Q1.pdf. A null result writes nothing.
     */
    private static void saveBase64File(Map<String, Object> result, String suffix, Object fileName, String dirPath) throws IOException {
        if (null != result) {
            Object file = result.get("file");
            String filename = result.get("name").toString() + suffix;
            if (OkConvertUtils.isNotEmpty(fileName)) {
                filename = fileName + suffix;
            }
            byte[] b = Base64.decodeBase64(file.toString());
            InputStream inputStream = new ByteArrayInputStream(b);
            FileUtil.saveFile(inputStream, resolveExportFile(dirPath, filename));
        }
    }

    /**
     * Normalizes both paths and rejects names that resolve outside dirPath or to dirPath itself.
     * For example, with dirPath /up/apiExport/7, the name ../a.pdf resolves to /up/apiExport/a.pdf
     * and throws. Path.startsWith compares whole components, so /up/apiExport/70 is not treated as
     * inside /up/apiExport/7. The returned path is the plain concatenation, produced only after
     * the check passes.
     */
    private static String resolveExportFile(String dirPath, String filename) {
        Path base = Paths.get(dirPath).toAbsolutePath().normalize();
        Path target = base.resolve(filename).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff01");
        }
        return dirPath + File.separator + filename;
    }

    /**
     * The content type was already set in buildPdfMap. The name is URL-encoded for the header, and
     * the whole decoded byte array is written in one call before the stream is closed.
     */
    private void writePdfResponse(Map<String, Object> resultPdf, Object fileName, HttpServletResponse response) throws IOException {
        Object file = resultPdf.get("file");
        String filename = URLEncoder.encode(resultPdf.get("name").toString() + ".pdf", "UTF-8");
        if (OkConvertUtils.isNotEmpty(fileName)) {
            filename = URLEncoder.encode(fileName + ".pdf", "UTF-8");
        }
        response.addHeader("Content-Disposition", "attachment; filename=" + filename);
        byte[] b = Base64.decodeBase64(file.toString());
        ServletOutputStream os = response.getOutputStream();
        os.write(b);
        os.flush();
        os.close();
    }

    /**
     * The map's name is used as returned by buildExcelData, whereas a caller-supplied name gets
     * .xlsx appended.
     */
    private void writeExcelResponse(Map<String, Object> resultExcel, Object fileName, HttpServletResponse response) throws IOException {
        Object file = resultExcel.get("file");
        // The report's own name and a caller-supplied name are both URL-encoded.
        String filename = URLEncoder.encode(resultExcel.get("name").toString(), "UTF-8");
        if (OkConvertUtils.isNotEmpty(fileName)) {
            filename = URLEncoder.encode(fileName + ".xlsx", "UTF-8");
        }
        // Encoding, type and header are set before getOutputStream, so they take effect before any
        // bytes are committed.
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.addHeader("Content-Disposition", "attachment; filename=" + filename);
        byte[] b = Base64.decodeBase64(file.toString());
        ServletOutputStream os = response.getOutputStream();
        os.write(b);
        os.flush();
        os.close();
    }

    /**
     * Rejects an empty report id before rendering. The second setContentType replaces the first.
     * In batch mode, zipDirectory later overrides this type again.
     */
    private Map<String, Object> buildPdfMap(HttpServletResponse response, HttpServletRequest request, String reportId, JSONObject queryParamObj) throws IOException {
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff0c\u62a5\u8868id\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            response.setContentType("text/plain;charaset=utf-8");
            response.setContentType("application/vnd.ms-pdf");
            return this.buildPdfData(request, queryParamObj);
        }
    }

    private Map<String, Object> buildExcelMap(HttpServletRequest request, String reportId, JSONObject queryParamObj) throws IOException {
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("\u5bfc\u51fa\u5931\u8d25\uff0c\u62a5\u8868id\u4e0d\u80fd\u4e3a\u7a7a");
        } else {
            return this.buildExcelData(request, queryParamObj);
        }
    }

    /**
     * Sets printAll on the query object, renders the report through show, and stores the
     * form-filled JSON back into the report before exporting. dpi comes from the request
     * parameter, defaulting to 96. For example, dpi=150 gives 150, and a non-numeric value throws
     * NumberFormatException.
     */
    private WordExporter buildWordDocument(HttpServletRequest request, String reportId, JSONObject params) {
        JSONObject queryObj = params.getJSONObject("queryParam");
        queryObj.put("printAll", true);
        Result result = this.jmReportDesignService.show(reportId, queryObj.toJSONString(), null);
        JSONObject jsonObject = this.jmReportFormService.fillInRender((JimuReport) result.getResult(), queryObj);
        JimuReport jimuReport = (JimuReport) result.getResult();
        jimuReport.setJsonStr(jsonObject.toJSONString());
        String dpiString = request.getParameter("dpi");
        int dpi = 96;
        if (OkConvertUtils.isNotEmpty(dpiString)) {
            dpi = Integer.parseInt(dpiString);
        }

        JSONArray base64List = params.getJSONArray("base64Arry");
        return new ReportWordExporter(jimuReport, dpi, base64List);
    }


    /**
     * Streams every regular file under dirPath into a deflated zip on the response. Entry names
     * are relative to dirPath, so files sit at the archive root. Each file is deleted right after
     * it is copied. A failure inside the lambda surfaces as RuntimeException rather than reaching
     * the IOException catch below.
     */
    private void zipDirectory(String zipName, String dirPath, HttpServletResponse response) {
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/force-download");
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()))) {
            // The default archive name is a fixed prefix plus the current epoch milliseconds.
            String zipNamed = "\u6279\u91cf\u5bfc\u51fa" + new Date().getTime() + ".zip";
            if (OkConvertUtils.isNotEmpty(zipName)) {
                zipNamed = zipName + ".zip";
            }
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(zipNamed, "UTF-8"));
            // Exposing Content-Disposition lets cross-origin browser scripts read the download
            // name.
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            zipOut.setMethod(ZipEntry.DEFLATED);
            final Path srcPath = Paths.get(dirPath);
            // each exported file is added to the archive and then deleted
            Files.walk(srcPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(srcPath.relativize(path).toString());
                        try {
                            zipOut.putNextEntry(zipEntry);
                            Files.copy(path, zipOut);
                            zipOut.closeEntry();
                            FileUtil.deleteFile(path.toFile());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    });
            response.flushBuffer();
        } catch (IOException e) {
            System.err.println("Error zipping files: " + e);
        }
    }


    /**
     * 导出Excel表格数据
     *
     * @param request
     */
    public Map<String, Object> buildExcelData(HttpServletRequest request, JSONObject params) throws IOException {
        Map<String, Object> returnMap = new HashMap(request.getParameterMap());
        log.info("===========exportAllExcel \u6267\u884c\u5bfc\u51faEXCEL action ==========");
        if (returnMap.containsKey("token")) {
            returnMap.remove("token");
        }
        String excelConfigId = params.getString("excelConfigId");
        JSONObject queryParam = params.getJSONObject("queryParam");
        long fillStart = System.currentTimeMillis();
        JSONArray base64List = params.getJSONArray("base64Arry");
        // bigDataMode defaults to false when queryParam is null. After string conversion,
        // Boolean.parseBoolean yields true only for the text true in any case, so a missing or
        // unexpected value means false.
        Object bigDataMode = false;
        if (null != queryParam) {
            bigDataMode = queryParam.get("bigDataMode");
        }
        log.info(" \u5927\u6570\u636e\u5bfc\u51fa\u72b6\u6001\uff1a {}", bigDataMode);
        Map<String, Object> result = this.reportExportExcel.exportExcel(excelConfigId, queryParam, base64List, Boolean.parseBoolean(OkConvertUtils.getString(bigDataMode, "false")));
        // File.getName keeps only the last path segment of the returned name. For example,
        // reports/sales.xlsx becomes sales.xlsx.
        File wk = new File(result.get("name").toString());
        SXSSFWorkbook wb = (SXSSFWorkbook) result.get("workbook");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        HashMap returnMapResult = new HashMap(5);
        // dispose in finally removes the temporary files SXSSFWorkbook keeps on disk, even when
        // writing fails.
        try {
            wb.write(os);
        } finally {
            wb.dispose();
            wb.close();
        }
        returnMapResult.put("file", Base64.encodeBase64String(os.toByteArray()));
        returnMapResult.put("success", true);
        returnMapResult.put("name", wk.getName());
        os.close();
        long fillEnd = System.currentTimeMillis();
        log.info("------\u5bfc\u51faexcel\u6570\u636e\u8fd0\u884c\u65f6\u95f4\uff1a" + (fillEnd - fillStart) + "ms");
        return returnMapResult;
    }

    /**
     * 导出PDF
     *
     * @param request
     * @param params
     * @throws IOException
     */
    public Map<String, Object> buildPdfData(HttpServletRequest request, JSONObject params) throws IOException {
        Map<String, Object> returnMap = new HashMap(request.getParameterMap());
        log.info("===========exportPdf \u6267\u884c\u5bfc\u51faPDF action ==========");
        if (returnMap.containsKey("token")) {
            returnMap.remove("token");
        }
        String excelConfigId = params.getString("excelConfigId");
        JSONObject queryParam = params.getJSONObject("queryParam");
        // queryParam must be non-null here; both export paths guarantee this by storing an empty
        // object when none is given.
        queryParam.put("printAll", true);
        Result result = this.jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null);
        JSONObject jsonObject = this.jmReportFormService.fillInRender((JimuReport) result.getResult(), queryParam);
        JimuReport jimuReport = (JimuReport) result.getResult();
        jimuReport.setJsonStr(jsonObject.toJSONString());
        String dpiString = request.getParameter("dpi");
        // dpi defaults to 96 and is parsed as a float. For example, dpi=72.5 gives 72.5.
        float dpi = 96.0F;
        if (OkConvertUtils.isNotEmpty(dpiString)) {
            dpi = Float.parseFloat(dpiString);
        }

        PdfRenderer pdfPage = new PdfRenderer(jimuReport.getJsonStrJson(), dpi);
        Map<String, Object> returnMapResult = new HashMap();
        returnMapResult.put("file", Base64.encodeBase64String(pdfPage.toByteArray()));
        returnMapResult.put("success", true);
        returnMapResult.put("name", jimuReport.getName());
        return returnMapResult;
    }

}
