/*
 * Declares the service contract for report exports: running an export, downloading a produced file
 * by path and token, paging and deleting export logs, and managing saved export jobs, including
 * starting one immediately. Every operation reports its outcome through a Result wrapper.
 */
package org.jeecg.modules.jmreport.automate.automate.service;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportJob;

/**
 * Saving and updating a job's status take the whole JimuReportExportJob entity, while detail
 * lookup, deletion and immediate runs take only a job id; admin rights reach autoExport as a
 * separate flag beside the request object.
 */
public interface IJimuReportAutoService {

    /**
     * 导出报表
     */
    Result<?> autoExport(JimuReportAutoExportVO autoExportVO,boolean isAdmin);

    /**
     * 下载
     */
    Result<?> download(String filePath,String token);

    /**
     * 查询导出日志
     */
    Result<?> queryExportLogs(Integer pageNo, Integer pageSize, String reportId, String status);

    /**
     * 删除导出记录
     */
    Result<?> deleteExportLog(String id);

    /**
     * 查询导出任务列表
     */
    Result<?> queryExportJob(Integer pageNo, Integer pageSize, String reportId);

    /**
     * 获取导出任务详情
     */
    Result<?> getExportJobDetail(String id);

    /**
     * 保存导出任务配置
     */
    Result<?> saveExportJob(JimuReportExportJob exportJob);

    /**
     * 删除导出任务配置
     */
    Result<?> deleteExportJob(String id);

    /**
     * 更新导出任务状态
     */
    Result<?> updateExportJobStatus(JimuReportExportJob exportJob);

    /**
     * 立即执行导出任务
     */
    Result<?> runNow(String jobId);

}
