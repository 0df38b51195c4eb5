/*
 * Matches text that, after all "=" are removed, is exactly row() or row(d) with at most one digit.
 * It rewrites the text to row(index), with index bound to 1 in the env.
 */
package org.jeecg.modules.jmreport.desreport.express.rewrite;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.ExpressionContext;
import org.jeecg.modules.jmreport.desreport.express.Rewriter;

/**
 * row函数改写
 */
public class RowRewriter extends Rewriter{

    @Override
    public void rewrite(ExpressionContext context) {
        boolean init = false;
        String text = context.getText();
        text = text.replace("=","");
        Pattern pattern = Pattern.compile("^row\\((\\d?)\\)$");
        Matcher matcher = pattern.matcher(text);
        if(matcher.find()){
            init = true;
            String exp = "row(index)";
            context.setExpression(exp);
            String group = matcher.group(1);
            String rowNumKey = "row";
            // The optional digit group matches, as an empty string, when no digit is given. In
            // that case the row-number key stays "row"; otherwise it is the digit itself.
            if(group!=null && !"".equals(group)){
                rowNumKey = group;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("index",1);
            context.setEnv(map);
            context.setRowNumKey(rowNumKey);
        }
        context.setInit(init);
        if(!init && next!=null){
            next.rewrite(context);
        }
    }
}
