package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A parameter of a report dataset's SQL (table jimu_report_db_param), with how its query field shows.
 */
@Data
@Accessors(chain = true)
public class JmReportDbParam {

    private String id;
    /** the dataset (jimu_report_db.id) */
    private String jimuReportHeadId;
    private String paramName;
    private String paramTxt;
    private String paramValue;
    private Integer orderNum;
    /** 1: shown as a query field */
    private Integer searchFlag;
    private String widgetType;
    private Integer searchMode;
    private String dictCode;
    private String searchFormat;
    private String extJson;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    public JmReportDbParam() {
    }

    /** A parameter of the data set jimuReportHeadId, with its name, title, default value and place. */
    public JmReportDbParam(String id, String jimuReportHeadId, String paramName, String paramTxt, String paramValue, Integer orderNum) {
        this.id = id;
        this.jimuReportHeadId = jimuReportHeadId;
        this.paramName = paramName;
        this.paramTxt = paramTxt;
        this.paramValue = paramValue;
        this.orderNum = orderNum;
    }
}
