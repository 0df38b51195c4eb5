/*
 * Plain record for a smart report built from chat answers. Lombok generates its accessors, and
 * chained setters return the object itself so several fields can be set in one expression.
 */
package org.jeecg.modules.chat2bi.report.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/** A smart report built from chat answers (table chat2bi_report): its spec, share settings and counters. */
@Data
@Accessors(chain = true)
public class Chat2biReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    private String question;
    private String assistantId;
    private String style;
    private String specJson;
    private Date dataTime;
    private String shareMode;
    private String shareCode;
    private String sharePwd;
    private Date shareExpire;
    private Integer viewCount;
    private Date lastViewTime;
    private Integer updateCount;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    private Integer tenantId;
}
