package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * One batch of the report's automatic export (table jimu_report_export_log): where its files went
 * and how it ended (status success or failed, errMsg).
 */
@Data
public class JimuReportExportLog {

    private String id;

    private String batchNo;

    /** the report ids of the batch, comma-separated */
    private String reportId;

    private String exportType;

    /** what started the export, and its record */
    private String exportFrom;

    private String fromId;

    /** java, script or plugin */
    private String exportChannel;

    private String downloadPath;

    private String status;

    private String errMsg;

    private String tenantId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
