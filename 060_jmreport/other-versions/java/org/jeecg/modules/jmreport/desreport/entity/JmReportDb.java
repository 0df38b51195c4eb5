/*
 * Describes one report data set as a MyBatis-Plus entity stored in the jimu_report_db table,
 * linked to its report through jimuReportId. Its columns record where the data comes from: a table
 * name, dynamic SQL, a data source key, a Java bean or class named by javaType and javaValue, or
 * an API URL and method. Lombok generates the accessors and a no-argument constructor, and its
 * chain option makes each setter return the object, so calls can be strung together. On insert,
 * MyBatis-Plus assigns a generated string to an empty id. Jackson writes both dates as "yyyy-MM-dd
 * HH:mm:ss" in GMT+8, Spring binds request values in the same pattern, and the Excel annotations
 * give the column headers and widths for import and export.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 数据集对象
 */
@TableName("jimu_report_db")
@ApiModel(value="数据集对象", description="数据集对象")
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class JmReportDb {
    /**id*/
    @TableId(type = IdType.ID_WORKER_STR)
    @ApiModelProperty(value = "id")
    private java.lang.String id;
    /**主键字段*/
    @Excel(name = "主键字段", width = 15)
    @ApiModelProperty(value = "主键字段")
    private java.lang.String jimuReportId;
    /**创建人登录名称*/
    @Excel(name = "创建人登录名称", width = 15)
    @ApiModelProperty(value = "创建人登录名称")
    private java.lang.String createBy;
    /**更新人登录名称*/
    @Excel(name = "更新人登录名称", width = 15)
    @ApiModelProperty(value = "更新人登录名称")
    private java.lang.String updateBy;
    /**创建日期*/
    @Excel(name = "创建日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建日期")
    private java.util.Date createTime;
    /**更新日期*/
    @Excel(name = "更新日期", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "更新日期")
    private java.util.Date updateTime;
    /**数据集编码*/
    @Excel(name = "数据集编码", width = 15)
    @ApiModelProperty(value = "数据集编码")
    private java.lang.String dbCode;
    /**数据集名字*/
    @Excel(name = "数据集名字", width = 15)
    @ApiModelProperty(value = "数据集名字")
    private java.lang.String dbChName;
    /**数据源类型*/
    @Excel(name = "数据源类型", width = 15)
    @ApiModelProperty(value = "数据源类型")
    private java.lang.String dbType;
    /**数据库表名*/
    @Excel(name = "数据库表名", width = 15)
    @ApiModelProperty(value = "数据库表名")
    private java.lang.String dbTableName;
    /**动态查询SQL*/
    @Excel(name = "动态查询SQL", width = 15)
    @ApiModelProperty(value = "动态查询SQL")
    private java.lang.String dbDynSql;
    /**数据源KEY*/
    @Excel(name = "数据源KEY", width = 15)
    @ApiModelProperty(value = "数据源KEY")
    private java.lang.String dbKey;
    /**填报数据源*/
    @Excel(name = "填报数据源", width = 15)
    @ApiModelProperty(value = "填报数据源")
    private java.lang.String tbDbKey;
    /**填报数据表*/
    @Excel(name = "填报数据表", width = 15)
    @ApiModelProperty(value = "填报数据表")
    private java.lang.String tbDbTableName;
    /**java类数据集  类型（spring:springkey,class:java类名）*/
    @Excel(name = "java类数据集  类型（spring:springkey,class:java类名）", width = 15)
    @ApiModelProperty(value = "java类数据集  类型（spring:springkey,class:java类名）")
    private java.lang.String javaType;
    /**java类数据源  数值（bean key/java类名）*/
    @Excel(name = "java类数据源  数值（bean key/java类名）", width = 15)
    @ApiModelProperty(value = "java类数据源  数值（bean key/java类名）")
    private java.lang.String javaValue;
    /**api*/
    @Excel(name = "api数据源", width = 15)
    @ApiModelProperty(value = "java数据源")
    private java.lang.String apiUrl;
    /**api*/
    @Excel(name = "api请求方法", width = 15)
    @ApiModelProperty(value = "api请求方法")
    private java.lang.String apiMethod;
    /**
     * Not a table column, so MyBatis-Plus leaves it out of inserts, updates and selects. It stays
     * null on a loaded entity until the caller fills it with the data set's field rows, and
     * setting it never saves those rows.
     */
    @TableField(exist = false)
    private List<JmReportDbField> fieldList;
    /**
     * Also not persisted: it carries the data set's query parameters in memory only. A loaded
     * entity holds null here until the parameter rows are fetched and set separately.
     */
    @TableField(exist = false)
    private List<JmReportDbParam> paramList;
    /**是否分页*/
    @Excel(name = "是否分页", width = 15)
    @ApiModelProperty(value = "是否分页")
    private java.lang.String isPage;
    /**数据源*/
    @Excel(name = "数据源", width = 15)
    @ApiModelProperty(value = "数据源")
    private java.lang.String dbSource;
}
