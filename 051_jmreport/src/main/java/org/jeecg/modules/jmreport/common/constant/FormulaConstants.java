/*
 * Holds text prefixes and symbols for expressions in cell text: placeholder openers,
 * grouping-function openers, spreadsheet-style formula prefixes that include their "(", lowercase
 * function names, arithmetic operators and separator strings. The formula prefixes keep the "(" so
 * that a startsWith check matches whole function names only.
 */
package org.jeecg.modules.jmreport.common.constant;

public class FormulaConstants {
    // Expression placeholder prefix "${"
    public static final String placeholderStart = "${";

    /**
     * Same shape as placeholderStart with "#" in place of "$", so a startsWith check on one never
     * matches the other.
     */
    public static final String hashPlaceholderStart = "#{";

    // Cell/group addressing: groupRight
    public static final String groupRightPrefix = "groupRight(";

    // Cell/group addressing: group
    public static final String groupPrefix = "group(";

    // Cell/group addressing: customGroup
    public static final String customGroupPrefix = "customGroup(";

    // SUM formula prefix
    public static final String sumPrefix = "=SUM(";

    // Formula function prefixes (each includes "(")
    public static final String[] formulaFunctions = {
        "=SUM(",     "=AVERAGE(", "=MAX(",    "=MIN(",     "=IF(",      "=AND(",     "=OR(",
        "=DATE(",    "=YEAR(",    "=TIME(",   "=MONTH(",   "=DAY(",
        "=ROUND(",   "=ABS(",     "=FLOOR(",  "=CEIL(",    "=TRUNC(",
        "=CHAR(",    "=CNMONEY(", "=CONCAT(", "=LOWER(",   "=UPPER(",
        "=CASE(",    "=COLOR(",   "=ROWCOLOR(",
        "=ISTIME(",  "=ISDATE(",  "=ISNUMBER(","=INTVAL(",  "=STRVAL("
    };

    // Aggregate formula prefixes
    public static final String[] aggregateFormulas = {"=SUM(", "=AVERAGE(", "=MAX(", "=MIN("};

    /** Function name prefixes */
    public static final String[] functionNames = {"max(","min(","average(","sum(","compute(", "date("};

    /** Arithmetic operators */
    public static final String[] operators = {"+", "-", "*", "/"};

    // Prefix for dynamic-related functions
    public static final String dynamicPrefix = "dynamic(";
    // Prefix for max functions
    public static final String maxPrefix = "max(";
    // Prefix for eachTitle functions
    public static final String eachTitlePrefix = "eachTitle(";
    /**
     * Primitive compile-time constants, inlined into callers when they are compiled.
     */
    public static final int ten = 10;
    public static final int eight = 8;
    public static final String minusOneString = "-1";
    /**
     * The Java literal is one backslash character; passed to String.split it is an incomplete
     * regex escape and throws PatternSyntaxException.
     */
    public static final String backslash = "\\";
    public static final String slash = "/";
    public static final String indexSuffix = "_index";
    public static final String semicolon = ";";
    public static final String plus = "+";
    public static final String colon = ":";
    /**
     * Opens with "(" followed by two colons, unlike the other prefixes, which end at the
     * parenthesis.
     */
    public static final String groupRightOpenParam = "(::";
}
