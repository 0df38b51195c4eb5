/*
 * Chain step that rewrites range arguments of known functions into explicit cell lists. For each
 * token in functionNames that appears after '=', ',' or '(', it finds calls such as SUM(A1:B2),
 * replaces each one with its expanded list, strips whitespace and stores the result as the script
 * expression. Every expanded cell goes into one shared default-value map, which is set on the
 * script if any token was found. The script is always passed on to the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;

/**
 * @Description: 范围表达式处理
 */
public class RangeExpandHandler extends ExpressHandler {
    /**
     * Built once at class load from ExpressUtil.functionTokens; its entries contain "(", which is
     * escaped below, and their order matters because index 2 selects empty defaults.
     */
    public static String[] functionNames = ExpressUtil.functionTokens.toArray(new String[0]);
    /**
     * Splits a range body into start column letters, start row, end column letters and end row;
     * only uppercase letters are accepted.
     */
    public static final String rangeRegex = "^([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)$";
    /**
     * Template in which "exp" is replaced by the function name without "("; it matches a whole
     * call whose only argument is a range.
     */
    public static final String rangeFunctionRegex = "exp\\([A-Z]+\\d+:+[A-Z]+\\d+\\)";
    public static final String operatorPrefixRegex = "[=,(]";

    @Override
    public void process(Script script) {
        String text = script.getText();
        boolean flag = false;
        //范围内各单元格的默认值
        Map env = new HashMap<>(5);
        // Every "=" is removed before range matching, while the token search below runs on the
        // original text, which still has its leading "=".
        String expression = text.replace("=", "");
        for (int i = 0; i < functionNames.length; i++) {
            String exp = functionNames[i];
            Pattern pattern = Pattern.compile(operatorPrefixRegex + exp.replace("(", "\\("));
            Matcher matcher = pattern.matcher(text.trim());
            // The '=', ',' or '(' prefix means a name at the very start of the text without "=" is
            // not found.
            if (OkConvertUtils.isNotEmpty(text) && matcher.find()) {
                String replace = rangeFunctionRegex.replace("exp", exp.replace("(", ""));
                Pattern function = Pattern.compile(replace);
                //匹配
                Matcher functionMatch = function.matcher(expression.trim());
                //若匹配到该函数则展开该范围
                while (functionMatch.find()) {
                    // The matcher reads the string it was created on, so replacing parts of
                    // expression inside this loop does not shift later matches.
                    String match = functionMatch.group();
                    String colonExpress = "";
                    if (match.indexOf(":") > 0) {
                        colonExpress = expandRange(match, exp);
                        expression = expression.replace(match, colonExpress);
                    }
                    expression = expression.replaceAll("\\s", "");
                    script.setExpression(expression);
                    //平均数及第三个函数的单元格默认值为空，其余为0
                    String args = colonExpress.replace(exp, "").replace("(", "").replace(")", "");
                    // Splitting on operators and commas turns "A1,A2" into cell names; each
                    // becomes a key with a null default for AVERAGE or functionNames[2], and 0
                    // otherwise.
                    String replaceReg = "\\s*[+\\-*/(,]\\s*";
                    String[] arr = args.split(replaceReg);
                    for (String cellRef : arr) {
                        if ("AVERAGE".equalsIgnoreCase(exp) || functionNames[2].equalsIgnoreCase(exp)) {
                            env.put(cellRef.trim(), null);
                        } else {
                            env.put(cellRef.trim(), 0);
                        }
                    }
                }
                // flag is set even when no range call matched, in which case the script receives
                // an empty env.
                flag = true;
            }
        }
        if (flag) {
            script.setEnv(env);
        }
        if (next != null) {
            next.process(script);
        }
    }

    /**
     * Expands one call column by column: SUM(A1:B2) gives A1, A2, B1, B2 and so SUM(A1,A2,B1,B2),
     * with column letters mapped to indexes and back through ExpressUtil; exp keeps its "(", so
     * stripping it and the brackets leaves only the range.
     */
    private static String expandRange(String text, String exp) {
        String string = text.replace(exp, "").replace("(", "").replace(")", "");
        Pattern p = Pattern.compile(rangeRegex);
        Matcher m = p.matcher(string);
        String beginChar = "";
        String endChar = "";
        String beginNum = "";
        String endNum = "";
        // rangeRegex is anchored, so at most one find succeeds.
        while (m.find()) {
            beginChar = m.group(1);
            beginNum = m.group(2);
            endChar = m.group(3);
            endNum = m.group(4);
        }
        List ls = new ArrayList();
        // 将字母转化为从A开始的数字
        int outBegin = ExpressUtil.columnLettersToIndex(beginChar);
        int outEnd = ExpressUtil.columnLettersToIndex(endChar);
        int innerBegin = Integer.parseInt(beginNum);
        int innerEnd = Integer.parseInt(endNum);
        for (int i = outBegin; i <= outEnd; i++) {
            String colLetters = ExpressUtil.indexToColumnLetters(i);
            for (int j = innerBegin; j <= innerEnd; j++) {
                ls.add(colLetters + j);
            }
        }
        return exp + String.join(",", ls) + ")";
    }
}
