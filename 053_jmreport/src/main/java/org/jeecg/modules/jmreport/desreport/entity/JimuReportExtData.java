package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.Transient;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A record of the report's extension table (jimu_report_ext_data), told apart by bizType; a report
 * group (bizType report_group) keeps its reports in dataValue as a JSON array of {reportId, params}.
 */
@Data
public class JimuReportExtData {

    private String id;

    private String bizType;

    private String name;

    private String dataValue;

    /** 1 in use */
    private Integer status;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /** a group's report names, joined by " / " for the list */
    @Transient
    private String reportNames;

    /** a group's report ids, joined by "," */
    @Transient
    private String reportIds;
}
