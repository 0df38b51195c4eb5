/*
 * Handles a formula that ends in a call whose only argument is one cell reference, such as
 * =upper(A1): the expression is the text with every '=' removed, and env maps that cell to an
 * empty string.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;

/**
 * 单个单元格参数函数处理器
 *
 */
public class SingleCellHandler extends ExpressHandler {

	@Override
	public void process(Script script) {
		boolean flag = false;
        String text = script.getText();
        // The greedy .* means the cell captured is the one inside the last parentheses, which must
        // close the text.
        String reg ="^=.*\\(([A-Z]+[0-9]+)\\)$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(text);
        if(m.find()) {
        	flag = true;
            String expression = text.replace("=", "");
            script.setExpression(expression);
            String arg = m.group(1);
			Map<String, Object> env = new HashMap<>(5);
			env.put(arg, "");
			script.setEnv(env);
        }
        script.setInit(flag);
        if (!flag && next != null) {
            next.process(script);
		}
	}

}
