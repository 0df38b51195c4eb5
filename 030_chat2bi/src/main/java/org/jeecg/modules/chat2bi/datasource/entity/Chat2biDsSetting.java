package org.jeecg.modules.chat2bi.datasource.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A data source's security settings (table chat2bi_ds_setting): the table rules it excludes from chat BI. */
@Data
public class Chat2biDsSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String datasourceId;
    private String excludeRules;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
