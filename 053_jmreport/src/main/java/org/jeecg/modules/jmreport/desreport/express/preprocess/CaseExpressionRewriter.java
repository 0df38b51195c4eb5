/*
 * Rewrites case formulas such as =case(A1==,'x','y') into a case(...) expression whose condition
 * has no blank comparison operand, as one link in a handler chain. A match sets the rewritten text
 * as the script's expression and marks it initialised. Any other text goes unchanged to the next
 * handler inherited from ExpressHandler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;
import org.springframework.util.CollectionUtils;

/**
 * case 条件判断表达式处理器
 *
 */
public class CaseExpressionRewriter extends ExpressHandler{
	
	/** 逻辑运算符的正则 */
	private static final String LOGICAL_OPERATOR_REGEX = "\\&\\&|\\|\\|";

	/** 逻辑运算符的正则Pattern */
	private static final Pattern LOGICAL_OPERATOR_PATTERN = Pattern.compile(LOGICAL_OPERATOR_REGEX);

	@Override
	public void process(Script script) {
		boolean flag = false;
		String text = script.getText();
		// Needs the literal "=case(" and at least one comma before a closing parenthesis; the
		// pattern is not anchored, so the call may sit anywhere in the text.
		String reg ="=case(\\(.*\\s*,\\s*.*\\s*,*\\s*.*\\))";
		Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(text);
        String result = text;
        if(m.find()) {
        	result = rewriteCase(result);
			flag = true;
			script.setExpression(result);
        }
		script.setInit(flag);
        if (!flag && next != null) {
            next.process(script);
        }
	}
	
	/**
	 * 重写case
	 * @param text
	 * @return
	 */
	private static String rewriteCase(String text){
		text = text.replace("=case","case");
		// The condition is the text between the first "(" and the first ",", so the condition
		// itself must contain no comma.
		int beginIndex = text.indexOf("(");
		int endIndex = text.indexOf(",");
		String booleanText = text.substring(beginIndex + 1,endIndex);
		List<String> symbolList = new ArrayList<>();
		//先找出其中的逻辑运算符
		Matcher symbolMatch = LOGICAL_OPERATOR_PATTERN.matcher(booleanText);
		while(symbolMatch.find()){
			symbolList.add(symbolMatch.group());
		}
		//拆分逻辑判断，并将每个判断的左右置空改为nil
		String[] splitBolText = booleanText.split(LOGICAL_OPERATOR_REGEX);
		StringBuilder endText = new StringBuilder();
		int i = 0;
		for (String part : splitBolText) {
			//正则匹配项目
			String reg = "([^=!><]*)([=!><]{1,2})([^=!><]*)";
			Pattern p = Pattern.compile(reg);
			Matcher m = p.matcher(part);
			if(m.find()){
				//找到了，判断是否有条件部分的左右有值，没值要填充为nil
				int len = m.groupCount();
				if(len == 3){
					String left = m.group(1);
					left = left.trim();
					if(left.length() == 0 ){
						left = "nil";
					}
					String condition = m.group(2);
					String right = m.group(3);
					right = right.trim();
					if(right.length() == 0){
						right = "nil";
					}
					part = left + condition + right;
				}
			}
			// Operators go back in the order found, one after each part; a trailing && or || is
			// kept even though split drops the empty last part.
			if(!CollectionUtils.isEmpty(symbolList) && symbolList.size()  > i){
				endText.append(part).append(symbolList.get(i));
			}else {
				endText.append(part);
			}
			i++;
		}
		// For case(A1==,'x','y') the condition A1== becomes A1==nil, giving case(A1==nil,'x','y');
		// spaces around each comparison are trimmed away.
		return text.substring(0,beginIndex + 1) + endText + text.substring(endIndex);
	}

	

}
