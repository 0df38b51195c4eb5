/*
 * Formula markers for cell expressions: list-expression openers, grouping and function prefixes,
 * and the arithmetic operators.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * 公式常量类
 *
 */
public class ExpConstant {
    /**
     * LIST_EXP and LIST_EXP2 pair the $ and # symbols of CommonConstant.SYMBOLS with an opening
     * brace.
     */
    public static final String LIST_EXP = "${";
    public static final String LIST_EXP2 = "#{";
    public static final String GROUP_RIGHT = "groupRight(";
    public static final String GROUP = "group(";
    public static final String CUSTOMGROUP = "customGroup(";
    public static final String SUM = "=SUM(";
    /**
     * Every FUNCTION entry ends with an opening parenthesis, so a startsWith check succeeds on
     * "=SUM(A1)" but not on a bare "=SUM"; SUM above equals the first entry.
     */
    public static final String[] FUNCTION = {
            "=SUM(",
            "=AVERAGE(",
            "=MAX(" ,
            "=MIN(",
            "=IF(",
            "=AND(",
            "=OR(",
            "=DATE(",
            "=YEAR(",
            "=TIME(",
            "=MONTH(",
            "=DAY(",
            "=ROUND(",
            "=ABS(",
            "=FLOOR(",
            "=CEIL(",
            "=TRUNC(",
            "=CHAR(",
            "=CNMONEY(",
            "=CONCAT(",
            "=LOWER(",
            "=UPPER(",
            "=CASE(",
            "=COLOR(",
            "=ROWCOLOR(",
            "=ISTIME(",
            "=ISDATE(",
            "=ISNUMBER(",
            "=INTVAL(",
            "=STRVAL(",
    };

    /**
     * The four aggregate prefixes, repeated from the start of FUNCTION.
     */
    public static final String[] COMPUTE_FUNCTION = {
            "=SUM(",
            "=AVERAGE(",
            "=MAX(" ,
            "=MIN(",
    };

    /**
     * These are lowercase and have no equals sign, so they never equal or prefix-match the
     * FUNCTION entries.
     */
    public static final String[] FREEMARKER_FUNCTION = {
            "max(",
            "min(",
            "average(",
            "sum(",
            "compute(",
            "date(",
    };

    public static final String[] OPERATOR = {
            "+", "-", "*", "/"
    };

    //动态数据源
    public static final String DYNAMIC = "dynamic(";
    //最大值
    public static final String MAX = "max(";
    //追加序号
    public static final String EACH_TITLE = "eachTitle(";
}
