/*
 * Holds one report data source record: its code, name, owning report, database connection
 * settings, audit fields, tenant and type. Excel annotations label the columns for import and
 * export, and three fields are marked transient.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.minidao.annotation.Transient;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Lombok generates the accessors, and chain mode makes each setter return this, so
 * setCode(c).setName(n) can be chained.
 */
@Data
@Accessors(chain = true)
public class JmReportDataSource {
    private String id;

    @Excel(name = "数据源编码", width = 15)
    private String code;

    @Excel(name = "数据源名称", width = 15)
    private String name;

    @Excel(name = "报表id", width = 15)
    private String reportId;

    @Excel(name = "备注", width = 15)
    private String remark;

    /**
     * The dicCode has Excel import and export map this value through the database_type dictionary.
     */
    @Excel(name = "数据库类型", width = 15, dicCode = "database_type")
    private String dbType;

    @Excel(name = "驱动类", width = 15)
    private String dbDriver;

    @Excel(name = "数据源地址", width = 15)
    private String dbUrl;

    @Excel(name = "用户名", width = 15)
    private String dbUsername;

    @Excel(name = "密码", width = 15)
    private String dbPassword;

    /**
     * Both audit dates serialize to JSON as yyyy-MM-dd HH:mm:ss in GMT+8 and bind from request
     * parameters in that pattern.
     */
    private String createBy;
    /**
     * 创建日期
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;
    /**
     * 更新日期
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * 连接次数
     */
    private Integer connectTimes;
    /**
     * 租户ID
     */
    private String tenantId;
    /**
     * 类型
     * report：报表数据源
     * */
    private String type = "report";
    /**
     * Transient fields travel with the object but are left out of the minidao column mapping.
     */
    @Transient
    private String withoutDbType;

    @Transient
    private String dbChName;

    /** A LIKE pattern matched against the name and the code in the data source list. */
    @Transient
    private String keyword;
}
