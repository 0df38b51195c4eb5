/*
 * Carries the optional extras for a form data query: paging, child-table parent filtering,
 * excluded ids, the user, raw request parameters and the current operation. The five-argument
 * constructor fills only the common fields, and the rest stay null until they are set.
 */
package org.jeecg.modules.online.desform.vo.query.params;

import com.baomidou.mybatisplus.core.metadata.IPage;

import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;

@Data
public class DesformExtentdParam {
	/** sqlCode或者页面sqCode */
	private String listViewId;
	/**
	 * 是否查询明细和关联 字段
	 */
	private Boolean queryLinkField = Boolean.TRUE;

	/**
	 * 父表字段名（子表专用）
	 */
	private String parentField;
	/**
	 * 父表id 单值查询（子表专用）
	 */
	private String parentId;
	/**
	 * 排除的id
	 */
	private String excludeIds;

	private String username;

	/**
	 * Each parameter name maps to every value given for it.
	 */
	private Map<String, String[]> parameterMap;
	/**
	 * 操作类型
	 */
	private DesformOperationEnum operationType;
	/**
	 * 当前操作字段
	 */
	private String operationField;
	/** 分页信息 */
	private IPage<?> page;

	private Set<String> needFields;

	public DesformExtentdParam() {

	}

	public DesformExtentdParam(String listViewId, Boolean queryLinkField, String excludeIds, String username, Map<String, String[]> parameterMap) {
		this.listViewId = listViewId;
		// Passing null here replaces the TRUE default, so queryLinkField becomes null.
		this.queryLinkField = queryLinkField;
		this.excludeIds = excludeIds;
		this.username = username;
		this.parameterMap = parameterMap;
	}
}
