/*
 * Runs automated report exports in the background and reports each outcome by mail. exportReport
 * builds the report id string, inserts a "doing" log row, schedules a timeout task, then hands the
 * work to a thread pool. The pooled task calls either a Python script or an HTTP plugin, updates
 * the log by batch number, and on success may zip and upload the batch folder before sending a
 * mail; on failure it sends a failure mail instead. The batch number ties the steps together: its
 * folder under the download path holds the files, and all but its last six characters are read as
 * a yyyyMMddHHmmss stamp for mail text and cleanup. A scheduled job deletes batch folders whose
 * stamp isExpired judges older than the configured day count.
 */
package org.jeecg.modules.jmreport.automate.export;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.automate.handler.MailHandler;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CryptoUtils;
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
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * 调用异步命令执行python脚本生成数据,发送数据下载地址至邮箱
 *
 */
@Component("autoAsyncTasks")
public class AutoExportTasks {

    private static final Logger log = LoggerFactory.getLogger(AutoExportTasks.class);
    /**
     * Relative suffix appended to a base directory when no download path is configured; it starts
     * and ends with the platform separator, so the result always ends with one.
     */
    private static final String exportSubPath = File.separator + "temp" + File.separator + "jimuAuto" + File.separator + "export" + File.separator;
    private static final String SCRIPT_NAME = "auto_export.py";


    /**
     * One HTTP client per plugin domain, built lazily by getPluginClient and kept for the life of
     * the class, so a domain change in config gets its own client.
     */
    private static final Map<String, RestTemplate> pluginClients = new ConcurrentHashMap<>(4);

    private static final String EXPORT_REPORT_PATH = "/export/report";
    /**
     * Holds only the per-export timeout tasks; at most ten of them can fire at the same moment.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * Runs the export work itself, at most ten exports in parallel; further ones queue until a
     * thread frees up.
     */
    public static ExecutorService executor = Executors.newFixedThreadPool(10);

    @Autowired
    JimuRepAutomateConfigBean automateConfigBean;
    @Autowired
    MailHandler mailHandler;
    @Autowired
    PyExecHandler pyExecHandler;
    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;


    /**
     * isScript picks the channel: true runs the local Python script, false posts to the plugin
     * service. The method returns once the log row exists and the task is queued, so its caller
     * never sees the export result.
     */
    public void exportReport(JimuReportAutoExportVO condition, boolean isScript) {
        String exportType = condition.getExportType();
        // The default only affects the log row; the params sent to the script or plugin read the
        // type from the condition again.
        if (OkConvertUtils.isEmpty(exportType)) exportType = "PDF";
        // 报表id和对应参数
        StringBuilder reportIds = new StringBuilder();
        // When per-report params exist, they take precedence over the plain id list. Each entry
        // becomes "id?k=v,k2=v2" plus the token, and entries are separated by "#J#".
        if (OkConvertUtils.isNotEmpty(condition.getReportParams())) {
            Iterator<JimuReportAutoExportVO.ExportReportDetail> iterator = condition.getReportParams().iterator();
            JimuReportAutoExportVO.ExportReportDetail reportDetail;
            while (iterator.hasNext()) {
                reportDetail = iterator.next();
                String id = reportDetail.getId();
                Map<String, String> params = reportDetail.getParams();
                if (null != params && !params.isEmpty()) {
                    String pString = joinParams(params);
                    if (StringUtils.isNotEmpty(pString)) {
                        id += "?" + pString;
                    }
                }
                // Appends "#J#" only while more entries follow, so the string has no trailing
                // separator.
                reportIds.append(appendToken(id, condition)).append(iterator.hasNext() ? "#J#" : "");
            }
        } else {
            List<String> ids = condition.getReportIds();
            // Plain ids get only the token appended. An empty id maps to "" but still takes a slot
            // between "#J#" separators.
            reportIds = new StringBuilder(ids.stream().map((id) -> appendToken(id, condition)).collect(Collectors.joining("#J#")));
        }
        String batchNo = condition.getBatchNo();
        String jimuView = resolveJimuViewUrl(condition);
        String atoExportDownloadPath = getAtoExportDownloadPath();
        // 保存导出记录到数据库
        String exprotLogId = insertExportLog(isScript, batchNo, exportType, atoExportDownloadPath, reportIds, condition.getExportFrom(), condition.getFromId());
        // The log id is kept on the condition because sendSuccessMail needs it to build the
        // download token.
        condition.setExportLogId(exprotLogId);
        // This timeout task is cancelled once the export finishes. If it runs first, it writes a
        // failed status for the batch, and whichever status update runs last is the one that
        // stays.
        ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
            updateExportStatus(batchNo, false, "导出超时");
        }, automateConfigBean.getExport().getTimeout(), TimeUnit.MINUTES);
        StringBuilder finalMId = reportIds;
        String finalExportType = exportType;
        executor.execute(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("batch_no", batchNo);
            params.put("export_type", condition.getExportType());
            params.put("report_ids", condition.getReportIds());
            params.put("report_params", condition.getReportParams4Py());
            params.put("jimu_view_url", jimuView);
            params.put("base_download_path", atoExportDownloadPath);
            params.put("token", condition.getToken());
            Result<Object> result;
            if (isScript) {
                String cmd = pyExecHandler.getScriptCommand(SCRIPT_NAME);
                // The whole parameter map, token included, is passed as one encrypted JSON
                // argument rather than as separate command-line values.
                String encryptParamStr = CryptoUtils.encryptToString(JSONObject.toJSONString(params).getBytes(StandardCharsets.UTF_8));
                List<String> ps = new ArrayList<>(Collections.singletonList(encryptParamStr));
                result = pyExecHandler.execute(cmd, ps.toArray(new String[0]));
            } else {
                RestTemplate pluginClient = getPluginClient();
                // Added only on the plugin path; the script receives the map without this key.
                params.put("print_report", false);
                try {
                    String pluginDomain = automateConfigBean.getExport().getPluginDomain();
                    // 日志中不输出token
                    Map<String, Object> logParams = new HashMap<>(params);
                    logParams.remove("token");
                    log.info("py http params : {}", logParams);
                    // Any RestClientException, including a timeout from the read limit in
                    // getPluginClient, becomes an error Result, so the status update and failure
                    // mail still run.
                    result = pluginClient.postForEntity(pluginDomain + EXPORT_REPORT_PATH, params, Result.class).getBody();
                } catch (RestClientException e) {
                    result = Result.error(e.getMessage());
                }
            }
            // A null body from the plugin counts as failure with an empty message.
            boolean success = null != result && result.isSuccess();
            // Passing false lets a timeout task that is already running finish its own status
            // write.
            timeoutTask.cancel(false);
            updateExportStatus(batchNo, success, null != result ? result.getMessage() : "");
            if (success) {
                String syncedPath = null;
                try {
                    // Upload problems never change the export result; any exception leaves
                    // syncedPath null and the success mail simply omits the file link.
                    syncedPath = uploadExportFile(condition);
                } catch (Exception ignored) {
                }
                if (OkConvertUtils.isNotEmpty(syncedPath)) condition.setFileSyncedPath(syncedPath);
                sendSuccessMail(condition);
            } else {
                sendFailureMail(condition, null != result ? result.getMessage() : "");
            }
        });
    }

    /**
     * Returns the remote URL of the uploaded zip, or null when the condition has no upload path,
     * the batch folder or zip is missing, the upload type is neither alioss nor minio, or the
     * upload throws.
     */
    private String uploadExportFile(JimuReportAutoExportVO condition) {
        String uploadPath = condition.getFileSyncPath();
        if (OkConvertUtils.isEmpty(uploadPath)) {
            log.warn("取消上传导出文件:未开启上传");
            return null;
        }
        String basePath = getAtoExportDownloadPath();
        // The base path already ends with a separator, so this is the batch folder the export
        // wrote into.
        String path = basePath + condition.getBatchNo();
        if (!new File(path).exists()) {
            log.warn("上传导出文件失败:下载目录不存在");
            return null;
        }
        String zipName = condition.getBatchNo() + ".zip";
        String target = basePath + File.separator + zipName;
        try {
            // A zip error is only logged; the existence check below decides whether to go on.
            FileUtil.zip(target, path);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        File targetZip = new File(target);
        if (!targetZip.exists()) {
            log.warn("上传导出文件失败:压缩文件不存在");
            return null;
        }
        try {
            String uploadType = jimuReportUploadConfig.getUploadType();
            String resUrl = "";
            if ("alioss".equals(uploadType)) {
                log.debug("进入OSS方法----->CommonConstant.UPLOAD_TYPE_OSS  " + uploadType);
                // uploadPath is handed to the uploader as-is.
                resUrl = OssUploader.upload(new FileMultipartFile(targetZip, zipName, null), uploadPath);
            } else if ("minio".equals(uploadType)) {
                log.debug("进入MINIO方法----->CommonConstant.UPLOAD_TYPE_MINIO  " + uploadType);
                resUrl = MinioUploader.upload(new FileMultipartFile(targetZip, zipName, null), uploadPath);
            } else {
                log.warn("取消上传导出文件:uploadType是本地时不上传导出的文件");
                return null;
            }
            log.info("上传导出文件成功{}", resUrl);
            return resUrl;
        } catch (Exception e) {
            log.warn("上传导出文件失败:{}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Updates by batch number, not by log id, so every row sharing the batch number is affected.
     * Errors are logged and swallowed so neither the timeout task nor the export thread dies here.
     */
    private void updateExportStatus(String batchNo, boolean success, String msg) {
        try {
            JimuReportExportLog l = new JimuReportExportLog();
            l.setBatchNo(batchNo);
            l.setStatus(success ? "success" : "failed");
            // The error text is written only for failures; a success update leaves any earlier
            // message field unset in the update object.
            if (!success) l.setErrMsg(msg);
            l.setUpdateTime(new Date());
            jimuReportExportLogDao.updateStatus(l);
        } catch (Throwable th) {
            log.error(th.getMessage(), th);
        }
    }

    /**
     * Returns the new row's id. The stored download path is the batch folder under the base path,
     * and reportIds is stored exactly as exportReport joined it.
     */
    private String insertExportLog(boolean isScript, String batchNo, String exportType, String atoExportDownloadPath, StringBuilder reportIds, String exportFrom, String fromId) {
        JimuReportExportLog l = new JimuReportExportLog();
        l.setId(SnowflakeIdWorker.generateId().toString());
        l.setBatchNo(batchNo);
        l.setExportType(exportType);
        l.setExportFrom(exportFrom);
        l.setFromId(fromId);
        l.setExportChannel(isScript ? "script" : "plugin");
        l.setDownloadPath(atoExportDownloadPath + File.separator + batchNo + File.separator);
        l.setCreateTime(new Date());
        l.setReportId(reportIds.toString());
        l.setStatus("doing");
        try {
            jimuReportExportLogDao.insert(l);
            return l.getId();
        } catch (Throwable th) {
            log.error(th.getMessage(), th);
            // Rethrown so exportReport aborts before scheduling anything.
            throw th;
        }
    }

    /**
     * The cache key is the current plugin domain from config. Connect timeout is 60 s and read
     * timeout is 600 s, so a single plugin call can block a pool thread for up to ten minutes.
     */
    private RestTemplate getPluginClient() {
        String pluginDomain = automateConfigBean.getExport().getPluginDomain();
        if (!pluginClients.containsKey(pluginDomain)) {
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            requestFactory.setConnectTimeout(60 * 1000);
            requestFactory.setReadTimeout(600 * 1000);
            RestTemplate client = new RestTemplate(requestFactory);
            FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
            client.getMessageConverters().add(formConverter);
            // Replaces the second converter in the client's list with a UTF-8 string converter,
            // after a form converter has been added at the end.
            client.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
            pluginClients.put(pluginDomain, client);
        }
        return pluginClients.get(pluginDomain);
    }

    /**
     * Adds "token=…" with "&" when the id already has a query part and "?" otherwise. For example,
     * "r1?a=1" with token t gives "r1?a=1&token=t", and "r1" gives "r1?token=t". An empty id
     * yields "", and an empty token leaves the id unchanged.
     */
    private String appendToken(String id, JimuReportAutoExportVO condition) {
        if (StringUtils.isEmpty(id)) return "";
        String token = condition.getToken();
        if (OkConvertUtils.isNotEmpty(token)) {
            String tokenStr = "token=" + token;
            if (id.contains("?")) {
                id += "&" + tokenStr;
            } else {
                id += "?" + tokenStr;
            }
        }
        return id;
    }

    /**
     * Joins non-empty values as k=v pairs separated by commas, not ampersands. For example, {a=1,
     * b=""} builds "a=1," and the trailing comma is cut to give "a=1". Pair order follows the
     * map's iteration order.
     */
    private String joinParams(Map<String, String> params) {
        StringBuilder pString = new StringBuilder();
        params.forEach((k, v) -> {
            if (OkConvertUtils.isNotEmpty(v)) {
                pString.append(k).append("=").append(v).append(",");
            }
        });
        // When every value was empty, nothing was appended, so "" is returned instead of cutting a
        // character.
        return OkConvertUtils.isNotEmpty(pString.toString()) ? pString.substring(0, pString.length() - 1) : "";
    }

    /**
     * A configured path only gets a trailing separator added, and "\\" also counts as one. Without
     * config, the parent of the working directory is used, so a working dir /opt/app yields
     * /opt/temp/jimuAuto/export/.
     */
    public String getAtoExportDownloadPath() {
        String path = automateConfigBean.getExport().getDownloadPath();
        // 如果没有配置下载路径,给一个默认应该路径
        if (OkConvertUtils.isEmpty(path)) {
            String baseLocation = new File(System.getProperty("user.dir")).getParent();
            // getParent is null when the working directory is a filesystem root, so the working
            // directory itself becomes the base.
            if (OkConvertUtils.isEmpty(baseLocation)) {
                baseLocation = System.getProperty("user.dir");
            }
            path = baseLocation + exportSubPath;
        } else {
            if (!path.endsWith(File.separator) && !path.endsWith("\\")) {
                path += File.separator;
            }
        }
        return path;
    }

    /**
     * A configured view path wins and is used verbatim. Otherwise the request domain is normalised
     * to end in "/" and gets "jmreport/view/", so "x" becomes "x/jmreport/view/". With no domain,
     * the local loopback address and server.port are used instead.
     */
    private String resolveJimuViewUrl(JimuReportAutoExportVO condition) {
        if (OkConvertUtils.isNotEmpty(automateConfigBean.getExport().getJimuViewPath())) {
            return automateConfigBean.getExport().getJimuViewPath();
        }
        String domain = condition.getDomain();
        if (null == domain || domain.isEmpty()) {
            String ip = JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.port");
            domain = "http://127.0.0.1:" + ip + "/";
        } else {
            domain += (!domain.endsWith("/")) ? "/" : "";
        }
        domain += "jmreport/view/";
        return domain;
    }

    /**
     * Drops the last six characters of the batch number and parses the rest as yyyyMMddHHmmss, so
     * a batch number shorter than six characters or one with a non-date prefix throws here.
     */
    private void sendSuccessMail(JimuReportAutoExportVO condition) {
        String boundNo = condition.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String timeStamp = boundNo.substring(0, boundNo.length() - 6);
        timeStamp = DateUtils.formatDate(DateUtils.parseDate(timeStamp, DateUtils.getDateFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");
        String subject = "自动导出报表成功";
        String fromName = "";
        // Only job-originated exports put the source name into the subject and body; other sources
        // leave fromName empty.
        if (OkConvertUtils.isNotEmpty(condition.getExportFrom()) && "job".equalsIgnoreCase(condition.getExportFrom())) {
            fromName = condition.getFromName();
            subject = "[" + condition.getFromName() + "]定时导出报表成功";
        }
        StringBuilder content = new StringBuilder(String.format("您于%s提交的自动报表导出任务%s已成功完成。<br>", timeStamp, fromName));
        String downloadUrl = "";
        String domain = condition.getDomain();
        if (OkConvertUtils.isNotEmpty(domain)) {
            if (!domain.endsWith("/")) domain += "/";
            // The download link is added only when the condition carries a domain. Its last path
            // segment is the token from generateDownloadToken, built from this export's log id and
            // batch number.
            downloadUrl = domain + "jmreport/auto/export/download/" + boundNo + "/" + generateDownloadToken(condition.getExportLogId(), boundNo);
        }
        if (OkConvertUtils.isNotEmpty(downloadUrl)) {
            content.append(String.format("请点击以下链接下载报表文件：<br><a href='%s'>%s</a>", downloadUrl, downloadUrl));
        }

        if (OkConvertUtils.isNotEmpty(condition.getFileSyncedPath())) {
            content.append(String.format("导出的报表已经上传至您配置的文件服务器,文件地址：<a href='%s'>%s</a><br>", condition.getFileSyncedPath(), condition.getFileSyncedPath()));
        }

        // The formatted submit time is appended directly to the subject.
        mailHandler.sendMail(condition.getReceiverEmail(), subject + timeStamp, content.toString());
    }

    /**
     * Both inputs must be non-empty or a JimuReportException is thrown. The plaintext is the log
     * id followed by the last six characters of the batch number. It is encrypted and then encoded
     * with the URL-safe Base64 alphabet so it can sit in a path segment.
     */
    public static String generateDownloadToken(String logId, String batchNo) {
        if (OkConvertUtils.isEmpty(logId) || OkConvertUtils.isEmpty(batchNo)) {
            throw new JimuReportException("下载令牌生成失败");
        }
        try {
            // batchNo must have at least six characters; a shorter value makes substring throw,
            // and the catch below wraps that error too.
            String orignDownloadToken = logId + batchNo.substring(batchNo.length() - 6);
            log.debug("令牌原文:{}", orignDownloadToken);
            byte[] encrypted = CryptoUtils.encrypt(orignDownloadToken);
            return Base64.getUrlEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new JimuReportException(e);
        }
    }

    /**
     * Uses the same batch-number stamp parsing as sendSuccessMail, so the same length and format
     * rule applies.
     */
    private void sendFailureMail(JimuReportAutoExportVO condition, String msg) {
        String boundNo = condition.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String timeStamp = boundNo.substring(0, boundNo.length() - 6);
        timeStamp = DateUtils.formatDate(DateUtils.parseDate(timeStamp, DateUtils.getDateFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");
        String subject = "自动导出报表失败";
        String fromName = "";
        if (OkConvertUtils.isNotEmpty(condition.getExportFrom()) && "job".equalsIgnoreCase(condition.getExportFrom())) {
            fromName = condition.getFromName();
            subject = "[" + condition.getFromName() + "]定时导出报表失败";
        }
        if (OkConvertUtils.isNotEmpty(msg)) {
            // Wraps a non-empty reason in the sentence frame; an empty reason leaves the
            // placeholder below blank.
            msg = "因" + msg + "原因";
        }
        String content = String.format("很抱歉，您于%s提交的报表导出任务%s执行失败，失败原因%s。", timeStamp, fromName, msg);
        mailHandler.sendMail(condition.getReceiverEmail(), subject + timeStamp, content);
    }

    /**
     * In this cron expression the seconds and minutes fields are "*", so within each hour the job
     * fires every second.
     */
    @Scheduled(cron = "* * 0/1 * * ?")
    public void cleanExpiredExports() {
        int expired = automateConfigBean.getExport().getExpired();
        // A day count of zero or less turns cleanup off.
        if (expired <= 0) return;
        File file = new File(getAtoExportDownloadPath());
        if (!file.exists() || file.isFile()) {
            return;
        }
        Date current = new Date();
        // Only names longer than six characters are checked. All but the last six characters must
        // parse as a yyyyMMddHHmmss stamp. Names that do not parse are kept.
        File[] subFiles = file.listFiles((p, n) -> n.length() > 6 && isExpired(n.substring(0, n.length() - 6), current, expired));
        if (null == subFiles || subFiles.length <= 0) return;
        List<String> removePaths = new ArrayList<>();
        for (File subFile : subFiles) {
            // Only directories are deleted; plain files that match the name filter stay.
            if (subFile.exists() && subFile.isDirectory()) {
                removePaths.add(subFile.getAbsolutePath());
            }
        }
        for (String removePath : removePaths) {
            FileUtil.deleteDir(removePath);
        }
    }

    /**
     * Returns false when the stamp does not parse, so unrecognised entries are never removed.
     * Otherwise it compares the whole-day difference between now and the stamp with the configured
     * count.
     */
    private static boolean isExpired(String timestamp, Date current, int expired) {
        try {
            Date time = DateUtils.parseDateWithPattern(timestamp, "yyyyMMddHHmmss");
            return DateUtils.dateDiff(DateUtils.DiffType.DAY, current, time) > expired;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Adapts a file on disk to the MultipartFile shape the OSS and MinIO uploaders take, reading
     * the file lazily on each call rather than caching its bytes.
     */
    private static class FileMultipartFile implements MultipartFile {
        private final File file;
        private final String fileName;
        private final String contentType;

        public FileMultipartFile(File file, String fileName, String contentType) {
            this.file = file;
            this.fileName = fileName;
            this.contentType = contentType;
        }

        @Override
        public String getName() {
            // Returns the name passed to the constructor, which can differ from the file's own
            // name returned by getOriginalFilename.
            return this.fileName;
        }

        @Override
        public String getOriginalFilename() {
            return this.file.getName();
        }

        @Override
        public String getContentType() {
            // Returns whatever the constructor got; uploadExportFile passes null.
            return this.contentType;
        }

        @Override
        public boolean isEmpty() {
            // Reads the length from disk each time, so a missing file also reports empty with size
            // 0.
            return this.file.length() == 0;
        }

        @Override
        public long getSize() {
            return this.file.length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            try (FileInputStream fis = new FileInputStream(this.file)) {
                return readStream(fis);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Opens a fresh stream on each call; the caller must close it.
            return Files.newInputStream(this.file.toPath());
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Files.newOutputStream creates dest or truncates an existing one, then the source is
            // copied in 1 KB chunks and both streams close at the end of the block.
            try (InputStream is = this.getInputStream();
                 OutputStream os = Files.newOutputStream(dest.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
            }
        }

        /**
         * Buffers the entire stream in memory; the caller closes the stream.
         */
        private byte[] readStream(InputStream inputStream) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return buffer.toByteArray();
        }
    }
}
