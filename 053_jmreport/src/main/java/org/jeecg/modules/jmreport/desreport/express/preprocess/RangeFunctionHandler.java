/*
 * Handles formulas that open with one of the function names from ExpressUtil.functionTokens. It
 * expands a single range argument into an explicit cell list and records each argument as an env
 * key. Only the first matching name is used. The expression keeps any arithmetic tail after the
 * call, and env also holds JM_EXP_ARG_SIZE, the argument count. Text that starts with none of
 * these names is passed to the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.ArrayList;
import java.util.Arrays;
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
 * 范围函数处理器
 *
 */
public class RangeFunctionHandler extends ExpressHandler {

	public static String[] functionNames = ExpressUtil.functionTokens.toArray(new String[0]);

	public static final String RANGE_REGEX = "^([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)$";

	public static final String CALC_SUFFIX_REGEX = "^[A-Za-z]+\\([A-Za-z0-9,:\\s]+\\)(\\s*[+\\-*/].*)$";

	@Override
	public void process(Script script) {
		String text = script.getText();
		boolean flag = false;
		for (int i = 0; i < functionNames.length; i++) {
			String exp = functionNames[i];
			if(OkConvertUtils.isNotEmpty(exp) && exp.endsWith("(")){
				exp = exp.substring(0, exp.length() - 1);
			}
			if (OkConvertUtils.isNotEmpty(text) && text.trim().startsWith("=" + exp + "(")) {
				if("sum".equalsIgnoreCase(exp)){
					script.setArgIsNumber(false);
				}
				String expression = text.replace("=", "");
				// Splits off an arithmetic tail after the call, such as +B1 in sum(A1:A3)+B1, so
				// the range is expanded on its own; the tail is put back with its whitespace
				// removed.
				Pattern p = Pattern.compile(CALC_SUFFIX_REGEX);
        		Matcher m = p.matcher(expression);
        		String calcText = "";
        		while(m.find()) {
        			calcText = m.group(1);
        			expression = expression.replace(calcText, "");
        			if(OkConvertUtils.isNotEmpty(calcText)){
        				calcText = calcText.replaceAll("\\s", "");
					}
        		}
				// 包含区域引用时展开为单元格列表
				if(text.indexOf(":") > 0){
					expression = expandRange(expression, exp);
				}
				expression = expression + calcText;
				script.setExpression(expression);
				String args = expression.replace(exp, "").replace("(", "").replace(")", "");
				String[] argArr = args.split(",");
				List<String> argList = new ArrayList<>();
				for(String arg : argArr){
					if(arg.startsWith("'") && arg.endsWith("'")){
						argList.add(arg);
					} else {
						// Quoted arguments stay whole; others are split on arithmetic operators
						// and '(', so cells in the re-appended tail also become env keys.
						argList.addAll(Arrays.asList(arg.split("\\s*[+\\-*/(]\\s*")));
					}
				}
				Map<String, Object> env = new HashMap<>(5);
				int size = argList.size();
				for(String cellRef : argList){
					// AVERAGE and the third entry of functionNames give their cells a null
					// default; every other function gives 0.
					if("AVERAGE".equalsIgnoreCase(exp) || functionNames[2].equalsIgnoreCase(exp)) {
						env.put(cellRef.trim(), null);
					} else {
						env.put(cellRef.trim(), 0);
					}
				}
				// 如果arg后面以,结尾还需要加一个
				if (args.trim().endsWith(",")){
					size += 1;
				}
				env.put("JM_EXP_ARG_SIZE", size);
				script.setEnv(env);
				flag = true;
				break;
			}
		}
		script.setInit(flag);
		if (!flag && next != null) {
			next.process(script);
		}
	}

	private static String expandRange(String text, String exp) {
		String stripped = text.replace(exp, "").replace("(", "").replace(")", "");
		Pattern p = Pattern.compile(RANGE_REGEX);
		Matcher m = p.matcher(stripped);
		// Only an argument list that is exactly one range like A1:C3 is expanded; anything else,
		// such as a range plus another argument, is returned unchanged.
		if (stripped.matches(RANGE_REGEX)) {
			String beginChar = "";
			String endChar = "";
			String beginNum = "";
			String endNum = "";
			while(m.find()) {
				beginChar = m.group(1);
				beginNum = m.group(2);
				endChar = m.group(3);
				endNum = m.group(4);
			}
			List<String> cells = new ArrayList<>();
			int outBegin = ExpressUtil.columnLettersToIndex(beginChar);
			int outEnd = ExpressUtil.columnLettersToIndex(endChar);
			int innerBegin = Integer.parseInt(beginNum);
			int innerEnd = Integer.parseInt(endNum);
			// Rows vary fastest, so every row of one column is listed before the next column
			// starts; an end before its start yields no cells.
			for (int i = outBegin; i <= outEnd; i++) {
				String column = ExpressUtil.indexToColumnLetters(i);
				for (int j = innerBegin; j <= innerEnd; j++) {
					cells.add(column + j);
				}
			}
			return exp + "(" + String.join(",", cells) + ")";
		} else {
			return text;
		}
	}

}
