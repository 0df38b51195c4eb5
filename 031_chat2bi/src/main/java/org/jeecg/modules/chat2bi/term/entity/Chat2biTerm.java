package org.jeecg.modules.chat2bi.term.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A business term of a question domain (table chat2bi_term): its synonyms, meaning and the clause it applies. */
@Data
public class Chat2biTerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String domainId;
    private String name;
    private String synonymsJson;
    private String description;
    private String applyKind;
    private String applyTime;
    private String applyClause;
    private Integer sortNo;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
