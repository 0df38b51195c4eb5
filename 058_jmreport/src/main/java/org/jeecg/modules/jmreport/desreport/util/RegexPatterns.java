package org.jeecg.modules.jmreport.desreport.util;

import java.util.regex.Pattern;

/**
 * 正则表达式常量统一管理
 */
public class RegexPatterns {

    /** 纯数字 */
    public static final Pattern DIGITS = Pattern.compile("^\\d+$");

    /** 纯数字或空串 */
    public static final Pattern DIGITS_OR_EMPTY = Pattern.compile("^[0-9]*$");

    /** 整数或小数，可带正负号和科学计数法 */
    public static final Pattern NUMBER = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+(E\\d+)?)?$");

    /** Excel 单元格引用，如 A1、B2、AA100 */
    public static final Pattern CELL_REF = Pattern.compile("(?<![A-Za-z0-9_.])([A-Z]{1,3})([0-9]+)(?![A-Za-z0-9_(])");

    /** 百分比，如 100%、-50.5% */
    public static final Pattern PERCENT = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?%$");

    /** 时间格式模式，如 Hms、H:m */
    public static final Pattern TIME_FORMAT = Pattern.compile("^[Hms\\:]+$");

    /** 数字，可带科学计数法指数，如 7、1.23E+5 */
    public static final Pattern SCIENTIFIC_NUMBER = Pattern.compile("[+-]*\\d+\\.?\\d*([Ee][+-]*\\d+)?");

    /** 有符号小数/整数，如 -3.14、+100 */
    public static final Pattern SIGNED_DECIMAL = Pattern.compile("^[-\\+]?[.\\d]*$");

    /** SQL ORDER BY 子句检测 */
    public static final Pattern ORDER_BY = Pattern.compile("ORDER\\s+BY");

    /** SQL SELECT * 检测 */
    public static final Pattern SELECT_ALL = Pattern.compile("^SELECT *\\s*\\*");

    /** 负整数/小数，如 -3.14、-100 */
    public static final Pattern NEGATIVE_NUMBER = Pattern.compile("^-[0-9]+(\\.[0-9]+)?$");

    /** 零值，如 0、0.0、0.00 */
    public static final Pattern ZERO = Pattern.compile("^0*(\\.0+)?$");

    /** 零值（含负零），如 -0.0 */
    public static final Pattern NEGATIVE_ZERO = Pattern.compile("^-?0(\\.0+)?$");

    /** 公式字段，如 =SUM(A1,B2)、=(A1+100) — 等号 + 函数名 + 括号 */
    public static final Pattern FORMULA = Pattern.compile("=[a-zA-Z]+\\(.*\\)|=\\(.*\\)");

    /** 占位符 ${xxx} 或 #{xxx} */
    public static final Pattern PLACEHOLDER = Pattern.compile("(\\$\\{([^\\\\}]+)\\}|#\\{([^\\}]+)\\})");

    /** countnz( 函数，如 countnz(A1,0) */
    public static final Pattern COUNTNZ = Pattern.compile("(?i)(countnz\\(.*?\\))");

    /** 由单元格引用、数字和运算符组成的表达式，如 A1+B2*3 */
    public static final Pattern FORMULA_TOKENS = Pattern.compile("^(?:[A-Z]{1,2}\\d+|\\d+(?:\\.\\d+)?|[-+*/]+)([A-Z]{1,2}\\d+|\\d+(?:\\.\\d+)?|[-+*/]+)*$");

    /** dynamic(...) 函数 */
    public static final Pattern DYNAMIC = Pattern.compile("dynamic\\((.*?)\\)");

    /** 属性名 .xxx} */
    public static final Pattern DOT_PROPERTY = Pattern.compile("\\.(.*?)\\}");

    /** SQL CTE（公用表表达式）检测 */
    public static final Pattern CTE = Pattern.compile("(?i)\\bwith(?:\\s+recursive)?\\s+\\w+\\s+as\\s*\\(");

    /** SQL EXEC 存储过程检测 */
    public static final Pattern EXEC_STATEMENT = Pattern.compile("(?i)^\\s*exec\\s+(@?\\w+(?:\\.\\w+)*)\\s*(?:\\(([^)]*)\\)|([^;]*))?\\s*;?$");

    /** A cell text that holds a countnz expression (the report's ReportUtil.wrapNullSafeExpressions). */
    public static final Pattern TEXT_CHECK_PATTERN = Pattern.compile("(?i)countnz\\(");

    /** A data set reference in an expression: {@code #{ds.field}} / {@code ${ds.field}} (group 2) or {@code {ds.field}} (group 3). */
    public static final Pattern DATASET_REF_PATTERN = Pattern.compile("([#$])\\{([^}]+)\\}|\\{([^}]+)\\}");

    /** A group filter condition, without a leading '=' (group 1). */
    public static final Pattern CONDITION_NORMALIZE = Pattern.compile("^=?\\s*([\\s\\S]*)$");

    /** The field of a grouped cell: {@code #{ds.group(field)}}, {@code groupRight(field)}, {@code dynamic(field)} (group 1). */
    public static final Pattern FIELD_NAME = Pattern.compile("\\.(?:group|groupRight|dynamic)\\((.*?)\\)");
}
