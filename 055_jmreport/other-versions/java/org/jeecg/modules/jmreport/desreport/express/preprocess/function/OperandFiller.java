/*
 * Inserts 0 where an arithmetic operator lacks an operand, then builds a variable map in which an
 * operand written after "/" starts at 1 and any other at 0. apply does this only when
 * RegexPatterns.OPERATOR_FILL_PATTERN finds a hit in the formula stripped of "=" and parentheses;
 * otherwise it marks the script not initialised and passes it on.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess.function;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.ExpressScript;
import org.jeecg.modules.jmreport.desreport.express.preprocess.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * 为缺少运算数的运算符补 0
 */
public class OperandFiller extends ExpressHandler {

    @Override
    public void apply(ExpressScript script) {
        // 默认标识为false，未处理时交给下一个处理器
        boolean flag = false;
        String text = script.getText();
        // 去掉等号
        String expression = text.replace("=", "");
        // 去掉括号
        String matchText = expression.replaceAll("\\(", "").replaceAll("\\)", "");
        Pattern pattern = RegexPatterns.OPERATOR_FILL_PATTERN;
        Matcher matcher = pattern.matcher(matchText);

        if (matcher.find()) {
            flag = true;
            expression = fillOperands(expression, matchText);
            script.setExpression(expression);

            String replaceReg = "\\s*[\\+\\-\\*\\/\\(]{1}\\s*";
            String[] arr = matchText.split(replaceReg);

            Map<String, Object> env = new HashMap<String, Object>(5);
            for (String token : arr) {
                if (token == null || "".equals(token)) {
                    continue;
                }
                // Finds the token right after an operator, allowing spaces and "(" between; in
                // "A1/(B1)" the match for B1 is "/(B1", so B1 gets 1 and A1 gets 0.
                String single = replaceReg + "[\\s\\(]*" + token;
                Pattern singlePattern = Pattern.compile(single);
                Matcher singleMatcher = singlePattern.matcher(expression);

                while (singleMatcher.find()) {
                    String singleMatchText = singleMatcher.group(0);
                    // 处理分式
                    if (singleMatchText.indexOf("/") >= 0) {
                        env.put(token, 1);
                    }
                }
                if (env.get(token) == null) {
                    env.put(token, 0);
                }
            }
            script.setEnv(env);
        }
        script.setInit(flag);

        if (!flag && this.next != null) {
            this.next.apply(script);
        }
    }


    /**
     * 填充缺失的运算数
     */
    private String fillOperands(String expression, String matchText) {
        // 如果以运算符开头，则在前面填充一个0
        String regexStart = "^[-+*/].*";
        // The start and end tests read the parenthesis-free matchText, while the 0 is added to
        // expression itself.
        boolean start = matchText.matches(regexStart);
        if (start) {
            expression = "0" + expression;
        }
        // 如果以运算符结尾，则在结尾填充一个0
        String regexEnd = ".*[-+*/]$";
        boolean end = matchText.matches(regexEnd);
        if (end) {
            expression = expression + "0";
        }
        // 如果左括号后的首位为运算符，则在其间插入一个0
        expression = expression.replaceAll("(\\()([+\\-*/]+)", "$10$2");
        // 如果右括号前的首位为运算符，则在其间插入一个0
        expression = expression.replaceAll("([+\\-*/]+)(\\))", "$10$2");
        // 在相邻的运算符间填充一个0
        expression = expression.replaceAll("([\\+|\\-|\\*|\\/])(\\s*)([\\+|\\-|\\*|\\/])", "$10$3");

        return expression;
    }
}
