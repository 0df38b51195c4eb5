/*
 * Holds the fixed strings, regex, and depth limits used when handling report formulas: variable
 * and group prefixes, function-prefix lists, operators, and separators. Each of the five
 * aggregateFunctions entries also appears in formulaFunctions. The expressionFunctions entries are
 * lowercase and have no "=" prefix, so they cannot match text that the "=" forms match.
 */
package org.jeecg.modules.jmreport.common.constant;

import java.util.regex.Pattern;

/**
 * 报表工具类 - 公式处理相关常量
**/
public class ReportFormulaConstants {

    /**
     * 变量前缀
     */
    public static final String variablePrefix = "${";
    /**
     * # 形式的变量前缀
     */
    public static final String hashBracePrefix = "#{";

    // ==================== 分组函数常量 ====================
    public static final String groupRightPrefix = "groupRight(";
    /**
     * As a plain substring, "group(" does not occur inside "groupRight(", because "Right" comes
     * before the parenthesis. It does not occur inside "customGroup(" either, because the G there
     * is uppercase.
     */
    public static final String groupPrefix = "group(";
    /**
     * The capture excludes parentheses and is trimmed by the surrounding \s*. So "group( name )"
     * captures "name", while "group(f(x))" has no match because the "(" after "f" stops the
     * capture before any ")".
     */
    public static final Pattern groupPattern = Pattern.compile("group\\(\\s*([^()]*?)\\s*\\)");
    /**
     * Matching is case sensitive, so "group(" and groupPattern never match this prefix.
     */
    public static final String customGroupPrefix = "customGroup(";

    // ==================== 公式函数常量 ====================
    public static final String sumPrefix = "=SUM(";

    /**
     * 识别 =XXX( 形式的公式函数，元素含前缀 "="
     */
    public static final String[] formulaFunctions = {
            "=SUM(", "=AVERAGE(", "=MAX(", "=MIN(", "=IF(", "=AND(", "=OR(", "=DATE(",
            "=YEAR(", "=TIME(", "=MONTH(", "=DAY(", "=ROUND(", "=ABS(", "=FLOOR(",
            "=CEIL(", "=TRUNC(", "=CHAR(", "=CNMONEY(", "=CONCAT(", "=LOWER(", "=UPPER(",
            "=CASE(", "=COLOR(", "=ROWCOLOR(", "=ISTIME(", "=ISDATE(", "=ISNUMBER(",
            "=INTVAL(", "=STRVAL(", "=COUNTNZ("
    };

    /**
     * 识别合计/聚合函数公式，元素含前缀 "="
     */
    public static final String[] aggregateFunctions = {
            "=SUM(", "=AVERAGE(", "=MAX(", "=MIN(", "=COUNTNZ("
    };

    /**
     * 识别表达式类公式，无 "=" 前缀
     */
    public static final String[] expressionFunctions = {
            "max(", "min(", "average(", "sum(", "compute(", "date("
    };

    /**
     * 表达式中使用的算术运算符
     */
    public static final String[] arithmeticOperators = {"+", "-", "*", "/"};

    /**
     * dynamic 函数前缀
     */
    public static final String dynamicPrefix = "dynamic(";

    /**
     * max 函数前缀（大写）
     */
    public static final String maxPrefix = "MAX(";

    /**
     * eachTitle 函数前缀
     */
    public static final String eachTitlePrefix = "eachTitle(";

    // ==================== 魔数常量 ====================
    /**
     * 分组嵌套深度上限
     */
    public static final int maxGroupDepth = 10;

    /**
     * 嵌套表达式解析深度上限
     */
    public static final int maxNestDepth = 8;

    /**
     * 索引未设置的标记值
     */
    public static final String unsetIndex = "-1";

    /**
     * 反斜杠
     */
    public static final String backslash = "\\";

    /**
     * 斜杠
     */
    public static final String slash = "/";

    /**
     * 下划线索引后缀
     */
    public static final String indexSuffix = "_index";

    /**
     * 分号
     */
    public static final String semicolon = ";";

    /**
     * 加号操作符
     */
    public static final String plusOperator = "+";

    /**
     * 冒号
     */
    public static final String colon = ":";

    /**
     * 双冒号
     */
    public static final String doubleColon = "::";
}
