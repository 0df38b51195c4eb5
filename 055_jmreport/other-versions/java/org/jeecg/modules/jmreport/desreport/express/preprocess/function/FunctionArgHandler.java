/*
 * Turns a cell formula that starts with "=", a known function name and "(" into an evaluable
 * expression plus a variable map, as one link in a chain of ExpressHandler objects. apply takes
 * the first matching name, sets aside any operator tail after the call, expands a single colon
 * range through expandRange, re-attaches the tail, then seeds each argument in env along with the
 * count JM_EXP_ARG_SIZE. With no matching name the script is marked not initialised and handed to
 * the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressScript;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.express.preprocess.ExpressHandler;

/**
 * 函数参数处理器
 */
public class FunctionArgHandler extends ExpressHandler {

    // 函数名
    public static String[] functionNames = ExpressUtil.functionNameList.toArray(new String[0]);
    /**
     * Matches only a whole string made of one letters-then-digits cell, a colon and a second such
     * cell, so lowercase letters or extra arguments fail it.
     */
    public static final String rangeRegex = "^([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)$";
    // 函数与运算符
    public static final String functionWithCalcRegex = "^[A-Za-z]+\\([A-Za-z0-9,:\\s]+\\)(\\s*[+\\-*/].*)$";

    @Override
    public void apply(ExpressScript script) {
        String text = script.getText();
        boolean flag = false;
        for (int i = 0; i < functionNames.length; i++) {
            // 获取函数名称
            String exp = functionNames[i];
            // A stored name may end in "(", which is dropped so the prefix test and the later
            // replace calls use the bare name.
            if (OkConvertUtils.isNotEmpty(exp) && exp.endsWith("(")) {
                exp = exp.substring(0, exp.length() - 1);
            }
            if (OkConvertUtils.isNotEmpty(text) && text.trim().startsWith("=" + exp + "(")) {
                // sum 函数标记参数不按数字处理
                if("sum".equalsIgnoreCase(exp)) {
                    script.setArgIsNumber(false);
                }
                String expression = text.replace("=", "");
                Pattern pattern = Pattern.compile(functionWithCalcRegex);
                Matcher matcher = pattern.matcher(expression);
                // 提取函数后的运算部分
                String calcText = "";
                // The anchors allow at most one match; cutting the tail out lets the range check
                // and the split below see only the call, and it is appended back without
                // whitespace.
                while (matcher.find()) {
                    calcText = matcher.group(1);
                    expression = expression.replace(calcText, "");
                    if (OkConvertUtils.isNotEmpty(calcText)) {
                        calcText = calcText.replaceAll("\\s", "");
                    }
                }

                if (text.indexOf(":") > 0) {
                    expression = expandRange(expression, exp);
                }
                expression = expression + calcText;
                script.setExpression(expression);
                // Since calcText was appended, its operands land in args: "SUM(A1,A2)+B1" gives
                // "A1,A2+B1", split below into A1, A2 and B1.
                String args = expression.replace(exp, "").replace("(", "").replace(")", "");

                String[] argArr = args.split(",");
                List<String> argList = new ArrayList<>();
                for (String arg : argArr) {
                    if (arg.startsWith("'") && arg.endsWith("'")) {
                        // 如果是字符串，则不参与表达式解析，直接添加到 argList
                        argList.add(arg);
                    } else {
                        // 如果不是字符串，按照运算符拆分
                        argList.addAll(Arrays.asList(arg.split("\\s*[+\\-*/(]\\s*")));
                    }
                }
                Map<String, Object> env = new HashMap<>(5);
                // 因为split会忽略最末的","号故而需要+1
                int size = argArr.length;
                for (String temp : argList) {
                    // AVERAGE and the name at index 2 of functionNames get null seeds; every other
                    // function gets 0.
                    if ("AVERAGE".equalsIgnoreCase(exp) || functionNames[2].equalsIgnoreCase(exp)) {
                        env.put(temp.trim(), null);
                    } else {
                        env.put(temp.trim(), 0);
                    }
                }
                // For example args "A1," splits into one element, so size goes from 1 to 2.
                if (args.trim().endsWith(",")) {
                    size++;
                }
                env.put("JM_EXP_ARG_SIZE", size);
                script.setEnv(env);
                flag = true;
                break;
            }
        }
        script.setInit(flag);
        if (!flag && this.next != null) {
            this.next.apply(script);
        }
    }
    /**
     * Turns "SUM(A1:B2)" into "SUM(A1,A2,B1,B2)", columns in the outer loop and rows in the inner;
     * text whose stripped arguments are not exactly one range comes back unchanged, and a start
     * past the end gives empty parentheses.
     */
    private static String expandRange(String text, String exp) {
        String stripped = text.replace(exp, "").replace("(", "").replace(")", "");
        Pattern pattern = Pattern.compile(rangeRegex);
        Matcher matcher = pattern.matcher(stripped);
        if (stripped.matches(rangeRegex)) {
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
            return exp + "(" + String.join(",", cells) + ")";
        } else {
            return text;
        }
    }
}
