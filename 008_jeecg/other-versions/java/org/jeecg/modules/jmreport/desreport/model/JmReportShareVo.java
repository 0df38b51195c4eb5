/*
 * Carries a report share's fields out to callers; Lombok's @Data supplies the accessors, and
 * Jackson writes lastUpdateTime as a GMT+8 "yyyy-MM-dd HH:mm:ss" string.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

import java.util.Date;

/**
 * @Description: 报表分享出参
 */
@Data
public class JmReportShareVo {
	private String id;
	// 报表id
	private String reportId;
	// 报表名称
	private String reportName;
	// 是否启用
	private String status;
	// 预览地址
	private String previewUrl;
	// 预览口令
	private String previewLock;
	// 口令启用状态
	private String previewLockStatus;
	// 最后更新时间
	@JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
	private Date lastUpdateTime;
	// 分享有效期
	private String termOfValidity;
}
