/*
 * Holds one row of jimu_report_data_source: a database connection's name, type, driver, URL and
 * login, plus connect count, creator, tenant and type. OnlDragDataSourceServiceImpl stores
 * dbPassword encrypted behind a marker prefix and sets connectTimes and type on insert.
 */
package org.jeecg.modules.drag.entity;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * @Description: 数据源连接 (table jimu_report_data_source)
 */
@Data
public class OnlDragDataSource implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ID_WORKER)
    private String id;
    /** 数据源名称 */
    private String name;
    /** 数据库类型 */
    private String dbType;
    /** 驱动类 */
    private String dbDriver;
    /** 数据源地址 */
    private String dbUrl;
    /** 用户名 */
    private String dbUsername;
    /** 密码 */
    private String dbPassword;
    /** 连接次数 */
    private Integer connectTimes;
    /** 创建人 */
    private String createBy;
    /** 租户 */
    private Integer tenantId;
    /** 类型 */
    private String type;
}
