/*
 * Chain step for a whole row(n) or ROW(n) call with up to three digits. It rewrites the expression
 * to row(index), seeds index as 1 in a new env, and records the digits, or "row" when there are
 * none, as the row number key.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;

/**
 * @Description: 行号
 */
public class RowHandler extends ExpressHandler {
    @Override
    public void process(Script script) {
        boolean flag = false;
        String text = script.getText();
        String expression = text.replace("=", "");
        String reg = "^(row|ROW)\\((\\d{0,3}?)\\)$";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(expression);
        if (m.find()) {
            flag = true;
            script.setExpression("row(index)");
            // Example: "=ROW(12)" gives key "12", and "=row()" gives key "row".
            String key = m.group(2);
            if (key == null || "".equals(key)) {
                key = "row";
            }
            Map env = new HashMap<>(5);
            env.put("index", 1);
            script.setEnv(env);
            script.setRowNumKey(key);
        }
        script.setInit(flag);
        // A match ends the chain here; only scripts that do not match are passed on.
        if (!flag && next != null) {
            next.process(script);
        }
    }
}
