/*
 * Carries a list of reports plus a target and a source parent category id for moving them between
 * categories.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

@Data
public class JmMoVeFilesVo {
	/**
	 * 报表对象
	 */
	private List<JimuReport> jimuReportList;


	/**
	 * 目标父级分类id
	 */
	private String toParentId;

	/**
	 * 原父级分类id
	 */
	private String formParentId;

}
