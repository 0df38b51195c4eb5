package org.jeecg.modules.chat2bi.assistant.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A chat assistant (table chat2bi_assistant) over one or more question domains, with who may use it. */
@Data
public class Chat2biAssistant implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String avatar;
    private String description;
    private String welcome;
    private String domainId;
    private String domainIds;
    private String showSql;
    private String status;
    private String questionsJson;
    private Integer sortNo;
    private String permJson;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
    /** 来源：manual 手工创建，quick 一键准备，upload 上传 */
    private String source;
}
