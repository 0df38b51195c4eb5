/*
 * Starts report exports, serves their results as zip downloads, lists and deletes export logs, and
 * manages cron-scheduled export jobs. autoExport checks a request, checks that the export plugin
 * is reachable (unless script mode is used), stamps a batch number and hands the work to
 * AutoAsyncTasks. download reads the creation time from that batch number to enforce expiry, can
 * check a signature, zips the batch directory when needed and streams the zip. Jobs with status 1
 * are scheduled into the scheduledTasks map, keyed by job id: at startup, on save and on status
 * change. Edits cancel entries, and so does passing the end time. Each firing goes through runJob,
 * which exports and then records the last run time.
 */
package org.jeecg.modules.jmreport.automate.service.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.File;
import java.sql.SQLSyntaxErrorException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.jeecg.modules.jmreport.automate.async.AutoAsyncTasks;
import org.jeecg.modules.jmreport.automate.conf.JimuRepAutomateConfig;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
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
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.RestTemplateUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

/**
 * 报表数据自动化导出接口
 */
@Service("jimuReportAutoServiceImpl")
public class AutoExportServiceImpl implements IJimuReportAutoService {
    private static final Logger log = LoggerFactory.getLogger(AutoExportServiceImpl.class);
    @Autowired
    JimuRepAutomateConfig automateConfigBean;
    @Autowired
    JmReportBaseConfig jmReportBaseConfig;
    @Autowired
    AutoAsyncTasks autoAsyncTasks;
    /**
     * download writes the zip straight into this response, so it has to be called on a thread that
     * is serving an HTTP request.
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
     * Runs the cron-triggered jobs registered by scheduleJob. Their futures are kept in
     * scheduledTasks.
     */
    @Qualifier("jmTaskScheduler")
    @Autowired
    private TaskScheduler taskScheduler;
    @Autowired
    private JimuRepAutomateConfig jimuRepAutomateConfigBean;
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * Checks the request, fills defaults and returns as soon as the background export starts. The
     * returned batch number is the key the caller later passes to download.
     */
    @Override
    public Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO, boolean useScript) {
        // 1. 校验参数
        if (null == jimuReportAutoExportVO) {
            return Result.error("参数不能为空");
        }
        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReportParams()) && OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReportIds())) {
            return Result.error("请选择需要导出的报表");
        }
        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getReceiverEmail())) {
            String exportFrom = jimuReportAutoExportVO.getExportFrom();
            // exportFrom can only fail the "job" test if it is empty, so a missing email is
            // rejected only when exportFrom is empty too. Any non-empty exportFrom skips the email
            // requirement.
            if (OkConvertUtils.isEmpty(exportFrom) && !"job".equals(exportFrom)) {
                return Result.error("请输入接收通知的邮箱地址");
            }
        }
        if (OkConvertUtils.isEmpty(jimuReportAutoExportVO.getExportType())) {
            // 默认PDF导出
            jimuReportAutoExportVO.setExportType("PDF");
        }

        // Script mode runs without the external plugin, so neither the domain nor the connection
        // is checked for it.
        if (!useScript) {
            // 检测导出插件是否可以连接
            String pluginDomain = automateConfigBean.getExport().getPluginDomain();
            if (OkConvertUtils.isEmpty(pluginDomain)) {
                return Result.error("请配置插件地址和端口");
            }
            String testUrl = String.format("%s/export/conn/test", pluginDomain);
            try {
                // The response body is ignored, and only a RestClientException counts as an
                // unreachable plugin. Any other runtime exception propagates to the caller.
                RestTemplateUtil.get(testUrl, Result.class);
            } catch (RestClientException e) {
                log.error(e.getMessage(), e);
                return Result.error("连接导出插件失败,请检查插件是否正常启动.");
            }
        }
        // Layout is a 14-digit yyyyMMddHHmmss stamp followed by a six-character random suffix.
        // download cuts off the last six characters and parses what is left as the creation time.
        String batchNo = DateUtils.formatDate(new Date(), "yyyyMMddHHmmss") + RandomStringUtil.getInstance().randomString(6);
        jimuReportAutoExportVO.setBatchNo(batchNo);
        autoAsyncTasks.startAsyncExport(jimuReportAutoExportVO, useScript);
        return Result.OK("已启动后台导出任务", batchNo);
    }

    /**
     * Synchronous variant: runExport's payload is used as a batch number and passed to download
     * with no signature, so the signature check is skipped. On success the zip has already been
     * written to the response and null is returned.
     */
    @Override
    public Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO) {
        Result result = autoAsyncTasks.runExport(jimuReportAutoExportVO);
        if (result.isSuccess()) {
            return this.download(result.getResult().toString(), null);
        } else {
            return result;
        }
    }

    @Override
    public Result<?> download(String batchNo, String signature) {
        if (OkConvertUtils.isEmpty(batchNo)) {
            return Result.error("批次号不能为空");
        }
        // Six is the length of the random suffix. Shorter input would make the substring below go
        // out of range, since that suffix is removed before the date is parsed.
        if (batchNo.length() < 6) {
            return Result.error("批次号错误");
        }
        int expiredDay = automateConfigBean.getExport().getExpired();
        // An expiry of zero or less turns the age check off. Otherwise a batch older than that
        // many days is reported as cleaned up without touching the disk. Example: with expired =
        // 7, a batch whose stamp is ten days old returns the cleanup message.
        if (expiredDay > 0) {
            // 判断是否过期
            try {
                Date dirCreateTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(batchNo.trim().substring(0, batchNo.length() - 6));
                if (DateUtils.dateDiff(DateUtils.DiffType.DAY, new Date(), dirCreateTime) > expiredDay) {
                    return Result.error("因超过有效期,该文件已被清理");
                }
            } catch (NumberFormatException | ParseException e) {
                return Result.error("批次号错误");
            }
        }
        // The signature is verified only when one is supplied. The internal autoExport overload
        // passes null and so skips this check.
        JimuReportExportLog exportLog = jimuReportExportLogDao.getByBatchNo(batchNo);
        if (OkConvertUtils.isNotEmpty(signature)) {
            this.checkSignature(exportLog, signature);
        }
        String downloadPath = exportLog.getDownloadPath();
        String zipFilePath;
        String zipFileName;
        // The stored path is either a finished zip, which is served as it is, or a directory whose
        // files are zipped on demand.
        if (downloadPath.endsWith(".zip")) {
            zipFilePath = downloadPath;
            zipFileName = FilenameUtils.getName(downloadPath);
        } else {
            File batchDownloadPathF = new File(downloadPath);
            if (!batchDownloadPathF.exists()) {
                throw new JimuReportException("下载目录不存在");
            }
            zipFileName = batchNo + ".zip";
            // The zip is written inside the directory it is built from, named after the batch.
            // Example: batch B in directory D becomes D/B.zip.
            zipFilePath = downloadPath + File.separator + zipFileName;
            try {
                // 压缩导出 文件夹中的文件
                FileUtil.zipDirectory(zipFilePath, downloadPath);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new JimuReportException("压缩导出文件失败，请检查导出目录，或查看后台日志");
            }
        }
        // The file is written into the response body, which is why this path returns null instead
        // of a Result.
        FileUtil.downloadFile(response, zipFilePath, zipFileName);
        return null;
    }

    /**
     * Recomputes the signature from the log's id and batch number with
     * AutoAsyncTasks.createSignature. It throws unless the trimmed caller value matches exactly. A
     * missing log raises a distinct error, so a bad batch number fails here before the path is
     * read.
     */
    private void checkSignature(JimuReportExportLog exportLog, String signature) {
        if (OkConvertUtils.isEmpty(signature)) {
            log.error("下载批量导出报表失败:文件签名为空.");
            throw new JimuReportException("非法请求");
        }
        if (exportLog == null) {
            log.error("下载批量导出报表失败:导出记录不存在.");
            throw new JimuReportException("导出记录不存在");
        }
        String id = exportLog.getId();
        String calcSign = AutoAsyncTasks.createSignature(id, exportLog.getBatchNo());
        if (!signature.trim().equals(calcSign)) {
            log.error("下载批量导出报表失败:文件签名验证失败.");
            throw new JimuReportException("非法请求");
        }
        exportLog.setUpdateTime(new Date());
    }

    /**
     * Pages export logs, filtered by batch number fragment and source id. In tenant mode it also
     * filters by the current tenant.
     */
    @Override
    public Result<?> queryExportLogs(Integer pageNo, Integer pageSize, String batchNo, String fromId) {
        try {
            JimuReportExportLog jimuReportExportLog = new JimuReportExportLog();
            if (OkConvertUtils.isNotEmpty(batchNo)) {
                // Wrapped in % wildcards so that part of a batch number can match. A null or empty
                // value is left as it is, so no batch filter applies.
                batchNo = "%" + batchNo + "%";
            }
            jimuReportExportLog.setBatchNo(batchNo);
            jimuReportExportLog.setFromId(fromId);
            // 是否是租户模式
            if ("tenant".equals(jmReportBaseConfig.getSaasMode())) {
                // 查询当前租户ID，用于查询报表记录
                String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
                jimuReportExportLog.setTenantId(tenantId);
            }
            MiniDaoPage page = jimuReportExportLogDao.pageList(jimuReportExportLog, pageNo, pageSize);
            JmPage jmPage = PageConvertUtil.toJmPage(page);
            return Result.OK(jmPage);
        } catch (Throwable e) {
            // Every failure, checked ones included, reaches the caller as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Result<?> deleteExportLog(String id) {
        // The result is success whether or not a row was actually deleted.
        this.jimuReportExportLogDao.deleteById(id);
        return Result.OK("删除成功", true);
    }


    /**
     * Maps job id to its live scheduled future, so a job present here is running in this process.
     * The map is in memory only and is rebuilt from jobs with status 1 by initExportJobs on
     * startup. It is a concurrent map because request threads and scheduler threads both change
     * it, for example when runJob cancels an expired job.
     */
    private final Map<String, ScheduledFuture<?>> scheduledTasks = new ConcurrentHashMap<>();

    /**
     * 初始化定时导出任务
     */
    @PostConstruct
    public void initExportJobs() {
        // When auto export is disabled in config, nothing is scheduled, even for jobs stored with
        // status 1.
        if (!jimuRepAutomateConfigBean.getExport().isEnableAutoExport()) {
            return;
        }
        List<JimuReportExportJob> tasks = new ArrayList<>();
        try {
            tasks = jimuReportExportJobDao.queryAllByStatus(1);
        } catch (java.lang.Throwable e) {
            // A missing job table is logged as a readable error and the task list stays empty.
            // Startup continues without scheduled exports.
            if (e.getCause() instanceof SQLSyntaxErrorException && e.getMessage().contains("doesn't exist")) {
                log.error("导出任务表(jimu_report_export_job)不存在，定时导出报表功能将无法使用。");
            } else {
                log.error(e.getMessage(), e);
            }
        }
        for (JimuReportExportJob task : tasks) {
            try {
                // scheduleJob reports most problems as error Results, which are ignored here, so a
                // job with a past end time or a bad cron is simply not scheduled. Thrown
                // exceptions are logged for each job so the others still start.
                this.scheduleJob(task);
            } catch (Exception e) {
                log.warn("启动定时导出任务失败:" + task.getId() + e.getMessage(), e);
            }
        }
    }

    /**
     * 计划定时任务
     */
    private Result<?> scheduleJob(JimuReportExportJob task) {
        if (!jimuRepAutomateConfigBean.getExport().isEnableAutoExport()) {
            return Result.error("请先在配置文件中开启自动导出功能。(jeecg.jmreport.automate.export.enable-auto-export)");
        }
        // 已经启动过了
        if (scheduledTasks.containsKey(task.getId())) {
            return Result.OK();
        }
        Date now = new Date();
        // 已经超过了截止时间
        if (OkConvertUtils.isNotEmpty(task.getEndTime()) && task.getEndTime().before(now)) {
            return Result.error("已经超过截止时间");
        }
        if (OkConvertUtils.isEmpty(task.getReportConf())) {
            return Result.error("请先配置需要导出的报表");
        } else {
            try {
                JSONArray reportConfs = JSONObject.parseArray(task.getReportConf());
                if (reportConfs.isEmpty()) {
                    return Result.error("请先配置需要导出的报表");
                }
            } catch (Exception e) {
                return Result.error("请先配置需要导出的报表");
            }

        }

        // 任务逻辑
        Runnable taskRunnable = () -> {
            this.runJob(task);
        };
        if (!CronExpression.isValidExpression(task.getExecInterval())) {
            return Result.error("执行频率不是一个正确的Cron表达式");
        }
        // The single-argument CronTrigger evaluates the expression in the server's default time
        // zone.
        CronTrigger cronTrigger = new CronTrigger(task.getExecInterval());
        ScheduledFuture<?> future = taskScheduler.schedule(taskRunnable, cronTrigger);
        scheduledTasks.put(task.getId(), future);
        return Result.OK();
    }

    /**
     * Shared by scheduled firings and runNow. The last run time is recorded even when the export
     * failed, including the failure for a begin time not yet reached.
     */
    private Result<?> runJob(JimuReportExportJob task) {
        Result result = this.exportByJob(task);
        Date now = new Date();
        if (!result.isSuccess()) {
            log.error(result.getMessage());
        }
        // 更新最后执行时间
        JimuReportExportJob latest = jimuReportExportJobDao.get(task.getId());
        if (latest != null) {
            latest.setLastRunTime(now);
            jimuReportExportJobDao.update(latest);
        }

        // exportByJob does not check the end time, so the first firing after the end still exports
        // before this call removes the schedule. runNow on an expired job also cancels its
        // schedule.
        if (OkConvertUtils.isNotEmpty(task.getEndTime()) && task.getEndTime().before(now)) {
            // 已经超过了截止时间
            this.cancelJob(task.getId());
        }
        return result;
    }

    /**
     * 按任务配置导出报表
     */
    private Result<?> exportByJob(JimuReportExportJob task) {
        log.info("==> autoExportByJob 开始执行，任务ID: {}, 任务名称: {}", task.getId(), task.getName());
        // 开始时间必须在执行时间之前
        if (OkConvertUtils.isNotEmpty(task.getBeginTime()) && task.getBeginTime().after(new Date())) {
            return Result.error("未到开始时间");
        }
        String reportConf = task.getReportConf();
        if (OkConvertUtils.isEmpty(reportConf)) {
            log.error("==> autoExportByJob 报表配置为空，任务ID: {}", task.getId());
            return Result.error("请先配置报表");
        }
        JSONArray reportConfArr = null;
        try {
            reportConfArr = JSONArray.parseArray(reportConf);
        } catch (Exception e) {
            // json格式错误
            log.error("==> autoExportByJob 解析报表配置失败，任务ID: {}, 异常: {}", task.getId(), e.getMessage());
            return Result.error("请先配置报表");
        }
        if (OkConvertUtils.isEmpty(reportConfArr)) {
            return Result.error("请先配置报表");
        }
        log.info("==> autoExportByJob 开始解析报表配置，报表数量: {}", reportConfArr.size());
        List<JimuReportAutoExportVO.ExportReportDetail> exportReportDetailList = new ArrayList<>();
        reportConfArr.stream().map(o -> (JSONObject) o).forEach(o -> {
            String reportId = o.getString("reportId");
            JimuReportAutoExportVO.ExportReportDetail exportReportDetail = new JimuReportAutoExportVO.ExportReportDetail();
            exportReportDetail.setId(reportId);
            Object paramsObj = o.get("params");
            Map params = new HashMap<>();
            if (OkConvertUtils.isNotEmpty(paramsObj)) {
                // params is converted to a Map. An empty map is not set on the detail, so the
                // detail keeps its default.
                params = TypeUtils.castToJavaBean(paramsObj, Map.class);
            }
            if (OkConvertUtils.isNotEmpty(params)) {
                exportReportDetail.setParams(params);
            }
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
        // The batch-level type is fixed to pdf. Any per-report exportType from the config travels
        // on each detail.
        exportVO.setExportType("pdf");
        exportVO.setExportFrom("job");
        exportVO.setFromId(task.getId());
        exportVO.setFromName(task.getName());
        // 使用当前系统的接口地址
        String apiBasePath = jmReportBaseConfig.getApiBasePath();
        // The download domain for job exports comes from the configured API base path. It stays
        // unset when that path is blank.
        if (OkConvertUtils.isNotEmpty(apiBasePath)) {
            exportVO.setDomain(apiBasePath);
        }
        if (OkConvertUtils.isNotEmpty(task.getFileSyncPath())) {
            // 设置文件同步目录
            exportVO.setFileSyncPath(task.getFileSyncPath());
        }
        log.info("==> autoExportByJob 调用异步导出，任务ID: {}, 报表数: {}, 邮箱: {}", task.getId(), exportReportDetailList.size(), task.getReceiverEmail());
        // 执行导出
        Result result = autoAsyncTasks.runExport(exportVO);
        log.info("==> autoExportByJob 执行完成，任务ID: {}, 结果: {}", task.getId(), result.isSuccess() ? "成功" : "失败");
        return result;
    }

    /**
     * cancel(true) may interrupt an export that is running. An unknown id counts as success. When
     * cancel fails, the entry stays in the map and an error is returned.
     */
    public Result<?> cancelJob(String jobId) {
        ScheduledFuture<?> future = scheduledTasks.get(jobId);
        if (future != null) {
            boolean success = future.cancel(true);
            if (success) {
                scheduledTasks.remove(jobId);
                return Result.OK();
            } else {
                return Result.error("操作失败");
            }
        }
        return Result.OK();
    }

    @Override
    public Result<?> queryExportJob(Integer pageNo, Integer pageSize, String name) {
        try {
            JimuReportExportJob jimuReportExportJob = new JimuReportExportJob();
            if (OkConvertUtils.isNotEmpty(name)) {
                name = "%" + name + "%";
            }
            jimuReportExportJob.setName(name);
            // 是否是租户模式
            if ("tenant".equals(jmReportBaseConfig.getSaasMode())) {
                // 查询当前租户ID，用于查询报表记录
                String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
                jimuReportExportJob.setTenantId(tenantId);
            }
            MiniDaoPage page = jimuReportExportJobDao.pageList(jimuReportExportJob, pageNo, pageSize);
            JmPage jmPage = PageConvertUtil.toJmPage(page);
            return Result.OK(jmPage);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Result<?> getExportJobDetail(String id) {
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(id);
        return Result.OK(jimuReportExportJob);
    }

    /**
     * Fills defaults (begin time now, status 0 for stopped), validates the cron and the sync path,
     * then inserts or updates the row. The job is then rescheduled from the stored row only when
     * its status is 1.
     */
    @Override
    public Result<?> saveExportJob(JimuReportExportJob jimuReportExportJob) {
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getBeginTime())) {
            jimuReportExportJob.setBeginTime(new Date());
        }
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getStatus())) {
            // 默认状态是停止
            jimuReportExportJob.setStatus(0);
        }
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getExecInterval())) {
            return Result.error("请输入执行频率");
        }
        // 判断执行频率是否是正确的cron表达式
        if (!CronExpression.isValidExpression(jimuReportExportJob.getExecInterval())) {
            return Result.error("执行频率需要使用正确的Cron表达式");
        }
        // 同步目录验证
        if (OkConvertUtils.isNotEmpty(jimuReportExportJob.getFileSyncPath()) && !FileUtil.isSafePath(jimuReportExportJob.getFileSyncPath())) {
            // isSafePath rejects relative parent segments, so a job cannot sync files outside the
            // intended directory through ../.
            return Result.error("同步目录不可以使用上一级路径(../)");
        }
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getId())) {
            jimuReportExportJobDao.insert(jimuReportExportJob);
        } else {
            // Cancelled before the update so the new settings take effect. Otherwise scheduleJob
            // would find the old future and keep it.
            this.cancelJob(jimuReportExportJob.getId());
            jimuReportExportJobDao.update(jimuReportExportJob);
        }
        // The row is reloaded so scheduling uses what was stored. A scheduling failure is only
        // logged and the save still reports success.
        if (OkConvertUtils.isNotEmpty(jimuReportExportJob.getId())) {
            JimuReportExportJob saved = jimuReportExportJobDao.get(jimuReportExportJob.getId());
            if (saved != null && OkConvertUtils.isNotEmpty(saved.getStatus()) && 1 == saved.getStatus().intValue()) {
                Result<?> scheduleResult = this.scheduleJob(saved);
                if (!scheduleResult.isSuccess()) {
                    log.warn("启动定时导出任务失败:" + saved.getId() + scheduleResult.getMessage());
                }
            }
        }
        return Result.OK();
    }

    @Override
    public Result<?> deleteExportJob(String id) {
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(id);
        if (OkConvertUtils.isEmpty(jimuReportExportJob)) {
            return Result.OK();
        }
        if (OkConvertUtils.isNotEmpty(jimuReportExportJob.getStatus()) && 1 == jimuReportExportJob.getStatus().intValue()) {
            return Result.error("不能删除启动中的导出任务");
        }
        int i = jimuReportExportJobDao.deleteById(id);
        if (i > 0) {
            return Result.OK();
        }
        return Result.error("删除失败");
    }

    @Override
    public Result<?> updateExportJobStatus(JimuReportExportJob jimuReportExportJob) {
        if (OkConvertUtils.isEmpty(jimuReportExportJob.getId())) {
            return Result.error("id不能为空");
        }
        JimuReportExportJob jobData = jimuReportExportJobDao.get(jimuReportExportJob.getId());
        if (OkConvertUtils.isEmpty(jobData)) {
            return Result.error("导出计划数据不存在");
        }
        jobData.setStatus(jimuReportExportJob.getStatus());
        Result result = Result.error("操作失败");
        if (1 == jobData.getStatus().intValue()) {
            result = this.scheduleJob(jobData);
        } else {
            result = this.cancelJob(jobData.getId());
        }
        if (result.isSuccess()) {
            jimuReportExportJobDao.update(jobData);
        }
        return result;
    }

    @Override
    public Result<?> runNow(String jobId) {
        if (OkConvertUtils.isEmpty(jobId)) {
            return Result.error("请选择要执行的任务");
        }
        JimuReportExportJob jimuReportExportJob = jimuReportExportJobDao.get(jobId);
        if (OkConvertUtils.isEmpty(jimuReportExportJob)) {
            return Result.error("任务不存在");
        }
        return this.runJob(jimuReportExportJob);
    }

}
