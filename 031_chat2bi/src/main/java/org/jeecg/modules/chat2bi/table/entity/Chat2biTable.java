package org.jeecg.modules.chat2bi.table.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A table registered in a question domain (table chat2bi_table): a database table or a SQL view, with its columns. */
@Data
public class Chat2biTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String domainId;
    private String name;
    private String label;
    private String mode;
    private String sqlText;
    private String columnsJson;
    private Integer sortNo;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
