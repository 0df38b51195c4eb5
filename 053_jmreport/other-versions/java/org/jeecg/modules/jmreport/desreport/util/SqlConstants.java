/*
 * SQL keyword fragments and comparison operators for building query text by concatenation; most
 * fragments carry their own surrounding spaces so they can be joined directly.
 */
package org.jeecg.modules.jmreport.desreport.util;

import lombok.extern.slf4j.Slf4j;

/**
 * SQL相关常量
 */
@Slf4j
public class SqlConstants {

	/**
	 * Mutable and static, so one value is shared by every caller in the JVM.
	 */
	public static String sqlText = "";
    /** 查询关键字 */
    public static final String SELECT_KEYWORD = "SELECT ";

    /** FROM关键字 */
    public static final String FROM_KEYWORD = " FROM ";

    /** AND关键字 */
    public static final String AND_KEYWORD = " AND ";

    /** 模糊查询 */
    public static final String LIKE_OPERATOR = " like ";

    /** 统计行数 */
    public final static String COUNT_CLAUSE = " COUNT(*) ";

    
    /**
     * The condition is always true, so each later condition can be appended with AND_KEYWORD.
     */
    public final static String WHERE_TRUE = " where 1=1  ";
    
    public final static String WHERE_KEYWORD = " where  ";
    
    /** ORDER BY关键字 */
    public static final String ORDER_BY_KEYWORD = " ORDER BY ";

    /** 排序-正序 */
    public static final String ASC = "asc";

    /** 排序-倒序 */
    public static final String DESC = "desc";

    /** 等于 */
    public static final String EQ = "=";

    /** 不等于 */
    public static final String NE = "!=";

    /** 大于等于 */
    public static final String GE = ">=";

    /** 大于 */
    public static final String GT = ">";

    /** 小于等于 */
    public static final String LE = "<=";

    /** 小于 */
    public static final String LT = "<";
    
     /**
      * Inserts value verbatim, so it must already be a quoted literal or a bind marker: '?' gives
      * ' to_date(?,'yyyy-MM-dd HH24:mi:ss')'.
      */
     public static String toOracleDate(String value){
     	return " to_date("+value+",'yyyy-MM-dd HH24:mi:ss')";
     }
     
}
