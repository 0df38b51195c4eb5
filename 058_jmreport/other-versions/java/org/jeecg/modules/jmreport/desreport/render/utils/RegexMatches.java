/*
 * Static regex helpers for the report renderer. They pull the parts out of
 * `${dataset.field}`-style placeholders, list the cell references, letters and numbers found in
 * Excel-like formulas, and split operand lists. They also rewrite single-cell aggregates into
 * ranges, lowercase JSON keys, and check formula syntax and SELECT statements. The methods keep no
 * state between calls; most of them compile their pattern on each call, and only isValidFormula
 * uses the three precompiled patterns. Most extractors return null when OkConvertUtils reports the
 * input as empty and otherwise a fresh collection, so callers must tell "no input" apart from "no
 * match".
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 正则匹配
 */
public class RegexMatches {


    /**
     * Demo entry point that prints sample matches to standard output; only the last call's result
     * is printed, the two earlier extractor results are discarded.
     */
    public static void main(String[] args) {
        String line = "group(username)";
        // For "group(username)" the unescaped dot in ALNUM_FIELD_REGEX consumes '(', so the three
        // prints show "group(username)", "group" and "username)".
        Pattern r = Pattern.compile(ALNUM_FIELD_REGEX);
        Matcher m = r.matcher(line);
        if (m.find()) {
            System.out.println("Found value: " + m.group(0));
            System.out.println("Found value: " + m.group(1));
            System.out.println("Found value: " + m.group(2));
        } else {
            System.out.println("未匹配!");
        }

        RegexMatches.extractCellReferences("=SUM(D8,D5,D6)");

        RegexMatches.extractShortUpperLetters("=SUM(B6,P6,N6,L6,J6,H6,F6,D6)");

        // Prints "name": the pattern finds "{test.name}", and group 2 stops before the closing
        // brace.
        System.out.println(RegexMatches.getBraceGroup("${test.name}天", 2));
    }


    /**
     * Group 1 is the dataset name (letters, digits, underscore or CJK ideographs) and group 2 is
     * the non-space text up to the last '}' the match can reach. The '.' between the groups
     * matches any single character, so "{a.b}" and "{a-b}" both split into "a" and "b".
     */
    public static final String PLACEHOLDER_REGEX = "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}";

    // 字段引用匹配中包含中文
    public static final String FIELD_REF_REGEX = "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)";
    /**
     * Anchored to the whole string, so it matches only text that is entirely one `${...}` or
     * `#{...}` placeholder; spaces are allowed after the opening brace.
     */
    public static final String DOLLAR_PLACEHOLDER_REGEX = "^[#$]\\{\\s*([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)\\}$";
    public static final String ALNUM_FIELD_REGEX = "([a-zA-Z0-9]+).(\\S+)";
    public static final String DIGITS_REGEX = "([0-9]+)";
    public static final String UPPER_LETTERS_REGEX = "([A-Z]+)";
    public static final String UPPER_LETTERS_ALT_REGEX = "([A-Z]+)";
    /**
     * One or two uppercase column letters followed by a row number, e.g. "AB12" gives groups "AB"
     * and "12"; lowercase references are not matched.
     */
    public static final String CELL_REF_REGEX = "([A-Z]{1,2})([0-9]+)";
    public static final String HASH_BRACE_REGEX = "^#\\{.*\\[a-zA-Z\\+]\\}$";
    /**
     * Group 1 is a letters-only function name, which may be empty, and group 2 is everything
     * between the first '(' after it and the final ')'.
     */
    public static final String FUNCTION_CALL_REGEX = "^([a-zA-Z]*)\\((.*)\\)$";
    public static final String PY_GROUP_ENGINE_REGEX = "pyGroupEngine[\":]+true";
    public static final String CHINESE_TEXT_REGEX = "[\u4e00-\u9fa5]+";
    /**
     * Used with CASE_INSENSITIVE and DOTALL in isSelectStatement, so the text after "select " may
     * span lines.
     */
    public static final String SELECT_STATEMENT_REGEX = "^(select)\\s.*";

    /**
     * Returns group i of the first PLACEHOLDER_REGEX match: 0 is the whole "{...}" text, 1 the
     * dataset and 2 the field. An index above 2 throws IndexOutOfBoundsException from
     * Matcher.group.
     */
    public static String getBraceGroup(String str,int i){
        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(PLACEHOLDER_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {
                return m.group(i);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


    /**
     * @param str
     * @param i
     * @return
     * @Description 获取公式字段引用
     */
    public static String getBraceGroupOrComputeArg(String str,int i){
        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(PLACEHOLDER_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {
                String value = m.group();
                // The match starts with '{', so index 1 means the braced text begins with
                // "jeecg.compute(". In that case the whole match is cut at commas:
                // "{jeecg.compute(a,b)}" yields "{jeecg.compute(a" for 0 and "b)}" for 1.
                if (StringUtils.isNotBlank(value) && value.indexOf("jeecg.compute(") == 1) {
                    return value.split(",")[i];
                } else {
                    return m.group(i);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same first-match lookup as getBraceGroup, but with a caller-supplied pattern, which is
     * compiled on every call.
     */
    public static String getFieldGroup(String str,int i, String pattern){
        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(str);
            if (m.find()) {
                return m.group(i);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects each maximal digit run into a HashSet, so duplicates merge and order is lost:
     * "B12+C3-D12" gives {"12","3"}.
     */
    public static Set<String> extractNumbers(String str){
            if (OkConvertUtils.isNotEmpty(str)) {
                Set nums = new HashSet();
                Pattern p = Pattern.compile(DIGITS_REGEX);
                Matcher m = p.matcher(str);
                while(m.find()) {
                    nums.add(m.group());
                }
                return nums;
            } else {
                return null;
            }
    }

    /**
     * Collects each maximal uppercase run, including function names: "=SUM(B6)" gives {"SUM","B"}.
     */
    public static Set<String> extractUpperLetters(String str){
        if (OkConvertUtils.isNotEmpty(str)) {
            Set nums = new HashSet();
            Pattern p = Pattern.compile(UPPER_LETTERS_REGEX);
            Matcher m = p.matcher(str);
            while(m.find()) {
                nums.add(m.group());
            }
            return nums;
        } else {
            return null;
        }
    }

    /**
     * @param str
     * @return java.util.Set<java.lang.String>
     * @Description 获取excel引用公示
     */
    public static Set<String> extractShortUpperLetters(String str){
        // A LinkedHashSet keeps first-seen order and drops repeats. The length check keeps only
        // runs of one or two letters, so function names such as "SUM" are skipped:
        // "=SUM(B6,P6,B7)" gives [B, P].
        if (OkConvertUtils.isNotEmpty(str)) {
            Set nums = new LinkedHashSet();
            Pattern p = Pattern.compile(UPPER_LETTERS_ALT_REGEX);
            Matcher m = p.matcher(str);
            while(m.find()) {
                if(m.group().length()<=2){
                    nums.add(m.group());
                }
            }
            return nums;
        } else {
            return null;
        }
    }

    /**
     * The pattern is anchored, so the loop runs at most once. "SUM(B1,B2)" yields ["SUM(B1,B2)",
     * "SUM", "B1,B2"], and a nested call like "SUM(MAX(A1),B2)" puts "MAX(A1),B2" in the third
     * slot. A non-matching string gives an empty list.
     */
    public static List<String> splitFunctionCall(String str){
        if (OkConvertUtils.isNotEmpty(str)) {
            List nums = new ArrayList();
            Pattern p = Pattern.compile(FUNCTION_CALL_REGEX);
            Matcher m = p.matcher(str);
            while(m.find()) {
                nums.add(m.group(0));
                nums.add(m.group(1));
                nums.add(m.group(2));
            }
            return nums;
        } else {
            return null;
        }
    }


    /**
     * For "group(username)", index 1 gives "group" and index 2 gives "username)", because the dot
     * matches '('.
     */
    public static String getAlnumGroup(String str,int i){
        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(ALNUM_FIELD_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {
                return m.group(i);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * @Description json字段兼容双引号、单引号和无引号
     * @param json
     * @return com.alibaba.fastjson.JSONObject
     */
    public static JSONObject parseLooseJson(String json){
        // Each key-like segment (optional quotes or spaces, a run without colons, quotes or
        // spaces, optional quotes, then ':') is written back exactly as matched. The string handed
        // to fastjson is therefore the input text, and the quote handling is left to
        // JSONObject.parseObject.
        StringBuffer sb = new StringBuffer();
        if (OkConvertUtils.isNotEmpty(json)) {
            String regex = "[\\\"' ]*[^:\\\"' ]*[\\\"' ]*:";
            Pattern pattern   =   Pattern.compile(regex);
            Matcher m = pattern.matcher(json);
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            }
            m.appendTail(sb);
            return JSONObject.parseObject(sb.toString());
        } else {
            return null;
        }
    }

    /**
     * @Description 提取excel引用单元格
     * @param str
     * @return java.util.List<java.lang.String>
     */
    public static List<String> extractCellReferences(String str){
        // Returns a flat list holding three entries per reference: the whole match, the column and
        // the row. "=SUM(D8,D5)" gives [D8, D, 8, D5, D, 5]; "SUM" itself never matches because no
        // digits follow it.
        if (OkConvertUtils.isNotEmpty(str)) {
            List set = new ArrayList();
            Pattern p = Pattern.compile(CELL_REF_REGEX);
            Matcher m = p.matcher(str);
            while(m.find()) {
                set.add(m.group(0));
                set.add(m.group(1));
                set.add(m.group(2));
            }
            return set;
        } else {
            return null;
        }
    }

    /**
     * 把文本中聚合函数引用的单个单元格改写为「起始单元格:列名+结束行」的区间，如 {@code =SUM(B6)} 改写为 {@code =SUM(B6:B20)}。
     *
     * @param text 公式文本
     * @param endRow 累加结束行
     * @param aggs 如 {@code SUM(}、{@code AVG(}
     */
    public static String rewriteAggregateCells(String text, String endRow, Collection<String> aggs) {
        // The text is returned unchanged when it is empty, when there are no aggregate names, or
        // when every name strips down to blank.
        if (OkConvertUtils.isEmpty(text) || aggs == null || aggs.isEmpty()) {
            return text;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String a : aggs) {
            // "=SUM(" and "SUM" both reduce to "SUM"; Pattern.quote makes any regex characters in
            // a name literal.
            String name = a.replace("=", "").replace("(", "").trim();
            if (!name.isEmpty()) {
                names.add(Pattern.quote(name));
            }
        }
        if (names.isEmpty()) {
            return text;
        }
        String alt = String.join("|", names);
        Pattern p = Pattern.compile(
                "(?<![\\w.])(" + alt + ")\\(\\s*([A-Z]{1,2})([0-9]+)\\s*\\)");
        String er = endRow;
        // With endRow "20", "=SUM(B6)+AVG( C7 )" becomes "=SUM(B6:B20)+AVG(C7:C20)". Group 2 is
        // reused so the range ends in the same column.
        return p.matcher(text).replaceAll("$1($2$3:$2" + er + ")");
    }

    /**
     * 提取字段名称
     *
     * @param str
     * @param reg
     * @return
     */
    public static List<String> extractFieldNames(String str, String reg){
        // The caller's pattern needs at least two groups. Group 2 of each match is split at every
        // single + , - * or / character: with PLACEHOLDER_REGEX, "${t.a+b}" adds "a" and "b".
        if (OkConvertUtils.isNotEmpty(str)) {
            List set = new ArrayList();
            Pattern p = Pattern.compile(reg);
            Matcher m = p.matcher(str);
            while(m.find()) {
                String expr = m.group(2);
                List field = Arrays.asList(expr.split("[\\+\\,\\-\\*\\/]{1}"));
                set.addAll(field);
            }
            return set;
        } else {
            return null;
        }
    }

    /**
     * 根据运算符和逗号分隔字段
     * @param str
     * @return
     */
    public static List<String> splitOperands(String str){
        // "A1+B2*3" gives [A1, B2, 3]. String.split keeps inner and leading empty pieces ("a,,b"
        // gives a, "", b) but drops trailing ones.
        if (OkConvertUtils.isNotEmpty(str)) {
            List set = new ArrayList();
            List field = Arrays.asList(str.split("[\\+\\,\\-\\*\\/]{1}"));
            set.addAll(field);
            return set;
        } else {
            return null;
        }
    }

    public static JSONArray toLowerCaseJsonArray(List<Map<String,Object>> datSet){
        StringBuffer sb = new StringBuffer();
        if (OkConvertUtils.isNotEmpty(datSet)) {
            // Matches a complete quoted string, with escaped characters allowed, that follows '{'
            // or ',' and ends with '":' — that is, each object key in the serialized rows.
            String regex = "(?<=[{,])\"(?:[^\"\\\\]|\\\\.)*\":";
            Pattern pattern   =   Pattern.compile(regex);
            Matcher m = pattern.matcher(JSON.toJSONString(datSet));
            while (m.find()) {
                // Lowercases each key in the serialized rows, so {"UserName":1}
                // becomes {"username":1}.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().toLowerCase()));
            }
            m.appendTail(sb);
            // Keys that differed only in case, such as "Name" and "NAME" in one row, now share one
            // spelling when parsed back.
            return JSON.parseArray(sb.toString());
        } else {
            return null;
        }
    }

    public static boolean isPyGroupEngine(JSONObject jsonStr){
        // The argument must be non-null. The result is true only when the key is present and its
        // value reads as boolean true.
        return jsonStr.containsKey("pyGroupEngine") && jsonStr.getBoolean("pyGroupEngine");
    }

    // 判断公式是否正确 如：=SUM(B8,B9,B10) B12-B11-B12 AVG(B18,B19,B24,B25,B26,B27,B28,B29,B30,B31)
    private static final Pattern CELL_PATTERN = Pattern.compile("[A-Z]+[0-9]+");
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+(\\.\\d+)?");
    private static final Pattern OPERATOR_PATTERN = Pattern.compile("[+\\-*/]");

    /**
     * Scans the text after '=' once, with whitespace removed, using a stack to pair parentheses.
     * The flag is true wherever an operand or '(' must come next. "=SUM(B8,B9)" passes: "SUM"
     * counts as a function because '(' follows. "=B1+" fails at the end, "=b1" fails on lowercase,
     * and "=" alone fails because nothing follows.
     */
    public static boolean isValidFormula(String expression) {
        if (OkConvertUtils.isEmpty(expression)) {
            return false;
        }
        // Text without a leading '=' is rejected before any scanning.
        if(!expression.startsWith("=")){
            return false;
        }

        expression = expression.replaceAll("\\s+", ""); // 移除空格
        expression = expression.substring(1);
        Stack<Character> parenthesesStack = new Stack<>();

        boolean expectCellOrOpeningParenthesis = true; // for tracking operator placement

        for (int i = 0; i < expression.length(); i++) {
            char currentChar = expression.charAt(i);

            if (currentChar == '(') {
                parenthesesStack.push(currentChar);
                expectCellOrOpeningParenthesis = true;
            } else if (currentChar == ')') {
                // A ')' with no open '(' fails at once.
                if (parenthesesStack.isEmpty()) {
                    return false; // Mismatched parentheses
                }
                parenthesesStack.pop();
                expectCellOrOpeningParenthesis = false;
            } else if (Character.isLetter(currentChar)) {
                // 匹配单元格
                int start = i;
                // The letter run and then the digit run are consumed as one token, so "B1C" is
                // read as "B1" followed by a separate token "C", which fails CELL_PATTERN.
                while (i < expression.length() && Character.isLetter(expression.charAt(i))) {
                    i++;
                }
                while (i < expression.length() && Character.isDigit(expression.charAt(i))) {
                    i++;
                }
                String cell = expression.substring(start, i);
                // A letter run must be uppercase ASCII followed by digits, e.g. "B12", unless it is
                // a letters-only function name directly followed by '('.
                boolean isFunction = i < expression.length() && expression.charAt(i) == '('
                        && cell.chars().allMatch(Character::isLetter);
                if (!isFunction && !CELL_PATTERN.matcher(cell).matches()) {
                    return false; // Invalid cell
                }
                // The while loops leave i on the first character after the token; stepping back
                // one lets the for-loop increment land on it.
                i--; // Adjust index for outer loop
                expectCellOrOpeningParenthesis = false;
            } else if (Character.isDigit(currentChar)) {
                // 匹配浮点数
                int start = i;
                while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
                String number = expression.substring(start, i);
                // A run like "1.2.3" or "3." is consumed whole and then rejected here.
                if (!NUMBER_PATTERN.matcher(number).matches()) {
                    return false; // Invalid number
                }
                i--; // Adjust index for outer loop
                expectCellOrOpeningParenthesis = false;
            } else if ("+-*/".indexOf(currentChar) != -1) {
                // 操作符操作符不能连在一起
                if (expectCellOrOpeningParenthesis) {
                    return false; // Operator without preceding cell or parenthesis
                }
                if (!OPERATOR_PATTERN.matcher(String.valueOf(currentChar)).matches()) {
                    return false; // Invalid operator
                }
                expectCellOrOpeningParenthesis = true;
            } else if (currentChar == ',' && !parenthesesStack.isEmpty()) {
                if (expectCellOrOpeningParenthesis) {
                    return false; // Separator without preceding argument
                }
                expectCellOrOpeningParenthesis = true;
            } else {
                return false; // Invalid character
            }
        }

        // Check if all parentheses are matched and no trailing operator
        return parenthesesStack.isEmpty() && !expectCellOrOpeningParenthesis;
    }


    /**
     * 判断sql是否为select语句
     * @param str
     * @return
     */
    public static boolean isSelectStatement(String str){
        // matches() needs the whole string to fit, so leading whitespace or "select*" with no
        // following space gives false, while "SELECT\n* from t" gives true.
        Pattern pattern = Pattern.compile(SELECT_STATEMENT_REGEX,Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher=pattern.matcher(str);
        return matcher.matches();
    }

}
