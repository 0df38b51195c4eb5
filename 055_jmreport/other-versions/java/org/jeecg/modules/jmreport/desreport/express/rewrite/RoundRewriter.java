/*
 * Handles formulas of exactly the form =round(number, d) or =floor(number, d), where d is a single
 * digit. The matched text becomes the expression with "=" removed, and anything else goes to the
 * next rewriter.
 */
package org.jeecg.modules.jmreport.desreport.express.rewrite;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.ExpressionContext;
import org.jeecg.modules.jmreport.desreport.express.Rewriter;

/**
 * round、floor函数改写
 */
public class RoundRewriter extends Rewriter{

    public static final String EXPRESSION_PATTERN = "^=EXP\\(([0-9\\.]*)\\s*,\\s*[0-9]{1}\\)$";
    public static final String[] FUNCTION_NAMES= new String[]{"round","floor"};

    @Override
    public void rewrite(ExpressionContext context) {
        boolean init = false;
        String text = context.getText();
        for(String funName : FUNCTION_NAMES){
            // EXP in the template is replaced by each function name in turn.
            String pattern = EXPRESSION_PATTERN.replace("EXP",funName);
            Pattern pt = Pattern.compile(pattern);
            Matcher matcher = pt.matcher(text);
            if(matcher.find()){
                init = true;
                String exp = text.replace("=","");
                // An empty number part gets 0 inserted: "round(,2)" splits into "round(" and "2)",
                // giving "round(0,2)".
                if(matcher.group(1).length()==0){
                    String[] sp = exp.split(",");
                    exp = sp[0] + "0" +","+sp[1];
                    context.setExpression(exp);
                }else{
                    context.setExpression(exp);
                }
                break;
            }
        }
        context.setInit(init);
        if(!init && next!=null){
            next.rewrite(context);
        }
    }
}
