/*
 * Holds constants for system dictionary lookups: numeric type codes for user and department, and
 * table and column names for the user, department and role tables. Its three static methods each
 * forward their arguments to ReflectionInvoker.invoke, together with the same two fixed string
 * arguments and the method name a. Each call passes void.class as the expected return and null in
 * the slot after it.
 */
package org.jeecg.modules.online.desform.query.dict;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DictConstants {
	/**
	 * The shown methods take type as a bare int and do not check it against these codes.
	 */
	public static final int DEPART_DICT_TYPE = 2;
	public static final int USER_DICT_TYPE = 1;

	//用户表和字段
	public static final String USER_TABLE = "SYS_USER", REALNAME_COLUMN = "REALNAME", USERNAME_COLUMN = "USERNAME", ID_COLUMN = "ID";
	//部门表和字段
	public static final String DEPART_TABLE = "SYS_DEPART", DEPART_NAME_COLUMN = "DEPART_NAME", ORG_CODE_FIELD = "orgCode";
	//角色表和字段
	public static final String ROLE_TABLE = "SYS_ROLE", ROLE_CODE_COLUMN = "ROLE_CODE", ROLE_NAME_COLUMN = "ROLE_NAME";
	/**
	 * 补充用户、部门字典参数
	 *
	 * @param records 数据库查询数据记录
	 */
	public static void fillDictData(int type, List<Map<String, Object>> records, List<DesformWidget> widgetList) {
        // The work is delegated through ReflectionInvoker with a void return. type is boxed so it
        // travels with the other object arguments.
        ReflectionInvoker.invoke("OWIxNGEzMTk0YWYwZTUxODBlNzA4ZDVhMTc5MDEzN2Y=","b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uYi5hLmJKY2w=","a",void.class,null,new Integer(type),records,widgetList);
	}

	/**
	 * Same forwarding as the three-argument overload, with map appended as a fourth argument after
	 * widgetList.
	 */
	public static void fillDictData(int type, List<Map<String, Object>> records, List<DesformWidget> widgetList, Map<Integer, List<String>> map) {
        ReflectionInvoker.invoke("OWIxNGEzMTk0YWYwZTUxODBlNzA4ZDVhMTc5MDEzN2Y=","b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uYi5hLmJKY2w=","a",void.class,null,new Integer(type),records,widgetList,map);
	}

	private static void putDictEntry(Map<Integer, List<String>> map, Integer widgetId, String code) {
        // Forwards the map, widget id and code in that order, with no type argument, through the
        // same invoker call.
        ReflectionInvoker.invoke("OWIxNGEzMTk0YWYwZTUxODBlNzA4ZDVhMTc5MDEzN2Y=","b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uYi5hLmJKY2w=","a",void.class,null,map,widgetId,code);
	}
}
