/*
 * Handles arithmetic formulas by filling missing operands with 0 and giving each referenced cell a
 * default value in env. process strips every '=' and tests the parenthesis-free text against
 * RegexPatterns.FORMULA_TOKENS. On a match it stores the filled expression and the defaults;
 * otherwise the script goes to the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * 缺失操作数处理器
 *
 */
public class MissingOperandFiller extends ExpressHandler {

	@Override
	public void process(Script script) {
		boolean flag = false;
        String text = script.getText();
        String replaceEqual = text.replace("=", "");
		String matchText = replaceEqual.replaceAll("\\(", "").replaceAll("\\)", "");
        Pattern p = RegexPatterns.FORMULA_TOKENS;
        Matcher m = p.matcher(matchText);
        if (m.find()) {
        	flag = true;
            String expression = fillEmptyOperands(replaceEqual, matchText);
            script.setExpression(expression);
			String replaceReg = "\\s*[\\+\\-\\*\\/\\(]{1}\\s*";
			String[] arr = matchText.split(replaceReg);
			Map<String, Object> env = new HashMap<>(5);
			for (String token : arr) {
				if (token != null && !"".equals(token)) {
					String single = replaceReg + "[\\s\\(]*" + token;
					Pattern singlePattern = Pattern.compile(single);
					Matcher singleMatcher = singlePattern.matcher(expression);
					while (singleMatcher.find()) {
						String singleMatchText = singleMatcher.group(0);
						// A token directly preceded by '/' anywhere in the expression defaults to
						// 1 instead of 0, so it is never a zero divisor. The first token has no
						// operator before it and gets 0: for A1/B1, env is {A1=0, B1=1}.
						if (singleMatchText.indexOf("/") >= 0) {
							env.put(token, 1);
						}
					}
					if (env.get(token) == null) {
						env.put(token, 0);
					}
				}
			}
			script.setEnv(env);
        }
        script.setInit(flag);
        if (!flag && next != null) {
            next.process(script);
		}
	}

	private String fillEmptyOperands(String expression, String matchText) {
		String regexStart = "^[-+*/]";
		boolean start = matchText.matches(regexStart);
		if(start) {
			expression = "0" + expression;
		}
		String regexEnd = ".*[-+*/]$";
		boolean end = matchText.matches(regexEnd);
		if(end) {
			expression = expression + "0";
		}
        // Inserts 0 where an operator follows '(', precedes ')' or follows another operator: (+A1)
        // becomes (0+A1), A1+) becomes A1+0), and A1+ *B1 becomes A1+0*B1.
        expression = expression.replaceAll("(\\()([+\\-*/]+)", "$10$2");
        expression = expression.replaceAll("([+\\-*/]+)(\\))", "$10$2");
        expression = expression.replaceAll("([\\+|\\-|\\*|\\/])(\\s*)([\\+|\\-|\\*|\\/])", "$10$3");
		return expression;
	}
}
