/*
 * Exports one or more reports described by a URL-encoded JSON array of entries, each with
 * reportId, exportType, fileName and an optional URL-encoded queryParam. A single entry is
 * rendered and streamed straight into the HTTP response as Excel, PDF or Word. Several entries are
 * each written as a file into a fresh subdirectory of the upload path, and then packed into a zip
 * streamed to the response. Excel and PDF rendering return a map whose "file" value is Base64
 * text, "name" is the default file name and "success" is true. Word output goes through an
 * Exporter that writes to the response or to a file itself.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.jeecg.modules.jmreport.export.word.api.Exporter;
import org.jeecg.modules.jmreport.pagelayout.WordExportImpl;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.CodeSuffixGenerator;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.pdf.table.OpenPdfTableRender;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API接口导出
 * */
@Slf4j
@Service("JmReportExportServiceImpl")
public class ExportServiceImpl implements IJmReportExportService {

    @Autowired
    private IJmReportExportExcel reportExportExcel;

    @Autowired
    private IJimuReportService jmReportDesignService;

    @Autowired
    private IJimuFormService jmReportFormService;

    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;



    @Override
    public void exportReport(HttpServletResponse response, HttpServletRequest request, String exportParams, String zipName) {
        try {
            // The whole parameter is URL-decoded once before parsing. An array whose size is not
            // exactly one, including an empty one, takes the batch branch.
            JSONArray jsonArray = JSONArray.parseArray(URLDecoder.decode(exportParams,"UTF-8"));
            if (jsonArray.size() == 1) {
                exportSingle(jsonArray.getJSONObject(0), response, request);
            } else {
                // The batch directory name ends with a generated suffix, so concurrent batch
                // exports write to separate directories under upload/apiExport.
                String exportPath = jimuReportUploadConfig.getPath().getUpload() + File.separator + "apiExport"+File.separator+ CodeSuffixGenerator.getInstance().generate();
                exportMore(jsonArray, request, response, exportPath);
                // Must run after exportMore has written every file, because it zips whatever is in
                // the directory at that moment.
                zipDirectoryToResponse(zipName, exportPath, response);
            }
        } catch (UnsupportedEncodingException e){
            throw  new RuntimeException(e);
        }

    }

    /**
     * 单文件处理导出
     */
    private void exportSingle(JSONObject bigDataResult, HttpServletResponse response, HttpServletRequest request){
        // Rendering and writing happen in the same call, so a failure before any output leaves the
        // response uncommitted.
        String excelConfigId = bigDataResult.getString("reportId");
        String exportType = bigDataResult.getString("exportType");
        Object queryParam = bigDataResult.get("queryParam");
        Object filename = bigDataResult.get("fileName");
        log.info("当期导出报表类型："+exportType);
        log.info("当期导出报表名称："+filename);
        log.info("当期导出报表参数："+queryParam);
        JSONObject params = new JSONObject();
        params.put("excelConfigId",excelConfigId);
        // queryParam is itself URL-encoded JSON. When it is absent, an empty object is stored so
        // the PDF and Word paths can call put on it without a null check.
        if (OkConvertUtils.isNotEmpty(queryParam)){
            try {
                params.put("queryParam",JSONObject.parse(URLDecoder.decode(queryParam.toString(),"UTF-8")));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }else {
            params.put("queryParam",new JSONObject());
        }
        // exportType is matched case-insensitively. Any other value, or a missing one, writes
        // nothing to the response.
        if ("excel".equalsIgnoreCase(exportType)) {
            try {
                // A null map is possible only if a renderer returns one; in that case the response
                // is left untouched.
                Map<String, Object> map = this.exportExcelById(excelConfigId, params);
                if (null != map) {
                    this.writeExcelResponse(map, filename, response);
                }
            } catch (IOException e) {
                // The IOException cause is not kept; only a generic export-failed message reaches
                // the caller.
                throw new JimuReportException("导出失败！");
            }
        } else if ("pdf".equalsIgnoreCase(exportType)) {
            try {
                Map<String, Object> map = this.exportPdfMap(response, request, excelConfigId,params);
                if (null != map) {
                    this.writePdfResponse(map, filename, response);
                }
            } catch (IOException e) {
                throw new JimuReportException("导出失败！");
            }
        } else if ("word".equalsIgnoreCase(exportType)) {
            try {
                Exporter exporter = createWordExporter(request, excelConfigId, params);
                exporter.writeToResponse(response, (String) filename);
            } catch (IOException e) {
                throw new JimuReportException("导出失败！");
            }
        }
    }

    /**
     * 多文件处理导出
     */
    @Override
    public void exportMore(JSONArray jsonArray, HttpServletRequest request, HttpServletResponse response, String downloadPath){
        // Rejects an empty target directory before any report is rendered.
        AssertUtil.assertNotEmpty("下载路径不能为空", downloadPath);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject objects = jsonArray.getJSONObject(i);
            String excelConfigId = objects.getString("reportId");
            String exportType = objects.getString("exportType");
            Object queryParam = objects.get("queryParam");
            Object filename = objects.get("fileName");
            log.info("当前导出报表类型："+exportType);
            log.info("当前导出报表名称："+filename);
            log.info("当前导出报表参数："+queryParam);
            JSONObject params = new JSONObject();
            params.put("excelConfigId",excelConfigId);
            // The first IOException aborts the loop and is rethrown unchecked, leaving files
            // already written for earlier entries in the directory.
            try {
            if (OkConvertUtils.isNotEmpty(queryParam)){
                params.put("queryParam", JSONObject.parse(URLDecoder.decode(queryParam.toString(),"UTF-8")));
            }else {
                params.put("queryParam",new JSONObject());
            }
            String ext = "";
            Map<String, Object> map = null;
                if ("excel".equalsIgnoreCase(exportType)) {
                   map = this.exportExcelById(excelConfigId, params);
                   ext = ".xlsx";
                   saveBase64ToDirectory(map, ext, filename, downloadPath);
                } else if ("pdf".equalsIgnoreCase(exportType)) {
                   // The response is passed so exportPdfMap sets a PDF content type.
                   // zipDirectoryToResponse later replaces it with its own.
                   map = this.exportPdfMap(response, request, excelConfigId, params);
                   ext = ".pdf";
                   saveBase64ToDirectory(map, ext, filename, downloadPath);
                } else if ("word".equalsIgnoreCase(exportType)) {
                    // A missing fileName becomes an empty name, which still goes through the
                    // directory check before the exporter writes.
                    String wordName = null ==filename?"":filename.toString();
                    assertInsideDirectory(downloadPath, wordName);
                    Exporter exporter = createWordExporter(request, excelConfigId, params);
                    exporter.writeToFile(downloadPath, wordName);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Builds the file name from the explicit fileName when it is not empty, otherwise from the
     * map's name, appending ext either way. For example, fileName "sales" and ".xlsx" give
     * "sales.xlsx". A null map is skipped silently.
     */
    private static void saveBase64ToDirectory(Map<String, Object> map, String ext, Object filename, String dir) throws IOException {
        if (null != map) {
            Object fileByte = map.get("file");
            String name = map.get("name").toString() + ext;
            if (OkConvertUtils.isNotEmpty(filename)) {
                name = filename + ext;
            }
            assertInsideDirectory(dir, name);
            byte[] bytes = Base64.decodeBase64(fileByte.toString());
            // The final path is passed through FileUtil.uniquePath before saving the decoded
            // bytes.
            FileUtil.saveStream(new ByteArrayInputStream(bytes), FileUtil.uniquePath(dir + File.separator + name));
        }
    }

    /**
     * Both paths are made absolute and normalized before comparing, so ".." segments are collapsed
     * first. With dir "/up/apiExport/k" and name "../x.pdf", the target becomes
     * "/up/apiExport/x.pdf", which does not start with the base, so an exception is thrown. An
     * absolute name resolves to itself and is rejected unless it lies inside dir.
     */
    private static void assertInsideDirectory(String dir, String name) {
        Path base = Paths.get(dir).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base)) {
            throw new JimuReportException("导出失败，文件名不合法");
        }
    }


    /**
     * 页面pdf结构返回
     * @param map
     * @param filename
     * @param response
     * @throws IOException
     */
    private void writePdfResponse(Map<String, Object> map,Object filename,HttpServletResponse response) throws IOException {
        Object fileByte = map.get("file");
        // Unlike the Excel writer, ".pdf" is appended to the map name, because exportPdf stores
        // the bare report name. URLEncoder turns spaces into "+".
        String name = URLEncoder.encode(map.get("name").toString()+".pdf","UTF-8");
        if(OkConvertUtils.isNotEmpty(filename)){
            name = URLEncoder.encode(filename+".pdf","UTF-8");
        }
        response.addHeader("Content-Disposition", "attachment; filename=" + name);
        byte[] bytes = Base64.decodeBase64(fileByte.toString());
        // The stream is closed after writing, so nothing else can be added to this response
        // afterwards.
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
    }

    /**
     * 页面excel结构返回
     * @param map
     * @param filename
     * @param response
     * @throws IOException
     */
    private void writeExcelResponse(Map<String, Object> map,Object filename,HttpServletResponse response) throws IOException {
        Object fileByte = map.get("file");
        // The generated name and an explicit fileName (given .xlsx) are both URL-encoded.
        String name = URLEncoder.encode(map.get("name").toString(), "UTF-8");
        if (OkConvertUtils.isNotEmpty(filename)) {
            name = URLEncoder.encode(filename + ".xlsx", "UTF-8");
        }
        // Encoding and content type are set before getOutputStream and before any bytes are
        // written, so both headers still apply.
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.addHeader("Content-Disposition", "attachment; filename=" + name);
        byte[] bytes = Base64.decodeBase64(fileByte.toString());
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
    }

    private Map<String,Object> exportPdfMap(HttpServletResponse response, HttpServletRequest request, String id, JSONObject params) throws IOException {
            // An empty id fails before any content type is set. A null response is allowed and
            // only skips the header step.
            if(OkConvertUtils.isEmpty(id)) {
                throw new JimuReportException("导出失败，报表id不能为空");
            }
            if(null!=response) {
                response.setContentType("text/plain;charaset=utf-8");
                response.setContentType("application/vnd.ms-pdf");
            }
            return exportPdf(request, params);
    }

    private  Map<String,Object> exportExcelById(String id, JSONObject params) throws IOException {
        if(OkConvertUtils.isEmpty(id)) {
                throw new JimuReportException("导出失败，报表id不能为空");
        }
        return exportAllExcel(params);
    }


    /**
     * Prepares the report the same way exportPdf does. It sets printAll on the shared queryParam
     * object, loads the report with those parameters, and replaces its JSON with the filled-in
     * render. The dpi defaults to 96 and may be overridden by the request's "dpi" parameter. A
     * non-integer value there throws NumberFormatException.
     */
    private Exporter createWordExporter(HttpServletRequest request, String excelConfigId, JSONObject params) {
        JSONObject paramsQueryParam = params.getJSONObject("queryParam");
        paramsQueryParam.put("printAll", true);
        Result<JimuReport> jimuReportResult = this.jmReportDesignService.show(excelConfigId, paramsQueryParam.toJSONString(), null);
        JSONObject jsonObject1 = this.jmReportFormService.fillInRender(jimuReportResult.getResult(), paramsQueryParam);
        JimuReport jimuReport = jimuReportResult.getResult();
        jimuReport.setJsonStrJson(jsonObject1);
        int dpi = 96;
        if (null != request) {
            String dpiStr = request.getParameter("dpi");
            if (OkConvertUtils.isNotEmpty(dpiStr)) {
                dpi = Integer.parseInt(dpiStr);
            }
        }
        // The params built in this class never contain "base64Arry", so fastjson returns null here
        // on those paths.
        JSONArray base64Array = params.getJSONArray("base64Arry");
        return new WordExportImpl(jimuReport, dpi, base64Array, paramsQueryParam);
    }



    /**
     * Headers are set after the stream is obtained but before the first zip bytes are written, so
     * they are still sent. Without zipFileName the name is "批量导出" followed by epoch milliseconds
     * and ".zip".
     */
    private void zipDirectoryToResponse(String zipFileName, String directoryPath, HttpServletResponse response) {
        response.setCharacterEncoding("utf-8");
        response.setContentType("application/force-download");
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(response.getOutputStream()))) {
            String name = "批量导出" + new Date().getTime() + ".zip";
            if(OkConvertUtils.isNotEmpty(zipFileName)){
                name = zipFileName + ".zip";
            }
            response.setHeader("Content-Disposition", "attachment;filename="+ URLEncoder.encode(name, "UTF-8"));
            // 设置响应头的Access-Control-Expose-Headers
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
            // 设置压缩方法
            zipOutputStream.setMethod(ZipOutputStream.DEFLATED);

            Path dirPath = Paths.get(directoryPath);
            // Only regular files become entries, named by their path relative to the batch
            // directory, so nested folders keep their layout inside the zip. Each file is deleted
            // right after its entry is closed.
            Files.walk(dirPath)
                    .filter(path -> !Files.isDirectory(path))
                    .forEach(path -> {
                        ZipEntry zipEntry = new ZipEntry(dirPath.relativize(path).toString());
                        try {
                            zipOutputStream.putNextEntry(zipEntry);
                            Files.copy(path, zipOutputStream);
                            zipOutputStream.closeEntry();
                            //压缩后删除此文件
                            FileUtil.deleteRecursive(path.toFile());
                        } catch (IOException e) {
                            // This unchecked exception is not caught by the IOException handler
                            // below, so a copy failure propagates to the caller.
                            throw new RuntimeException(e);
                        }
                    });
            // Flushes before try-with-resources closes the zip stream, which then writes the zip's
            // central directory.
            response.flushBuffer();
        } catch (IOException e) {
            System.err.println("Error zipping files: " + e);
        }
    }

    /**
     * Renders the workbook through reportExportExcel, serializes it fully into memory and returns
     * it as Base64. The "name" is only the last path component of the name the export returned.
     */
    public Map<String, Object> exportAllExcel(JSONObject parmas ) throws IOException {
        log.info("===========exportAllExcel 执行导出EXCEL action ==========");
        String excelConfigId=parmas.getString("excelConfigId");
        JSONObject queryParam=parmas.getJSONObject("queryParam");
        long parseLong= System.currentTimeMillis();
        JSONArray base64Array=parmas.getJSONArray("base64Arry");
        Object bigDataMode = false;
        if( null!=queryParam){
            bigDataMode = queryParam.get("bigDataMode");
        }
        log.info(" 大数据导出状态： {}",bigDataMode);
        // Only a bigDataMode value that reads as "true", in any case, enables big-data mode.
        // Absent, null or any other value gives false.
        boolean isBigData = Boolean.parseBoolean(OkConvertUtils.getString(bigDataMode, "false"));
        Map<String, Object> exportResult = reportExportExcel.exportExcel(excelConfigId, queryParam, base64Array, isBigData);
        File fileTmp = new File(exportResult.get("name").toString());
        SXSSFWorkbook book = (SXSSFWorkbook) exportResult.get("workbook");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Map<String, Object> map = new HashMap(5);
        // dispose and close run even if writing fails, so the streaming workbook's resources are
        // released on every path.
        try {
            book.write(bo);
        } finally {
            book.dispose();
            book.close();
        }
        map.put("file", Base64.encodeBase64String(bo.toByteArray()));
        map.put("success",true);
        map.put("name",fileTmp.getName());
        bo.close();
        long endL = System.currentTimeMillis();
        log.info("------导出excel数据运行时间："+(endL-parseLong)+"ms");
        return map;
    }

    public Map<String,Object> exportPdf(HttpServletRequest request, JSONObject parmas) throws IOException {
        log.info("===========exportPdf 执行导出PDF action ==========");
        String excelConfigId=parmas.getString("excelConfigId");
        JSONObject paramsQueryParam= parmas.getJSONObject("queryParam");
        // Forces printAll into the caller's queryParam object, so the map in parmas is modified.
        // queryParam must be non-null here.
        paramsQueryParam.put("printAll", true);
        Result<JimuReport> jimuReportResult = this.jmReportDesignService.show(excelConfigId, paramsQueryParam.toJSONString(), null);
        JSONObject jsonObject1 = this.jmReportFormService.fillInRender(jimuReportResult.getResult() , paramsQueryParam);
        JimuReport jimuReport = jimuReportResult.getResult();
        jimuReport.setJsonStrJson(jsonObject1);
        // The default is 96 dpi. A "dpi" request parameter such as "144" replaces it and is parsed
        // as a float, so fractional values are accepted.
        float dpi = 96.0F;
        if( null!=request){
            String dpiStr = request.getParameter("dpi");
            if(OkConvertUtils.isNotEmpty(dpiStr)){
                dpi=Float.parseFloat(dpiStr);
            }
        }
        OpenPdfTableRender render=new OpenPdfTableRender(jimuReport.getJsonStrJson(),
                dpi,null, paramsQueryParam);


        Map<String, Object> map = new HashMap();
        map.put("file", Base64.encodeBase64String(render.exportPdfBytes()));
        map.put("success",true);
        // The stored name has no extension; writePdfResponse and saveBase64ToDirectory append
        // ".pdf".
        map.put("name",jimuReport.getName());

        return map;
    }
}
