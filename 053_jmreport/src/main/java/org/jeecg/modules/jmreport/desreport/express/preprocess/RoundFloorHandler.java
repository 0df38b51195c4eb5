/*
 * Chain step that recognises a ROUND or FLOOR call making up the whole text, with a literal first
 * argument and a one-digit second argument. It stores the call without "=" as the expression and
 * marks the script initialised; only scripts that do not match go on to the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;

public class RoundFloorHandler extends ExpressHandler {
    /**
     * The first argument may be empty or made of digits and dots only; the second must be a single
     * digit, and mixed case such as Round is not in the list.
     */
    public static final String roundRegex = "^=EXP\\(([0-9\\.]*)\\s*,\\s*[0-9]{1}\\)$";
    public static final String[] roundFunctionNames = {
            "ROUND", "FLOOR", "round", "floor"
    };

    @Override
    public void process(Script script) {
        boolean flag = false;
        String text = script.getText();
        for (String exp : roundFunctionNames) {
            String expReg = roundRegex.replace("EXP", exp);
            Pattern p = Pattern.compile(expReg);
            Matcher m = p.matcher(text);
            if (m.find()) {
                flag = true;
                String expression = text.replace("=", "");
                //处理"floor(,2)"
                String number = m.group(1);
                // An empty first argument gets a 0: "=floor(,2)" splits into "floor(" and "2)" and
                // becomes "floor(0,2)".
                if (number.length() == 0) {
                    String[] arr = expression.split(",");
                    String newExp = arr[0] + "0," + arr[1];
                    script.setExpression(newExp);
                } else {
                    script.setExpression(expression);
                }
                break;
            }
        }
        script.setInit(flag);
        if (!flag && next != null) {
            next.process(script);
        }
    }
}
