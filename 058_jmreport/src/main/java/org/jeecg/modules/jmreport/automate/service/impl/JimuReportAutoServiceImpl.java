/*
 * Runs report exports in three ways: a background export that returns a batch number at once, a
 * synchronous export whose zip is streamed straight back, and cron-scheduled export jobs kept in
 * the job table. Both export paths build or pass a JimuReportAutoExportVO to AutoAsyncTasks. A
 * download resolves a batch number through the export log, checks its age and optionally a
 * signature, zips the batch directory if needed, and writes the zip to the injected response.
 * Scheduled jobs live in the scheduledTasks map keyed by job id; loadScheduledJobs fills it at
 * startup, saveExportJob and updateExportJobStatus change it, and runJob can remove a job once its
 * end time has passed. Paged queries for logs and jobs add a tenant filter when the SaaS mode is
 * "tenant".
 */
package org.jeecg.modules.jmreport.automate.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.sql.SQLSyntaxErrorException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.automate.export.AutoAsyncTasks;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfigBean;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportJobDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportExportLogDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportJob;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

/**
 * 实现了自动化导出功能接口
 */
@Slf4j
@Service("jimuReportAutoServiceImpl")
public class JimuReportAutoServiceImpl implements IJimuReportAutoService {

    @Autowired
    JimuRepAutomateConfigBean automateConfigBean;

    @Autowired
    JmReportBaseConfig jmReportBaseConfig;

    @Autowired
    AutoAsyncTasks autoAsyncTasks;

    /**
     * downloadZip streams the zip into this response, so the download methods return null on
     * success because the body is already written.
     */
    @Autowired
    private HttpServletResponse response;

    @Autowired
    PyExecHandler pyExecHandler;

    @Autowired
    JimuReportExportLogDao jimuReportExportLogDao;

    @Autowired
    JimuReportExportJobDao jimuReportExportJobDao;

    /**
     * Fires the cron jobs; the qualifier picks the bean named jmTaskScheduler over any other
     * TaskScheduler bean.
     */
    @Qualifier(value = "jmTaskScheduler")
    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private JimuRepAutomateConfigBean jimuRepAutomateConfigBean;

    @Autowired
    private JmReportTokenClient jimuTokenClient;


    /**
     * Validates the request, fills defaults and starts AutoAsyncTasks.exportAsync without waiting
     * for it. The caller gets only the batch number, which later identifies the export log and the
     * zip to download.
     */
    @Override
    public Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO, boolean useScript) {
        if (null == jimuReportAutoExportVO) {
            return Result.error(JimuI18nUtils.get("jm.api.paramRequired", "参数不能为空"));
        }
        // At least one of the detailed report list or the plain id list must be present.
        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReportParams()) && OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReportIds())) {
            return Result.error(JimuI18nUtils.get("jm.api.autoSelectReport", "请选择需要导出的报表"));
        }

        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReceiverEmail())) {
            String exportFrom = jimuReportAutoExportVO.getExportFrom();
            // With no receiver email the request is refused only when exportFrom is also empty;
            // any non-empty exportFrom, such as "job" from scheduled runs, passes without an
            // email.
            if (OkConvertUtils.isEmpty(exportFrom) && !"job".equals(exportFrom)) {
                return Result.error(JimuI18nUtils.get("jm.api.autoInputEmail", "请输入接收通知的邮箱地址"));
            }
        }
        // 导出类型 必须赋值
        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getExportType())) {
            jimuReportAutoExportVO.setExportType("PDF");
        }
        // useScript为false的时候检查插件状态
        if (!useScript) {
            String pluginDomain = automateConfigBean.getExport().getPluginDomain();
            if (OkConvertUtils.isEmpty(pluginDomain)) {
                return Result.error(JimuI18nUtils.get("jm.api.autoPluginAddr", "请配置插件地址和端口"));
            }
            // pluginDomain is used as the base URL; a RestClientException from its connection-test
            // endpoint fails the request here, before any background work starts.
            String testUrl = String.format("%s/export/conn/test", pluginDomain);
            try {
                HttpClientUtil.getForEntity(testUrl, Result.class);
            } catch (RestClientException e) {
                log.error(e.getMessage(), e);
                return Result.error(JimuI18nUtils.get("jm.api.autoPluginConnectFail",  "连接导出插件失败,请检查插件是否正常启动."));
            }
        }
        // 1.生成批次号（同时也是压缩文件的名称）
        String batchNo = DateUtils.formatAs(new Date(), "yyyyMMddHHmmss") + RandomStringUtil.getInstance().randomString(6);
        // The batch number is 14 timestamp digits plus 6 random characters, 20 in all; downloadZip
        // reads the creation time back from everything except the last 6 characters.
        jimuReportAutoExportVO.setBatchNo(batchNo);
        // 2.异步执行导出
        autoAsyncTasks.exportAsync(jimuReportAutoExportVO,useScript);

        return Result.OK(JimuI18nUtils.get("jm.api.autoStarted", "已启动后台导出任务")
                , batchNo
        );
    }


    /**
     * 同步导出后直接下载压缩包
     *
     * @param jimuReportAutoExportVO 导出请求参数
     * @return
     */
    @Override
    public Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO) {
        // exportReports runs the whole export on the calling thread; on success its result is read
        // as the batch number and the zip is streamed without a signature check, while a failed
        // Result is passed back unchanged.
        Result result  = autoAsyncTasks.exportReports(jimuReportAutoExportVO);
        if (result.isSuccess()) {
            return downloadZip(result.getResult().toString(), null, false);
        }
        return result;
    }

    @Override
    public Result<?> download(String batchNo, String signature) {
        // Public download path: the signature must match the token derived from the log's id and
        // batch number.
        return downloadZip(batchNo, signature, true);
    }

    /**
     * Resolves a batch number to a zip and writes it to the response, returning null on success.
     * Bad input before the lookup comes back as an error Result, while a bad signature, a missing
     * directory or a zip failure is thrown as JimuReportException.
     */
    private Result<?> downloadZip(String batchNo, String signature, boolean verifySignature) {

        // 根据batchNo查询导出目录路径
        if (OkConvertUtils.isEmpty(batchNo)) {
            return Result.error(JimuI18nUtils.get("jm.api.batchNoRequired", "批次号不能为空"));
        }
        // Fewer than 6 characters cannot hold the random suffix, and the substring taken below
        // would have a negative end.
        if (batchNo.length() < 6) {
            return Result.error(JimuI18nUtils.get("jm.api.batchNoWrong", "批次号错误"));
        }
        // An expired value of zero or less turns the age check off. With expired 7, a batch that
        // DateUtils.difference puts 8 days old is refused, while one 7 days old is still served.
        int expiredDay = automateConfigBean.getExport().getExpired();
        if (expiredDay > 0) {
            try {
                Date dirCreateTime = DateUtils.parseDateWithPattern(batchNo.trim().substring(0, batchNo.length() - 6), "yyyyMMddHHmmss");
                if (DateUtils.difference(DateUtils.DiffType.DAY, new Date(), dirCreateTime) > expiredDay) {
                    return Result.error(JimuI18nUtils.get("jm.api.fileExpiredCleaned",  "因超过有效期,该文件已被清理"));
                }
            } catch (NumberFormatException | ParseException e) {
                // Reached when the part before the random suffix is not a yyyyMMddHHmmss
                // timestamp.
                return Result.error(JimuI18nUtils.get("jm.api.batchNoWrong", "批次号错误"));
            }
        }

        JimuReportExportLog exportLog = jimuReportExportLogDao.getByBatchNo(batchNo);

        // Verification runs before the null check below, so on the signed path a missing log
        // throws from verifyExportLog; only the unsigned path gets the error Result.
        if (verifySignature) {
            verifyExportLog(exportLog, signature);
        }
        if (exportLog == null) {
            return Result.error(JimuI18nUtils.get("jm.api.exportLogNotExist", "导出记录不存在"));
        }
        String downloadPath = exportLog.getDownloadPath();
        String zipFilePath;
        String zipFileName;
        
        // 兼容两种模式：downloadPath 可能是批次目录或压缩包路径
        if (downloadPath.endsWith(".zip")) {
            // 已经是压缩包路径
            zipFilePath = downloadPath;
            // A stored .zip path is sent as it is, with its last path segment as the download
            // name.
            zipFileName = org.apache.commons.io.FilenameUtils.getName(downloadPath);
        } else {
            // 是批次目录
            File batchDownloadPathF = new File(downloadPath);
            // A batch directory is zipped into itself as <batchNo>.zip on each download.
            if (!batchDownloadPathF.exists()) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.downloadDirNotExist", "下载目录不存在"));
            }
            zipFileName = batchNo + ".zip";
            zipFilePath = downloadPath + File.separator + zipFileName;
            
            try {
                // 3. 压缩目录
                FileUtil.zipFile(zipFilePath, downloadPath);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new JimuReportException(JimuI18nUtils.get("jm.api.zipExportFail", "压缩导出文件失败，请检查导出目录，或查看后台日志"));
            }
        }

        // 4.推送zip文件给http请求
        FileUtil.downloadFile(response, zipFilePath, zipFileName);
        return null;
    }

    /**
     * 验证导出记录和文件签名
     *
     * @param exportLog
     * @param signature
     */
    private void verifyExportLog(JimuReportExportLog exportLog, String signature) {
        // An empty signature and a failed comparison throw the same generic message, so the caller
        // cannot tell them apart; the log lines tell them apart.
        if (OkConvertUtils.isEmpty(signature)) {
            // 无签名
            log.error("下载批量导出报表失败:文件签名为空.");
            throw new JimuReportException(JimuI18nUtils.get("jm.api.illegalRequest", "非法请求"));
        }
        if (exportLog == null) {
            // 导出记录不存在
            log.error("下载批量导出报表失败:导出记录不存在.");
            throw new JimuReportException(JimuI18nUtils.get("jm.api.exportLogNotExist", "导出记录不存在"));
        }
        String id = exportLog.getId();
        // The expected token is recomputed from the stored id and batch number, and the supplied
        // signature is trimmed before the exact string comparison.
        if (!signature.trim().equals(AutoAsyncTasks.generateDownloadToken(id, exportLog.getBatchNo()))) {
            log.error("下载批量导出报表失败:文件签名验证失败.");
            throw new JimuReportException(JimuI18nUtils.get("jm.api.illegalRequest", "非法请求"));
        }
        // 更新上次下载时间
        exportLog.setUpdateTime(new Date());
    }

    @Override
    public Result<?> queryExportLogs(Integer pageNo, Integer pageSize, String batchNo, String fromId) {
        try {
            JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
            // A non-empty batchNo becomes %batchNo%, a LIKE-style substring pattern; an empty one
            // is passed on unchanged.
            if (OkConvertUtils.isNotEmpty(batchNo)) {
                batchNo = "%" + batchNo + "%";
            }
            jimuReportExportLog.setBatchNo(batchNo);
            jimuReportExportLog.setFromId(fromId);
            // 租户隔离
            if ("tenant".equals(jmReportBaseConfig.getSaasMode())) {
                String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),
                        "获取不到租户ID");
                jimuReportExportLog.setTenantId(tenantId);
            }
            MiniDaoPage page = jimuReportExportLogDao.pageList(jimuReportExportLog, pageNo, pageSize);
            JmPage jmPage = PageConverter.toJmPage(page);
            return Result.OK(jmPage);
        } catch (Throwable e) {
            // Any failure, checked or not, is rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }


    @Override
    public Result<?> deleteExportLog(String id) {
        // Returns success whatever number of rows the DAO removed.
        jimuReportExportLogDao.deleteById(id);
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess2", "删除成功"), true);
    }



    /**
     * Live schedules keyed by job id. A concurrent map is used because request threads add and
     * cancel entries while scheduler threads may cancel through runJob. An id already present
     * makes scheduleJob return without rescheduling.
     */
    private final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();


    /**
     * Runs once after injection; when auto export is disabled nothing is loaded, and every later
     * scheduleJob call refuses as well.
     */
    @PostConstruct
    public void loadScheduledJobs() {
        if (!jimuRepAutomateConfigBean.getExport().isEnableAutoExport()) {
            return;
        }
        List<JimuReportExportJob> jobs = new ArrayList<>();
        try {
            // Only jobs with status 1 (started) are restored.
            jobs = jimuReportExportJobDao.queryAllByStatus(1);
        } catch (Throwable e) {
            // A missing job table gives one short log line and leaves the list empty; other
            // failures log the full stack.
            if (e.getCause() instanceof SQLSyntaxErrorException && e.getMessage().contains("doesn't exist")) {
                log.error("导出任务表(jimu_report_export_job)不存在，定时导出报表功能将无法使用。");
            } else {
                log.error(e.getMessage(), e);
            }
        }

        // Each job is scheduled in its own try, so one bad row does not stop the rest; error
        // Results from scheduleJob are not logged here, only thrown exceptions.
        for (JimuReportExportJob task : jobs) {
            try {
                scheduleJob(task);
            } catch (Exception e) {
                log.warn("启动定时导出任务失败:" + task.getId() + e.getMessage(), e);
            }
        }
    }

    /**
     * Checks run in order: feature enabled, not already scheduled, end time not passed, report
     * config a non-empty JSON array, valid cron. The first failure comes back as an error Result
     * and nothing is scheduled.
     */
    private Result<?> scheduleJob(JimuReportExportJob task) {
        if (!jimuRepAutomateConfigBean.getExport().isEnableAutoExport()) {
            return Result.error(JimuI18nUtils.get("jm.api.autoExportDisabled", "请先在配置文件中开启自动导出功能。(jeecg.jmreport.automate.export.enable-auto-export)"));
        }
        // Callers that change a job must cancel it first, as saveExportJob does, or the old
        // schedule keeps running.
        if (scheduledTasks.containsKey(task.getId())) {
            return Result.OK();
        }
        Date now = new Date();
        if (OkConvertUtils.isNotEmpty(task.getEndTime()) && task.getEndTime().before(now)) {
            return Result.error(JimuI18nUtils.get("jm.api.jobPastEndTime", "已经超过截止时间"));
        }
        if (OkConvertUtils.isEmpty(task.getReportConf())) {
            return Result.error(JimuI18nUtils.get("jm.api.jobConfigReports", "请先配置需要导出的报表"));
        }
        try {
            JSONArray reportConfs = JSONObject.parseArray(task.getReportConf());
            if (reportConfs.isEmpty()) {
                return Result.error(JimuI18nUtils.get("jm.api.jobConfigReports", "请先配置需要导出的报表"));
            }
        } catch (Exception e) {
            return Result.error(JimuI18nUtils.get("jm.api.jobConfigReports", "请先配置需要导出的报表"));
        }

        // The lambda captures this task object, so later firings see its fields, endTime included,
        // as they were at scheduling time.
        Runnable taskRunnable = () -> runJob(task);
        // Spring's cron format has six fields starting with seconds, for example "0 0 8 * * ?" for
        // every day at 08:00; a five-field Unix expression fails this check.
        if (!CronExpression.isValidExpression(task.getExecInterval())) {
            return Result.error(JimuI18nUtils.get("jm.api.cronInvalid", "执行频率不是一个正确的Cron表达式"));
        }
        CronTrigger cronTrigger = new CronTrigger(task.getExecInterval());
        ScheduledFuture<?> future = taskScheduler.schedule(taskRunnable, cronTrigger);
        // Stored so cancelScheduledJob can find the future later.
        scheduledTasks.put(task.getId(), future);
        return Result.OK();
    }

    /**
     * Shared by scheduled firings and runNow: runs the export, logs a failed Result, stamps
     * lastRunTime and drops the schedule once endTime has passed. lastRunTime is set even when the
     * export failed or was skipped before beginTime.
     */
    private Result<?> runJob(JimuReportExportJob task) {
        Result result = executeExportJob(task);
        Date now = new Date();
        if (!result.isSuccess()) {
            log.error(result.getMessage());
        }

        // Reloads the row so the update starts from current data rather than the captured
        // snapshot, which may be stale after edits.
        JimuReportExportJob latest = jimuReportExportJobDao.get(task.getId());
        if (latest != null) {
            latest.setLastRunTime(now);
            jimuReportExportJobDao.update(latest);
        }

        // Checked after the export, so a firing past endTime still runs once before the schedule
        // is cancelled.
        if (OkConvertUtils.isNotEmpty(task.getEndTime()) && task.getEndTime().before(now)) {
            cancelScheduledJob(task.getId());
        }
        return result;
    }


    /**
     * Turns the job's stored report config into an export request and runs it through
     * exportReports on the calling thread, returning that Result.
     */
    private Result<?> executeExportJob(JimuReportExportJob task) {
        log.info("==> autoExportByJob 开始执行，任务ID: {}, 任务名称: {}", task.getId(), task.getName());
        
        // Before beginTime the run is skipped with an error Result.
        if (OkConvertUtils.isNotEmpty(task.getBeginTime()) && task.getBeginTime().after(new Date())) {
            return Result.error(JimuI18nUtils.get("jm.api.job.notStarted", "未到开始时间"));
        }
        String reportConf = task.getReportConf();
        if (OkConvertUtils.isEmpty(reportConf)) {
            log.error("==> autoExportByJob 报表配置为空，任务ID: {}", task.getId());
            return Result.error(JimuI18nUtils.get("jm.api.job.configReport", "请先配置报表"));
        }
        JSONArray reportConfArr = null;
        try {
            // reportConf must be a JSON array whose every element is an object with reportId and
            // optional params, exportType and sheetId, as the cast below requires.
            reportConfArr = JSONArray.parseArray(reportConf);
        }
        catch (Exception e) {
            log.error("==> autoExportByJob 解析报表配置失败，任务ID: {}, 异常: {}", task.getId(), e.getMessage());
            return Result.error(JimuI18nUtils.get("jm.api.job.configReport", "请先配置报表"));
        }
        if (OkConvertUtils.isEmpty(reportConfArr)) {
            return Result.error(JimuI18nUtils.get("jm.api.job.configReport", "请先配置报表"));
        }
        log.info("==> autoExportByJob 开始解析报表配置，报表数量: {}", reportConfArr.size());
        
        List<JimuReportAutoExportVO.ExportReportDetail> exportReportDetailList = new ArrayList<>();
        reportConfArr.stream().map(o -> (JSONObject) o).forEach(o -> {
            String reportId = o.getString("reportId");
            JimuReportAutoExportVO.ExportReportDetail exportReportDetail = new JimuReportAutoExportVO.ExportReportDetail();
            exportReportDetail.setId(reportId);
            Object paramsObj = o.get("params");
            Map<String, Object> params = new HashMap<>();
            if (OkConvertUtils.isNotEmpty(paramsObj)) {
                // params is converted to a Map by fastjson; an empty map is left unset on the
                // detail rather than set empty.
                params = TypeUtils.castToJavaBean(paramsObj, Map.class);
            }
            if (OkConvertUtils.isNotEmpty(params)) {
                exportReportDetail.setParams((Map) params);
            }
            // Per-report exportType and sheetId are copied only when present.
            if (OkConvertUtils.isNotEmpty(o.get("exportType"))) {
                exportReportDetail.setExportType(o.getString("exportType"));
            }
            if (OkConvertUtils.isNotEmpty(o.get("sheetId"))) {
                exportReportDetail.setSheetId(o.getString("sheetId"));
            }
            exportReportDetailList.add(exportReportDetail);
        });
        JimuReportAutoExportVO exportVO = new JimuReportAutoExportVO();
        if (OkConvertUtils.isNotEmpty(task.getReceiverEmail())) {
            exportVO.setReceiverEmail(task.getReceiverEmail());
        }
        exportVO.setReportParams(exportReportDetailList);
        // The request-level type here is lower-case "pdf", while the async path defaults to
        // upper-case "PDF".
        exportVO.setExportType("pdf");
        // exportFrom "job" and fromId link the export to this job; queryExportLogs accepts fromId
        // as a filter.
        exportVO.setExportFrom("job");
        exportVO.setFromId(task.getId());
        exportVO.setFromName(task.getName());

        // A configured API base path is passed as the domain; otherwise the field stays unset.
        String apiBasePath = jmReportBaseConfig.getApiBasePath();
        if (OkConvertUtils.isNotEmpty(apiBasePath)) {
            exportVO.setDomain(apiBasePath);
        }
        // 同步目录
        if (OkConvertUtils.isNotEmpty(task.getFileSyncPath())) {
            exportVO.setFileSyncPath(task.getFileSyncPath());
        }

        log.info("==> autoExportByJob 调用异步导出，任务ID: {}, 报表数: {}, 邮箱: {}", 
                task.getId(), exportReportDetailList.size(), task.getReceiverEmail());
        Result result = autoAsyncTasks.exportReports(exportVO);
        
        // 记录执行结果
        log.info("==> autoExportByJob 执行完成，任务ID: {}, 结果: {}", task.getId(), result.isSuccess() ? "成功" : "失败");
        
        return result;
    }


    /**
     * cancel(true) may interrupt a run in progress. If cancel returns false the entry stays in the
     * map and an error Result is returned; an unknown id counts as success.
     */
    public Result<?> cancelScheduledJob(String jobId) {
        ScheduledFuture<?> future = scheduledTasks.get(jobId);
        if (future != null) {
            boolean success = future.cancel(true);
            if (success) {
                scheduledTasks.remove(jobId);
                return Result.OK();
            } else {
                return Result.error(JimuI18nUtils.get("jm.api.opFail2", "操作失败"));
            }
        }
        return Result.OK();
    }


    @Override
    public Result<?> queryExportJob(Integer pageNo, Integer pageSize, String name) {
        try {
            JimuReportExportJob jimuReportExportJob = new JimuReportExportJob();
            // Same LIKE-style substring pattern as batchNo in queryExportLogs.
            if (OkConvertUtils.isNotEmpty(name)) {
                name = "%" + name + "%";
            }
            jimuReportExportJob.setName(name);
            // 租户隔离
            if ("tenant".equals(jmReportBaseConfig.getSaasMode())) {
                String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),
                        "获取不到租户ID");
                jimuReportExportJob.setTenantId(tenantId);
            }

            MiniDaoPage miniDaoPage = jimuReportExportJobDao.pageList(jimuReportExportJob, pageNo, pageSize);

            JmPage jmPage = PageConverter.toJmPage(miniDaoPage);
            
            return Result.OK(jmPage);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    @Override
    public Result<?> getExportJobDetail(String id) {
        // Whatever the DAO returns, null included, is wrapped in an OK Result.
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(id);

        return Result.OK(jimuReportExportJob);
    }

    /**
     * Fills defaults (begin now, status 0), validates the cron and sync path, then inserts or
     * updates and reschedules from the stored row. Scheduling failures are only logged; the save
     * still reports success.
     */
    @Override
    public Result<?> saveExportJob(JimuReportExportJob jimuReportExportJob) {
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getBeginTime())) {
            jimuReportExportJob.setBeginTime(new Date());
        }
        // 默认状态为0
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getStatus())) {
            jimuReportExportJob.setStatus(0);
        }
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getExecInterval())) {
            return Result.error(JimuI18nUtils.get("jm.api.cronRequired", "请输入执行频率"));
        }
        if (!CronExpression.isValidExpression(jimuReportExportJob.getExecInterval())) {
            return Result.error(JimuI18nUtils.get("jm.api.cronMustValid", "执行频率需要使用正确的Cron表达式"));
        }
        // A sync path that FileUtil.isPathSafe rejects is refused before anything is written; the
        // message refers to parent-directory segments (../).
        if (OkConvertUtils.isNotEmpty(jimuReportExportJob.getFileSyncPath()) && !FileUtil.isPathSafe(jimuReportExportJob.getFileSyncPath())) {
            return Result.error(JimuI18nUtils.get("jm.api.syncDirNoParent", "同步目录不可以使用上一级路径(../)"));
        }
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getId())) {
            jimuReportExportJobDao.insert(jimuReportExportJob);
        } else {
            // Cancelled before the update because scheduleJob skips ids already in the map;
            // without this an edited cron or config would not take effect.
            cancelScheduledJob(jimuReportExportJob.getId());
            jimuReportExportJobDao.update(jimuReportExportJob);
        }
        // Read back by the entity's id, so after insert the id must be on the object; a null
        // result skips scheduling.
        JimuReportExportJob saved = jimuReportExportJobDao.get(jimuReportExportJob.getId());
        if (saved != null && OkConvertUtils.isNotEmpty(saved.getStatus()) && 1 == saved.getStatus()) {
            Result<?> scheduleResult = scheduleJob(saved);
            if (!scheduleResult.isSuccess()) {
                log.warn("启动定时导出任务失败:" + saved.getId() + scheduleResult.getMessage());
            }
        }
        return Result.OK();
    }

    @Override
    public Result<?> deleteExportJob(String id) {
        // A missing job counts as deleted. A started job (status 1) must first be stopped through
        // updateExportJobStatus, which also cancels its schedule.
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(id);
        if (OkConvertUtils.isEmpty(jimuReportExportJob)) {
            return Result.OK();
        }
        if (OkConvertUtils.isNotEmpty(jimuReportExportJob.getStatus()) && 1 == jimuReportExportJob.getStatus()) {
            return Result.error(JimuI18nUtils.get("jm.api.jobRunningCannotDelete", "不能删除启动中的导出任务"));
        } else {
            int i = jimuReportExportJobDao.deleteById(id);
            if (i > 0) {
                return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess2", "删除成功"), "");
            } else {
                return Result.error(JimuI18nUtils.get("jm.api.deleteFail2", "删除失败"));
            }
        }
    }

    @Override
    public Result<?> updateExportJobStatus(JimuReportExportJob jimuReportExportJob) {
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getId())) {
            return Result.error(JimuI18nUtils.get("jm.api.idRequired", "id不能为空"));
        }
        JimuReportExportJob jobData = jimuReportExportJobDao.get(jimuReportExportJob.getId());
        if (OkConvertUtils.isEmpty(jobData)) {
            return Result.error(JimuI18nUtils.get("jm.api.jobNotExist", "导出计划数据不存在"));
        }
        jobData.setStatus(jimuReportExportJob.getStatus());
        Result result = Result.error(JimuI18nUtils.get("jm.api.opFail2", "操作失败"));
        // Status 1 schedules and any other value cancels; the new status is saved only if that
        // step succeeded, keeping the row and the scheduled map in step.
        if (1 == jobData.getStatus()) {
            result = scheduleJob(jobData);
        } else {
            result = cancelScheduledJob(jobData.getId());
        }
        if (result.isSuccess()) {
            jimuReportExportJobDao.update(jobData);
        }
        return result;
    }

    @Override
    public Result<?> runNow(String jobId) {
        if (OkConvertUtils.isEmpty(jobId)) {
            return Result.error(JimuI18nUtils.get("jm.api.selectJob", "请选择要执行的任务"));
        }
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(jobId);
        if (OkConvertUtils.isEmpty(jimuReportExportJob)) {
            return Result.error(JimuI18nUtils.get("jm.api.taskNotExist", "任务不存在"));
        }

        return runJob(jimuReportExportJob);
    }

}
