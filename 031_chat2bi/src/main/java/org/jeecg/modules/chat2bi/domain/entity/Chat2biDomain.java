package org.jeecg.modules.chat2bi.domain.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/** A question domain (table chat2bi_domain): a data source, its joins, who may use it and the row limits of its queries. */
@Data
@Accessors(chain = true)
public class Chat2biDomain implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String description;
    private String datasourceId;
    private String status;
    private Integer sortNo;
    private String joinsJson;
    private String permJson;
    private Integer aggregateQueryLimit;
    private Integer detailQueryLimit;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
    /** 来源：manual 手工创建，quick 一键准备，upload 上传 */
    private String source;
}
