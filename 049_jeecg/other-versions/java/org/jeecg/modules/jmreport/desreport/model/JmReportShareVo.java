/*
 * Carries one report share record back to the caller: report id and name, preview link and lock,
 * status and validity term.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * 描述： 报表分享返回VO
 */
@Data
public class JmReportShareVo {

    private String id;
    private String reportId;
    private String reportName;
    private String status;
    private String previewUrl;
    private String  previewLock;
    private String  previewLockStatus;
    /**
     * Jackson writes this as a yyyy-MM-dd HH:mm:ss string in GMT+8.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastUpdateTime;
    private String  termOfValidity;


}
