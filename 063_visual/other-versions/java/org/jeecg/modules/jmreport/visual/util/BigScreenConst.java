/*
 * Settings for operator-only access: a switch, the single allowed username, and the exact servlet
 * paths for saving, updating and removing categories and maps.
 */
package org.jeecg.modules.jmreport.visual.util;

public interface BigScreenConst {

	/** 操作权限的开关 **/
	public static final Boolean OPERATOR_STATUS = true;

	/** 操作权限的可用用户 **/
	public static final String OPERATOR_USERS = "admin";

	/**
	 * 增加、更新、删除的URL
	 */
	static final String[] OPERATOR_PATHS = { "/bigscreen/category/save", "/bigscreen/category/update",
			"/bigscreen/category/remove", "/bigscreen/map/save", "/bigscreen/map/update", "/bigscreen/map/remove" };

}
