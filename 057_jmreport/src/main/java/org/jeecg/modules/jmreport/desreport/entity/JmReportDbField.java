package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class JmReportDbField {
    private String id;
    @Excel(name = "数据源ID", width = 15)
    private String jimuReportDbId;
    @Excel(name = "字段名", width = 15)
    private String fieldName;
    @Excel(name = "字段文本", width = 15)
    private String fieldText;
    @Excel(name = "控件类型", width = 15)
    private String widgetType;
    @Excel(name = "控件宽度", width = 15)
    private Integer widgetWidth;
    private Integer orderNum;
    private Integer searchFlag;
    private Integer searchMode;
    // default value of the query condition (may be an =expression) and its date format
    private String searchValue;
    private String searchFormat;
    private String dictCode;
    /**
     * 创建人登录名称
     */
    @Excel(name = "创建人登录名称", width = 15)
    private String createBy;

    /**
     * 创建日期
     */
    @Excel(name = "创建日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /**
     * 更新人登录名称
     */
    @Excel(name = "更新人登录名称", width = 15)
    private String updateBy;

    /**
     * 更新日期
     */
    @Excel(name = "更新日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /** The field's extra settings as JSON (its sort order among them). */
    private String extJson;

    /** The field's name in the data source where it differs from fieldName (file data sources). */
    private String fieldNamePhysics;
}
