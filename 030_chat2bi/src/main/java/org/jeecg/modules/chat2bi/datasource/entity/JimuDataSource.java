package org.jeecg.modules.chat2bi.datasource.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A row of the report's data sources (table jimu_report_data_source) as the chat BI reads and writes
 * it; its own sources carry type 'chat2bi'. The password is kept in its stored (encrypted) form.
 */
@Data
public class JimuDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String dbType;
    private String dbDriver;
    private String dbUrl;
    private String dbUsername;
    private String dbPassword;
    private String type;
    private String tenantId;
    private String createBy;
}
