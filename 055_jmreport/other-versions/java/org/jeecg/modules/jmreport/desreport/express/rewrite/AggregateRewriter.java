/*
 * Handles a cell formula that contains an aggregate function name. It turns the formula into an
 * expression plus an environment that binds each referenced cell to 0, and expands an A1:B2 style
 * range into a comma list first. Formulas with no such name are handed to the next rewriter in the
 * chain.
 */
package org.jeecg.modules.jmreport.desreport.express.rewrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.express.ExpressUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressionContext;
import org.jeecg.modules.jmreport.desreport.express.Rewriter;

/**
 * 聚合函数改写
 */
public class AggregateRewriter extends Rewriter{

    /**
     * Names are tried in array order and the first one found wins, so upper-case names are checked
     * before lower-case ones.
     */
    public static final String[] AGGREGATE_FUNCTIONS = new String[]{"SUM","MAX","MIN","AVERAGE","average","min","max","sum"};
    /**
     * Anchored, so it matches only when the whole argument list is a single range, capturing start
     * letters, start row, end letters and end row.
     */
    public static final String RANGE_PATTERN = "^([A-Z]+)([0-9]+):([A-Z]+)([0-9]+)$";

    @Override
    public void rewrite(ExpressionContext context) {
        boolean init = false;
        String text = context.getText();
        for(int i = 0; i<AGGREGATE_FUNCTIONS.length;i++){
            String funName = AGGREGATE_FUNCTIONS[i];
            // The index must be above 0, so a name at the very start of the text does not count.
            if(text.indexOf(funName)>0){
                init = true;
                // Removes every "=", not only the leading one.
                String newText = text.replace("=","");
                if(text.indexOf(":")>0){
                    newText = expandRange(newText, funName);
                }
                context.setExpression(newText);
                // Dropping the name and parentheses leaves the bare list, e.g. "A1,A2,B1", whose
                // trimmed parts become the env keys.
                String vars = newText.replace(funName,"").replace("(","").replace(")","");
                Map<String,Object> env = new HashMap<>();
                String[] sp = vars.split(",");
                for(String s : sp){
                    env.put(s.trim(),0);
                }
                context.setEnv(env);
                break;
            }
        }
        // Only a context no rewriter has claimed is forwarded, so a later rewriter never replaces
        // a match made here.
        context.setInit(init);
        if(!init && next!=null){
            next.rewrite(context);
        }
    }

    private static String expandRange(String newText, String funName) {
        String vars = newText.replace(funName,"").replace("(","").replace(")","");
        Pattern pattern = Pattern.compile(RANGE_PATTERN);
        Matcher matcher = pattern.matcher(vars);
        String startCode = "";
        String endCode = "";
        String startRow = "";
        String endRow = "";
        while(matcher.find()){
            startCode = matcher.group(1);
            startRow = matcher.group(2);
            endCode = matcher.group(3);
            endRow = matcher.group(4);
        }
        //对连续取值的范围表达式扩展(例如: A10:C12  ==> A10,A11,A12,B10,B11,B12,C10,C11,C12)
        List<String> listRowColumn = new ArrayList<>();
        // Column letters go through ExpressUtils to an index so they can be stepped, then are
        // turned back into letters.
        int startCodeInt = ExpressUtils.columnToIndex(startCode);
        int endCodeInt = ExpressUtils.columnToIndex(endCode);
        int startRow2 = Integer.parseInt(startRow);
        int endRow2 = Integer.parseInt(endRow);
        for(int i=startCodeInt;i<=endCodeInt;i++){
            String column = ExpressUtils.indexToColumn(i);
            for(int j=startRow2;j<=endRow2;j++){
                listRowColumn.add(column+j);
            }
        }
        newText = funName+"("+String.join(",",listRowColumn)+")";
        return newText;
    }


}
