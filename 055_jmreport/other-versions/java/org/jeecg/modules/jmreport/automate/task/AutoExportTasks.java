/*
 * Runs batch exports of reports and handles what they leave behind. exportBatch works in the
 * calling thread: it builds a batch number, takes a permit from the concurrency limiter, has the
 * export service write every report into a per-batch directory, zips that directory, may upload
 * the zip to Ali OSS or MinIO, then writes an export log row and mails the receiver. exportAsync
 * hands the same kind of job to a Python script or an HTTP plugin on a thread pool, guarded by a
 * scheduled timeout that marks the batch failed. Both paths share the download root from
 * getAtoExportDownloadPath. The mail helpers, the download token and the hourly cleanup all rely
 * on the batch number being a 14-digit timestamp followed by six characters.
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
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.handler.MailSender;
import org.jeecg.modules.jmreport.automate.conf.AutomateConfig;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.CryptoUtils;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.FileDeleteUtil;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.JmSecretKeyUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomCodeGenerator;
import org.jeecg.modules.jmreport.common.util.oss.AliOssUploadUtil;
import org.jeecg.modules.jmreport.common.util.oss.MinioFileUploader;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.jeecg.modules.jmreport.export.JmExportConcurrencyLimiter;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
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
 * 自动导出任务service
 */
@Component("autoAsyncTasks")
@Slf4j
public class AutoExportTasks {
    /**
     * Appended to a base directory when no download path is configured; it starts and ends with
     * the separator so it can be concatenated directly, e.g. on Linux "/opt" plus this gives
     * "/opt/temp/jimuAuto/export/".
     */
    private static final String TEMP_EXPORT_SUFFIX = File.separator+"temp"+File.separator+"jimuAuto"+File.separator+"export"+File.separator;
    private static final String AUTO_EXPORT_SCRIPT = "auto_export.py";

    @Autowired
    AutomateConfig automateConfigBean;
    @Autowired
    MailSender mailHandler;
    @Autowired
    PyExecHandler pyExecHandler;

    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;

    @Autowired
    private JmExportConcurrencyLimiter exportLimiter;

    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    @Autowired
    IJmReportExportService jmReportExportService;

    /**
     * One RestTemplate per configured plugin domain, shared by all instances because it is static;
     * getPluginClient fills it lazily.
     */
    private static final Map<String, RestTemplate> pluginClients = new ConcurrentHashMap<>(4);
    private static final String EXPORT_REPORT_PATH = "/export/report";
    /**
     * Runs the per-batch timeout callbacks that exportAsync schedules.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * Runs the body of exportAsync. With ten threads, an eleventh concurrent export waits in the
     * queue while its timeout clock is already running, because the timeout is scheduled before
     * execute is called.
     */
    public static ExecutorService exportExecutor = Executors.newFixedThreadPool(10);
    /**
     * Returns as soon as the work is queued; callers learn the outcome only through the log row
     * keyed by batch number and through the mail. The batch number must already be set on the VO,
     * because this method reads it but never creates one.
     */
    @Deprecated
    public void exportAsync(JimuReportAutoExportVO jimuReportAutoExportVO, boolean useScript) {
        String exportType = jimuReportAutoExportVO.getExportType();
        //导出文件类型默认都是PDF格式
        if(OkConvertUtils.isEmpty(exportType)){
            exportType = "PDF";
        }
        // Only a descriptive string stored in the log's report column, with entries joined by
        // "#J#". Report a with params x=1, report b without params, and token t give
        // "a?x=1&token=t#J#b?token=t".
        StringBuilder reports = new StringBuilder();
        // 自动导出多个报表
        if(OkConvertUtils.isNotEmpty(jimuReportAutoExportVO.getReportParams())){
            Iterator<JimuReportAutoExportVO.ReportDetail> iterator = jimuReportAutoExportVO.getReportParams().iterator();
            while (iterator.hasNext()) {
                JimuReportAutoExportVO.ReportDetail reportDetail = iterator.next();
                String report = reportDetail.getId();
                Map<String, String> params = reportDetail.getParams();
                if (null != params && !params.isEmpty()) {
                    String paramsReq = buildParamString(params);
                    if (StringUtils.isNotEmpty(paramsReq)) {
                        report += "?" + paramsReq;
                    }
                }
                report = appendToken(report, jimuReportAutoExportVO);
                // The separator is added only when another entry follows, so the string never ends
                // in "#J#".
                reports.append(report).append(iterator.hasNext() ? "#J#" : "");
            }
        }else{
            // 不带参导出多个报表
            List<String> reportIds = jimuReportAutoExportVO.getReportIds();
            // Used when no per-report params were given; reportIds must be non-null here. Empty
            // ids map to "" through appendToken, which leaves an empty segment between separators.
            reports = new StringBuilder(reportIds.stream().map(report -> {
                return appendToken(report, jimuReportAutoExportVO);
            }).collect(Collectors.joining("#J#")));
        }

        String batchNo = jimuReportAutoExportVO.getBatchNo();
        String jmViewUrl = resolveJmViewUrl(jimuReportAutoExportVO);
        String downloadPath = getAtoExportDownloadPath();
        // 新增导出日志
        String logId = insertExportLog(useScript?"script":"plugin",batchNo,exportType,downloadPath+ File.separator + batchNo + File.separator, reports.toString(), jimuReportAutoExportVO.getExportFrom(), jimuReportAutoExportVO.getFromId(),"doing","");
        // This must be set before the worker runs, because sendSuccessMail builds the download
        // token from the log id.
        jimuReportAutoExportVO.setExportLogId(logId);

        // 超过配置的超时分钟数后，认为导出超时
        ScheduledFuture<?> timeoutTask = scheduler.schedule(()->{
            // 标记批次导出超时
            updateExportStatus(batchNo,false, JimuI18nUtils.get("jm.api.job.exportTimeout","导出超时"));
        },automateConfigBean.getExport().getTimeout(),TimeUnit.MINUTES);

        // The timeout scheduled above marks the batch failed after the configured minutes. The
        // worker cancels it without interrupting; if it has already fired, the worker's own status
        // update afterwards overwrites it.
        StringBuilder finalReports = reports;
        String finalExportType = exportType;
        // 提交异步任务 执行导出
        exportExecutor.execute(()->{
            Result result = null;
            // The same snake_case map feeds both routes. export_type here is the raw VO value, not
            // the "PDF" default computed above, which is used only for the log row.
            Map<String,Object> params = new HashMap<>();
            params.put("batch_no",batchNo);
            params.put("export_type",jimuReportAutoExportVO.getExportType());
            params.put("report_ids",jimuReportAutoExportVO.getReportIds());
            params.put("report_params",jimuReportAutoExportVO.getReportParams4Py());
            //jimu报表文件返回地址
            params.put("jimu_view_url",jmViewUrl);
            //导出下载路径
            params.put("base_download_path",downloadPath);
            params.put("token",jimuReportAutoExportVO.getToken());
            // 执行py导出
            if(useScript){
                String scriptPath = pyExecHandler.getScriptPath(AUTO_EXPORT_SCRIPT);
                String jsonPyParam = JSONObject.toJSONString(params);
                // The JSON is encoded with CryptoUtils and passed to the script as its single
                // command-line argument.
                jsonPyParam = CryptoUtils.encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
                List<String> args = new ArrayList<>(Collections.singletonList(jsonPyParam));
                result = pyExecHandler.execute(scriptPath, args.toArray(new String[0]));
            }else{
                RestTemplate pluginClient = getPluginClient();
                // This flag is sent only on the plugin route.
                params.put("print_report",false);
                try {
                    String pluginDomain = automateConfigBean.getExport().getPluginDomain();
                    // The URL is the configured plugin domain plus "/export/report". Client errors
                    // become an error Result, so the status update and the failure mail still run.
                    ResponseEntity<Result> res = pluginClient.postForEntity(pluginDomain + EXPORT_REPORT_PATH, params, Result.class);
                    result = res.getBody();
                } catch (RestClientException e) {
                    result = Result.error(e.getMessage());
                }
            }
            // A null result, such as an empty response body, counts as failure.
            boolean isSuccess = null != result && result.isSuccess();
            timeoutTask.cancel(false);
            // 更新批次导出状态
            updateExportStatus(batchNo, isSuccess, null != result?result.getMessage():"");
            if (isSuccess) {
                String uploadedUrl = null;
                try {
                    // Upload errors are swallowed so the success mail is still sent.
                    uploadedUrl = uploadExportFile(jimuReportAutoExportVO.getFileSyncPath(), null);
                } catch (Exception ignored) {}
                if (OkConvertUtils.isNotEmpty(uploadedUrl)) {
                    jimuReportAutoExportVO.setFileSyncedPath(uploadedUrl);
                }
                sendSuccessMail(jimuReportAutoExportVO);
            } else {
                sendFailureMail(jimuReportAutoExportVO, null != result?result.getMessage():"");
            }
        });
    }

    /**
     * Synchronous export. On success the Result's data is the batch number. A null VO, a failed
     * validation or empty reportParams return an error before any log row is written.
     */
    public Result<?> exportBatch(JimuReportAutoExportVO jimuReportAutoExportVO) {
        if(OkConvertUtils.isEmpty(jimuReportAutoExportVO)){
            return Result.error(JimuI18nUtils.get("jm.api.job.paramError", "参数异常"));
        }
        AssertUtil.validate(JimuI18nUtils.get("jm.api.job.paramError", "参数异常"),jimuReportAutoExportVO);
        List<JimuReportAutoExportVO.ReportDetail> reportParams = jimuReportAutoExportVO.getReportParams();
        if(OkConvertUtils.isEmpty(reportParams)){
            return Result.error(JimuI18nUtils.get("jm.api.autoSelectReport", "请选择需要导出的报表"));
        }
        // 生成批次号
        String batchNo = DateUtils.formatDate(new Date(), "yyyyMMddHHmmss") + RandomCodeGenerator.getInstance().generate(6);
        // The 14-digit timestamp comes first and six random characters follow. Later code drops
        // exactly the last six characters to recover the time, so the suffix length must stay six.
        jimuReportAutoExportVO.setBatchNo(batchNo);
        // 封装导出参数
        JSONArray exportParams = jimuReportAutoExportVO.getReportParams4ExportMore();
        // Per-batch working directory under the download root; zipExportFiles packs it and then
        // deletes it.
        String downloadPath = getAtoExportDownloadPath() + File.separator + batchNo + File.separator;

        Result result;
        String zipFilePath = null ;
        try {
            // Scheduled jobs (exportFrom "job") take a permit through acquireWaiting and all other
            // callers through acquire. Try-with-resources releases the permit after exporting and
            // zipping, even on an exception, so the upload runs outside the limit.
            boolean fromJob = "job".equals(jimuReportAutoExportVO.getExportFrom());
            try (JmExportConcurrencyLimiter.Permit permit = fromJob
                    ? exportLimiter.acquireWaiting("批量(定时任务)", batchNo)
                    : exportLimiter.acquire("批量(接口)", batchNo)) {
                // 开始执行导出
                jmReportExportService.exportMore(exportParams, null, null, downloadPath);
                // 打包导出文件
                zipFilePath = zipExportFiles(batchNo, downloadPath);
            }
            // 上传导出文件
            try {
                // An upload failure is ignored, so a finished export still reports success.
                String uploadedUrl = uploadExportFile(jimuReportAutoExportVO.getFileSyncPath(), zipFilePath);
                if (OkConvertUtils.isNotEmpty(uploadedUrl)) {
                    jimuReportAutoExportVO.setFileSyncedPath(uploadedUrl);
                }
            } catch (Exception ignored) {}
            result = Result.OK(JimuI18nUtils.get("jm.api.job.exportSuccess", "导出报表成功"),batchNo);
        }catch (Exception e){
            log.error("导出报表失败:{}", e.getMessage(), e);
            result = Result.error(JimuI18nUtils.getAndReplace("jm.api.job.exportFail", "导出报表失败: {0}",e.getMessage()));
        }
        // Logging and mailing sit in their own try, so a failure here is only logged and the
        // export result is still returned. The stored download path is the zip path, which stays
        // null if the export failed before zipping.
        try {
            //添加导出记录
            String logId = insertExportLog("java",batchNo, "",zipFilePath,exportParams.toJSONString(),jimuReportAutoExportVO.getExportFrom(), jimuReportAutoExportVO.getFromId(),result.isSuccess()?"success":"failed",result.isSuccess()?"":result.getMessage());
            // The log id is set before mailing because the success mail's token uses it. Mail goes
            // out only when a receiver address is set.
            jimuReportAutoExportVO.setExportLogId(logId);
            // 发送邮件
            if(OkConvertUtils.isNotEmpty(jimuReportAutoExportVO.getReceiverEmail())) {
                if (result.isSuccess()) {
                    sendSuccessMail(jimuReportAutoExportVO);
                } else {
                    sendFailureMail(jimuReportAutoExportVO, result.getMessage());
                }
            }
        }catch (Exception e){
            log.error("添加导出记录并发送通知失败:{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * 打包导出的文件
     * @param batchNo
     * @param downloadPath
     */
    private String zipExportFiles(String batchNo, String downloadPath) {
        // Returns null when the batch directory is missing. The zip is written beside that
        // directory, in the download root, as batch number plus ".zip", e.g. ".../export/B/" gives
        // ".../export/B.zip".
        File downloadPathF = new File(downloadPath);
        if(!downloadPathF.exists()){
            log.error("打包导出文件失败:下载目录不存在");
            return null;
        }

        String zipFileName = batchNo + ".zip";
        String zipFilePath = downloadPathF.getParent() + File.separator + zipFileName;
        try {
            // A zip failure is rethrown as JimuReportException, so exportBatch reports the batch
            // as failed.
            FileDeleteUtil.zip(zipFilePath, downloadPath);
        } catch (Exception e) {
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.job.zipFail", "打包导出文件失败: {0}",e.getMessage()),e);
        }

        try {
            // Deleting the unpacked files is best effort; a failure is only logged and leaves both
            // the directory and the zip behind.
            FileDeleteUtil.deleteFile(downloadPathF);
        } catch (Exception e) {
            log.error("删除原始导出文件失败:{}", e.getMessage(), e);
        }
        return zipFilePath;
    }

    /**
     * 上传导出的文件
     * @param relativePath 上传oss后的相对路径
     * @param exportedFilePath 导出产生的压缩文件路径
     */
    private String uploadExportFile(String relativePath, String exportedFilePath) {
        // An empty relative path means upload is off. The method returns the remote URL, or null
        // when nothing was uploaded.
        if(OkConvertUtils.isEmpty(relativePath)){
            log.debug("取消上传导出文件:未开启上传");
            return null;
        }

        File zipFile = new File(exportedFilePath);
        if (!zipFile.exists()) {
            log.warn("上传导出文件失败:压缩文件不存在");
            return null;
        }

        try {
            // The configured uploadType picks the backend. Any value other than "alioss" or
            // "minio" skips the upload. Upload exceptions are logged and give null, never an
            // exception.
            String uploadType = jimuReportUploadConfig.getUploadType();
            String url = "";
            if("alioss".equals(uploadType)){
                url = AliOssUploadUtil.upload(new FileMultipartFile(zipFile, zipFile.getName(),null),relativePath);
                return url;
            }else if("minio".equals(uploadType)){
                url = MinioFileUploader.upload(new FileMultipartFile(zipFile, zipFile.getName(),null),relativePath);
                return url;
            }else{
                log.warn("取消上传导出文件:uploadType是本地时不上传导出的文件");
            }
        } catch (Exception e) {
            log.warn("上传导出文件失败:{}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * Updates by batch number, not by id. The error message is set only on failure. Throwable is
     * caught so a database error cannot escape the worker or scheduler thread.
     */
    @Deprecated
    private void updateExportStatus(String batchNo, boolean isSuccess, String msg) {
        try{
            JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
            jimuReportExportLog.setBatchNo(batchNo);
            jimuReportExportLog.setStatus(isSuccess?"success":"failed");
            if(!isSuccess){
                jimuReportExportLog.setErrMsg(msg);
            }
            jimuReportExportLog.setUpdateTime(new Date());
            jimuReportExportLogDao.updateStatus(jimuReportExportLog);
        }catch (Throwable e){
            log.error(e.getMessage(), e);
        }
    }


    /**
     * The id comes from the Snowflake generator and is returned to the caller. Unlike
     * updateExportStatus, insert errors propagate.
     */
    private String insertExportLog(String channel, String batchNo, String exportType, String downloadPath, String reports, String exportFrom, String fromId, String status, String errorMsg){
        JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
        jimuReportExportLog.setId(SnowflakeIdWorker.generateId().toString());
        jimuReportExportLog.setBatchNo(batchNo);
        jimuReportExportLog.setExportType(exportType);
        jimuReportExportLog.setExportFrom(exportFrom);
        jimuReportExportLog.setFromId(fromId);
        jimuReportExportLog.setExportChannel(channel);
        jimuReportExportLog.setDownloadPath(downloadPath);
        jimuReportExportLog.setCreateTime(new Date());
        jimuReportExportLog.setReportId(reports);
        jimuReportExportLog.setStatus(status);
        jimuReportExportLog.setErrMsg(errorMsg);
        jimuReportExportLogDao.insert(jimuReportExportLog);
        return jimuReportExportLog.getId();
    }

    /**
     * Check-then-put is not atomic: two threads can both build a client for a new domain, and the
     * map keeps whichever is put last.
     */
    @Deprecated
    private RestTemplate getPluginClient() {
        String key = automateConfigBean.getExport().getPluginDomain();
        if (!pluginClients.containsKey(key)) {
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            // ms
            requestFactory.setConnectTimeout(60000);
            // Timeouts are in milliseconds: one minute to connect and ten minutes to read.
            requestFactory.setReadTimeout(600000);
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
            // The form converter is appended at the end. Index 1 of RestTemplate's default
            // converter list holds the String converter, which is replaced by a UTF-8 one.
            restTemplate.getMessageConverters().add(fastConverter);
            restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
            pluginClients.put(key, restTemplate);
        }
        return pluginClients.get(key);
    }

    /**
     * 追加token
     * @param report
     * @param jimuReportAutoExportVO
     * @return
     */
    @Deprecated
    private String appendToken(String report,JimuReportAutoExportVO jimuReportAutoExportVO){
        // An empty report gives "". The token is joined with "&" when a query already exists, e.g.
        // "r1?a=1" with token t gives "r1?a=1&token=t", and plain "r1" gives "r1?token=t".
        if(StringUtils.isEmpty(report)) {
            return "";
        }
        String token = jimuReportAutoExportVO.getToken();
        if(OkConvertUtils.isNotEmpty(token)){
            token = "token=" + token;
            if(report.contains("?")){
                report += "&" + token;
            }else{
                report += ("?" + token);
            }
        }
        return report;
    }

    /**
     * 构建参数
     * @param params
     * @return
     */
    @Deprecated
    private String buildParamString(Map<String, String> params) {
        // Joins non-empty values as key=value separated by commas, not ampersands, in map
        // iteration order. For example {a=1, b=""} gives "a=1", and a map of only empty values
        // gives "".
        StringBuilder sb = new StringBuilder();
        params.forEach((key,value)->{
            if(OkConvertUtils.isNotEmpty(value)){
                sb.append(key).append("=").append(value).append(",");
            }
        });
        if(OkConvertUtils.isNotEmpty(sb.toString())){
            return sb.substring(0,sb.length()-1);
        }else{
            return "";
        }
    }

    /**
     * A configured path gets a trailing separator unless it already ends in one or in a backslash.
     * Otherwise the default is the parent of the working directory plus the temp suffix, or the
     * working directory itself when it has no parent.
     */
    public String getAtoExportDownloadPath(){
        //导出下载路径
        String downloadPath = automateConfigBean.getExport().getDownloadPath();
        if (OkConvertUtils.isEmpty(downloadPath)) {
            String sysDir = new File(System.getProperty("user.dir")).getParent();
            if(OkConvertUtils.isEmpty(sysDir)){
                sysDir = System.getProperty("user.dir");
            }
            downloadPath = sysDir + TEMP_EXPORT_SUFFIX;
        }else{
            if(!downloadPath.endsWith(File.separator) && !downloadPath.endsWith("\\")){
                downloadPath = downloadPath+File.separator;
            }
        }
        return downloadPath;
    }

    @Deprecated
    private String resolveJmViewUrl(JimuReportAutoExportVO jimuReportAutoExportVO) {
        // 计算jmViewUrl;若配置了独立插件，则使用配置的独立插件地址, 且配置的地址也应该是实际访问页面的地址，而非基础地址
        if (OkConvertUtils.isNotEmpty(automateConfigBean.getExport().getJimuViewPath())) {
            return automateConfigBean.getExport().getJimuViewPath();
        }
        String predictedJmViewUrl = jimuReportAutoExportVO.getDomain();
        if (null != predictedJmViewUrl && !predictedJmViewUrl.isEmpty()) {
            predictedJmViewUrl += predictedJmViewUrl.endsWith("/") ? "" : "/";
        } else {
            // 若无配置项且未传递域名，则使用当前系统环境配置的server.port现在当前域名作为导出鉴权域名
            Environment env = JimuSpringContextUtils.getApplicationContext().getEnvironment();
            String port = env.getProperty("server.port");
            predictedJmViewUrl = "http://127.0.0.1:" + port + "/";
        }
        predictedJmViewUrl = predictedJmViewUrl + "jmreport/view/";
        return predictedJmViewUrl;
    }

    /**
     * The request time is recovered from the batch number by dropping its last six characters,
     * parsing the rest as yyyyMMddHHmmss and reformatting to the minute. That time is also
     * appended to the title.
     */
    private void sendSuccessMail(JimuReportAutoExportVO vo) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String requestTime = DateUtils.formatDate(DateUtils.parse(batchNo.substring(0, batchNo.length() - 6), DateUtils.getFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");
        String title = JimuI18nUtils.get("jm.api.job.mailSuccessTitle", "自动导出报表成功");
        String taskName = "";
        // Exports from a scheduled job put the job name into the title and body; other exports
        // leave the task name empty.
        if(OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())){
            taskName = vo.getFromName();
            title = JimuI18nUtils.getAndReplace("jm.api.job.mailJobSuccessTitle", "[{0}]定时导出报表成功", vo.getFromName());
        }
        StringBuilder msg = new StringBuilder(JimuI18nUtils.getAndReplace("jm.api.job.mailSuccessBody", "您于{0}提交的自动报表导出任务{1}已成功完成。<br>", requestTime,taskName));

        String downloadLink = "";
        String currentDomain = vo.getDomain();
        // A download link is built only when the request domain is known, in the form domain +
        // "jmreport/auto/export/download/" + batch + "/" + token.
        if(OkConvertUtils.isNotEmpty(currentDomain)) {
            if(!currentDomain.endsWith("/")){
                currentDomain = currentDomain + "/";
            }
            downloadLink = currentDomain + "jmreport/auto/export/download/" + batchNo +"/"+ AutoExportTasks.generateDownloadToken(vo.getExportLogId(),batchNo);
        }
        if (OkConvertUtils.isNotEmpty(downloadLink)) {
            msg.append(JimuI18nUtils.getAndReplace("jm.api.job.mailDownload", "请点击以下链接下载报表文件：<br><a href='{0}'>{0}</a>",downloadLink));
        }

        if (OkConvertUtils.isNotEmpty(vo.getFileSyncedPath())) {
            msg.append(JimuI18nUtils.getAndReplace("jm.api.job.mailSynced", "导出的报表已经上传至您配置的文件服务器,文件地址：<a href='{0}'>{0}</a><br>",vo.getFileSyncedPath()));
        }

        mailHandler.sendMail(vo.getReceiverEmail(),title+requestTime,msg.toString());
    }

    /**
     * Both arguments are required. The plaintext is the log id, then the batch number's last six
     * characters, then the salt, so a checker must rebuild the same string. URL-safe Base64 lets
     * the token sit in a path segment.
     */
    public static String generateDownloadToken(String logId, String batchNo) {
        if(OkConvertUtils.isEmpty(logId) || OkConvertUtils.isEmpty(batchNo)){
            throw new JimuReportException(JimuI18nUtils.get("jm.api.job.tokenFail", "下载令牌生成失败"));
        }
        try {
            String originContent = logId + batchNo.substring(batchNo.length() - 6) + getTokenSalt();
            byte[] encrypted = CryptoUtils.encrypt(originContent);
            return Base64.getUrlEncoder().encodeToString(encrypted);
        }catch (Exception e){
            throw new JimuReportException(e);
        }
    }

    /**
     * 获取盐值:优先从 JmReportBaseConfig（读取配置 jeecg.jmreport.export-download-sign-secret）读取，
     * 若未配置则回退到 JmSecretKeyUtil。
     */
    private static volatile String cachedSalt = null;
    /**
     * Double-checked locking on the volatile field resolves the salt once per JVM, so a later
     * change to the config is not seen until restart. The configured secret is trimmed, and an
     * empty value falls back to JmSecretKeyUtil. Tokens depend on the salt, so changing it makes
     * earlier links stop matching.
     */
    private static String getTokenSalt(){
        if (cachedSalt != null) return cachedSalt;
        synchronized (AutoExportTasks.class) {
            if (cachedSalt != null) return cachedSalt;
            String salt = null;
            try {
                JmReportBaseConfig jmConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
                salt = OkConvertUtils.trim(jmConfig.getExportDownloadSignSecret());
            } catch (Exception e) {
                log.warn("读取下载令牌盐值配置(jeecg.jmreport.export-download-sign-secret)失败: {}", e.getMessage());
            }
            if (OkConvertUtils.isEmpty(salt)) {
                salt = JmSecretKeyUtil.getExportDownloadTokenSalt();
                log.warn("未配置下载令牌盐值(jeecg.jmreport.export-download-sign-secret)，当前使用内置默认盐值，存在安全风险，建议在配置文件中修改");
            }
            cachedSalt = salt;
            return salt;
        }
    }

    /**
     * Uses the same batch-number time parsing as sendSuccessMail. The reason is wrapped in a
     * localized phrase only when it is non-empty; otherwise that placeholder stays empty.
     */
    private void sendFailureMail(JimuReportAutoExportVO vo, String errorReason) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String requestTime = DateUtils.formatDate(DateUtils.parse(batchNo.substring(0, batchNo.length() - 6), DateUtils.getFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");
        String title = JimuI18nUtils.get("jm.api.job.mailFailTitle", "自动导出报表失败");
        String taskName = "";
        if(OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())){
            taskName = vo.getFromName();
            title = JimuI18nUtils.getAndReplace("jm.api.job.mailJobFailTitle", "[{0}]定时导出报表失败", vo.getFromName());
        }
        if (OkConvertUtils.isNotEmpty(errorReason)) {
            errorReason = JimuI18nUtils.getAndReplace("jm.api.job.failReason", "因{0}原因", errorReason);
        }
        String msg = JimuI18nUtils.getAndReplace("jm.api.job.mailFailBody", "很抱歉，您于{0}提交的报表导出任务{1}执行失败，失败原因{2}。", requestTime,taskName,errorReason);
        mailHandler.sendMail(vo.getReceiverEmail(),title+requestTime,msg);
    }

    /**
     * Runs at minute zero of every hour. The expiry setting counts days, and zero or less turns
     * cleanup off. Both batch directories and batch zip files in the download root are candidates.
     */
    @Scheduled(cron = "0 0 0/1 * * ?")
    public void cleanExpiredExports() {
        int expiredDay = automateConfigBean.getExport().getExpired();
        if (expiredDay <= 0) {
            return;
        }
        File downloadDir = new File(getAtoExportDownloadPath());
        if (!downloadDir.exists() || downloadDir.isFile()) {
            return;
        }
        // 当前时间
        Date currentTime = new Date();
        // Only names longer than 6 characters can hold a batch number. Directories are gathered
        // first and deleted afterwards; an expired batch zip is deleted at once.
        File[] expiredExportDirs = downloadDir.listFiles((dir1, name) -> name.length() > 6 && isExpired(name, currentTime, expiredDay));
        if (null == expiredExportDirs || expiredExportDirs.length <= 0) {
            return;
        }
        List<String> willDelDirs = new ArrayList<>();
        for (File exportDir : expiredExportDirs) {
            if (exportDir.exists() && exportDir.isDirectory()) {
                willDelDirs.add(exportDir.getAbsolutePath());
            } else if (exportDir.isFile() && !exportDir.delete()) {
                log.warn("删除过期导出文件失败:{}", exportDir.getAbsolutePath());
            }
        }
        // 删除过期文件目录
        for (String dir : willDelDirs) {
            FileDeleteUtil.deleteDir(dir);
        }
    }

    /**
     * The extension is stripped with getBaseName, then the last six characters, and the rest is
     * parsed as yyyyMMddHHmmss. With a setting of 7, a batch whose day difference is 8 is deleted
     * and one at exactly 7 is kept. Names that fail to parse count as not expired, so unrelated
     * files are left alone.
     */
    private static boolean isExpired(String srcStr, Date time, int expiredHour) {
        try{
            srcStr = FilenameUtils.getBaseName(srcStr);
            if (null == srcStr || srcStr.length() <= 6) {
                return false;
            }
            srcStr = srcStr.substring(0, srcStr.length() - 6);
            Date dirCreateTime = DateUtils.parseDate(srcStr, "yyyyMMddHHmmss");
            return DateUtils.dateDiff(DateUtils.DiffType.DAY, time, dirCreateTime) > expiredHour;
        }catch (NumberFormatException | ParseException e) {
            return false;
        }
    }

    /**
     * Adapts a file on disk to the MultipartFile type the OSS and MinIO uploaders accept. Every
     * call reads the file afresh, so the file must still exist when the uploader reads it.
     */
    private static class FileMultipartFile implements MultipartFile {
        private final File file;
        private final String name;
        private final String contentType;

        /**
         * name is what getName returns, but getOriginalFilename always uses the file's own name.
         * contentType may be null, and it is null in every call here.
         */
        public FileMultipartFile(File file, String name, String contentType) {
            this.file = file;
            this.name = name;
            this.contentType = contentType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getOriginalFilename() {
            return file.getName();
        }

        @Override
        public String getContentType() {
            return contentType;
        }

        @Override
        public boolean isEmpty() {
            // File.length gives 0 for a missing file, so a missing file reports as empty with size
            // 0.
            return file.length() == 0;
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            try (FileInputStream fis = new FileInputStream(file)) {
                return readAllBytes(fis);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Each call opens a new stream that the caller must close.
            return Files.newInputStream(file.toPath());
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Files.newOutputStream with no options creates dest or truncates an existing one,
            // then the data is copied in 1 KB chunks.
            try (InputStream in = getInputStream();
                 OutputStream out = Files.newOutputStream(dest.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        }

        // 实现 Java 9+ 的 readAllBytes 的兼容方法
        private byte[] readAllBytes(InputStream inputStream) throws IOException {
            // Kept for runtimes without InputStream.readAllBytes. It reads until -1 into a growing
            // buffer, so the whole file is held in memory.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            return buffer.toByteArray();
        }
    }
}
