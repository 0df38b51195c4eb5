package org.jeecg.modules.jmreport.visual.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * 大屏数据源: a database that the big screen's SQL runs against.
 */
@Data
@TableName("jmreport_big_screen_db")
public class JmreportBigScreenDb {

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 数据源名称 */
    private String name;
    /** 数据库类型 */
    private String dbType;
    /** 驱动类 */
    private String dbDriver;
    /** 数据源地址 */
    private String dbUrl;
    /** 数据库名称 */
    private String dbName;
    /** 用户名 */
    private String dbUsername;
    /** 密码 */
    private String dbPassword;
    /** 连接失败次数 */
    private Integer connectTimes;
    /** 租户 (077's membership figures count a tenant's data sources) */
    private Integer tenantId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
