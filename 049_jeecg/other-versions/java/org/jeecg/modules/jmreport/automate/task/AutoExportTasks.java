/*
 * Exports reports in batches and records each batch in the export log table. exportReports works
 * in the calling thread: it names the batch by time plus a six-character suffix, has
 * IJmReportExportService write the files to a per-batch folder, zips and deletes that folder, may
 * upload the zip, then logs the batch and mails the result. The deprecated runExportTask logs a
 * "doing" row, arms a timeout on the static scheduler and runs a Python script or a plugin HTTP
 * call on the static executor. An hourly job deletes exports whose name-encoded time is older than
 * the configured number of days.
 */
package org.jeecg.modules.jmreport.automate.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.handler.MailHandler;
import org.jeecg.modules.jmreport.automate.handler.PythonExecHandler;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.CodeSuffixGenerator;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered under the bean name autoAsyncTasks; the scheduler, the executor and the plugin client
 * cache are static, so all instances share them.
 */
@Slf4j
@Component("autoAsyncTasks")
public class AutoExportTasks {

    /**
     * 导出文件的相对路径, 跟在用户目录的上级目录后
     */
    private static final String exportPathSuffix = File.separator + "temp" + File.separator + "jimuAuto"
            + File.separator + "export" + File.separator;

    /**
     * This name is passed to pyExecHandler.getScriptPath when runExportTask exports by script.
     */
    private static final String pythonScriptName = "auto_export.py";

    /** http客户端，用于调用python脚本端 */
    private static final Map<String, RestTemplate> pluginClients = new ConcurrentHashMap<>(4);

    /**
     * Appended to the configured plugin domain to form the address the plugin export is POSTed to.
     */
    private static final String exportReportPath = "/export/report";
    /** 定时调度器，导出超时时将导出记录标记为失败 */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);

    /**
     * A fixed pool of ten threads runs each runExportTask body, so at most ten exports run at once
     * and later ones wait in the queue.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Supplies the export settings read here: timeout minutes, plugin domain, download path, view
     * path and expiry days.
     */
    @Autowired
    JimuRepAutomateConfigBean automateConfigBean;

    @Autowired
    MailHandler mailHandler;

    @Autowired
    PythonExecHandler pyExecHandler;

    /**
     * Export log rows are inserted with a fresh id and later updated by batch number through
     * updateStatus.
     */
    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;

    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    @Autowired
    IJmReportExportService jmReportExportService;

    /**
     * Starts a batch without waiting for it. The log row and the timeout are set up in the
     * caller's thread, and an exception there reaches the caller. The export, the status update,
     * the optional upload and the mail run on the executor. vo must already carry batchNo, which
     * names the folder, the log row and the time shown in the mail.
     */
    @Deprecated
    public void runExportTask(JimuReportAutoExportVO vo, boolean exportByScript) {
        // The PDF default goes only into the log row; the parameters sent to the exporter read
        // vo.getExportType() again.
        String exportType = vo.getExportType();
        if (OkConvertUtils.isEmpty(exportType)) {
            exportType = "PDF";
        }
        StringBuilder reportIds = new StringBuilder();
        // Builds the report list kept in the log: each id gets its non-empty params and the token,
        // and entries are joined by #J#. For id r1 with params x=1 and y=2 (in that map order) and
        // token t, the entry is r1?x=1,y=2&token=t.
        if (OkConvertUtils.isNotEmpty(vo.getReportParams())) {
            Iterator<JimuReportAutoExportVO.ExportReportDetail> iterator = vo.getReportParams().iterator();
            while (iterator.hasNext()) {
                JimuReportAutoExportVO.ExportReportDetail detail = iterator.next();
                String reportId = detail.getId();
                Map<String, String> params = detail.getParams();
                if (null != params && !params.isEmpty()) {
                    String queryString = joinReportParams(params);
                    if (StringUtils.isNotEmpty(queryString)) {
                        reportId += "?" + queryString;
                    }
                }
                // The separator is added only while another entry follows, so the string never
                // ends in #J#.
                reportIds.append(appendToken(reportId, vo)).append(iterator.hasNext() ? "#J#" : "");
            }
        } else {
            // Without per-report params, each plain id gets only the token appended.
            List<String> reportIdsList = vo.getReportIds();
            reportIds = new StringBuilder(reportIdsList.stream().map(id -> appendToken(id, vo)).collect(Collectors.joining("#J#")));
        }
        String batchNo = vo.getBatchNo();
        String jimuViewUrl = getJimuViewUrl(vo);
        String baseDownloadPath = getAtoExportDownloadPath();
        // The row is written as doing before any work starts, with channel script or plugin and
        // the folder base/batchNo/ as its download path.
        String exportLogId = insertExportLog(exportByScript ? "script" : "plugin", batchNo, exportType,
                baseDownloadPath + File.separator + batchNo + File.separator,
                reportIds.toString(), vo.getExportFrom(), vo.getFromId(), "doing", "");
        // Kept on vo because the success mail derives its download token from this log id.
        vo.setExportLogId(exportLogId);
        // 添加超时检测
        ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
            // Fires after the configured number of minutes unless the worker cancels it first, and
            // marks the batch failed; if the worker finishes later, its own status update replaces
            // this one.
            updateExportStatus(batchNo, false, "导出超时");
        }, automateConfigBean.getExport().getTimeout(), TimeUnit.MINUTES);
        // 异步执行导出
        executor.execute(() -> {
            // The same snake_case parameters go to the script and to the plugin; the plugin call
            // also adds print_report.
            Map<String, Object> params = new HashMap<>();
            params.put("batch_no", batchNo);
            params.put("export_type", vo.getExportType());
            params.put("report_ids", vo.getReportIds());
            params.put("report_params", vo.getReportParams4Py());
            params.put("jimu_view_url", jimuViewUrl);
            params.put("base_download_path", baseDownloadPath);
            params.put("token", vo.getToken());
            Result<?> result;
            if (exportByScript) {
                // In script mode the parameters become JSON, then UTF-8 bytes encoded by
                // AesCryptoUtil.base64Encode, passed as the script's only argument.
                String scriptPath = pyExecHandler.getScriptPath(pythonScriptName);
                // 构建请求参数
                String paramJsonStr = JSONObject.toJSONString(params);
                String paramStr = AesCryptoUtil.base64Encode(paramJsonStr.getBytes(StandardCharsets.UTF_8));
                List<String> execParams = new ArrayList<>(Collections.singletonList(paramStr));
                result = pyExecHandler.execScript(scriptPath, execParams.toArray(new String[0]));
            } else {
                // Plugin mode uses one cached client per plugin domain, whose read timeout is ten
                // minutes.
                RestTemplate restTemplate = getPluginClient();
                params.put("print_report", false);
                try {
                    String pluginDomain = automateConfigBean.getExport().getPluginDomain();
                    // 日志中不输出token
                    Map<String, Object> logParams = new HashMap<>(params);
                    logParams.remove("token");
                    log.info("py http params : {}", logParams);
                    ResponseEntity<Result> responseEntity = restTemplate.postForEntity(pluginDomain + exportReportPath, params, Result.class);
                    result = responseEntity.getBody();
                } catch (RestClientException e) {
                    result = Result.error(e.getMessage());
                }
            }
            // A null reply body counts as a failure.
            boolean success = null != result && result.isSuccess();
            // Cancelled without interrupting, so a timeout task that is already running finishes
            // its own update.
            timeoutTask.cancel(false);
            updateExportStatus(batchNo, success, null != result ? result.getMessage() : "");
            if (success) {
                String fileSyncedPath = null;
                try {
                    // Sync runs only when a sync path is set: the batch folder is zipped to
                    // base/batchNo.zip, uploaded, and the local zip deleted, while the folder
                    // itself stays; any error is swallowed so the mail still goes out.
                    if (OkConvertUtils.isNotEmpty(vo.getFileSyncPath())) {
                        String syncZipPath = baseDownloadPath + File.separator + batchNo + ".zip";
                        FileUtil.zipFile(syncZipPath, baseDownloadPath + File.separator + batchNo + File.separator);
                        fileSyncedPath = uploadExportFile(vo.getFileSyncPath(), syncZipPath);
                        new File(syncZipPath).delete();
                    }
                } catch (Exception ignored) {
                }
                if (OkConvertUtils.isNotEmpty(fileSyncedPath)) {
                    vo.setFileSyncedPath(fileSyncedPath);
                }
                // The mail is sent whether or not the upload gave a path; the link to the synced
                // file appears only when it did.
                sendSuccessMail(vo);
            } else {
                sendFailureMail(vo, null != result ? result.getMessage() : "");
            }
        });
    }

    /**
     * Exports synchronously and returns OK with the batch number as data, or an error Result.
     * Failures after the export, in upload, logging or mail, are logged or ignored and do not
     * change the returned result.
     */
    public Result<?> exportReports(JimuReportAutoExportVO vo) {
        if (OkConvertUtils.isEmpty(vo)) {
            return Result.error("参数异常");
        }
        AssertUtil.assertNotEmpty("参数异常", vo);
        // An empty selection returns before any batch number, log row or mail is made.
        if (OkConvertUtils.isEmpty(vo.getReportParams())) {
            return Result.error("请选择需要导出的报表");
        }
        // The batch number is yyyyMMddHHmmss plus the suffix from generate(6). The mail and
        // cleanup code read the time back by dropping the last six characters, so the suffix must
        // stay six characters long.
        String batchNo = DateUtils.formatDate(new Date(), "yyyyMMddHHmmss") + CodeSuffixGenerator.getInstance().generate(6);
        vo.setBatchNo(batchNo);
        // 调用导出报表的方法
        Result<?> result;
        String fileSyncedPath = null;
        String zipFullPath = null;
        JSONArray reportData = vo.getReportParams4ExportMore();
        // This is the per-batch folder under the base path, ending in a separator, for example
        // base/B/ for batch B.
        String baseDownloadPath = getAtoExportDownloadPath() + File.separator + batchNo + File.separator;
        try {
            // The files are written, zipped into base/B.zip, and the folder is removed; any
            // exception in these steps fails the batch.
            jmReportExportService.exportMore(reportData, null, null, baseDownloadPath);
            // 压缩为zip包
            zipFullPath = zipExportDir(batchNo, baseDownloadPath);
            // 上传
            try {
                // Upload problems never fail the export: uploadExportFile already returns null on
                // its own failures, and anything else thrown is ignored here.
                fileSyncedPath = uploadExportFile(vo.getFileSyncPath(), zipFullPath);
                if (OkConvertUtils.isNotEmpty(fileSyncedPath)) {
                    vo.setFileSyncedPath(fileSyncedPath);
                }
            } catch (Exception ignored) {
            }
            result = Result.OK("导出报表成功", batchNo);
        } catch (Exception e) {
            log.error("导出报表失败:{}", e.getMessage(), e);
            result = Result.error("导出报表失败: " + e.getMessage());
        }
        // Logging and mail have their own try, so a database or mail failure is only logged. The
        // row uses channel java, an empty export type and the zip path.
        try {
            // 添加导出记录
            String exportLodId = insertExportLog("java", batchNo, "", zipFullPath,
                    reportData.toJSONString(), vo.getExportFrom(), vo.getFromId(),
                    result.isSuccess() ? "success" : "failed", result.isSuccess() ? "" : result.getMessage());
            vo.setExportLogId(exportLodId);
            // 发送通知邮件
            if (OkConvertUtils.isNotEmpty(vo.getReceiverEmail())) {
                // Mail goes out only when a receiver address is set.
                if (result.isSuccess()) {
                    sendSuccessMail(vo);
                } else {
                    sendFailureMail(vo, result.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("添加导出记录并发送通知失败:{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * 将报表导出目录压缩为zip包（放在上级目录），并删除原始导出文件
     * 返回生成的zip包完整路径
     */
    private String zipExportDir(String batchNo, String baseDownloadPath) {
        // Returns null without zipping when exportMore created no folder.
        File baseDownloadFile = new File(baseDownloadPath);
        if (!baseDownloadFile.exists()) {
            log.error("打包导出文件失败:下载目录不存在");
            return null;
        }
        String zipFileName = batchNo + ".zip";
        // File drops the trailing separator, so base/B/ has parent base and the zip becomes
        // base/B.zip beside the folder it packs.
        String zipFileFullPath = baseDownloadFile.getParent() + File.separator + zipFileName;
        try {
            // A zip failure becomes a JimuReportException, which exportReports turns into a failed
            // result; the folder is then left in place.
            FileUtil.zipFile(zipFileFullPath, baseDownloadPath);
        } catch (Exception e) {
            throw new JimuReportException("打包导出文件失败: " + e.getMessage(), e);
        }
        // 删除原始的导出文件
        try {
            // Deletion runs only after a successful zip; if it fails, the error is logged and the
            // zip path is still returned.
            FileUtil.deleteRecursive(baseDownloadFile);
        } catch (Exception e) {
            log.error("删除原始导出文件失败:{}", e.getMessage(), e);
        }
        return zipFileFullPath;
    }

    /**
     * 上传导出的文件，一般是zip包
     */
    private String uploadExportFile(String fileSyncPath, String zipFileFullPath) {
        // Returns null for no sync path, a missing zip, a local upload type or any upload error,
        // so callers only need a null check.
        if (OkConvertUtils.isEmpty(fileSyncPath)) {
            log.warn("取消上传导出文件:未开启上传");
            return null;
        }
        File zipFile = new File(zipFileFullPath);
        if (!zipFile.exists()) {
            log.warn("上传导出文件失败:压缩文件不存在");
            return null;
        }
        try {
            String uploadType = jimuReportUploadConfig.getUploadType();
            String uploadPath = "";
            // Only alioss and minio upload; any other uploadType skips the upload.
            if ("alioss".equals(uploadType)) {
                log.debug("进入OSS方法----->CommonConstant.UPLOAD_TYPE_OSS  alioss");
                // The uploaders take a MultipartFile, so the zip is wrapped with its own name and
                // no content type.
                FileMultipartFile fileMultipartFile = new FileMultipartFile(zipFile, zipFile.getName(), null);
                uploadPath = OssUploader.upload(fileMultipartFile, fileSyncPath);
            } else if ("minio".equals(uploadType)) {
                log.debug("进入MINIO方法----->CommonConstant.UPLOAD_TYPE_MINIO  minio");
                FileMultipartFile fileMultipartFile = new FileMultipartFile(zipFile, zipFile.getName(), null);
                uploadPath = MinioUploader.upload(fileMultipartFile, fileSyncPath);
            } else {
                log.warn("取消上传导出文件:uploadType是本地时不上传导出的文件");
                return null;
            }
            log.info("上传导出文件成功{}", uploadPath);
            return uploadPath;
        } catch (Exception e) {
            log.warn("上传导出文件失败:{}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Updates the row matched by batch number to success or failed, and writes the error text only
     * on failure. Throwable is caught, so a failed update never propagates into the timeout task
     * or the worker.
     */
    @Deprecated
    private void updateExportStatus(String batchNo, boolean success, String message) {
        try {
            JimuReportExportLog vo = new JimuReportExportLog();
            vo.setBatchNo(batchNo);
            vo.setStatus(success ? "success" : "failed");
            if (!success) {
                vo.setErrMsg(message);
            }
            vo.setUpdateTime(new Date());
            jimuReportExportLogDao.updateStatus(vo);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Inserts a new row keyed by a random UUID with its dashes removed and returns that id; DAO
     * exceptions propagate to the caller.
     */
    private String insertExportLog(String exportChannel, String batchNo, String exportType, String downloadPath, String reportIds,
                                   String exportFrom, String fromId, String status, String errMsg) {
        JimuReportExportLog vo = new JimuReportExportLog();
        vo.setId(UUID.randomUUID().toString().replace("-", ""));
        vo.setBatchNo(batchNo);
        vo.setExportType(exportType);
        vo.setExportFrom(exportFrom);
        vo.setFromId(fromId);
        vo.setExportChannel(exportChannel);
        vo.setDownloadPath(downloadPath);
        vo.setCreateTime(new Date());
        vo.setReportId(reportIds);
        vo.setStatus(status);
        vo.setErrMsg(errMsg);
        jimuReportExportLogDao.insert(vo);
        return vo.getId();
    }

    /**
     * Builds one RestTemplate per plugin domain and reuses it afterwards, so a changed domain in
     * the config gets a new client while the old one stays cached.
     */
    @Deprecated
    private RestTemplate getPluginClient() {
        String pluginDomain = automateConfigBean.getExport().getPluginDomain();
        if (!pluginClients.containsKey(pluginDomain)) {
            HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
            // 连接超时时间
            factory.setConnectTimeout(60_000);
            // 响应超时时间
            factory.setReadTimeout(10 * 60 * 1000);
            RestTemplate restTemplate = new RestTemplate(factory);
            FormHttpMessageConverter converter = new FormHttpMessageConverter();
            // The form converter is appended, and index 1, where RestTemplate's defaults keep
            // their String converter, is replaced by a UTF-8 one.
            restTemplate.getMessageConverters().add(converter);
            restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
            pluginClients.put(pluginDomain, restTemplate);
        }
        return pluginClients.get(pluginDomain);
    }

    @Deprecated
    private String appendToken(String url, JimuReportAutoExportVO vo) {
        // Appends token=… with ? or & depending on whether the URL already has a query: r1?x=1
        // with token t becomes r1?x=1&token=t. An empty URL becomes "" with no token.
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        String token = vo.getToken();
        if (OkConvertUtils.isNotEmpty(token)) {
            token = "token=" + token;
            if (url.contains("?")) {
                url += ("&" + token);
            } else {
                url += ("?" + token);
            }
        }
        return url;
    }

    @Deprecated
    private String joinReportParams(Map<String, String> params) {
        // Joins entries with commas, not ampersands, skips empty values and trims the trailing
        // comma: {a=1, b="", c=3} gives a=1,c=3, and all-empty input gives "". The order follows
        // the map's iteration order.
        StringBuilder paramsBuilder = new StringBuilder();
        params.forEach((k, v) -> {
            if(OkConvertUtils.isNotEmpty(v)) {
                paramsBuilder.append(k).append("=").append(v).append(",");
            }
        });
        if (OkConvertUtils.isNotEmpty(paramsBuilder.toString())) {
            return paramsBuilder.substring(0, paramsBuilder.length() - 1);
        }
        return "";
    }

    public String getAtoExportDownloadPath() {
        // The result always ends in a separator. A configured path gets one appended unless it
        // already ends in the platform separator or a backslash. Otherwise the parent of user.dir
        // is used, so user.dir /opt/app gives /opt/temp/jimuAuto/export/ on Unix; with no parent,
        // user.dir itself is the base.
        String baseDownloadPath = automateConfigBean.getExport().getDownloadPath();
        if (OkConvertUtils.isEmpty(baseDownloadPath)) {
            // 默认使用用户目录的上级目录
            String parentFile = new File(System.getProperty("user.dir")).getParent();
            if (OkConvertUtils.isEmpty(parentFile)) {
                parentFile = System.getProperty("user.dir");
            }
            baseDownloadPath = parentFile + exportPathSuffix;
        } else {
            if (!baseDownloadPath.endsWith(File.separator) && !baseDownloadPath.endsWith("\\")) {
                baseDownloadPath += File.separator;
            }
        }
        return baseDownloadPath;
    }

    @Deprecated
    private String getJimuViewUrl(JimuReportAutoExportVO vo) {
        // A configured view path is returned unchanged, without jmreport/view/ added. Otherwise
        // the domain, or the local host with server.port, gets a slash if needed plus
        // jmreport/view/, so domain d becomes d/jmreport/view/.
        if(OkConvertUtils.isNotEmpty(automateConfigBean.getExport().getJimuViewPath())){
            return automateConfigBean.getExport().getJimuViewPath();
        }
        String domain = vo.getDomain();
        String jimuViewUrl;
        if (null == domain || domain.isEmpty()) {
            ApplicationContext applicationContext = JimuSpringContextUtils.getApplicationContext();
            Environment environment = applicationContext.getEnvironment();
            String serverPort = environment.getProperty("server.port");
            jimuViewUrl = "http://127.0.0.1:" + serverPort + "/";
        } else {
            jimuViewUrl = domain + (domain.endsWith("/") ? "" : "/");
        }
        jimuViewUrl += "jmreport/view/";
        return jimuViewUrl;
    }

    private void sendSuccessMail(JimuReportAutoExportVO vo) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        // Recovers the submit time by dropping the batch number's last six characters and parsing
        // the rest as yyyyMMddHHmmss, then shows it as yyyy-MM-dd HH:mm in the subject and the
        // body.
        String preTime = DateUtils.formatDate(DateUtils.parse(batchNo.substring(0, batchNo.length() - 6), DateUtils.getDateFormat("yyyyMMddHHmmss")),
                "yyyy-MM-dd HH:mm");
        String subjectSuffix = "自动导出报表成功";
        String jobName = "";
        // Exports started by a job put the job name into the subject and the body; for other
        // exports the name part is empty.
        if (OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())) {
            jobName = vo.getFromName();
            subjectSuffix = "[" + vo.getFromName() + "]定时导出报表成功";
        }
        StringBuilder msgBuilder = new StringBuilder(String.format("您于%s提交的自动报表导出任务%s已成功完成。<br>", preTime, jobName));
        String exportPath = "";
        String domain = vo.getDomain();
        // The download link needs vo's domain and the log id, and reads
        // domain/jmreport/auto/export/download/batchNo/token.
        if (OkConvertUtils.isNotEmpty(domain)) {
            if (!domain.endsWith("/")) {
                domain += "/";
            }
            exportPath = domain + "jmreport/auto/export/download/" + batchNo + "/"
                    + generateDownloadToken(vo.getExportLogId(), batchNo);
        }
        if (OkConvertUtils.isNotEmpty(exportPath)) {
            msgBuilder.append(String.format("请点击以下链接下载报表文件：<br><a href='%s'>%s</a>", exportPath, exportPath));
        }
        if (OkConvertUtils.isNotEmpty(vo.getFileSyncedPath())) {
            msgBuilder.append(String.format("导出的报表已经上传至您配置的文件服务器,文件地址：<a href='%s'>%s</a><br>",
                    vo.getFileSyncedPath(), vo.getFileSyncedPath()));
        }
        // The subject is the suffix with the time appended directly, with no space between them.
        mailHandler.sendMail(vo.getReceiverEmail(), subjectSuffix + preTime, msgBuilder.toString());
    }

    /**
     * 生成下载令牌
     */
    public static String generateDownloadToken(String exportLogId, String batchNo) {
        // Throws when either input is empty, so the success mail fails if the log id was never set
        // on vo.
        if (OkConvertUtils.isEmpty(exportLogId) || OkConvertUtils.isEmpty(batchNo)){
            throw new JimuReportException("下载令牌生成失败");
        }
        try {
            // Takes the last six characters of the batch number, which exportReports fills from
            // CodeSuffixGenerator.
            String timestamp = batchNo.substring(batchNo.length() - 6);
            String str = exportLogId + timestamp;
            log.debug("令牌原文:{}",str);
            // The digest of the log id plus those six characters is encoded as URL-safe Base64
            // with padding, so the same log id and batch always give the same token.
            byte[] rs = AesCryptoUtil.md5Digest(str);
            return Base64.getUrlEncoder().encodeToString(rs);
        } catch (Exception e) {
            throw new JimuReportException(e);
        }
    }

    private void sendFailureMail(JimuReportAutoExportVO vo, String errorMessage) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String preTime = DateUtils.formatDate(DateUtils.parse(batchNo.substring(0, batchNo.length() - 6), DateUtils.getDateFormat("yyyyMMddHHmmss")),
                "yyyy-MM-dd HH:mm");
        String subjectSuffix = "自动导出报表失败";
        String jobName = "";
        if (OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())) {
            jobName = vo.getFromName();
            subjectSuffix = "[" + vo.getFromName() + "]定时导出报表失败";

        }
        // A non-empty reason is wrapped in the template's 因…原因 words; an empty one is inserted as
        // it is.
        if (OkConvertUtils.isNotEmpty(errorMessage))
            errorMessage = "因" + errorMessage + "原因";
        String format = String.format("很抱歉，您于%s提交的报表导出任务%s执行失败，失败原因%s。", preTime, jobName, errorMessage);
        // Same subject scheme as the success mail, but the body has no download link.
        mailHandler.sendMail(vo.getReceiverEmail(), subjectSuffix + preTime, format);
    }

    /**
     * Runs at the top of every hour. A non-positive expiry, or a base path that is missing or is a
     * file, makes it do nothing.
     */
    @Scheduled(cron = "0 0 0/1 * * ?")
    public void cleanExpiredExports() {
        // 清理过期的导出
        int expired = automateConfigBean.getExport().getExpired();
        if (expired <= 0) {
            // 不清理
            return;
        }
        File baseDownloadPath = new File(getAtoExportDownloadPath());
        if (!baseDownloadPath.exists() || baseDownloadPath.isFile()) {
            return;
        }
        Date now = new Date();
        // Selects names longer than six characters whose encoded time is more than the configured
        // days old. Both batch folders B and zips B.zip match, since the extension is stripped
        // first.
        File[] subFolders = baseDownloadPath.listFiles(((dir, name) -> name.length() > 6 && isExpiredExport(name, now, expired)));
        if (null == subFolders || subFolders.length <= 0) {
            return;
        }
        List<String> calcFolders = new ArrayList<>();
        for (File dir : subFolders) {
            // Files are deleted on the spot and only logged if that fails; folders are collected
            // and removed recursively afterwards.
            if (dir.exists() && dir.isDirectory()) {
                calcFolders.add(dir.getAbsolutePath());
            } else if (dir.isFile() && !dir.delete()) {
                log.warn("删除过期导出文件失败:{}", dir.getAbsolutePath());
            }
        }
        for (String path : calcFolders) {
            FileUtil.deleteRecursive(path);
        }
    }

    /**
     * For B.zip with B being the time plus a six-character suffix, the base name loses its last
     * six characters and the rest is parsed as yyyyMMddHHmmss. The entry is expired when
     * DateUtils.dateDiff in days exceeds the setting. Names that fail to parse return false and
     * are kept.
     */
    private static boolean isExpiredExport(String fileName, Date now, int expired) {
        try {
            String baseName = FilenameUtils.getBaseName(fileName);
            if (null == baseName) {
                return false;
            }
            if (baseName.length() > 6) {
                String dateStr = baseName.substring(0, baseName.length() - 6);
                Date exportDate = DateUtils.parseDate(dateStr, "yyyyMMddHHmmss");
                long diff = DateUtils.dateDiff(DateUtils.DiffType.DAY, now, exportDate);
                return diff > expired;
            }
        } catch (NumberFormatException | ParseException ignored) {}
        return false;
    }

    /**
     * Adapts a file on disk to the MultipartFile type that the OSS and MinIO uploaders take. Every
     * read goes to the file itself, so the file must exist until the upload ends.
     */
    private static class FileMultipartFile implements MultipartFile {

        private final File file;
        private final String name;
        private final String contentType;

        public FileMultipartFile(File file, String name, String contentType) {
            this.file = file;
            this.name = name;
            this.contentType = contentType;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getOriginalFilename() {
            return this.file.getName();
        }

        @Override
        public String getContentType() {
            return this.contentType;
        }

        @Override
        public boolean isEmpty() {
            // Empty means zero length, and File.length also gives 0 for a missing file.
            return this.file.length() == 0;
        }

        @Override
        public long getSize() {
            return this.file.length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            // Reads the whole file into memory; try-with-resources closes the stream.
            try (InputStream inputStream = new FileInputStream(this.file)) {
                return readStream(inputStream);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a new stream, which the caller must close.
            return Files.newInputStream(this.file.toPath());
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Copies in 1 KB chunks; Files.newOutputStream creates dest, or truncates it if it
            // exists.
            try (InputStream input = getInputStream(); OutputStream output = Files.newOutputStream(dest.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            }
        }

        private byte[] readStream(InputStream inputStream) throws IOException {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return outputStream.toByteArray();
        }
    }


}
