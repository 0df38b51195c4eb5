package org.jeecg.modules.chat2bi.datasource.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A data source as chat BI shows it: a row of the report's data source table
 * ({@link JimuDataSource}) under the names the data source routes read and write.
 */
@Data
@Accessors(chain = true)
public class Chat2biDatasource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String dbType;
    private String driverClassName;
    private String url;
    private String username;
    private String status;
    private String type;
    /** 展示用类别（按 dbType 归类） */
    private String kind;
    /** 当前能否使用 */
    private Boolean available;
    private String unavailableReason;
    /** 该类数据源的查询限制说明 */
    private String limitNote;
}
