package org.jeecg.modules.chat2bi.meta.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A table of a data source as the chat BI knows it (table chat2bi_table_meta): its comments, columns
 * and relations as read at the last sync, and whether questions may use it (isEnabled 1/0).
 */
@Data
@Accessors(chain = true)
public class Chat2biTableMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String dbSourceType;
    private String dbSourceId;
    private String schemaName;
    private String tableName;
    private String sourceComment;
    private String tableComment;
    private String columnsJson;
    private String relationsJson;
    private Integer isEnabled;
    private Date syncedTime;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
