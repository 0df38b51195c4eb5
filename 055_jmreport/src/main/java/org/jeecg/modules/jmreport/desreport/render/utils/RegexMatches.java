/*
 * Regex and small parsing helpers for report formulas and cell text. They pull dataset/field
 * references out of {dataset.field} text and collect cell addresses, column letters and numbers.
 * They also split expressions into operands, check simple four-operation cell formulas and
 * lowercase JSON keys. The main path is expandAggregates: buildRangeRef turns single-cell
 * aggregate calls into row ranges, then expandBlockRanges uses findClosingParen and
 * splitTopLevelArgs to isolate each call's arguments. expandArg then spreads same-row cell
 * references over the rows mapped for that template row. Most extractors compile their pattern on
 * each call and return null for empty input.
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

public class RegexMatches {

    // 字段匹配 {数据集.字段}
    public static final String BRACE_REF_REGEX = "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}";
    public static final String NAME_REF_REGEX = "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)";
    /**
     * The whole text must be one #{...} or ${...} reference; spaces are allowed after the opening
     * brace.
     */
    public static final String ANCHORED_REF_REGEX = "^[#$]\\{\\s*([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)\\}$";
    public static final String SIMPLE_NAME_REGEX = "([a-zA-Z0-9]+).(\\S+)";
    public static final String DIGITS_REGEX = "([0-9]+)";
    public static final String UPPER_LETTERS_REGEX = "([A-Z]+)";
    public static final String UPPER_LETTERS_ALT_REGEX = "([A-Z]+)";
    /**
     * One or two capital letters followed by a row number; D8 splits into D and 8.
     */
    public static final String CELL_ADDRESS_REGEX = "([A-Z]{1,2})([0-9]+)";
    public static final String HASH_BRACE_REGEX = "^#\\{.*\\[a-zA-Z\\+]\\}$";
    /**
     * Anchored to the whole string with a greedy inner group, so "sum(a(b))" yields the name sum
     * and the arguments a(b).
     */
    public static final String FUNCTION_CALL_REGEX = "^([a-zA-Z]*)\\((.*)\\)$";
    public static final String PY_GROUP_ENGINE_REGEX = "pyGroupEngine[\":]+true";
    public static final String CHINESE_TEXT_REGEX = "[\u4E00-\u9FA5]+";
    //是否以select开头？
    public static final String  SELECT_REGEX = "^(select)\\s.*";
    // 预编译的单元格地址正则
    private static final java.util.regex.Pattern CELL_REF_PATTERN =
        java.util.regex.Pattern.compile("(?<![A-Za-z0-9_.$])([A-Z]{1,2})([0-9]+)(?![A-Za-z0-9_(])");
    /**
     * Matches an argument that is wholly a range such as " B6 : N6 ". It captures the start
     * column, start row, end column and end row.
     */
    private static final java.util.regex.Pattern RANGE_PATTERN =
        java.util.regex.Pattern.compile("^\\s*([A-Z]{1,2})([0-9]+)\\s*:\\s*([A-Z]{1,2})([0-9]+)\\s*$");
    /**
     * Demo entry point that prints sample matches; "group(username)" prints the whole text,
     * "group" and "username)".
     */
    public static void main(String[] argv){

        String line = "group(username)";
        Pattern r = Pattern.compile(NAME_REF_REGEX);
        Matcher m = r.matcher(line);
        if(m.find()){
            System.out.println("Found value: "+ m.group(0));
            System.out.println("Found value: "+ m.group(1));
            System.out.println("Found value: "+ m.group(2));
        }else{
            System.out.println("未匹配!");
        }


        collectCellRefs("=SUM(D8,D5,D6)");
        collectShortLetters("=SUM(B6,P6,N6,L6,J6,H6,F6,D6)");
        System.out.println(extractGroup("${test.name}天",2));
    }



    /**
     * 描述 提取组
     *
     * @param str
     * @param index
     * @return java.lang.String
     */
    public static String extractGroup(String str, int index) {

        // Example from main: "${test.name}天" with index 2 returns "name", because the greedy \S+
        // backs off until it can end on "}". Index 1 returns test.
        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(BRACE_REF_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {

                // An index above 2 makes group throw IndexOutOfBoundsException.
                return m.group(index);

            }

            return null;
        }
        return null;
    }
    /**
     *  提取组，compute函数按逗号切分
     *
     * @param str
     * @param index
     * @return java.lang.String
     */
    public static String extractGroupOrSplit(String str, int index) {

        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(BRACE_REF_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {

                String value = m.group();
                // indexOf returning 1 means the match starts with "{jeecg.compute(". In that case
                // the whole match, braces included, is split on commas, so "{jeecg.compute(a,b)}"
                // with index 1 gives "b)}".
                if(StringUtils.isNotBlank(value) && value.indexOf("jeecg.compute(") == 1){
                    return value.split(",")[index];
                }else{
                    return m.group(index);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * 描述 提取组
     *
     * @param str
     * @param index
     * @return java.lang.String
     */
    public static String extractGroupByPattern(String str, int index, String pattern) {

        if (OkConvertUtils.isNotEmpty(str)) {
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(str);
            if (m.find()) {

                // The caller's pattern is compiled on each call, and the index must exist in that
                // pattern.
                return m.group(index);

            }

            return null;
        }
        return null;
    }

    /**
     * 描述 查找数字
     *
     * @param str
     * @return java.util.Set
     */
    public static Set<String> collectDigits(String str) {

        if (OkConvertUtils.isNotEmpty(str)) {

            // The HashSet drops duplicates and keeps no order; "=SUM(D8,D5,D8)" gives 8 and 5.
            Set<String> nums = new HashSet<>();
            Pattern p = Pattern.compile(DIGITS_REGEX);
            Matcher m = p.matcher(str);
            while (m.find()) {

                nums.add(m.group());

            }
            return nums;
        }
        return null;
    }

    /**
     * 描述 查找大写字母
     *
     * @param str
     * @return java.util.Set
     */
    public static Set<String> collectUpperLetters(String str) {

        if (OkConvertUtils.isNotEmpty(str)) {

            // Every run of capitals counts, so function names such as SUM are collected along with
            // column letters.
            Set<String> nums = new HashSet<>();
            Pattern p = Pattern.compile(UPPER_LETTERS_REGEX);
            Matcher m = p.matcher(str);
            while (m.find()) {

                nums.add(m.group());

            }
            return nums;
        }
        return null;
    }

    /**
     * 描述 按出现顺序查找不超过两位的大写字母（列名）
     *
     * @param str
     * @return java.util.Set
     */
    public static Set<String> collectShortLetters(String str) {

        if (OkConvertUtils.isNotEmpty(str)) {

            Set<String> nums = new LinkedHashSet<>();
            Pattern p = Pattern.compile(UPPER_LETTERS_REGEX);
            Matcher m = p.matcher(str);
            while (m.find()) {
                // 只保留长度不超过2的列字母，如 B6,P6 中的 B、P
                if(m.group().length()<=2){
                    nums.add(m.group());
                }
            }
            return nums;
        }
        return null;
    }

    /**
     * 正则解析方法  S(A1)
     *
     * @param str
     * @return
     */
    public static List<String> parseFunctionArgs(String str) {
        if (OkConvertUtils.isNotEmpty(str)) {

            List<String> nums = new ArrayList<>();
            Pattern p = Pattern.compile(FUNCTION_CALL_REGEX);
            Matcher m = p.matcher(str);
            // The pattern is anchored, so the loop adds at most one triple: the whole text, the
            // function name and the inner arguments. A string that is not a call gives an empty
            // list.
            while (m.find()) {

                nums.add(m.group(0));
                nums.add(m.group(1));
                nums.add(m.group(2));
            }
            return nums;
        }
        return null;
    }


    /**
     * 描述 提取组
     *
     * @param str
     * @param index
     * @return java.lang.String
     */
    public static String extractAlnumGroup(String str, int index) {

        if (OkConvertUtils.isNotEmpty(str)) {
            // Unlike extractGroup, the name part allows only ASCII letters and digits, and no
            // braces are required.
            Pattern r = Pattern.compile(SIMPLE_NAME_REGEX);
            Matcher m = r.matcher(str);
            if (m.find()) {

                return m.group(index);

            }

            return null;
        }
        return null;
    }
    /**
     * 逐个匹配key后解析为JSONObject
     * @param json
     * @return
     */
    public static JSONObject quoteJsonKeys(String json ){
        StringBuffer sb = new StringBuffer();
        if(OkConvertUtils.isNotEmpty(json)){
            String regex = "[\\\"' ]*[^:\\\"' ]*[\\\"' ]*:";
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(json);
            while(m.find()) {
                // Each matched key segment (text up to a colon, with optional quotes or spaces) is
                // written back as it was, and fastjson parses the rebuilt string.
                m.appendReplacement(sb,Matcher.quoteReplacement(m.group()));
            }
            m.appendTail(sb);

            return JSONObject.parseObject(sb.toString());
        }
        return null;
    }

    public static List<String> collectCellRefs(String str){
        if (OkConvertUtils.isNotEmpty(str)) {

            List<String> set  = new ArrayList<>();
            // Each match adds three entries in a row: the full address, the column letters and the
            // row digits. main's "=SUM(D8,D5,D6)" gives D8, D, 8, D5, D, 5, D6, D, 6.
            Pattern p = Pattern.compile("([A-Z]{1,2})([0-9]+)");
            Matcher m = p.matcher(str);
            while (m.find()) {
                set.add(m.group(0));
                set.add(m.group(1));
                set.add(m.group(2));
            }
            return set;
        }
        return null;
    }


    /**
     * 对聚合函数公式的单元格参数做范围替换。
     *
     * <p>例：模板 {@code =SUM(D7)} 改写为跨行范围，例如 {@code =SUM(D7:D10)}；
     * 随后对函数参数再按块行展开。
     *
     * @param text     原始公式
     * @param endRow   找不到块映射时使用的结束行
     * @param aggs     函数名集合，如 {@code =Sum} / {@code =count}
     * @param blockRange 模板行 → [起始行, 结束行] 的映射
     * @return 替换后的公式
     */
    public static String expandAggregates(String text, String endRow, Collection<String> aggs, Map<Integer, int[]> blockRange) {
        if (OkConvertUtils.isEmpty(text) || aggs == null || aggs.isEmpty()) {
            return text;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String a : aggs) {
            // "=SUM(" and "SUM" both reduce to SUM. Pattern.quote keeps regex characters in a name
            // literal, and names are matched case-sensitively.
            String n = a.replace("=", "").replace("(", "").trim();
            if (!n.isEmpty()) {
                names.add(java.util.regex.Pattern.quote(n));
            }
        }
        if (names.isEmpty()) {
            return text;
        }
        // 先处理只有单个单元格参数的聚合函数，改写为行范围
        Pattern p = Pattern.compile("(?<![\\w.])(" + String.join("|", names) + ")\\(\\s*([A-Z]{1,2})([0-9]+)\\s*\\)");
        // Only calls whose sole argument is one cell are rewritten. The lookbehind skips names
        // preceded by a word character or a dot, such as XSUM( or Math.SUM(. With mapping
        // 7→[7,10], "=SUM(D7)" becomes "=SUM(D7:D10)"; with no mapping and endRow 20, it becomes
        // "=SUM(D7:D20)".
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String col = m.group(2), srcRow = m.group(3);
            String newArg = buildRangeRef(col, srcRow, endRow, blockRange);
            String repl = m.group(1) + "(" + newArg + ")";
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        // The second pass also sees the ranges just written; "D7:D10" spans two rows, so expandArg
        // leaves it alone.
        m.appendTail(sb);
        // 再处理块范围型单元格参数（如 Abs(B6:N6)、DistanceInMeters(L6,N6)）
        return expandBlockRanges(sb.toString(), names, blockRange);
    }


    /**
     * 在公式中查找所有 <code>name(</code> 调用，匹配其对应的右括号，
     * 将能解析的参数（{@code A6:N6}、{@code L6} 或多个单格均位于同一行的）
     * 按该行对应的块行范围展开；其它参数保持不变。
     *
     * <p>扫描采用字符级括号匹配（处理引号与括号深度），可处理
     * {@code ABS(B6:N6),Math.pow(x)}、{@code ABS((L4-L5)),ROUND(L12*L10)}
     * 等多参数、引号与嵌套括号场景。
     */
    private static String expandBlockRanges(String text, Set<String> names, Map<Integer, int[]> blockRange) {
        // Without a row mapping there is nothing to expand, so the text comes back as it was.
        if (OkConvertUtils.isEmpty(text) || blockRange == null || blockRange.isEmpty()) {
            return text;
        }
        Pattern header = Pattern.compile("(?<![\\w.])(" + String.join("|", names) + ")\\(");
        Matcher m = header.matcher(text);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        // find(last) resumes after the previous call's closing parenthesis, so calls nested inside
        // an argument list already handled are not visited on their own.
        while (m.find(last)) {
            int argsBegin = m.end();
            // argsBegin is just past the '(', so findClosingParen starts at depth zero for this
            // call.
            int argsEnd = findClosingParen(text, argsBegin);   // 匹配到对应的右括号
            if (argsEnd < 0) {
                // An unclosed call stops the scan, and the rest of the text from last, including
                // this call, is appended unchanged.
                break;                                          // 未闭合，剩余部分原样保留
            }
            List<String> args = splitTopLevelArgs(text.substring(argsBegin, argsEnd));
            List<String> newArgs = new ArrayList<>();
            boolean changed = false;
            for (String a : args) {
                String na = expandArg(a, blockRange);
                changed = changed || !na.equals(a);
                newArgs.add(na);
            }
            sb.append(text, last, m.start());
            // An unchanged call is copied verbatim, while a changed one is rebuilt with its
            // arguments joined by commas.
            if (changed) {
                sb.append(m.group(1)).append("(").append(String.join(",", newArgs)).append(")");
            } else {
                sb.append(text, m.start(), argsEnd + 1);
            }
            last = argsEnd + 1;
        }
        sb.append(text.substring(last));
        return sb.toString();
    }

    /**
     * 从 {@code from} 开始查找与已消费左括号匹配的右括号下标，忽略引号内的括号与嵌套括号。
     *
     * @return 右括号下标；若未闭合返回 -1。
     */
    private static int findClosingParen(String text, int from) {
        // depth counts parentheses opened after from, so a ')' met at depth zero closes the call
        // that was already consumed.
        int depth = 0;
        boolean inQuote = false;
        for (int i = from; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only single quotes toggle quoting, and there is no escape, so parentheses between a
            // pair of quotes are ignored. For "'(',A1)" the index of the final ')' is returned.
            if (ch == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote) {
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    if (depth == 0) return i;
                    depth--;
                }
            }
        }
        return -1;
    }

    /**
     * 按最外层逗号切分参数，跳过引号内与嵌套括号内的逗号。
     */
    private static List<String> splitTopLevelArgs(String args) {
        // The result always has at least one element, so an empty string gives [""].
        // "'a,b',X(1,2),C6" gives 'a,b', X(1,2) and C6, and the pieces are not trimmed.
        List<String> list = new ArrayList<>();
        int depth = 0;
        boolean inQuote = false;
        int start = 0;
        for (int i = 0; i < args.length(); i++) {
            char ch = args.charAt(i);
            if (ch == '\'') {
                inQuote = !inQuote;
            } else if (!inQuote) {
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                } else if (ch == ',' && depth == 0) {
                    list.add(args.substring(start, i));
                    start = i + 1;
                }
            }
        }
        list.add(args.substring(start));
        return list;
    }

    /**
     * 将单个参数按块行范围展开（多行用逗号拼接）；
     * 只处理单元格参数（{@code A6:N6}、{@code L6} 或多个单格均位于同一行）；
     * 其它参数（跨行/无映射）原样返回。由上层 {@link #expandBlockRanges} 做括号级切分后调用。
     */
    private static String expandArg(String arg, Map<Integer, int[]> blockRange) {
        Matcher r = RANGE_PATTERN.matcher(arg);
        // 情况1：范围参数如 A6:N6，起止行相同时替换为块行范围
        if (r.matches()) {
            // A range across different rows, such as B6:N9, is left as written.
            if (!r.group(2).equals(r.group(4))) {
                return arg;
            }
            int[] rg = blockRange.get(Integer.parseInt(r.group(2)));
            if (rg == null) {
                return arg;
            }
            // Example: "B6:N6" with mapping 6→[6,9] becomes "B6:N9".
            return r.group(1) + rg[0] + ":" + r.group(3) + rg[1];
        }
        // 情况2：表达式如 A6-D6，取其中的单元格地址，均在同一行时则展开
        Matcher cell = CELL_REF_PATTERN.matcher(arg);
        Integer templateRow = null;
        // CELL_REF_PATTERN accepts an address only when it is not preceded by a letter, digit,
        // underscore, dot or $, and not followed by a letter, digit, underscore or '('. This keeps
        // parts of names such as LOG10( from counting as cells. Every address found must be on the
        // same row, or the argument is returned unchanged.
        while (cell.find()) {
            int row = Integer.parseInt(cell.group(2));
            if (templateRow == null) {
                templateRow = row;
            } else if (templateRow != row) {
                return arg;
            }
        }
        // An argument with no cell address, such as a number or quoted text, stays as it is.
        if (templateRow == null){
            return arg;
        }
        int[] rg = blockRange.get(templateRow);
        if (rg == null){
            return arg;
        }
        // 按块行范围逐行替换行号
        List<String> rows = new ArrayList<>();
        // Example: "L6-D6" with mapping 6→[6,8] becomes "L6-D6,L7-D7,L8-D8", with each copy
        // trimmed. A mapping whose start row is above its end row yields an empty string.
        for (int i = rg[0]; i <= rg[1]; i++) {
            Matcher replaceCell = CELL_REF_PATTERN.matcher(arg);
            StringBuffer one = new StringBuffer();
            while (replaceCell.find()) {
                replaceCell.appendReplacement(one, Matcher.quoteReplacement(replaceCell.group(1) + i));
            }
            replaceCell.appendTail(one);
            rows.add(one.toString().trim());
        }
        return String.join(",", rows);
    }

    /**
     * 把单元格地址构建为同列的范围地址引用，例如 {@code D4:D16}
     *
     * <p>模板行在映射中存在时 → 使用映射的 [起始行, 结束行]；否则 → {@code 列+模板行:列+endRow}。
     *
     * @param col      公式所在列，如 {@code D}
     * @param srcRow   模板原始行号
     * @param endRow   找不到映射时的结束行号
     * @param blockRange 模板行 → [起始行, 结束行]，可为 null
     * @return 范围地址，如 {@code D4:D16}
     */
    public static String buildRangeRef(String col, String srcRow, String endRow, Map<Integer, int[]> blockRange) {
        // 从映射里查出行范围
        int[] rg = (blockRange == null) ? null : blockRange.get(Integer.parseInt(srcRow));
        // With a null map or no entry for the template row, the range runs from the template row
        // to endRow, so D7 with endRow 20 gives D7:D20. Only a non-null map parses srcRow, and a
        // row number beyond int range then throws NumberFormatException.
        if (rg == null) {
            return col + srcRow + ":" + col + endRow;
        }
        return col + rg[0] + ":" + col + rg[1];
    }


    /**
     * 从表达式提取字段集合  例如 ${test.age}*1+${test.name??0}
     * @param str
     * @return
     */
    public static List<String> extractOperands(String str,String pattern) {
        if (OkConvertUtils.isNotEmpty(str)) {
            List<String> set = new ArrayList<>();
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(str);
            while (m.find()) {
                // Group 2 is split on single +, -, *, / or comma characters, so "{ds.a+b*c}" adds
                // a, b and c. The list keeps duplicates and the order of the matches.
                String operandText = m.group(2);
                List<String> field = Arrays.asList(operandText.split("[\\+\\,\\-\\*\\/]{1}"));
                set.addAll(field);
            }
            return set;
        }
        return null;
    }
    /**
     * 从表达式提取字段集合  例如 test.age*1+test.name
     * @param str
     * @return
     */
    public static List<String> splitOperands(String str) {
        if (OkConvertUtils.isNotEmpty(str)) {
            List<String> set = new ArrayList<>();
            // The same split without a pattern: "test.age*1+test.name" gives test.age, 1 and
            // test.name.
            List<String> field = Arrays.asList(str.split("[\\+\\,\\-\\*\\/]{1}"));
            set.addAll(field);
            return set;
        }
        return null;
    }

    /**
     *  将key转为小写后封装成json数组
     * @param datSet
     * @return
     */
    public static JSONArray toJsonArray(List<Map<String,Object>> datSet) {
        StringBuffer sb = new StringBuffer();
        if (OkConvertUtils.isNotEmpty(datSet)) {
            // Matches a quoted key that follows '{' or ',' and ends at a colon, with escaped
            // characters allowed inside. Only these matches are lowercased, so {"UserName":"Bob"}
            // becomes {"username":"Bob"}.
            String regex = "(?<=[{,])\"(?:[^\"\\\\]|\\\\.)*\":";
            Pattern pattern = Pattern.compile(regex);
            Matcher m = pattern.matcher(JSON.toJSONString(datSet));
            while (m.find()) {
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().toLowerCase()));
            }
            m.appendTail(sb);
            return JSON.parseArray(sb.toString());
        }
        return null;
    }


    /**
     * @param jsonStr
     * @return boolean
     * @description 是否开启pyGroupEngine
     */
    public static boolean hasPyGroupEngine(JSONObject jsonStr) {
        // The key must be present and its value must be true.
        if(jsonStr.containsKey("pyGroupEngine") && jsonStr.getBoolean("pyGroupEngine")){
            return true;
        }
        return false;
    }

    // 预编译公式校验所需的子模式
    private static final java.util.regex.Pattern CELL_TOKEN_PATTERN = java.util.regex.Pattern.compile("[A-Z]+[0-9]+");
    private static final java.util.regex.Pattern NUMBER_PATTERN     = java.util.regex.Pattern.compile("\\d+(\\.\\d+)?");
    private static final java.util.regex.Pattern OPERATOR_PATTERN   = java.util.regex.Pattern.compile("[+\\-*/]");

    /**
     * 描述：判断公式是否是合法的
     * 公式范围支持的是比较简单的运算规则，复杂的运算暂不支持
     * 例如：(E10+LL12)-(LL23/E12)-(F11+GG23)
     * 能判断括号是否合法，字母和数字的组合是否合法，运算符的前后是否是字母数字对等情况等。
     */
    public static boolean isValidFormula(String expression) {
        // 用于检查括号是否合法的栈
        Stack<Character> parenthesesStack = new Stack<>();
        // addressWaitingOperator为true时，表示下一个应为单元格、数字或左括号，不能是运算符
        boolean addressWaitingOperator = true;

        // Walks the text once, using a stack for parentheses and a flag that is true while an
        // operand is expected. "=(E10+LL12)-(LL23/E12)" passes. "=E10+" fails because an operand
        // is still expected at the end, and "=(E10" fails because a parenthesis is left open.
        if (OkConvertUtils.isEmpty(expression)) {
            return false;
        }
        //校验当前字符串是否以=开头
        if(!expression.startsWith("=")){
            return false;
        }
        // 过滤掉表达式中所有的空格
        expression = expression.replaceAll("\\s+", "");
        //将最前面的=去掉
        expression = expression.substring(1);
        // 遍历表达式中的每个字符
        for (int i = 0; i < expression.length(); i++) {
            char currentChar = expression.charAt(i);

            // 如果当前字符是左括号，则将其压入栈
            if (currentChar == '(') {
                parenthesesStack.push(currentChar);
                addressWaitingOperator = true;
                continue;
            }

            // 如果当前字符是右括号，则检查栈是否为空。如果栈为空，说明没有左括号可以匹配这个右括号，表达式不正确
            if (currentChar == ')') {
                // A ')' with no open '(' fails at once.
                if (parenthesesStack.isEmpty()) {
                    return false;
                } else {
                    // 否则，将栈顶的左括号弹出栈
                    parenthesesStack.pop();
                    addressWaitingOperator = false;
                    continue;
                }
            }

            //如果是单元格地址，则读取单元格代码，校验单元格地址是否正确
            if (Character.isLetter(currentChar)) {
                // A token is letters followed by digits and must match [A-Z]+[0-9]+. Lowercase
                // letters or a missing row number, as in "e10" or "AB", fail.
                int start = i;
                while (i < expression.length() && Character.isLetter(expression.charAt(i))) {
                    i++;
                }
                while (i < expression.length() && Character.isDigit(expression.charAt(i))) {
                    i++;
                }
                String cell = expression.substring(start, i);
                if (!CELL_TOKEN_PATTERN.matcher(cell).matches()) {
                    return false;
                }
                addressWaitingOperator = false;
                // i is stepped back because the for loop's i++ would otherwise skip the character
                // after the token.
                i--;
                continue;
            }

            //如果是数字，则读取到数字结束。校验数字是否合法
            if (Character.isDigit(currentChar)) {
                int start = i;
                while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
                String number = expression.substring(start, i);
                // Digits and dots are read together and must form one decimal, so "1.5" passes
                // while "1.2.3" and "3." fail.
                if (!NUMBER_PATTERN.matcher(number).matches()) {
                    return false;
                }
                addressWaitingOperator = false;
                i--;
                continue;
            }

            // 如果是非括号 非字母 非数字 非四则运算符  ，则表达式非法
            if ("+-*/".indexOf(currentChar) == -1) {
                return false;
            }

            //如果是运算符
            if (addressWaitingOperator) {
                return false;
            } else {
                //匹配四则运算符
                if (!OPERATOR_PATTERN.matcher(String.valueOf(currentChar)).matches()) {
                    return false;
                }
                addressWaitingOperator = true;
            }

        }

        // 如果表达式结束时，栈仍然不为空，说明有未匹配的左括号，表达式不正确
        return parenthesesStack.isEmpty() && !addressWaitingOperator;

    }


    /**
     * 判断给定的字符串是否以 "select" 开头（不区分大小写）。
     * @param str 要检查的字符串。
     * @return 如果字符串以 "select" 开头（不区分大小写）返回 true，否则返回 false。
     */
    public static boolean isSelectStatement(String str) {
        // 使用正则表达式检查字符串是否以 "select" 开头, 不区分大小写。
        Pattern pattern = Pattern.compile(SELECT_REGEX, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Whitespace must follow the keyword, and the whole string must match. DOTALL lets the
        // rest span lines, so "SELECT\n id FROM t" is true and "select*from t" is false.
        Matcher matcher = pattern.matcher(str);
        return matcher.matches();
    }
}
