/*
 * Holds one row of a question domain's topics: domain, name, description, status, fields and sort
 * order. Lombok's @Data generates the accessors, equals, hashCode and toString, and the fixed
 * serialVersionUID keeps the serialized class identity stable across recompiles.
 */
package org.jeecg.modules.chat2bi.topic.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** A topic of a question domain (table chat2bi_topic) with its fields. */
@Data
public class Chat2biTopic implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String domainId;
    private String name;
    private String description;
    private String status;
    private String fieldsJson;
    private Integer sortNo;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
