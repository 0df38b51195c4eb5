/*
 * Expands colon ranges inside known function calls anywhere in a formula into comma-separated cell
 * lists, storing the rewritten text and a variable map on the script, then always passes the
 * script on. apply checks each function name, requires a delimiter before it and rewrites every
 * range call of that name in both the working expression and the text; the static expandRanges
 * performs the same rewrite without a script. Both rely on patternsFor, which compiles and caches
 * two patterns per name.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess.function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressScript;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.express.preprocess.ExpressHandler;

public class FunctionRangeHandler extends ExpressHandler {

    public static String[] functionNames = ExpressUtil.functionNameList.toArray(new String[]{});

    public static final String rangeRegex = "^([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)$";
    private static final Pattern rangePattern = Pattern.compile(rangeRegex);
    /**
     * The literal "exp" is a placeholder that patternsFor swaps for a function name; ":+" admits
     * one or more colons.
     */
    public static final String expRangeRegex = "exp\\([A-Z]+\\d+:+[A-Z]+\\d+\\)";
    /**
     * 函数名前的分隔符：等号、逗号、左括号、运算符、比较/逻辑符、空白。
     */
    public static final String delimiterRegex = "[=,(+\\-*/<>!&|\\s]";

    /**
     * Static and concurrent, so compiled patterns are shared by all instances and threads and
     * built once per name.
     */
    private static final Map<String, Pattern[]> patternCache = new ConcurrentHashMap<>();

    /**
     * Index 0 finds the name directly after a delimiter, with "(" escaped; index 1 finds a whole
     * range call such as SUM(A1:A3), with the name's "(" removed first.
     */
    private static Pattern[] patternsFor(String exp) {
        return patternCache.computeIfAbsent(exp, e -> new Pattern[]{
            Pattern.compile(delimiterRegex + e.replace("(", "\\(")),
            Pattern.compile(expRangeRegex.replace("exp", e.replace("(", "")))
        });
    }


    @Override
    public void apply(ExpressScript script) {
        String text = script.getText();
        // 默认标识为false
        boolean flag = false;
        // One map gathers cell variables from every matched function, so later names add to it
        // rather than replace it.
        Map<String, Object> env = new HashMap<>(5);
        String newText = text;
        for (int i = 0; i < functionNames.length; i++) {
            // 获取函数名称
            String exp = functionNames[i];
            if (OkConvertUtils.isEmpty(text) || !text.contains(exp)) {
                continue;
            }
            // 去掉等号
            String expression = newText.replace("=", "");
            // 函数名前须有分隔符
            Pattern[] patterns = patternsFor(exp);
            // A listed character must sit right before the name, so "XSUM(" is not taken as a SUM
            // call while "=SUM(" is.
            Matcher matcher = patterns[0].matcher(text.trim());
            if (!matcher.find()) {
                continue;
            }
            // 将函数表达式单独提取出来，放到map中去
            Matcher m2 = patterns[1].matcher(expression.trim());
            while (m2.find()) {
                String s2 = m2.group();
                String colonExpress = "";
                if (s2.indexOf(":") > 0) {
                    colonExpress = expandRange(s2, exp);
                    expression = expression.replace(s2, colonExpress);
                    newText = newText.replace(s2, colonExpress);
                }
                expression = expression.replaceAll("\\s", "");
                script.setExpression(expression);
                String args = colonExpress.replace(exp, "").replace("(", "").replace(")", "");
                String replaceReg = "\\s*[+\\-*/(,]\\s*";
                String[] arr = args.split(replaceReg);
                for (String temp : arr) {
                    if ("AVERAGE".equalsIgnoreCase(exp) || functionNames[2].equalsIgnoreCase(exp)) {
                        env.put(temp.trim(), null);
                    } else {
                        env.put(temp.trim(), 0);
                    }
                }
            }
            // Set once the delimiter test passes, even when no range follows, so env and text are
            // still written back.
            flag = true;
        }
        if (flag) {
            script.setEnv(env);
            script.setText(newText);
        }
        // Unlike FunctionArgHandler, the next handler runs whether or not this one matched.
        if (this.next != null) {
            this.next.apply(script);
        }
    }

    /**
     * 将文本中所有函数的冒号范围（如 SUM(B1:B5)）转换为逗号分隔的单元格引用（如 "SUM(B1,B2,B3,B4,B5)"）。
     * <p>
     * 对所有 functionNames 中的函数均生效；文本中无范围时原样返回；空串返回自身。
     */
    public static String expandRanges(String text) {
        if (OkConvertUtils.isEmpty(text) || text.indexOf(':') < 0) {
            return text;
        }
        String result = text;
        for (String exp : functionNames) {
            if (!result.contains(exp)) {
                continue;
            }
            Matcher matcher = patternsFor(exp)[1].matcher(result);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // quoteReplacement keeps any "$" or "\" in the expanded text from being read as a
                // group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    expandRange(matcher.group(), exp)));
            }
            matcher.appendTail(sb);
            result = sb.toString();
        }
        return result;
    }

    /**
     * 将单个 "exp(A1:A3)" 形式的范围匹配展开为 "exp(A1,A2,A3)"。
     * 入参 s2 必然满足 expRangeRegex，调用前不必再校验。
     */
    private static String expandRange(String s2, String exp) {
        String stripped = s2.replace(exp, "").replace("(", "").replace(")", "");
        Matcher matcher = rangePattern.matcher(stripped);
        String beginChar = "";
        String endChar = "";
        String beginNum = "";
        String endNum = "";
        while (matcher.find()) {
            beginChar = matcher.group(1);
            beginNum = matcher.group(2);
            endChar = matcher.group(3);
            endNum = matcher.group(4);
        }
        List<String> cells = new ArrayList<>();
        int outBegin = ExpressUtil.columnToIndex(beginChar);
        int outEnd = ExpressUtil.columnToIndex(endChar);
        int innerBegin = Integer.parseInt(beginNum);
        int innerEnd = Integer.parseInt(endNum);
        for (int i = outBegin; i <= outEnd; i++) {
            String column = ExpressUtil.indexToColumn(i);
            for (int j = innerBegin; j <= innerEnd; j++) {
                String temp = column + j;
                cells.add(temp);
            }
        }
        // Only ")" is appended, so the "(" in the result comes from exp itself: exp "SUM(" with s2
        // "SUM(A1:B2)" gives "SUM(A1,A2,B1,B2)".
        return exp + String.join(",", cells) + ")";
    }


}
