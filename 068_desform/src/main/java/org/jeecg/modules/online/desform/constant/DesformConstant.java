package org.jeecg.modules.online.desform.constant;

/**
 * 设计器常量类
 */
public interface DesformConstant {
	
	/** 是否是移动端标配 - 是 */
	public static final Integer IS_MOBILE_VIEW_Y = 1;
	
	/** 是否是移动端标配 - 不是 */
	public static final Integer IS_MOBILE_VIEW_N = 0;
	
	/** 表单类型 - MV */
	public static final Integer DESFORM_TYPE_MV = 1;
	
	/** 表单类型 - SV */
	public static final Integer DESFORM_TYPE_SV = 2;
	
	/** 路由状态 - 0 */
	public static final Integer ROUTE_STATUS_0 = 0;
	
	/** 路由状态 - 1 */
	public static final Integer ROUTE_STATUS_1 = 1;

	/** a field right's status: 1 in force, 2 kept out of the form's rights */
	public static final Integer AUTH_STATUS_1 = 1;
	public static final Integer AUTH_STATUS_2 = 2;
	
	/** 下拉树数据来源 - 分类字典 */
	public static final String SELECT_TREE_DATA_FROM_1 = "category";
	
	/** 下拉树数据来源 - 数据表 */
	public static final String SELECT_TREE_DATA_FROM_2 = "table";
	
	/** 数据字典显示样式 - 弹窗 */
	public static final String TABLE_DICT_STYLE_1 = "popup";
	
	/** 数据字典显示样式 - 下拉选择框 */
	public static final String TABLE_DICT_STYLE_2 = "select";
	
	/* 数据字典查询范围 - 报表 */
	public static final String TABLE_DICT_QUERY_SCOPE_1 = "cgreport";
	
	/* 数据字典查询范围 - 数据库 */
	public static final String TABLE_DICT_QUERY_SCOPE_2 = "database";
	
	/** del_flag of a record that is not deleted (an imported row is stored live) */
	public static final Integer DEL_FLAG = 0;

}
