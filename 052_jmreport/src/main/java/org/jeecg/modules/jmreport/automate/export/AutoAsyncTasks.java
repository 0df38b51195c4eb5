/*
 * Runs automated report exports and what follows them. The main path builds a batch number,
 * exports the chosen reports into a folder for that batch under the download directory, zips the
 * folder, and may upload the zip to object storage. It then writes an export log row and mails the
 * receiver a success or failure notice with a download link that carries a token. The legacy
 * exportAsync path instead sends the work to a Python script or an HTTP plugin on a thread pool,
 * after inserting a "doing" log row and scheduling a timeout that marks it failed. The batch
 * number is a yyyyMMddHHmmss timestamp followed by six random characters, and the mail helpers,
 * the download token and the hourly cleanup all depend on that layout.
 */
package org.jeecg.modules.jmreport.automate.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.automate.handler.MailHandler;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@Component("autoAsyncTasks")
public class AutoAsyncTasks {

    private static final Logger log = LoggerFactory.getLogger(AutoAsyncTasks.class);
    /**
     * Used only when no download path is configured. It is appended to the parent of the working
     * directory, which gives "<parent>/temp/jimuAuto/export/" on Unix.
     */
    private static final String exportDirSuffix = File.separator + "temp" + File.separator  + "jimuAuto" + File.separator + "export" + File.separator;
    private static final String autoExportScript = "auto_export.py";
    /**
     * Static cache of plugin clients keyed by plugin domain, so a changed domain setting gets a
     * fresh client while the old one stays cached.
     */
    private static final Map<String, RestTemplate> pluginClients = new ConcurrentHashMap<>(4);
    private static final String exportReportPath = "/export/report";
    /**
     * Used only to schedule the legacy export timeouts.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * Thread pool that runs the legacy script and plugin exports, so exportAsync returns before
     * the export finishes.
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

    @Autowired
    IJmReportExportService jmReportExportService;
    //region ~旧版定时导出以及插件|脚本模式代码

    /**
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * 异步执行导出
     * @param jimuReportAutoExportVO 导出报表信息
     */
    @Deprecated
    public void exportAsync(JimuReportAutoExportVO jimuReportAutoExportVO, boolean useScript) {
        //导出格式
        String exportType = jimuReportAutoExportVO.getExportType();
        // An empty export type falls back to PDF for the log row only; the params sent to the
        // script or plugin read the type from the VO again.
        if(OkConvertUtils.isEmpty(exportType)) {
            exportType = "PDF";
        }
        StringBuilder reports = new StringBuilder();
        // Each detail becomes "id?k=v,...&token=t". For example, id r1 with param a=1 and token t
        // gives "r1?a=1&token=t".
        if(OkConvertUtils.isNotEmpty(jimuReportAutoExportVO.getReportParams())) {
            Iterator<JimuReportAutoExportVO.ExportReportDetail> iterator =  jimuReportAutoExportVO.getReportParams().iterator();
            while (iterator.hasNext()) {
                JimuReportAutoExportVO.ExportReportDetail reportDetail = iterator.next();
                String report = reportDetail.getId();
                Map<String, String> params = reportDetail.getParams();
                if(null == params || params.isEmpty()) {
                    //无参数
                }else {
                    //有参数
                    String paramsReq = joinParams(params);
                    if(StringUtils.isNotEmpty(paramsReq)){
                        report  = report + "?" +  paramsReq;
                    }
                }
                //追加token
                report = appendToken(report, jimuReportAutoExportVO);
                // The "#J#" separator is added only when another detail follows, so the joined
                // string has no trailing separator.
                reports.append(report).append(iterator.hasNext() ? "#J#" : "");
            }
        }else {
            //兼容旧版报表id
            List<String> reportIds = jimuReportAutoExportVO.getReportIds();
            // Legacy form with plain report ids; the list is streamed directly, so a null list
            // throws NullPointerException here.
            reports = new StringBuilder(reportIds.stream().map(report -> appendToken(report, jimuReportAutoExportVO)).collect(Collectors.joining("#J#")));
        }
        String batchNo = jimuReportAutoExportVO.getBatchNo();
        String jmViewUrl = buildViewUrl(jimuReportAutoExportVO);
        String downloadPath = getAtoExportDownloadPath();
        // The row is inserted with status "doing" before any work starts, and its path points at
        // the batch folder rather than a zip.
        String logId = insertExportLog(useScript?"script":"plugin", batchNo, exportType, downloadPath + File.separator + batchNo + File.separator, reports.toString(), jimuReportAutoExportVO.getExportFrom(), jimuReportAutoExportVO.getFromId(), "doing", "");
        // The log id must be on the VO before sendSuccessMail runs, because generateDownloadToken
        // throws when it is empty.
        jimuReportAutoExportVO.setExportLogId(logId);
        //超时后将导出记录标记为失败
        ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> updateExportStatus(batchNo, false,"导出超时"), automateConfigBean.getExport().getTimeout(), TimeUnit.MINUTES);

        StringBuilder finalReports = reports;
        String finalExportType = exportType;
        executor.execute(() -> {

            //脚本或者插件模式调用报表模块导出
            Map<String, Object> params = new HashMap<>();
            params.put("batch_no", batchNo);
            params.put("export_type", jimuReportAutoExportVO.getExportType());
            params.put("report_ids", jimuReportAutoExportVO.getReportIds());
            params.put("report_params", jimuReportAutoExportVO.getReportParams4Py());
            params.put("jimu_view_url", jmViewUrl);
            params.put("base_download_path", downloadPath);
            params.put("token", jimuReportAutoExportVO.getToken());
            Result result;
            if(useScript) {
                //脚本模式
                String scriptPath = pyExecHandler.resolveScriptPath(autoExportScript);
                String jsonPyParam = JSONObject.toJSONString(params);
                //传给脚本的参数需要加密
                jsonPyParam = AesCryptoUtil.base64Encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
                List<String> args = new ArrayList<>(Collections.singletonList(jsonPyParam));
                result = pyExecHandler.execScript(scriptPath, args.toArray(new String[0]));
            }else {
                RestTemplate pluginClient = getPluginClient();
                //插件模式
                params.put("print_report", false);
                try{
                    String pluginDomain = automateConfigBean.getExport().getPluginDomain();
                    //同步导出给插件
                    ResponseEntity<Result> res = pluginClient.postForEntity(pluginDomain + exportReportPath, params, Result.class);
                    result = res.getBody();
                }catch (RestClientException e){
                    result = Result.error(e.getMessage());
                }
            }
            // A null result counts as failure, the same as an unsuccessful one.
            boolean isSuccess = (null == result || !result.isSuccess())?false:true;
            // cancel(false) does not interrupt a timeout update that is already running. If the
            // timeout has already fired, the update below replaces its status.
            timeoutTask.cancel(false);
            updateExportStatus(batchNo, isSuccess, (null == result? "" : result.getMessage()));
            if(isSuccess){
                String uploadedUrl = null;
                try{
                    // Sync happens only when a sync path is set. The zip is written next to the
                    // batch folder, uploaded and then deleted, and any error is swallowed so the
                    // mail is still sent.
                    if(OkConvertUtils.isNotEmpty(jimuReportAutoExportVO.getFileSyncPath())) {
                        String syncZipPath = downloadPath + File.separator + batchNo + ".zip";
                        FileUtil.zipFile(syncZipPath, downloadPath + File.separator + batchNo + File.separator);
                        uploadedUrl = uploadExportFile(jimuReportAutoExportVO.getFileSyncPath(), syncZipPath);
                        new File(syncZipPath).delete();
                    }
                }catch (Exception e) {
                    //ignore
                }
                if(OkConvertUtils.isNotEmpty(uploadedUrl)){
                    jimuReportAutoExportVO.setFileSyncedPath(uploadedUrl);
                }
                //发成功通知邮件
                sendSuccessMail(jimuReportAutoExportVO);

            }else {
                //发出错通知邮件
                sendFailureMail(jimuReportAutoExportVO, (null == result? "" : result.getMessage()));
            }
        });


    }
    //endregion

    /**
     * 正式导出报表方法
     * @param jimuReportAutoExportVO 导出报表信息
     */
    public Result<?> exportReports(JimuReportAutoExportVO jimuReportAutoExportVO) {
        // Both checks reject a missing VO; the first one returns an error Result instead of
        // throwing.
        if(OkConvertUtils.isEmpty(jimuReportAutoExportVO)) {
            return Result.error("参数异常");
        }
        AssertUtil.assertNotEmpty("参数异常", jimuReportAutoExportVO);
        List<JimuReportAutoExportVO.ExportReportDetail> reportParams = jimuReportAutoExportVO.getReportParams();
        // Only reportParams is accepted here; the legacy reportIds list is not used on this path.
        if(OkConvertUtils.isEmpty(reportParams)) {
            return Result.error("请选择需要导出的报表");
        }
        //生成批次号
        String batchNo = DateUtils.formatAs(new Date(), "yyyyMMddHHmmss") + RandomStringUtil.getInstance().randomString(6);
        jimuReportAutoExportVO.setBatchNo(batchNo);
        // 2.导出报表
        JSONArray exportParams = jimuReportAutoExportVO.getReportParams4ExportMore();
        //导出路径
        String downloadPath = getAtoExportDownloadPath() + File.separator + batchNo + File.separator;
        Result<?> result;
        String zipFilePath = null;
        try {
            // Writes the exported files into the batch folder. Any exception from export or
            // packaging skips to the outer catch and becomes an error Result.
            jmReportExportService.exportMore(exportParams, null, null, downloadPath);
            //  3.打包文件
            zipFilePath = packageExports(batchNo, downloadPath);
            // 4.同步文件
            try {
                // An upload failure is ignored, so the export still counts as successful when only
                // the sync fails.
                String uploadedUrl = uploadExportFile(jimuReportAutoExportVO.getFileSyncPath(), zipFilePath);
                if(OkConvertUtils.isNotEmpty(uploadedUrl)){
                    jimuReportAutoExportVO.setFileSyncedPath(uploadedUrl);
                }
            } catch (Exception e) {
                //ignore
            }
            // The batch number is returned as the result data.
            result = Result.OK("导出报表成功", batchNo);
        } catch (Exception e) {
            log.error("导出报表失败:{}", e.getMessage(), e);
            result = Result.error("导出报表失败: " + e.getMessage());
        }

        //添加导出记录
        try {
            // Unlike the legacy path, the log row is written once, after the work, with its final
            // status. Its path is the zip path, which is null when export failed.
            String logId = insertExportLog("java", batchNo, StringUtils.EMPTY, zipFilePath
                    , exportParams.toJSONString(),
                    jimuReportAutoExportVO.getExportFrom(), jimuReportAutoExportVO.getFromId()
                    , result.isSuccess()?"success":"failed", result.isSuccess()?StringUtils.EMPTY:result.getMessage());
            jimuReportAutoExportVO.setExportLogId(logId);
            // Mail is sent only when a receiver address is set.
            if (OkConvertUtils.isNotEmpty(jimuReportAutoExportVO.getReceiverEmail())) {
                if(result.isSuccess()) {
                    sendSuccessMail(jimuReportAutoExportVO);
                }else {
                    //发出错通知邮件
                    sendFailureMail(jimuReportAutoExportVO, result.getMessage());
                }
            }
        } catch (Exception e) {
            // A failure in logging or mailing is only logged and does not change the returned
            // result.
            log.error("添加导出记录并发送通知失败:{}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * 导出的文件打包
     * @param batchNo 批次号
     * @param downloadPath 导出文件路径
     * @return 打包后的文件路径
     * @exception JimuReportException 打包失败
     */
    private String packageExports(String batchNo, String downloadPath) {
        File downloadPathF = new File(downloadPath);
        // A missing folder returns null rather than throwing, unlike a zip failure.
        if(!downloadPathF.exists()) {
            log.error("打包导出文件失败:下载目录不存在");
            return null;
        }
        String zipFileName = batchNo + ".zip";
        // The zip goes into the batch folder's parent, the download directory, as "<batchNo>.zip".
        // This puts it where cleanExpiredExports lists and matches entries.
        String zipFilePath = downloadPathF.getParent() + File.separator + zipFileName;
        try {
            FileUtil.zipFile(zipFilePath, downloadPath);
        }catch(Exception e) {
            throw new JimuReportException("打包导出文件失败: " + e.getMessage(), e);
        }

        try{
            // The raw files are removed once zipped, so only the zip remains. A failed delete is
            // only logged.
            FileUtil.deleteRecursive(downloadPathF);
        }catch(Exception e) {
            log.error("删除原始导出文件失败:{}", e.getMessage(), e);
        }
        return zipFilePath;
    }

    /**
     * 上传导出文件
     * @param relativePath 上传到云的相对路径
     * @param exportedFilePath 导出的文件完整路径
     */
    private String uploadExportFile(String relativePath, String exportedFilePath) {
        // An empty relative path means syncing is turned off.
        if(OkConvertUtils.isEmpty(relativePath)) {
            log.debug("取消上传导出文件:未开启上传");
            return null;
        }
        //判断文件是否存在
        File zipFile = new File(exportedFilePath);
        if(!zipFile.exists()) {
            log.warn("上传导出文件失败:压缩文件不存在");
            return null;
        }
        try {
            String uploadType = jimuReportUploadConfig.getUploadType();
            String url = "";
            // Only "alioss" and "minio" upload; any other upload type, including local, returns
            // null.
            if("alioss".equals(uploadType)) {
                // The file is wrapped so the uploaders can take it as a MultipartFile with no
                // content type.
                url = OssUploader.upload(new FileMultipartFile(zipFile, zipFile.getName(), null), relativePath);
            }else if("minio".equals(uploadType)) {
                url = MinioUploader.upload(new FileMultipartFile(zipFile, zipFile.getName(), null), relativePath);
            } else {
                log.warn("取消上传导出文件:uploadType是本地时不上传导出的文件");
                return null;
            }
            return url;
        }catch (Exception e) {
            // Every failure maps to null, so callers cannot tell a skipped upload from a failed
            // one.
            log.warn("上传导出文件失败:{}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * @param batchNo 批次号
     * @param isSuccess 是否成功：true成功，false失败
     * @param msg 消息
     */
    @Deprecated
    private void updateExportStatus(String batchNo, boolean isSuccess, String msg) {
        // The row is matched by batch number. An error message is set only on failure, and
        // Throwable is caught so neither the timeout thread nor the executor task dies.
        try{
            JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
            jimuReportExportLog.setBatchNo(batchNo);
            jimuReportExportLog.setStatus(isSuccess?"success":"failed");
            if(!isSuccess) {
                jimuReportExportLog.setErrMsg(msg);
            }
            jimuReportExportLog.setUpdateTime(new Date());
            jimuReportExportLogDao.updateStatus(jimuReportExportLog);
        }catch(Throwable e) {
            log.error(e.getMessage(), e);
        }
    }
    /**
     * Returns the generated random id, which the download token is made from and no link shows.
     * The joined report list is stored in the reportId field.
     */
    private String insertExportLog(String channel, String batchNo, String exportType, String downloadPath, String reports, String exportFrom, String fromId, String status, String errorMsg) {
        JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
        // The id is a UUID with its dashes removed, 32 hex characters.
        jimuReportExportLog.setId(UUID.randomUUID().toString().replace("-", ""));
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
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * 获取插件的RestTemplate客户端
     * @return RestTemplate
     */
    @Deprecated
    private RestTemplate getPluginClient() {
        // One RestTemplate per plugin domain, built on first use.
        String key = automateConfigBean.getExport().getPluginDomain();
        if(!pluginClients.containsKey(key)) {
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
            // Connect timeout is 60 seconds and read timeout is 10 minutes, long enough for a
            // synchronous export.
            requestFactory.setConnectTimeout(60000);//设置连接超时,单位毫秒
            requestFactory.setReadTimeout(600000);//设置读取超时,单位毫秒
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            FormHttpMessageConverter fastConverter = new FormHttpMessageConverter();
            // Adds form encoding at the end of the list. Index 1 of RestTemplate's default
            // converter list holds the String converter, and replacing it makes string bodies
            // UTF-8.
            restTemplate.getMessageConverters().add(fastConverter);
            restTemplate.getMessageConverters().set(1, new StringHttpMessageConverter(StandardCharsets.UTF_8));
            pluginClients.put(key, restTemplate);
        }
        return pluginClients.get(key);
    }

    /**
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * 添加token
     * @param report 报表id或者含列表参数的报表id
     * @return 拼接后的报表
     */
    @Deprecated
    private String appendToken(String report, JimuReportAutoExportVO jimuReportAutoExportVO) {
        // An empty report yields "", which still takes a slot in the joined list.
        if(StringUtils.isEmpty(report)) {
            return "";
        }
        String token = jimuReportAutoExportVO.getToken();
        if(OkConvertUtils.isNotEmpty(token)) {
            token = "token=" + token;
            // "&" is used when a query already exists. For example, "r1?a=1" with token t gives
            // "r1?a=1&token=t", and "r1" gives "r1?token=t".
            if(report.contains("?")) {
                report = report + "&" + token;
            }else {
                report = report + "?" + token;
            }
        }
        return report;
    }

    /**
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * 拼接参数
     * @param params 参数
     * @return 拼接字符串
     */
    @Deprecated
    private String  joinParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((key, value) ->{
            // Empty values are skipped, and pairs are separated by commas rather than "&". For
            // example, {a=1, b=""} gives "a=1".
            if(OkConvertUtils.isNotEmpty(value)){
                sb.append(key).append("=").append(value).append(",");
            }
        });
        // Removes the trailing comma; when every value was empty the result is "".
        if(OkConvertUtils.isNotEmpty(sb.toString())) {
            return sb.substring(0, sb.length() -1);
        }
        return "";
    }

    /**
     * 固定获取导出文件存放的位置
     * @return 导出文件的本地路径
     */
    public String getAtoExportDownloadPath() {
        String downloadPath = automateConfigBean.getExport().getDownloadPath();
        // By default the path sits under the parent of the working directory. When the working
        // directory is a root and has no parent, the working directory itself is used.
        if(OkConvertUtils.isEmpty(downloadPath)) {
            //默认当前目录的上级目录
            String sysDir = new File(System.getProperty("user.dir")).getParent();
            if(OkConvertUtils.isEmpty(sysDir)) {
                sysDir = System.getProperty("user.dir");
            }
            downloadPath = sysDir + exportDirSuffix;
        }else if(!downloadPath.endsWith(File.separator) && !downloadPath.endsWith("\\")) {
            downloadPath = downloadPath + File.separator;
        }
        return downloadPath;
    }

    /**
     * @deprecated 兼容旧版定时导出以及插件|脚本模式
     * 构建jimu地址
     * @param jimuReportAutoExportVO 导出参数
     * @return 拼接后的地址
     */
    @Deprecated
    private String buildViewUrl(JimuReportAutoExportVO jimuReportAutoExportVO) {
        //优先根据配置的jimuViewPath来
        if(OkConvertUtils.isNotEmpty(automateConfigBean.getExport().getJimuViewPath())) {
            // A configured view path is returned as is, without the "jmreport/view/" suffix added
            // below.
            return automateConfigBean.getExport().getJimuViewPath();
        }
        String predictedJmViewUrl = jimuReportAutoExportVO.getDomain();
        if (null == predictedJmViewUrl || predictedJmViewUrl.isEmpty()) {
            Environment env = JimuSpringContextUtils.getApplicationContext().getEnvironment();
            String port = env.getProperty("server.port");
            predictedJmViewUrl = "http://127.0.0.1:" + port + "/";
        } else {
            // A domain without a trailing slash gets one, so for domain d the result is
            // "d/jmreport/view/".
            predictedJmViewUrl = predictedJmViewUrl + (predictedJmViewUrl.endsWith("/")?"":"/");
        }
        predictedJmViewUrl = predictedJmViewUrl + "jmreport/view/";
        return predictedJmViewUrl;
    }

    /**
     * 发成功邮件通知
     * @param vo  JimuReportAutoExportVO
     */
    private void sendSuccessMail(JimuReportAutoExportVO vo) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        // Strips the six random characters from the batch number, parses the timestamp and
        // reformats it to minutes. A batch number shorter than six characters or not in this form
        // throws here.
        String requestTime = DateUtils.formatAs(DateUtils.parseDate(batchNo.substring(0, batchNo.length() - 6), DateUtils.cachedFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");

        String title = "自动导出报表成功";
        String taskName = "";
        // Only exports whose source is "job" put the task name into the title and body.
        if(OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())) {
            taskName = vo.getFromName();
            title = "[" + vo.getFromName() + "]定时导出报表成功";
        }
        StringBuilder msg = new StringBuilder(String.format("您于%s提交的自动报表导出任务%s已成功完成。<br>", requestTime, taskName));
        String downloadLink = "";
        String currentDomain = vo.getDomain();
        if(OkConvertUtils.isNotEmpty(currentDomain)){
            if(!currentDomain.endsWith("/")) {
                currentDomain = currentDomain + "/";
            }
            // The link is built only when the VO has a domain, as
            // "<domain>/jmreport/auto/export/download/<batchNo>/<token>".
            downloadLink = currentDomain + "jmreport/auto/export/download/" + batchNo + "/" + generateDownloadToken(vo.getExportLogId(), batchNo);
        }
        if(OkConvertUtils.isNotEmpty(downloadLink)){
            msg.append(String.format("请点击以下链接下载报表文件：<br><a href='%s'>%s</a>", downloadLink, downloadLink));
        }
        if(OkConvertUtils.isNotEmpty(vo.getFileSyncedPath())) {
            // The synced URL appears only when an upload returned one.
            msg.append(String.format("导出的报表已经上传至您配置的文件服务器,文件地址：<a href='%s'>%s</a><br>", vo.getFileSyncedPath(), vo.getFileSyncedPath()));
        }
        // The request time is appended directly after the title, with no separator.
        mailHandler.sendMail(vo.getReceiverEmail(), title + requestTime, msg.toString());
    }

    /**
     * 生成下载用的令牌
     * @param logId 日志id
     * @param batchNo 批次号
     * @return 令牌
     */
    public static String generateDownloadToken(String logId, String batchNo) {
        // Either value being empty throws instead of returning a token.
        if(OkConvertUtils.isEmpty(logId)||OkConvertUtils.isEmpty(batchNo)) {
            throw new JimuReportException("下载令牌生成失败");
        }
        try {
            // The token plaintext is the log id (random, not in the link) followed by the 6 random
            // characters of the batch number. URL-safe Base64 lets the token sit in a path segment
            // of the download link.
            String originContent = logId + batchNo.substring(batchNo.length() - 6);
            log.debug("令牌原文:{}", originContent);
            // The result depends only on the log id and the batch suffix, so the same pair always
            // gives the same token and it can be rebuilt for checking.
            byte[] encrypted = AesCryptoUtil.md5Digest(originContent);
            return  Base64.getUrlEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new JimuReportException(e);
        }
    }
    
    /**
     * 发失败邮件通知
     * @param vo  JimuReportAutoExportVO
     */
    private void sendFailureMail(JimuReportAutoExportVO vo, String errorReason) {
        String batchNo = vo.getBatchNo();
        ExpressUtil.getDatetimeFormat();
        String requestTime = DateUtils.formatAs(DateUtils.parseDate(batchNo.substring(0, batchNo.length() - 6), DateUtils.cachedFormat("yyyyMMddHHmmss")), "yyyy-MM-dd HH:mm");

        String title = "自动导出报表失败";
        String taskName = "";
        if(OkConvertUtils.isNotEmpty(vo.getExportFrom()) && "job".equalsIgnoreCase(vo.getExportFrom())) {
            taskName = vo.getFromName();
            title = "[" + vo.getFromName() + "]定时导出报表失败";
        }
        // A non-empty reason is wrapped in the message phrasing; an empty reason leaves that slot
        // blank.
        if(OkConvertUtils.isNotEmpty(errorReason)){
            errorReason = "因" + errorReason + "原因";
        }
        String msg = String.format("很抱歉，您于%s提交的报表导出任务%s执行失败，失败原因%s。", requestTime, taskName, errorReason);
        mailHandler.sendMail(vo.getReceiverEmail(), title + requestTime, msg);
    }

    /**
     * 清理过期的报表导出文件
     * 每小时执行
     */
    @Scheduled(cron="0 0 0/1 * * ?")
    public void cleanExpiredExports() {
        // A limit of zero or less turns cleanup off.
        int expiredDay = automateConfigBean.getExport().getExpired();
        if(expiredDay <= 0) {
            return;
        }
        File downloadDir = new File(getAtoExportDownloadPath());
        //若不存在目录则直接返回
        if(!downloadDir.exists() || downloadDir.isFile()) {
            return;
        }
        Date currentTime = new Date();
        //取出下载目录下过期的导出目录
        File[] expiredExportDirs= downloadDir.listFiles((dir, name) -> (name.length() > 6 && isExpired(name, currentTime, expiredDay)));
        if(null != expiredExportDirs && expiredExportDirs.length > 0) {
            List<String> willDelDirs = new ArrayList<>();
            for(File exportDir : expiredExportDirs) {
                // Directories are collected; an expired batch zip is deleted here.
                if(exportDir.exists() && exportDir.isDirectory()) {
                    willDelDirs.add(exportDir.getAbsolutePath());
                } else if (exportDir.isFile() && !exportDir.delete()) {
                    log.warn("删除过期导出文件失败:{}", exportDir.getAbsolutePath());
                }
            }
            for(String dir : willDelDirs) {
                // Folders are deleted only after listing is done, so the listing is not changed
                // while it is being walked.
                FileUtil.deleteRecursive(dir);
            }
        }
    }

    /**
     * 根据导出目录判断是否过期
     * @param srcStr 待校验的名称(去掉后六位后为时间)
     * @param time 比对的基准时间
     * @param expiredHour 过期天数
     * @return Boolean 是否过期
     */
    private static boolean isExpired(String srcStr, Date time, int expiredHour) {
        try {
            // Removing the extension lets "X.zip" and folder "X" be parsed the same way.
            srcStr = FilenameUtils.getBaseName(srcStr);
            if(null == srcStr || srcStr.length() <= 6) {
                return false;
            }
            // Drops the six random characters and leaves the 14-digit timestamp.
            srcStr = srcStr.substring(0, srcStr.length() - 6);
            Date dirCreateTime = DateUtils.parseDateWithPattern(srcStr, "yyyyMMddHHmmss");
            // The limit is in days despite the parameter name. The comparison is strictly
            // greater-than, so a difference equal to the limit is not expired; with a limit of 3,
            // a difference of 3 is kept and 4 is deleted.
            return DateUtils.difference(DateUtils.DiffType.DAY, time, dirCreateTime) > expiredHour;
        } catch (NumberFormatException | ParseException e) {
            return false;
        }
    }

    /**
     * Adapts a local file to the MultipartFile interface the uploaders take. The name is kept as
     * given, and the original filename always comes from the file itself.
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
            return file.getName();
        }

        @Override
        public String getContentType() {
            return this.contentType;
        }

        @Override
        public boolean isEmpty() {
            // Size and emptiness read the file length on each call, so they follow changes to the
            // file.
            return file.length() == 0;
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            // Reads the whole file into memory, and the stream is closed by try-with-resources.
            try (FileInputStream fis = new FileInputStream(file)) {
                return readAll(fis);
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The caller owns this stream and must close it.
            return java.nio.file.Files.newInputStream(file.toPath());
        }

        @Override
        public void transferTo(File dest) throws IOException {
            // Copies in 1 KB chunks. Files.newOutputStream with no options creates the target or
            // truncates an existing one.
            try (InputStream in = getInputStream();
                 OutputStream out = java.nio.file.Files.newOutputStream(dest.toPath())) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }
        }

        /**
         * Reads until end of stream and grows the buffer as needed; an empty stream gives an empty
         * array.
         */
        private byte[] readAll(InputStream inputStream) throws IOException {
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
