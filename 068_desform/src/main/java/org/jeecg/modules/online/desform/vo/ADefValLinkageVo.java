/*
 * Holds the parameters of a default-value linkage request as a Lombok data object, with nested
 * LinkageItem model pairs and SortItem column and order pairs.
 */
package org.jeecg.modules.online.desform.vo;

import com.alibaba.fastjson.JSON;

import java.util.List;

import lombok.Data;

@Data
public class ADefValLinkageVo {
	private String appId;
	private String desformCode;
	private DesformOperationEnum operation;
	private String superQueryString;
	private List<LinkageItem> linkages;
	private List<SortItem> sorts;
	/**
	 * 是否用于多个子表($arrValue)
	 */
	private boolean multiple = false;
	/**
	 * 是否是表单设计子表模式
	 */
	private boolean designSubMode = false;
	private Integer maxRecordCount;
	
	/**
	 * 獲取到實際的SortValue，把sorts轉換為json字符串
	 * @return sorts 为空时返回 null
	 */
	public String getSortString() {
		// Null and an empty list both give null, so callers see no sort instead of an empty JSON
		// array.
		if (sorts==null || sorts.isEmpty()) {
			return null;
		}
		return JSON.toJSONString(sorts);
	}
	
	@Data
	public static class LinkageItem{
		private String model;
		private String linkModel;
	}
	@Data
	public static class SortItem{
		private String column;
		private String order;
	}
}
