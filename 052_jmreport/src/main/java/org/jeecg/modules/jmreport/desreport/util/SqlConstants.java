/*
 * Holds SQL keyword fragments padded with spaces for building queries by string concatenation,
 * plus a helper that wraps an expression in an Oracle to_date call.
 */
package org.jeecg.modules.jmreport.desreport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sql常用短句
 */
public class SqlConstants {

    private static final Logger LOG = LoggerFactory.getLogger(SqlConstants.class);

    /**
     * Public, mutable and static, so any value set here is shared by every caller.
     */
    public static String sqlFragment = "";

    // SQL关键词，运算符短句
    public static final String SELECT_KEYWORD = "SELECT ";
    public static final String FROM_KEYWORD = " FROM ";
    public static final String AND_KEYWORD = " AND ";
    public static final String LIKE_KEYWORD = " like ";
    public static final String COUNT_ALL = " COUNT(*) ";
    /**
     * 1=1 lets every condition be appended with AND_KEYWORD without special-casing the first.
     */
    public static final String WHERE_TRUE = " where 1=1  ";
    public static final String WHERE_KEYWORD = " where  ";
    public static final String ORDER_BY_KEYWORD = " ORDER BY ";
    /**
     * Unpadded, so callers supply the space between the column and this word.
     */
    public static final String ASC_KEYWORD = "asc";
    public static final String DESC_KEYWORD = "desc";
    /**  等值 */
    public static final String EQ_OPERATOR = "=";
    /**  不等值 */
    public static final String NE_OPERATOR = "!=";
    /**  大于等于 */
    public static final String GE_OPERATOR = ">=";
    /**  大于 */
    public static final String GT_OPERATOR = ">";
    /**  小于等于 */
    public static final String LE_OPERATOR = "<=";
    /**  小于 */
    public static final String LT_OPERATOR = "<";

    public static String toOracleDate(String s) {
        // s is inserted as is, so a literal must arrive already quoted; a column start_time gives
        // to_date(start_time,'yyyy-MM-dd HH24:mi:ss') with a leading space.
        return  " to_date(" + s + ",'yyyy-MM-dd HH24:mi:ss')";
    }


}
