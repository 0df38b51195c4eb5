/*
 * Shared precompiled regular expressions that classify cell values, spot SQL fragments and find
 * report expressions. Patterns with both ^ and $ accept only a whole string; the others, such as
 * ORDER_BY, FORMULA and LOOSE_NUMBER, can match inside longer text.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.util.regex.Pattern;

/**
 * Edge cases: UNSIGNED_DIGITS and ZERO accept the empty string. SCIENTIFIC_NUMBER allows an
 * unsigned exponent only after a fraction ('1.5E3' yes, '1E3' no). LOOSE_NUMBER needs at least two
 * digits ('5' fails, '12' passes). ORDER_BY and SELECT_ALL are case-sensitive. PLACEHOLDER puts
 * the ${} name in group 2 and the #{} name in group 3. EXEC_STATEMENT puts unparenthesized
 * arguments in group 3.
 */
public class RegexPatterns {
	
	/**
     * 判断是否是数字
     */
    public final static Pattern DIGITS = Pattern.compile("^\\d+$");

    /**
     * 判断是否是数字
     */
    public final static Pattern UNSIGNED_DIGITS= Pattern.compile("^[0-9]*$");
    
    /** 判断是否是科学计数法的字符串 */
    public static final Pattern SCIENTIFIC_NUMBER = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+(E\\d+)?)?$");

    /**
     * 判断是否为百分数格式
     */
    public final static Pattern PERCENT = Pattern.compile("^(\\-|\\+)?\\d+(\\.\\d+)?%$");

    /**
     * 判断是否为时间格式
     */
    public final static Pattern TIME_FORMAT = Pattern.compile("^[Hms\\:]+$");

    /**
     * 匹配数字
     */
    public final static Pattern LOOSE_NUMBER = Pattern.compile("[+-]*\\d+\\.?\\d*[Ee]*[+-]*\\d+");
    
    /**
     * 匹配数字及 + - .
     */
    public final static Pattern NUMERIC_CHARS = Pattern.compile("^[-\\+]?[.\\d]*$");

    /**
     * 排序中有order by
     */
    public final static Pattern ORDER_BY = Pattern.compile("ORDER\\s+BY");


    /**
     * 判断是否是“select *”
     */
    public final static Pattern SELECT_ALL = Pattern.compile("^SELECT *\\s*\\*");
    
    /** 判断是否为负数 */
    public static final Pattern NEGATIVE_NUMBER = Pattern.compile("^-[0-9]+(\\.[0-9]+)?$");
    
    /**
     * 匹配0数字
     */
    public final static Pattern ZERO = Pattern.compile("^0*(\\.0+)?$");
    
    /**
     * 判断是否为负零
     */
    public final static Pattern NEGATIVE_ZERO = Pattern.compile("^-?0(\\.0+)?$");
    
    /**
     * excel公式正则
     */
    public final static Pattern FORMULA = Pattern.compile("=[a-zA-Z]+\\(.*\\)|=\\(.*\\)");
    
    /**
     * 支持${}与#{}的占位符正则
     */
    public final static Pattern PLACEHOLDER = Pattern.compile("(\\$\\{([^\\\\}]+)\\}|#\\{([^\\}]+)\\})");
    
    /**
     * Case-insensitive; the lazy .*? stops at the first ')', so 'countnz(a(b))' captures
     * 'countnz(a(b)'.
     */
    public final static Pattern COUNTNZ = Pattern.compile("(?i)(countnz\\(.*?\\))");

    /**
     * Accepts a whole expression built only from cell refs (one or two uppercase letters plus
     * digits), numbers and + - * /, e.g. 'A1+B2*3'; any space or parenthesis makes it fail.
     */
    public final static Pattern FORMULA_TOKENS = Pattern.compile("^(?:[A-Z]{1,2}\\d+|\\d+(?:\\.\\d+)?|[-+*/]+)([A-Z]{1,2}\\d+|\\d+(?:\\.\\d+)?|[-+*/]+)*$");

    /**
     * 匹配dynamic函数
     */
    public final static Pattern DYNAMIC_FUNCTION = Pattern.compile("dynamic\\((.*?)\\)");

    /**
     * 匹配${dataSource.内容}
     */
    public final static Pattern DOT_BRACE = Pattern.compile("\\.(.*?)\\}");
    
    /**
     * 匹配WITH语句的正则表达式
     * 匹配格式：WITH [RECURSIVE] name AS (
     */
    public final static Pattern WITH_CLAUSE = Pattern.compile(
    	    "(?i)\\bwith(?:\\s+recursive)?\\s+\\w+\\s+as\\s*\\("
    	);
    
    /**
     * 匹配 exec 存储过程/函数 语句，大小写不敏感，支持分号结尾
     * 捕获组1：存储过程名称
     * 捕获组2：参数列表（可选）
     */
    public final static Pattern EXEC_STATEMENT = Pattern.compile(
            "(?i)^\\s*exec\\s+(@?\\w+(?:\\.\\w+)*)\\s*(?:\\(([^)]*)\\)|([^;]*))?\\s*;?$"
    );

}
