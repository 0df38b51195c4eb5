/*
 * Holds a report's sharing settings (preview link, optional preview password and its on/off
 * status, link validity) plus the report's name, status and last edit time; Jackson writes
 * lastUpdateTime as yyyy-MM-dd HH:mm:ss in GMT+8.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

@Data
public class JmReportShareVo {

    private String id;

    /**
     * 报表id
     */
    private String reportId;

    /**
     * 报表名字
     */
    private String reportName;

    /**
     * 报表状态
     */
    private String status;

    /**
     * 预览地址
     */
    private String previewUrl;

    /**
     * 二次预览密码
     */
    private String previewLock;

    /**
     * 预览密码开启状态
     */
    private String previewLockStatus;

    /**
     * 最后编辑时间
     */
    @JsonFormat(timezone="GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastUpdateTime;

    /**
     * 链接有效期
     */
    private String termOfValidity;
}
