/*
 * Spring bean registered as "functionRender" that handles cells whose text contains a
 * FREEMARKER_FUNCTION token. support decides whether the handler applies, and beforeRender passes
 * the cell text through formatFunctionText and writes the result back into the cell under "text",
 * so whatever renders the cell afterwards sees the rewritten expression.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("functionRender")
public class FunctionRenderHandler implements CellsRenderHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FunctionRenderHandler.class);

    @Override
    public boolean support(JSONObject cell, String text) {
        // Applies when the text contains any FREEMARKER_FUNCTION token.
        return RenderUtil.containsAny(text, ExpConstant.FREEMARKER_FUNCTION);
    }

    @Override
    public void beforeRender(RenderInfo renderInfo, JSONObject cell, String text) {
        text = formatFunctionText(text);
        // Overwrites the cell's "text" entry in the given JSON object in place; the caller's cell
        // object is changed directly.
        cell.put("text", text);
    }


    private String formatFunctionText(String text) {
        //取{}中的内容
        List<String> functionExpr = RegexMatches.matchList(text, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if (RenderUtil.containsNone(text, ExpConstant.FREEMARKER_FUNCTION)) {
            if (oConvertUtils.isNotEmpty(functionExpr) && functionExpr.size() > 1) {
                String dbName = RegexMatches.matchGroup(text, 1);
                int index = 0;
                String expr = "";
                // The first matched item is rewritten as item?number, and each later one as
                // dbName.item?number, where dbName is group 1 of the text; String.replace changes
                // every occurrence of the item, not just the first.
                for (String item : functionExpr) {
                    if (index == 0) {
                        expr = String.format("%s?number", item);
                    } else {
                        expr = String.format("%s.%s?number", dbName, item);
                    }
                    text = text.replace(item, expr);
                    index++;
                }
            } else {
                String item = RegexMatches.matchGroup(text, 2);
                text = text.replace(item, item);
            }
        } else {
            // Function syntax: group 1 is the dataset name and group 2 is the expression split
            // into parts.
            String dbName = RegexMatches.matchGroup(text, 1);
            // Only the non-empty check guards the list; with fewer than three parts, get(1) or
            // get(2) throws IndexOutOfBoundsException.
            List<String> txtArr = RegexMatches.splitFunctionParts(RegexMatches.matchGroup(text, 2));
            if (oConvertUtils.isNotEmpty(txtArr)) {
                // Index 1 is the function name and index 2 its parameter, so at least three parts
                // are expected. For example, func "sum", dataset "ds", param "amount" gives
                // ${jeecg.sum(list,ds,'amount')}.
                String func = txtArr.get(1);
                String param = txtArr.get(2);
                text = String.format("${jeecg.%s(list,%s,'%s')}", func, dbName, param);
            }
        }
        return text;
    }
}
