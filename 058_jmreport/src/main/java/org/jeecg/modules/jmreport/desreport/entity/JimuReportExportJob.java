package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A scheduled export of reports (table jimu_report_export_job): which reports with which parameters
 * (reportConf, a JSON array), when (execInterval, a cron expression, between beginTime and endTime),
 * and where the files go (receiverEmail, fileSyncPath). status 1 is started, 0 stopped.
 */
@Data
public class JimuReportExportJob {

    @TableId(type = IdType.ID_WORKER)
    private String id;

    private String name;

    private String reportConf;

    private String execInterval;

    private Integer status;

    private String receiverEmail;

    private String fileSyncPath;

    private String tenantId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date beginTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastRunTime;
}
