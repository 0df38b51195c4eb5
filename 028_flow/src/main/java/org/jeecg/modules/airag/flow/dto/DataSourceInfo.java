package org.jeecg.modules.airag.flow.dto;

import lombok.Data;

/**
 * A data source of sys_data_source as the database MCP routes list it.
 */
@Data
public class DataSourceInfo {

    private String code;

    private String name;

    /** The type's code: "1" MySQL, "5" MariaDB, "6" PostgreSQL ... */
    private String dbType;

    private String remark;
}
