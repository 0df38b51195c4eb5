package org.jeecg.modules.jmreport.desreport.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One language of a translated text (table jimu_report_i18n); the rows of one i18n key and report
 * form a group, one row a language.
 */
@Data
@Accessors(chain = true)
public class JimuReportI18n implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String i18nKey;
    /** the report the text belongs to; empty for texts shared by all reports */
    private String reportId;
    private String lang;
    private String sourceText;
    private String targetText;
    private String transType;
    private String bizType;
    private String remark;
    private String tenantId;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
